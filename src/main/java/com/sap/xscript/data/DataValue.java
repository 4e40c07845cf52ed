package com.sap.xscript.data;

/**
 * A value of a data type. toString gives the value's text as XML payloads carry it.
 */
public abstract class DataValue {
	public abstract DataType getDataType();
}
