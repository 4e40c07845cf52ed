package com.sap.smp.client.httpc.events;

/**
 * Tells why a conversation was cancelled.
 */
public interface ICancellationEvent extends IBaseEvent {

	/**
	 * The value the cancelling filter or listener returned; null for an external cancellation.
	 */
	Object getResult();
}
