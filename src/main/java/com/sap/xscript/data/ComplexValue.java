package com.sap.xscript.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A value of a complex type: property values by property.
 */
public class ComplexValue extends DataValue {
	private final ComplexType type;
	private final Map<String, DataValue> values = new HashMap<String, DataValue>();

	private ComplexValue(ComplexType type) {
		this.type = type;
	}

	public static ComplexValue ofType(ComplexType type) {
		return new ComplexValue(type);
	}

	@Override
	public DataType getDataType() {
		return type;
	}

	/** The property's value; for a complex property not set or null, an empty value of its type. */
	public DataValue getValue(PropertyInfo property) {
		return orEmpty(values.get(property.getName()), property);
	}

	static DataValue orEmpty(DataValue value, PropertyInfo property) {
		if (value == null && property.getType() != null && property.getType().isComplex()) {
			return ofType((ComplexType) property.getType());
		}
		return value;
	}

	public boolean hasValue(PropertyInfo property) {
		return values.containsKey(property.getName());
	}

	public void setValue(PropertyInfo property, DataValue value) {
		values.put(property.getName(), value);
	}

	public void setComplex(PropertyInfo property, ComplexValue value) {
		values.put(property.getName(), value);
	}
}
