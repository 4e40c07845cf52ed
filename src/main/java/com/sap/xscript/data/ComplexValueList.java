/*
 * A DataValueList of complex values whose get casts each element to ComplexValue.
 */
package com.sap.xscript.data;

/**
 * A list of complex values.
 */
public class ComplexValueList extends DataValueList {
	public ComplexValueList(DataType type) {
		super(type);
	}

	@Override
	public ComplexValue get(int index) {
		return (ComplexValue) super.get(index);
	}
}
