package com.sap.smp.client.mobileplace;

import java.io.Serializable;
import java.util.List;

/**
 * This class represents OAuth2 client configuration parameters
 *
 * @see AuthConfig
 */
public class OAuth2Config extends AuthConfig implements Serializable {
	/**
	 * Keep this value fixed so that serialized instances stay readable.
	 */
	private static final long serialVersionUID = 7526472295622776633L;
	private String oauth2_authorizationEndpoint;
	private String oauth2_clientID;
	private String oauth2_grantType;
	private List<String> oauth2_scopes;
	private String oauth2_tokenEndpoint;

	/**
	 * Constructor for {@link OAuth2Config} object.
	 */
	public OAuth2Config() {
	}

	/**
	 * Implementation of Visitor pattern
	 *
	 * @see IConfigurationVisitor
	 */
	public <T> T accept(IConfigurationVisitor<T> v) {
		// Dispatches to visit(OAuth2Config) of the given visitor.
		return v.visit(this);
	}

	/**
	 * Return value of "authorization endpoint" from the MobilePlace
	 * configuration response
	 * 
	 * @return authorization endpoint
	 */
	public String getAuthorizationEndpont() {
		return this.oauth2_authorizationEndpoint;
	}

	/**
	 * Set "authorization endpoint"
	 * 
	 * @param endpoint
	 *            authorization endpoint for OAuth2 Framework
	 */
	public void setAuthorizationEndpont(String endpoint) {
		this.oauth2_authorizationEndpoint = endpoint;
	}

	/**
	 * Return value of "client id" from the MobilePlace configuration response
	 * 
	 * @return client id
	 */
	public String getClientID() {
		return this.oauth2_clientID;
	}

	/**
	 * Set "client id"
	 * 
	 * @param clientID
	 *            client ID for OAuth2 Framework
	 */
	public void setClientID(String clientID) {
		this.oauth2_clientID = clientID;
	}

	/**
	 * Return value of "grant type" from the MobilePlace configuration response
	 * 
	 * @return grant type
	 */
	public String getGrantType() {
		return this.oauth2_grantType;
	}

	/**
	 * Set "grant type"
	 * 
	 * @param type
	 *            grant type for OAuth2 Framework
	 */
	public void setGrantType(String type) {
		this.oauth2_grantType = type;
	}

	/**
	 * Return value of "scopes" from the MobilePlace configuration response
	 * 
	 * @return list of scopes
	 */
	public List<String> getScopes() {
		// This returns the same list object that was passed to setScopes, so changes to that list
		// are seen here.
		return this.oauth2_scopes;
	}

	/**
	 * Set "scopes"
	 * 
	 * @param scopes
	 *            scopes for OAuth2 Framework
	 */
	public void setScopes(List<String> scopes) {
		// The list is stored by reference and is not copied.
		this.oauth2_scopes = scopes;
	}

	/**
	 * Return value of "token endpoint" from the MobilePlace configuration
	 * response
	 * 
	 * @return token endpoint
	 */
	public String getTokenEndpoint() {
		return this.oauth2_tokenEndpoint;
	}

	/**
	 * Set "token endpoint"
	 * 
	 * @param endpoint
	 *            token endpoint for OAuth2 Framework
	 */
	public void setTokenEndpoint(String endpoint) {
		this.oauth2_tokenEndpoint = endpoint;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.smp.client.mobileplace.AuthConfig#checkParameters()
	 */
	@Override
	void checkParameters() {
		// All five values must be non-null. They are checked in this order, and the first missing
		// one throws. Empty strings and an empty scopes list pass.
		if(this.oauth2_authorizationEndpoint == null){
			throw new IllegalStateException("Missing authorization endpoint in OAuth2 config");
		}
		if(this.oauth2_clientID == null){
			throw new IllegalStateException("Missing client id in OAuth2 config");
		}
		if(this.oauth2_grantType == null){
			throw new IllegalStateException("Missing grant type in OAuth2 config");
		}
		if(this.oauth2_scopes == null){
			throw new IllegalStateException("Missing scopes in OAuth2 config");
		}
		if(this.oauth2_tokenEndpoint == null){
			throw new IllegalStateException("Missing token endpoint in OAuth2 config");
		}
	}
}
