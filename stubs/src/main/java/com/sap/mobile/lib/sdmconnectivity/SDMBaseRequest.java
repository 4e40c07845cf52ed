/*
 * Stand-in for the connectivity library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconnectivity),
 * which can't be had here. Only what the library calls. A request: URL, method, headers and body.
 */
package com.sap.mobile.lib.sdmconnectivity;

import java.util.HashMap;
import java.util.Map;

public class SDMBaseRequest implements ISDMRequest {

	private ISDMNetListener listener;
	private Map<String, String> headers = new HashMap<String, String>();
	private String url;
	private int method = 1;
	private byte[] data;

	public void setListener(ISDMNetListener listener) {
		this.listener = listener;
	}

	public ISDMNetListener getListener() {
		return listener;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public String getRequestUrl() {
		return url;
	}

	public void setRequestUrl(String url) {
		this.url = url;
	}

	public int getRequestMethod() {
		return method;
	}

	public void setRequestMethod(int method) {
		this.method = method;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
