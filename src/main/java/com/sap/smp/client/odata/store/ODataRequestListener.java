package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

public interface ODataRequestListener {

	public void requestStarted(ODataRequestExecution request);

	/**
	 * A response from the cache is there (online store with cache).
	 */
	public void requestCacheResponse(ODataRequestExecution request);

	public void requestServerResponse(ODataRequestExecution request);

	public void requestFailed(ODataRequestExecution request, ODataException exception);

	public void requestFinished(ODataRequestExecution request);
}
