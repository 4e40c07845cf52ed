package com.sap.xscript.json;

/**
 * Thrown when text is not JSON, or a JSON document does not have the shape OData gives it.
 */
public class JsonException extends RuntimeException {
	public JsonException(String message) {
		super(message);
	}

	public JsonException(String message, Throwable cause) {
		super(message, cause);
	}
}
