package com.sap.xscript.json;

/**
 * A JSON string in a parsed document.
 */
public class JsonString {
	private final String value;

	JsonString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
