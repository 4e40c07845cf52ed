package com.sap.smp.client.mobileplace;

/**
 * Visitor for authentication configuration parameters.
 * 
 * @see AuthConfig 
 */
public interface IConfigurationVisitor<T> {
	/**
	 * Visitor method for OAuth2 configuration parameters 
	 * 
	 * @see OAuth2Config
	 */
	public T visit(OAuth2Config oAuth2Config);
	/**
	 * Visitor method for SAML2 configuration parameters 
	 * 
	 * @see Saml2Config
	 */
	public T visit(Saml2Config saml2Config);
	/**
	 * Visitor method for general auth configuration
	 * 
	 * @param defaultConfig generic auth configuration
	 */
	public T visit(GenericConfig defaultConfig);
}
