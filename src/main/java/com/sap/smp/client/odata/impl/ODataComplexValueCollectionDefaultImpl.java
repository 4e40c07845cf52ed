/*
 * Wraps a list of property maps, one per complex value, keeping the caller's list by reference so
 * later changes to it show through getValues.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataPropMap;

import java.io.Serializable;
import java.util.List;

/**
 * A collection of complex values, each a property map.
 */
public class ODataComplexValueCollectionDefaultImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private final List<ODataPropMap> values;

	public ODataComplexValueCollectionDefaultImpl(List<ODataPropMap> values) {
		this.values = values;
	}

	public List<ODataPropMap> getValues() {
		return values;
	}
}
