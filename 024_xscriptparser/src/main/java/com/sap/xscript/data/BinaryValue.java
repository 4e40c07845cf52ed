package com.sap.xscript.data;

public class BinaryValue extends PrimitiveValue<byte[]> {
	private BinaryValue(byte[] value) {
		super(DataType.edmType("Edm.Binary"), value);
	}

	public static BinaryValue of(byte[] value) {
		return new BinaryValue(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BinaryValue && java.util.Arrays.equals(getValue(), ((BinaryValue) o).getValue());
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(getValue());
	}

	@Override
	public String toString() {
		return java.util.Base64.getEncoder().encodeToString(getValue());
	}
}
