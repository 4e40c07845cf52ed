package com.sap.smp.client.mobileplace;

import java.io.Serializable;

/**
 * This class represents SAML2 client configuration parameters
 *
 * @see AuthConfig
 */
public class Saml2Config extends AuthConfig implements Serializable{
	/**
	 * Keep this value fixed so that serialized instances stay readable.
	 */
	private static final long serialVersionUID = 9198025783851825395L;
	private String authHeaderName;
	private String finishEndpointUri;
	private String finishEndpointRedirectParam;
	
	/**
	 * Constructor for {@link Saml2Config} object.
	 */
	public Saml2Config() {
	}

	/**
	 * Implementation of Visitor pattern
	 *
	 * @see IConfigurationVisitor
	 */
	public <T> T accept(IConfigurationVisitor<T> v) {
		// Dispatches to visit(Saml2Config) of the given visitor.
		return v.visit(this);
	}

	/**
	 * Return value of "auth header name" from the MobilePlace
	 * configuration response
	 * 
	 * @return authentication header name
	 */
	public String getAuthHeaderName() {
		return authHeaderName;
	}

	/**
	 * Set "auth header name"
	 * 
	 * @param authHeaderName
	 */
	public void setAuthHeaderName(String authHeaderName) {
		this.authHeaderName = authHeaderName;
	}

	/**
	 * Return value of "finish endpoint uri" from the MobilePlace
	 * configuration
	 * 
	 * @return finish endpoint uri
	 */
	public String getFinishEndpointUri() {
		return finishEndpointUri;
	}

	/**
	 * Set "finish endpoint uri"
	 * 
	 * @param finishEndpointUri
	 */
	public void setFinishEndpointUri(String finishEndpointUri) {
		this.finishEndpointUri = finishEndpointUri;
	}

	/**
	 * Return value of "finish endpoint redirect param" from the MobilePlace
	 * configuration
	 * 
	 * @return finish endpoint redirect param
	 */
	public String getFinishEndpointRedirectParam() {
		return finishEndpointRedirectParam;
	}

	/**
	 * Set "finish endpoint redirect param"
	 * 
	 * @param finishEndpointRedirectParam
	 */
	public void setFinishEndpointRedirectParam(
			String finishEndpointRedirectParam) {
		this.finishEndpointRedirectParam = finishEndpointRedirectParam;
	}

	/* (non-Javadoc)
	 * @see com.sap.smp.client.mobileplace.AuthConfig#checkParameters()
	 */
	@Override
	void checkParameters() {
		// All three values must be non-null. They are checked in this order, and the first missing
		// one throws IllegalStateException. Empty strings pass.
		if(this.authHeaderName == null) {
			throw new IllegalStateException("Missing auth header name in SAML2 config");
		}
		if(this.finishEndpointUri == null) {
			throw new IllegalStateException("Missing finish endpoint uri in SAML2 config");
		}
		if(this.finishEndpointRedirectParam == null) {
			throw new IllegalStateException("Missing finish endpoint redirect param in SAML2 config");
		}
	}

}
