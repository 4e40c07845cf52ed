package com.sap.xscript.json;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Reads JSON text.
 */
public final class JsonReader {
	private JsonReader() {
	}

	/** The value of the JSON text: a JsonObject, a JsonStringValue, a JSONArray, a Number, a Boolean, or null. */
	public static Object read(String text) {
		try {
			JSONTokener tokener = new JSONTokener(text);
			Object value = tokener.nextValue();
			if (tokener.more() && tokener.nextClean() != 0) {
				throw new JsonException("Text after the JSON value");
			}
			return JsonObject.wrap(value);
		} catch (JSONException e) {
			throw new JsonException("JSON parsing failed: " + e.getMessage(), e);
		}
	}
}
