package com.sap.smp.client.odata;

/**
 * The raw value of a property ($value) or a count, as text.
 */
public interface ODataRawValue extends ODataPayload {

	public String getValue();
}
