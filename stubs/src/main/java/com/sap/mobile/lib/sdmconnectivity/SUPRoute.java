/*
 * Stand-in for the connectivity library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconnectivity),
 * which can't be had here. Only what the library calls. The headers and cookies sent with every request to one server.
 */
package com.sap.mobile.lib.sdmconnectivity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SUPRoute {

	/** Cookie name to value, as the server set them. */
	public final Map<String, String> cookieJar = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	final Map<String, String> headers = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	public void setheaders(String name, String value) {
		headers.put(name, value);
	}

	public void removeHeader(String name) {
		headers.remove(name);
	}
}
