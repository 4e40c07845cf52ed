package com.sap.smp.client.odata.offline;

/**
 * Notifications of an opened offline store, as told to ODataOfflineStoreListener.
 */
public enum ODataOfflineStoreNotification {
	ODataOfflineStorePendingRefresh,
	ODataOfflineStorePendingFlush
}
