package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.ISendEvent;

/**
 * Sees (and may change) each request before it is sent.
 */
public interface IRequestFilter extends IFilter {

	/**
	 * Returns {@code chain.filter()} to go on, or a non-null value to cancel the conversation.
	 */
	Object filter(ISendEvent event, IRequestFilterChain chain);
}
