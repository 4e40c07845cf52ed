/*
 * Holds one named property value; the name is fixed while the value can be replaced, and a
 * property made with only a name starts with a null value.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataProperty;

public class ODataPropertyDefaultImpl implements ODataProperty {

	private static final long serialVersionUID = 1L;
	private final String name;
	private Object value;

	public ODataPropertyDefaultImpl(String name) {
		this(name, null);
	}

	public ODataPropertyDefaultImpl(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}
}
