/*
 * Wraps a signed byte as an Edm.SByte value, built through of.
 */
package com.sap.xscript.data;

public class ByteValue extends PrimitiveValue<Byte> {
	private ByteValue(Byte value) {
		super(DataType.edmType("Edm.SByte"), value);
	}

	public static ByteValue of(byte value) {
		return new ByteValue(value);
	}
}
