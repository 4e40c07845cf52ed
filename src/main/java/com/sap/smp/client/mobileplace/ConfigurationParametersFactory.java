package com.sap.smp.client.mobileplace;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory for getting configuration parameters, either valid or invalid.
 * 
 * @see IConfigurationParameters
 */
public abstract class ConfigurationParametersFactory {

	/**
	 * Create a ConfigurationParameters based on configuration string.
	 * It's intended to be use inside the library only.
	 * 
	 * @param data
	 *            String data retrieved from HTTP response obtained from
	 *            MobilePlace
	 */
	public static IConfigurationParameters getConfigurationParameters(final String data) throws JSONException {

		// Data that is not a JSON object, such as an empty string, throws JSONException here.
		JSONObject json = new JSONObject(data);
		if(!isValidConfiguration(json)) {
			return new InvalidConfigurationParameters(json);
		}
		return new ValidConfigurationParameters(json);
		
	}
	
	/**
	 * A "status" of exactly "FAIL" is invalid. Without "status", any "error" key makes the data
	 * invalid. A "status" other than "FAIL" counts as valid even if "error" is present.
	 */
	private static boolean isValidConfiguration(final JSONObject data) throws JSONException {
		boolean result = true;
		if (data.has("status")) {
			if ((data.getString("status")).equals("FAIL")) {
				result = false;
			}
		} else if (data.has("error")) {
			result = false;
		}
		return result;
	}
}
