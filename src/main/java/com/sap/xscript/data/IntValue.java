/*
 * Wraps an int as an Edm.Int32 value, written by String.valueOf.
 */
package com.sap.xscript.data;

public class IntValue extends PrimitiveValue<Integer> {
	private IntValue(Integer value) {
		super(DataType.edmType("Edm.Int32"), value);
	}

	public static IntValue of(int value) {
		return new IntValue(value);
	}
}
