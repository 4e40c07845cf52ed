package com.sap.smp.client.httpc.filters;

/**
 * Common part of request and response filters.
 */
public interface IFilter {

	/**
	 * Identifies the kind of filter (see {@code HttpConversationManager.addFilterIfMissing}); never null.
	 */
	Object getDescriptor();
}
