/*
 * Holds the code and message of an error, both fixed at construction; neither is checked for null.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataError;

public class ODataErrorDefaultImpl implements ODataError {

	private static final long serialVersionUID = 1L;
	private final String code;
	private final String message;

	public ODataErrorDefaultImpl(String code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
