package com.sap.xscript.data;

/**
 * A member (or, for flags types, a combination of members) of an enum type.
 */
public class EnumValue extends DataValue {
	private final EnumType type;
	private final String name;
	private final long value;

	public EnumValue(EnumType type, String name, long value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	@Override
	public DataType getDataType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public long getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
