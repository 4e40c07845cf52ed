package com.sap.smp.client.odata;

/**
 * A named value. Complex values are held as an ODataPropMap.
 */
public interface ODataProperty extends ODataPayload {

	public String getName();

	public Object getValue();

	public void setValue(Object value);
}
