/*
 * Keeps named concurrent state maps and creates each one on first request; the scope passed in is
 * not stored, and the name is a package-visible field this class never assigns.
 */
package com.sap.smp.client.httpc;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class ContextImpl implements IContext {
	String name;
	private final ConcurrentMap<String, ConcurrentMap<String, Object>> stateMaps = new ConcurrentHashMap<String, ConcurrentMap<String, Object>>();

	ContextImpl(Scope scope) {
		// the scope only tells the two kinds apart for readers of the code
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ConcurrentMap<String, Object> getStateMap(String name, boolean create) {
		ConcurrentMap<String, Object> map = stateMaps.get(name);
		if (map == null && create) {
			// putIfAbsent followed by get means two callers racing to create the same name both
			// get the one map that won.
			stateMaps.putIfAbsent(name, new ConcurrentHashMap<String, Object>());
			map = stateMaps.get(name);
		}
		return map;
	}
}
