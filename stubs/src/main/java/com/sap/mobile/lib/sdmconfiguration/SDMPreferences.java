/*
 * Stand-in for the configuration library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconfiguration),
 * which can't be had here. Only what the library calls: the request manager's settings (the
 * stand-in request manager has one way of connecting and keeps them only).
 */
package com.sap.mobile.lib.sdmconfiguration;

import java.util.HashMap;
import java.util.Map;

public class SDMPreferences {

	private final Map<String, String> values = new HashMap<String, String>();

	public synchronized void setStringPreference(String key, String value) throws SDMPreferencesException {
		if (key == null) {
			throw new SDMPreferencesException("Preference key is null");
		}
		values.put(key, value);
	}
}
