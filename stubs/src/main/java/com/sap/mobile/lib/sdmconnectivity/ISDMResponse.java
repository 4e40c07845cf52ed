/*
 * Stand-in for the connectivity library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconnectivity),
 * which can't be had here. Only what the library calls. The server's answer to a request.
 */
package com.sap.mobile.lib.sdmconnectivity;

import org.apache.http.HttpResponse;

public interface ISDMResponse extends HttpResponse {
}
