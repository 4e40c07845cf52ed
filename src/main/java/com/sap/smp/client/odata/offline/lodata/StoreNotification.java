package com.sap.smp.client.odata.offline.lodata;

/**
 * Notifications of the store, reported through LODataStoreListener.storeNotification. The values
 * are bits, so several can be kept in one mask.
 */
public enum StoreNotification {
  PENDING_REFRESH(1),
  PENDING_FLUSH(2);

  private final int value;

  StoreNotification(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
