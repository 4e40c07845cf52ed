package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;

import java.io.IOException;

/**
 * Interface for request listener.
 *
 */
public interface IRequestListener {

	/**
	 * Invoked when request header is sending.
	 *
	 * @return return object or null
	 */
	Object onRequestHeaderSending(ISendEvent event);

	/**
	 * Invoked when request body is sending.
	 *
	 * @return return object or null
	 * @throws IOException
	 *             in case of I/O errors
	 */
	Object onRequestBodySending(ITransmitEvent event) throws IOException;
}
