/*
 * Wraps a short as an Edm.Int16 value, written by String.valueOf.
 */
package com.sap.xscript.data;

public class ShortValue extends PrimitiveValue<Short> {
	private ShortValue(Short value) {
		super(DataType.edmType("Edm.Int16"), value);
	}

	public static ShortValue of(short value) {
		return new ShortValue(value);
	}
}
