package com.sap.smp.client.httpc;

import java.util.concurrent.ConcurrentMap;

/**
 * State shared by filters, either for a manager or for one conversation.
 */
public interface IContext {

	enum Scope {
		MANAGER, CONVERSATION
	}

	/**
	 * The name of the manager or conversation.
	 */
	String getName();

	/**
	 * Returns the named state map; with {@code create} false, null when it does not exist.
	 */
	ConcurrentMap<String, Object> getStateMap(String name, boolean create);
}
