package com.sap.xscript.data;

/**
 * A schema of a CSDL document: its namespace and its alias (null when none).
 */
public class DataSchema {
	private final String name;
	private final String alias;

	public DataSchema(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}
}
