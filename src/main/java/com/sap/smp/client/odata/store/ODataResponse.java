package com.sap.smp.client.odata.store;

import java.util.List;
import java.util.Map;

public interface ODataResponse {

	/**
	 * The response headers read by name; Code holds the HTTP status code.
	 */
	public enum Headers {
		Code, ETag, Location
	}

	public Map<Headers, String> getHeaders();

	public boolean isBatch();

	public String getCustomTag();

	/**
	 * All HTTP headers as received.
	 */
	public Map<String, List<String>> getAllHttpHeaders();
}
