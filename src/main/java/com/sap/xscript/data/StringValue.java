/*
 * Wraps a String as an Edm.String value; a null string is written as "null" by String.valueOf.
 */
package com.sap.xscript.data;

public class StringValue extends PrimitiveValue<String> {
	private StringValue(String value) {
		super(DataType.edmType("Edm.String"), value);
	}

	public static StringValue of(String value) {
		return new StringValue(value);
	}
}
