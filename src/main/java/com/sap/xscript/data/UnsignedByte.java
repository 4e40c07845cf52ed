/*
 * Edm.Byte value (0 to 255) held in a Short, because Java's byte is signed.
 */
package com.sap.xscript.data;

public class UnsignedByte extends PrimitiveValue<Short> {
	private UnsignedByte(Short value) {
		super(DataType.edmType("Edm.Byte"), value);
	}

	public static UnsignedByte of(short value) {
		return new UnsignedByte(value);
	}
}
