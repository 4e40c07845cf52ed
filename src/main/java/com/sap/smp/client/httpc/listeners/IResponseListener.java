package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;

/**
 * Receives the final response of a conversation.
 */
public interface IResponseListener {

	/**
	 * Invoked with the response; the body must be read before returning.
	 */
	void onResponseReceived(IReceiveEvent event) throws IOException;
}
