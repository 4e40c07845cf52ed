package com.sap.xscript.data;

/**
 * An integer of any size; carried as Edm.Decimal.
 */
public class IntegerValue extends PrimitiveValue<java.math.BigInteger> {
	private static final DataType TYPE = new DataType(DataType.INTEGER, "Edm.Decimal");

	private IntegerValue(java.math.BigInteger value) {
		super(TYPE, value);
	}

	public static IntegerValue of(java.math.BigInteger value) {
		return new IntegerValue(value);
	}
}
