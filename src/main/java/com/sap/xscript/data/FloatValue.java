/*
 * Wraps a float as an Edm.Single value.
 */
package com.sap.xscript.data;

public class FloatValue extends PrimitiveValue<Float> {
	private FloatValue(Float value) {
		super(DataType.edmType("Edm.Single"), value);
	}

	public static FloatValue of(float value) {
		return new FloatValue(value);
	}

	@Override
	public String toString() {
		// Going through Float.toString first keeps the float's short decimal form, so 0.1f gives
		// 0.1 and not 0.10000000149011612.
		return DataText.formatDouble(Double.parseDouble(Float.toString(getValue())));
	}
}
