/*
 * Holds an enum value together with its type's local and qualified names, the member names the
 * type allows, and whether the type is a flags enum. All fields are final and returned as passed
 * in.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.metadata.ODataEnum;

import java.util.List;

public class ODataEnumDefaultImpl implements ODataEnum {

	private static final long serialVersionUID = 1L;
	private final String localName;
	private final String qualifiedName;
	private final String value;
	private final List<String> availableValues;
	/**
	 * In OData a flags value can combine members, e.g. "Read,Write"; this class neither splits
	 * value nor checks it against availableValues.
	 */
	private final boolean isFlags;

	public ODataEnumDefaultImpl(String localName, String qualifiedName, String value, List<String> availableValues, boolean isFlags) {
		this.localName = localName;
		this.qualifiedName = qualifiedName;
		this.value = value;
		this.availableValues = availableValues;
		this.isFlags = isFlags;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public List<String> getAvailableValues() {
		return availableValues;
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public boolean isFlags() {
		return isFlags;
	}
}
