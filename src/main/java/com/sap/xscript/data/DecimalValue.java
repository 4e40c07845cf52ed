/*
 * Wraps a BigDecimal as an Edm.Decimal value.
 */
package com.sap.xscript.data;

public class DecimalValue extends PrimitiveValue<java.math.BigDecimal> {
	private DecimalValue(java.math.BigDecimal value) {
		super(DataType.edmType("Edm.Decimal"), value);
	}

	public static DecimalValue of(java.math.BigDecimal value) {
		return new DecimalValue(value);
	}

	@Override
	public String toString() {
		// toPlainString never uses exponent notation, so 1E+3 is written as 1000.
		return getValue().toPlainString();
	}
}
