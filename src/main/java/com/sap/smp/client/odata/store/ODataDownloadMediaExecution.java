/*
 * Handle for one scheduled media download: its identifier, URL and current status, plus cancelling
 * it.
 */
package com.sap.smp.client.odata.store;

import java.net.URL;

public interface ODataDownloadMediaExecution {

	public enum Status {
		InProgress, Success, Error, Canceled, Complete
	}

	public String getUniqueId();

	public Status getStatus();

	public URL getURL();

	public void cancelExecution();
}
