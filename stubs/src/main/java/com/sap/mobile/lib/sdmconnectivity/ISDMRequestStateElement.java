/*
 * Stand-in for the connectivity library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconnectivity),
 * which can't be had here. Only what the library calls. Why a request got no answer.
 */
package com.sap.mobile.lib.sdmconnectivity;

public interface ISDMRequestStateElement {

	/** 3: the connection failed. */
	int getErrorCode();

	Exception getException();
}
