package com.sap.xscript.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from names to values that keeps the order of insertion, the base of the typed maps of
 * this package. get returns null for an unknown name.
 */
public class MapBase<V> {
	private final Map<String, V> map = new LinkedHashMap<String, V>();

	public V get(String key) {
		return map.get(key);
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public void set(String key, V value) {
		map.put(key, value);
	}

	public StringList keys() {
		StringList keys = new StringList();
		for (String key : map.keySet()) {
			keys.add(key);
		}
		return keys;
	}

	public ListBase<V> entries() {
		ListBase<V> values = new ListBase<V>();
		for (V value : map.values()) {
			values.add(value);
		}
		return values;
	}
}
