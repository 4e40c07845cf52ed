/*
 * Holds an authentication type and a JSON object for configurations handled by the generic visitor
 * branch. The JSON object is transient, so serialization goes through its text form: writeObject
 * fills the text field before the default write, and readObject parses it back after the default
 * read.
 */
package com.sap.smp.client.mobileplace;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic authentication configuration holding its auth type and raw JSON.
 */
public class GenericConfig extends AuthConfig implements Serializable {
	private static final long serialVersionUID = 7388472295622776633L;
	private String authType;
	/**
	 * Skipped by default serialization and carried across in configJSONText instead.
	 */
	private transient JSONObject configJSON;
	private String configJSONText;
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Refreshed on each write so the text matches the current object; a null object is stored
		// as null text.
		configJSONText = configJSON == null ? null : configJSON.toString();
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			// Text that does not parse as JSON fails deserialization with InvalidObjectException.
			configJSON = configJSONText == null ? null : new JSONObject(configJSONText);
		} catch (JSONException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}
	
	public GenericConfig() {
		
	}
	
	/**
	 * Dispatches to the visitor overload for GenericConfig.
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
