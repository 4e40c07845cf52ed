package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;

import java.net.URL;

/**
 * A single HTTP conversation (request, response and the restarts and redirects in between), created by
 * {@link HttpConversationManager#create(URL)}.
 */
public interface IHttpConversation {

	/**
	 * The URL the conversation was created for.
	 */
	URL getURL();

	/**
	 * Sets the request method (GET by default).
	 */
	IHttpConversation setMethod(HttpMethod method);

	HttpMethod getMethod();

	/**
	 * Sets a request header; a header of the same name (in any letter case) is replaced.
	 */
	IHttpConversation addHeader(String name, String value);

	/**
	 * Sets the length of the request body; the body is then streamed with a fixed length.
	 */
	IHttpConversation setContentLength(long contentLength);

	String getName();

	int getMaximumRestarts();

	IHttpConversation setRequestListener(IRequestListener listener);

	IHttpConversation setResponseListener(IResponseListener listener);

	IHttpConversation setFlowListener(IConversationFlowListener listener);

	/**
	 * Sets the charset detector used when the Content-Type header names no charset (null: none).
	 */
	IHttpConversation setTextBasedResponseDetector(ITextBasedResponseDetector detector);

	ITextBasedResponseDetector getTextBasedResponseDetector();

	/**
	 * Starts the conversation on the manager's executor. A conversation can be started once.
	 */
	void start();

	/**
	 * Cancels the conversation; the flow listener gets {@code onExternalCancellation}.
	 */
	void cancel();
}
