package com.sap.smp.client.usage.db;

/**
 * Thrown by {@link UsageDataSource} when the usage database could not be read or written as asked.
 */
public class DataSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataSourceException(String message) {
		super(message);
	}

	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
