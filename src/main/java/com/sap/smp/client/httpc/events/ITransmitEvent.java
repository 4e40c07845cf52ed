package com.sap.smp.client.httpc.events;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * The event handed to the request listener when the body is to be written.
 */
public interface ITransmitEvent extends ISendEvent {

	/**
	 * The request body stream; null when the method sends no body.
	 */
	OutputStream getStream();

	/**
	 * A writer in the charset of the request's Content-Type; null when there is none.
	 */
	OutputStreamWriter getWriter();
}
