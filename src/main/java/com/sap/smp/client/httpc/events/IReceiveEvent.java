package com.sap.smp.client.httpc.events;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Receive event interface.
 *
 */
public interface IReceiveEvent extends IBaseEvent {

	/**
	 * Gets send event.
	 *
	 * @return send event
	 */
	ISendEvent getSendEvent();

	/**
	 * Gets response URL. May be different from request URL in case of HTTP redirects.
	 *
	 * @return URL
	 */
	URL getResponseURL();

	/**
	 * Gets status code of response.
	 *
	 * @return status code
	 */
	int getResponseStatusCode();

	/**
	 * Gets Content-Type header.
	 *
	 * @return content-type
	 */
	String getContentType();

	/**
	 * Gets map with response headers.
	 *
	 * @return response headers
	 */
	Map<String, List<String>> getResponseHeaders();

	/**
	 * Gets the stream with response data.
	 * The stream must not be closed by the caller as there is further
	 * processing of the response data.
	 *
	 * @return response stream
	 */
	InputStream getStream();

	/**
	 * Gets reader for response stream.
	 *
	 * @return InputStreamReader of response stream
	 */
	InputStreamReader getReader();

	/**
	 * Utility methods for easing the work at event.
	 *
	 */
	public final static class Util {

		/**
		 * Gets response body from given reader.
		 *
		 * @param reader
		 *            the reader to read response body
		 * @return response body as string
		 * @throws IOException
		 *             in case of errors
		 */
		public static String getResponseBody(InputStreamReader reader) throws IOException {
			// Reads to the end of the stream in 512-char chunks and leaves the reader open; an
			// empty stream yields an empty string.
			char[] buffer = new char[512];
			StringBuilder sb = new StringBuilder();
			int rnb;
			// Reader.read blocks until at least one char arrives or returns -1, so with a length
			// of 512 it never yields 0 and the loop ends only at end of stream.
			while ((rnb = reader.read(buffer, 0, buffer.length)) >= 0) {
				sb.append(buffer, 0, rnb);
			}
			return sb.toString();
		}
	}
}
