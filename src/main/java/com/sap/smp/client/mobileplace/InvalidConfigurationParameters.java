/*
 * Reads the server's error details out of a parsed MobilePlace response and exposes them through
 * read-only getters. The constructor walks the keys of the nested error object and copies each one
 * into the matching field, so fields the server did not send stay null.
 */
package com.sap.smp.client.mobileplace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InvalidConfigurationParameters implements IInvalidConfigurationParameters {
	private static final String ERROR = "error";

	/**
	 * Constant names match the JSON keys exactly, case included, because each key is converted
	 * with valueOf.
	 */
	private enum JSONKeys {
		code, 
		message,
		lang, 
		logtoken
	}
	
	private String code;
	private String lang;
	private String logtoken;
	private String message;

	/**
	 * Create InvalidConfigurationParameters class from JSONObject;
	 * @param json
	 * @throws JSONException
	 */
	InvalidConfigurationParameters(final JSONObject json) throws JSONException {	
		// Without an error object, for example a response whose status is FAIL but has no error
		// member, all four fields stay null.
		if(json.has(ERROR)) {
			JSONObject errorItem = json.getJSONObject(ERROR);
			JSONArray names = errorItem.names();
			for(int i = 0; i < names.length(); i++) {
				// A key not named in JSONKeys makes valueOf throw IllegalArgumentException out of
				// the constructor.
				JSONKeys elementName = JSONKeys.valueOf(names.getString(i).toString());
				switch (elementName) {
					case code:
						code = errorItem.getString(elementName.toString());
						break;
					case lang:
						lang = errorItem.getString(elementName.toString());
						break;
					case logtoken:
						logtoken = errorItem.getString(elementName.toString());
						break;
					case message:
						message = errorItem.getString(elementName.toString());
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getLang() {
		return lang;
	}

	@Override
	public String getLogtoken() {
		return logtoken;
	}

}
