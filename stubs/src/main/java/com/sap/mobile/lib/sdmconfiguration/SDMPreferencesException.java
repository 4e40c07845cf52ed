/*
 * Stand-in for the configuration library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconfiguration),
 * which can't be had here. Thrown when a setting can't be set.
 */
package com.sap.mobile.lib.sdmconfiguration;

public class SDMPreferencesException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDMPreferencesException(String message) {
		super(message);
	}
}
