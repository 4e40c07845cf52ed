package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;

/**
 * Sees each response before the response listener.
 */
public interface IResponseFilter extends IFilter {

	/**
	 * Returned by a filter to send the request again (up to the maximum of restarts).
	 */
	Object RESTART_SIGNAL = new Object();

	/**
	 * Returns {@code chain.filter()} to go on, {@link #RESTART_SIGNAL} to restart, or another non-null value to cancel.
	 */
	Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException;
}
