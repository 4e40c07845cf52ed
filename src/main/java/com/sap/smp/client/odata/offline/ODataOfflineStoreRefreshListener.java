/*
 * Callbacks for a refresh of the offline store: started, finished, succeeded, or failed with the
 * causing exception.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

public interface ODataOfflineStoreRefreshListener {
	void offlineStoreRefreshStarted(ODataOfflineStore store);
	void offlineStoreRefreshFinished(ODataOfflineStore store);
	void offlineStoreRefreshSucceeded(ODataOfflineStore store);
	void offlineStoreRefreshFailed(ODataOfflineStore store, ODataException exception);	
}
