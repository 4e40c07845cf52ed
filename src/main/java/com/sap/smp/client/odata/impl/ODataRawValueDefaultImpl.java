/*
 * Holds a raw value as text, fixed at construction and returned unchanged.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataRawValue;

public class ODataRawValueDefaultImpl implements ODataRawValue {

	private static final long serialVersionUID = 1L;
	private final String value;

	public ODataRawValueDefaultImpl(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
