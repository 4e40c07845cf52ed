package com.sap.smp.client.mobileplace;

/**
 * The configuration parameters are invalid if Server side error occurred
 * during processing of client request.
 * 
 */
public interface IInvalidConfigurationParameters extends IConfigurationParameters {

	/**
	 * Error message
	 */
	public String getMessage();

	/**
	 * Error code
	 */
	public String getCode();

	/**
	 * Error language
	 */
	public String getLang();

	/**
	 * Error token
	 */
	public String getLogtoken();
}
