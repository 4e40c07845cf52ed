package com.sap.xscript.json;

/**
 * A JSON string in a parsed document (the name newer callers use for JsonString).
 */
public class JsonStringValue extends JsonString {
	JsonStringValue(String value) {
		super(value);
	}
}
