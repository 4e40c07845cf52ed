/*
 * A MapBase of ComplexType entries that adds no members of its own.
 */
package com.sap.xscript.data;

public class ComplexTypeMap extends MapBase<ComplexType> {
}
