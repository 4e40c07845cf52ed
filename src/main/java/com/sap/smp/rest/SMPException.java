/*
 * Checked exception that carries an integer error code with an optional message, so callers can
 * tell failures apart by number and not only by text. The 70000-series codes are raised by the
 * client code, and toString puts the code before the message.
 */
package com.sap.smp.rest;

public class SMPException extends Exception{

	//Error Codes
	public final static int ANY_INPUT_FIELD_NULL = 70000;
	public final static int APPLICATION_USER_ALREADY_REGISTERED = 70001;
	public final static int APPLICATION_USER_NOT_REGISTERED = 70002;
	public final static int REGISTRATION_FAILED_UNKNOWN_ERROR = 70003;
	public final static int REGISTRATION_LISTENER_NULL = 70004;
	public final static int SUP_INTERNAL_PARSING_ERROR = 70005;
	public final static int EMPTY_RESPONSE_FROM_SERVER = 70006;
	public final static int SINGLETON_INITIALIZATION_FAILED = 70007;
	public final static int UPDATE_SETTINGS_CONTAINS_READONLY_FIELDS = 70008;
	public final static int APPLICATION_ID_NULL = 71001;
	public final static int JSON_PARSING_FAILED = 71002;
	public final static int INVALID_MODULE_ID  = 73004;
	public final static int CAPTCHA_LISTENER_NULL = 70009;
	public final static int CLASS_INITIALIZATION_FAILED = 70010;
	public final static int E2E_NOT_STARTED = 70011;
	public final static int BTX_UPLOAD_ERROR = 70012;
	
	
	/**
	 * AppSettings.onError also builds codes in this range by adding 80000 to a request-state error
	 * code.
	 */
	public final static int HTTP_ERROR = 80001;
	public final static int PARSE_ERROR = 80002;
	public final static int NETWORK_ERROR = 80003;
	public final static int AUTHENTICATION_ERROR = 80004;
	
	
	/**
	 * This stays 0 when the message-only constructor is used, for example for an interrupted wait
	 * in AppSettings.performRequest.
	 */
	private int errorCode = 0;
	
	public SMPException(int theErrorCode){
		this.errorCode = theErrorCode;
	}
	
	public SMPException(String msg){
		super(msg);
	}
	
	public SMPException(int theErrorCode, String msg){
		super(msg);	
		this.errorCode = theErrorCode;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
	@Override
	public String toString() {
		// Code 70006 with the message "Key not found" gives "Error: 70006 Message: Key not found",
		// and a null or empty message leaves just "Error: 70006".
		String sMsg = "Error: " + this.errorCode;
		
		if(getMessage() != null && !getMessage().equals(""))
			sMsg += " Message: " + getMessage();
		
		return sMsg;
	}
		
}
