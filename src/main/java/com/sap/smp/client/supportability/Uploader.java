package com.sap.smp.client.supportability;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Sends a payload (client logs or a BTX) to the server and reports the outcome to the listener.
 */
public interface Uploader {

	/**
	 * Gives the payload to send, read when the upload body is written.
	 */
	public interface PayloadProvider {
		InputStream providePayload() throws IOException;
	}

	void send(Map<String, String> headers, PayloadProvider payloadProvider, UploaderListener listener);
}
