/*
 * A MapBase of DataMethod entries that adds no members of its own.
 */
package com.sap.xscript.data;

public class DataMethodMap extends MapBase<DataMethod> {
}
