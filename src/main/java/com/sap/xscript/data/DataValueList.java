package com.sap.xscript.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A list (collection) value; its type is a list type made by DataType.listOf.
 */
public class DataValueList extends DataValue {
	private DataType type;
	private final List<DataValue> items = new ArrayList<DataValue>();

	public DataValueList(DataType type) {
		this.type = type;
	}

	@Override
	public DataType getDataType() {
		return type;
	}

	void setDataType(DataType type) {
		this.type = type;
	}

	public int length() {
		return items.size();
	}

	public DataValue get(int index) {
		return items.get(index);
	}

	public void add(DataValue item) {
		items.add(item);
	}
}
