package com.sap.xscript.data;

/**
 * A complex (structured, keyless) type.
 */
public class ComplexType extends StructureType {
	public ComplexType(String qualifiedName) {
		super(COMPLEX_VALUE, qualifiedName);
	}
}
