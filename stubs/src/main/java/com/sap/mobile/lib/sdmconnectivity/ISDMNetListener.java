/*
 * Stand-in for the connectivity library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconnectivity),
 * which can't be had here. Only what the library calls. Told the outcome of a request.
 */
package com.sap.mobile.lib.sdmconnectivity;

public interface ISDMNetListener {

	/** The server answered with a 2xx status. */
	void onSuccess(ISDMRequest request, ISDMResponse response);

	/** The server answered with another status (state null), or no answer came (response null). */
	void onError(ISDMRequest request, ISDMResponse response, ISDMRequestStateElement state);
}
