/*
 * Wraps a byte array as an Edm.Binary value; toString renders it as Base64 text.
 */
package com.sap.xscript.data;

public class BinaryValue extends PrimitiveValue<byte[]> {
	private BinaryValue(byte[] value) {
		super(DataType.edmType("Edm.Binary"), value);
	}

	public static BinaryValue of(byte[] value) {
		return new BinaryValue(value);
	}

	@Override
	public String toString() {
		// Uses the basic alphabet with padding and no line breaks.
		return java.util.Base64.getEncoder().encodeToString(getValue());
	}
}
