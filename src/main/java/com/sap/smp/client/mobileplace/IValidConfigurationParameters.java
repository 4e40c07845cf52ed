package com.sap.smp.client.mobileplace;

import java.util.List;

/**
 * The configuration parameters are valid if Server has successfully processed
 * HTTP request from client.
 */
public interface IValidConfigurationParameters extends
		IConfigurationParameters {

	/**		
	 * Server host
	 */
	public String getHost();

	/**
	 * Server port.
	 */
	public String getPort();

	/**
	 * Protocol which will be used for accessing relay
	 */
	public String getProtocol();

	/**		
	 * Relay path
	 */
	public String getRelayPath();

	/**		
	 * Farm id
	 */
	public String getFarmId();

	/**
	 *	Authentication configuration parameters found in the response.
	 */
	public List<AuthConfig> getAuthConfigs();
}
