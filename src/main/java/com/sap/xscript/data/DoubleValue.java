/*
 * Wraps a double as an Edm.Double value, whose text comes from DataText.formatDouble.
 */
package com.sap.xscript.data;

public class DoubleValue extends PrimitiveValue<Double> {
	private DoubleValue(Double value) {
		super(DataType.edmType("Edm.Double"), value);
	}

	public static DoubleValue of(double value) {
		return new DoubleValue(value);
	}

	@Override
	public String toString() {
		return DataText.formatDouble(getValue());
	}
}
