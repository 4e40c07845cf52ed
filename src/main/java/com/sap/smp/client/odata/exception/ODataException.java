package com.sap.smp.client.odata.exception;

/**
 * Base of all OData API errors. Each subclass has its own ErrorCode enum; errorCode holds the
 * constant the exception was made with.
 */
public class ODataException extends Exception {

	private static final long serialVersionUID = 1L;

	public final Enum<?> errorCode;

	/**
	 * A null message gives the error code's name as the message.
	 */
	protected ODataException(Enum<?> errorCode, String message, Throwable cause) {
		super(message != null ? message : (errorCode != null ? errorCode.name() : null), cause);
		this.errorCode = errorCode;
	}

	public Enum<?> getErrorCode() {
		return errorCode;
	}
}
