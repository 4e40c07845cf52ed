package com.sap.xscript.data;

/**
 * A value of a primitive type: the type and the Java value.
 */
public class PrimitiveValue<T> extends DataValue {
	private final DataType type;
	private final T value;

	PrimitiveValue(DataType type, T value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public DataType getDataType() {
		return type;
	}

	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
