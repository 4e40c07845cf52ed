package com.sap.xscript.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object in a parsed or built document; toString gives its JSON text.
 */
public class JsonObject {
	final JSONObject json;

	JsonObject(JSONObject json) {
		this.json = json;
	}

	/** The member's value: a JsonObject, a JsonStringValue, a JSONArray, a Number, a Boolean, or null. */
	public Object get(String name) {
		return wrap(json.opt(name));
	}

	/** The member's value if it is an object, else null. */
	public JsonObject getObject(String name) {
		JSONObject value = json.optJSONObject(name);
		return value == null ? null : new JsonObject(value);
	}

	static Object wrap(Object raw) {
		if (raw instanceof JSONObject) {
			return new JsonObject((JSONObject) raw);
		} else if (raw instanceof String) {
			return new JsonStringValue((String) raw);
		} else if (raw == JSONObject.NULL) {
			return null;
		}
		return raw;
	}

	static Object unwrap(Object value) {
		if (value instanceof JsonObject) {
			return ((JsonObject) value).json;
		} else if (value instanceof JsonString) {
			return ((JsonString) value).getValue();
		}
		return value;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
