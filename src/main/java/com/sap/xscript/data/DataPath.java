package com.sap.xscript.data;

/**
 * A path value of an annotation: a property path (code 83) or navigation property path (84).
 */
public class DataPath extends DataValue {
	private final DataType type;
	private final String path;

	public DataPath(DataType type, String path) {
		this.type = type;
		this.path = path;
	}

	@Override
	public DataType getDataType() {
		return type;
	}

	@Override
	public String toString() {
		return path;
	}
}
