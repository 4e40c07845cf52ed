/*
 * Callbacks for a flush of the offline store: started, finished, succeeded, or failed with the
 * causing exception.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;

public interface ODataOfflineStoreFlushListener {
	void offlineStoreFlushStarted(ODataOfflineStore store);
	void offlineStoreFlushFinished(ODataOfflineStore store);
	void offlineStoreFlushSucceeded(ODataOfflineStore store);
	void offlineStoreFlushFailed(ODataOfflineStore store, ODataException exception);	
}
