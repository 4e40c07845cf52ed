/*
 * Callbacks for the offline store's state changes, failed or finished opening, and notifications,
 * each given the store concerned.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

public interface ODataOfflineStoreListener {
	void offlineStoreStateChanged(ODataOfflineStore store, ODataOfflineStoreState newState);
	void offlineStoreOpenFailed(ODataOfflineStore store, ODataException exception);
	void offlineStoreOpenFinished(ODataOfflineStore store);
	void offlineStoreNotification(ODataOfflineStore store, ODataOfflineStoreNotification notification);
}
