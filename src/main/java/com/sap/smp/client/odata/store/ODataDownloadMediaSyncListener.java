package com.sap.smp.client.odata.store;

public interface ODataDownloadMediaSyncListener {

	/**
	 * Called with the downloaded media before the execute call returns.
	 */
	public void mediaDownloadServerResponse(ODataDownloadMediaResult result);
}
