/*
 * Stand-in for the connectivity library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconnectivity),
 * which can't be had here. Only what the library calls. One route for each server (scheme, host and port of a URL).
 */
package com.sap.mobile.lib.sdmconnectivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RouteManager {

	private static final Map<String, SUPRoute> routes = new HashMap<String, SUPRoute>();

	/** The route of the URL's server, made on first use. */
	public static synchronized SUPRoute getRoute(String url) {
		String server;
		try {
			URL parsed = new URL(url);
			server = parsed.getProtocol() + "://" + parsed.getHost() + ":" + parsed.getPort();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Not a URL: " + url, e);
		}
		SUPRoute route = routes.get(server);
		if (route == null) {
			route = new SUPRoute();
			routes.put(server, route);
		}
		return route;
	}
}
