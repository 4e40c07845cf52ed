package com.sap.xscript.csdl;

/**
 * Thrown when metadata cannot be parsed, or a name is not defined in it.
 */
public class CsdlException extends RuntimeException {
	public CsdlException(String message) {
		super(message);
	}

	public CsdlException(String message, Throwable cause) {
		super(message, cause);
	}
}
