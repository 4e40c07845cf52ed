/*
 * Wraps a GUID as an Edm.Guid value; its text is the GUID's own toString.
 */
package com.sap.xscript.data;

public class GuidValue extends PrimitiveValue<com.sap.xscript.core.GUID> {
	private GuidValue(com.sap.xscript.core.GUID value) {
		super(DataType.edmType("Edm.Guid"), value);
	}

	public static GuidValue of(com.sap.xscript.core.GUID value) {
		return new GuidValue(value);
	}
}
