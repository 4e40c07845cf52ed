package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestExecution;

/**
 * Told of each queued request that the server rejected while the store flushed.
 */
public interface ODataOfflineStoreRequestErrorListener {
	void offlineStoreRequestFailed(ODataOfflineStore store, ODataRequestExecution requestExecution, ODataException exception);
}
