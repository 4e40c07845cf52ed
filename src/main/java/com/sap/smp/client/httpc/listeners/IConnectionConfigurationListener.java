package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.ISendEvent;

/**
 * Provides a connection setting (proxy, hostname verifier) for each request.
 */
public interface IConnectionConfigurationListener<T> {
	T onConfigRequired(ISendEvent event);
}
