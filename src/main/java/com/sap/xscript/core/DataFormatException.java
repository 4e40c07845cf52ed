package com.sap.xscript.core;

/**
 * Thrown when a payload or a literal does not have the form its type asks for.
 */
public class DataFormatException extends RuntimeException {
	public DataFormatException(String message) {
		super(message);
	}

	public DataFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
