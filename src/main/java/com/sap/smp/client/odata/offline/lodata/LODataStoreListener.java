package com.sap.smp.client.odata.offline.lodata;

/**
 * The LODataStoreListener object:
 * A listener to be notified about changes to the state of the local store and entity changes.
 */
public interface LODataStoreListener {

  /**
   * Notifies the implementer of the current state of the store during the 
   * open process, and any further state change from the End User Cache until
   * the open store. 
   * 
   * @param st Current State of store
   */
  public void storeOpenStateChanged(StoreState st);

  /**
   * Notifies of an action that occurred on an entity.
   * 
   * @param notification Type of action that occurred 
   */
  public void storeNotification(StoreNotification notification);
}
