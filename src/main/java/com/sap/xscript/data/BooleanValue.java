/*
 * Wraps a boolean as an Edm.Boolean value, built only through of.
 */
package com.sap.xscript.data;

public class BooleanValue extends PrimitiveValue<Boolean> {
	private BooleanValue(Boolean value) {
		super(DataType.edmType("Edm.Boolean"), value);
	}

	public static BooleanValue of(boolean value) {
		return new BooleanValue(value);
	}
}
