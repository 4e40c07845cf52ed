/*
 * A MapBase of DataSchema entries that adds no members of its own.
 */
package com.sap.xscript.data;

public class DataSchemaMap extends MapBase<DataSchema> {
}
