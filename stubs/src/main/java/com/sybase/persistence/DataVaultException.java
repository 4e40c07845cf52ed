/*
 * Stand-in for the data vault library (com.sybase.persistence), a secure store on the device that
 * can't be had here. Only what the library calls. Thrown when a vault can't be created or opened,
 * is locked, or is given the wrong password.
 */
package com.sybase.persistence;

public class DataVaultException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataVaultException(String message) {
		super(message);
	}

	public DataVaultException(String message, Throwable cause) {
		super(message, cause);
	}
}
