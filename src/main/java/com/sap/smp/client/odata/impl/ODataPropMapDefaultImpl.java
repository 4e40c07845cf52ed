package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;

import java.util.LinkedHashMap;

/**
 * Keeps properties in the order they were put.
 */
public class ODataPropMapDefaultImpl extends LinkedHashMap<String, ODataProperty> implements ODataPropMap {

	private static final long serialVersionUID = 1L;
}
