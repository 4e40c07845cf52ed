/*
 * Stand-in for the connectivity library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconnectivity),
 * which can't be had here. Only what the library calls. A request for the request manager.
 */
package com.sap.mobile.lib.sdmconnectivity;

import java.util.Map;

public interface ISDMRequest {

	void setListener(ISDMNetListener listener);

	ISDMNetListener getListener();

	Map<String, String> getHeaders();

	void setHeaders(Map<String, String> headers);

	String getRequestUrl();

	/** 1 GET, 2 POST, 4 DELETE. */
	int getRequestMethod();

	byte[] getData();
}
