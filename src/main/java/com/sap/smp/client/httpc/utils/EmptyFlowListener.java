/*
 * Implements every flow listener callback with an empty body, so a subclass overrides only the
 * events it needs and all others are ignored.
 */
package com.sap.smp.client.httpc.utils;

import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;

import java.io.IOException;

/**
 * A flow listener that does nothing; subclass it to handle only some of the callbacks.
 */
public class EmptyFlowListener implements IConversationFlowListener {

	@Override
	public void onCancellationByRequestFilter(ICancellationEvent event) {
	}

	@Override
	public void onCancellationByResponseFilter(ICancellationEvent event) {
	}

	@Override
	public void onCancellationByRequestListener(ICancellationEvent event) {
	}

	@Override
	public void onExternalCancellation(ICancellationEvent event) {
	}

	@Override
	public void onMaximumRestartsReached(ICancellationEvent event) {
	}

	/**
	 * Unless a subclass overrides this, the IOException passed in is dropped without logging or
	 * rethrowing.
	 */
	@Override
	public void onCommunicationError(IOException e) {
	}

	@Override
	public void onCompletion() {
	}
}
