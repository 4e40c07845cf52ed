package com.sap.xscript.core;

/**
 * Thrown when a name (type, set, property, term) is not defined.
 */
public class UndefinedException extends RuntimeException {
	public UndefinedException(String message) {
		super(message);
	}
}
