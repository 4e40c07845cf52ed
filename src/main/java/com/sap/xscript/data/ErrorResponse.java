package com.sap.xscript.data;

/**
 * The code and message of an OData error document.
 */
public class ErrorResponse {
	private final String code;
	private final String message;

	public ErrorResponse(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
