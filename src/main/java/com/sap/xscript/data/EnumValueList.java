/*
 * Ordered list of enum members, the form EnumType holds them in.
 */
package com.sap.xscript.data;

public class EnumValueList extends ListBase<EnumValue> {
}
