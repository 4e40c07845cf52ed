/*
 * Holds a collection of values that share one EDM type, such as a list of Int32 values. The list
 * is kept by reference, and nothing checks that its elements match the type.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataValueCollection;

import java.util.List;

public class ODataValueCollectionDefaultImpl implements ODataValueCollection {

	private static final long serialVersionUID = 1L;
	private final List<Object> values;
	private final ODataMetaProperty.EDMType type;

	public ODataValueCollectionDefaultImpl(List<Object> values, ODataMetaProperty.EDMType type) {
		this.values = values;
		this.type = type;
	}

	@Override
	public List<Object> getValues() {
		return values;
	}

	@Override
	public ODataMetaProperty.EDMType getType() {
		return type;
	}
}
