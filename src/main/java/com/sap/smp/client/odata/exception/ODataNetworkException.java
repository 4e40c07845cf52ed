package com.sap.smp.client.odata.exception;

import com.sap.smp.client.odata.store.ODataResponse;

/**
 * The request failed on the way to or from the server, or the server answered with an error.
 */
public class ODataNetworkException extends ODataException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		InternalError, NetworkError, ResponseError
	}

	/**
	 * The status code, a message and the response (if any) of the failed request.
	 */
	public static class AdditionalNetworkExceptionInfo {

		private final String statusCode;
		private final String message;
		private final ODataResponse response;

		public AdditionalNetworkExceptionInfo(String statusCode, String message, ODataResponse response) {
			this.statusCode = statusCode;
			this.message = message;
			this.response = response;
		}

		public String getStatusCode() {
			return statusCode;
		}

		public String getMessage() {
			return message;
		}

		public ODataResponse getResponse() {
			return response;
		}
	}

	private final transient AdditionalNetworkExceptionInfo additionalInfo;

	public ODataNetworkException(ErrorCode errorCode) {
		this(errorCode, null, null);
	}

	public ODataNetworkException(ErrorCode errorCode, Throwable cause) {
		this(errorCode, cause, null);
	}

	public ODataNetworkException(ErrorCode errorCode, AdditionalNetworkExceptionInfo additionalInfo) {
		this(errorCode, null, additionalInfo);
	}

	/**
	 * The message is the info's message when it has one, else the error code's name.
	 */
	public ODataNetworkException(ErrorCode errorCode, Throwable cause, AdditionalNetworkExceptionInfo additionalInfo) {
		super(errorCode, additionalInfo == null || additionalInfo.getMessage() == null || additionalInfo.getMessage().isEmpty() ? null : additionalInfo.getMessage(), cause);
		this.additionalInfo = additionalInfo;
	}

	@Override
	public ErrorCode getErrorCode() {
		return (ErrorCode) errorCode;
	}

	/**
	 * Null when the exception was made without it.
	 */
	public AdditionalNetworkExceptionInfo getAdditionalInfo() {
		return additionalInfo;
	}
}
