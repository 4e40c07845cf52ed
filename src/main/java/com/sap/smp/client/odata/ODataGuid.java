package com.sap.smp.client.odata;

import java.io.Serializable;

/**
 * A GUID value, as 16 bytes or as the 36-character string form.
 */
public interface ODataGuid extends Serializable {

	public byte[] guidAsBinary();

	public String guidAsString36();
}
