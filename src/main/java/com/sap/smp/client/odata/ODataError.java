package com.sap.smp.client.odata;

/**
 * An error the service (or the offline store) answered with.
 */
public interface ODataError extends ODataPayload {

	public String getCode();

	public String getMessage();
}
