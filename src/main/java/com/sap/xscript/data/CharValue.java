/*
 * Wraps one char; every instance shares a single type that keeps the CHAR code while naming
 * Edm.String.
 */
package com.sap.xscript.data;

/**
 * A single character; carried as Edm.String.
 */
public class CharValue extends PrimitiveValue<Character> {
	private static final DataType TYPE = new DataType(DataType.CHAR, "Edm.String");

	private CharValue(Character value) {
		super(TYPE, value);
	}

	public static CharValue of(char value) {
		return new CharValue(value);
	}
}
