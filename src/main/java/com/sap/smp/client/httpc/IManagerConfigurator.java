package com.sap.smp.client.httpc;

/**
 * Configures a manager (filters, listeners); see {@link HttpConversationManager#configuredBy(IManagerConfigurator)}.
 */
public interface IManagerConfigurator {
	HttpConversationManager configure(HttpConversationManager manager);
}
