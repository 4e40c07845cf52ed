/*
 * Wraps a long as an Edm.Int64 value, written by String.valueOf.
 */
package com.sap.xscript.data;

public class LongValue extends PrimitiveValue<Long> {
	private LongValue(Long value) {
		super(DataType.edmType("Edm.Int64"), value);
	}

	public static LongValue of(long value) {
		return new LongValue(value);
	}
}
