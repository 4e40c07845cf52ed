package com.sap.smp.client.mobileplace;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Generic authentication configuration holding its auth type and raw JSON.
 */
public class GenericConfig extends AuthConfig implements Serializable {
	/**
	 * Keep this value fixed so that serialized instances stay readable.
	 */
	private static final long serialVersionUID = 7388472295622776633L;
	private String authType;
	private JSONObject configJSON;
	
	public GenericConfig() {
		
	}
	
	/**
	 * Dispatches to visit(GenericConfig); getAuthType and getConfigJSON stay null until they are
	 * set.
	 */
	public <T> T accept(IConfigurationVisitor<T> v) {
		return v.visit(this);
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public JSONObject getConfigJSON() {
		return configJSON;
	}

	public void setConfigJSON(JSONObject configJSON) {
		this.configJSON = configJSON;
	}
}
