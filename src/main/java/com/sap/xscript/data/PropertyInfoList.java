/*
 * Ordered list of properties, built on ListBase.
 */
package com.sap.xscript.data;

public class PropertyInfoList extends ListBase<PropertyInfo> {
}
