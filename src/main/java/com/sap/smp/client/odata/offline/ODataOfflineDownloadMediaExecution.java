package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;

import java.net.URL;
import java.util.UUID;

/**
 * A media download from the offline store. It reads the local store, so there is nothing to
 * cancel.
 */
class ODataOfflineDownloadMediaExecution implements ODataDownloadMediaExecution {
	private final URL url;
	private final String uniqueId = UUID.randomUUID().toString();
	private volatile Status status;

	ODataOfflineDownloadMediaExecution(URL url) {
		this.url = url;
	}

	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public URL getURL() {
		return url;
	}

	@Override
	public void cancelExecution() {
	}
}
