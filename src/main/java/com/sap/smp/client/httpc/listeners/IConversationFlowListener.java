package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.ICancellationEvent;

import java.io.IOException;

/**
 * Interface for listening to the flow of a conversation between client and server.
 *
 */
public interface IConversationFlowListener {

	/**
	 * Invoked if request is canceled by request filter.
	 *
	 * @param event
	 *            the cancellation event
	 */
	void onCancellationByRequestFilter(ICancellationEvent event);

	/**
	 * Invoked if request is canceled by response filter.
	 *
	 * @param event
	 *            the cancellation event
	 */
	void onCancellationByResponseFilter(ICancellationEvent event);

	/**
	 * Invoked if request is canceled by request listener.
	 *
	 * @param event
	 *            the cancellation event
	 */
	void onCancellationByRequestListener(ICancellationEvent event);

	/**
	 * Invoked if request is canceled externally.
	 *
	 * @param event
	 *            the cancellation event
	 */
	void onExternalCancellation(ICancellationEvent event);

	/**
	 * Invoked if request is canceled due to maximum number of restarts reached.
	 *
	 * @param event
	 *            the cancellation event
	 */
	void onMaximumRestartsReached(ICancellationEvent event);

	/**
	 * Invoked when a communication error happens.
	 *
	 * @param e
	 *            the exception occurred
	 */
	void onCommunicationError(IOException e);

	/**
	 * Invoked when request has been completed and is ending.
	 */
	void onCompletion();
}
