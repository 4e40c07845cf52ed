package com.sap.smp.client.odata.offline;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Gets the authentication the app's conversation manager applies (its filters' request headers)
 * for the sync server, by sending one request to the auth URL through it, and hands it to the
 * native store as stream parameters. Without a manager there is none.
 */
class ODataOfflineHttpConversation {
	private HttpConversationManager manager;

	ODataOfflineHttpConversation(HttpConversationManager manager) {
		this.manager = manager;
	}

	/** The request headers of the manager as "custom_header=Name:Value;" pairs, or "". */
	String getAuthStreamParams(String authURL) {
		if (manager == null) {
			return "";
		}
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		final CountDownLatch done = new CountDownLatch(1);
		try {
			IHttpConversation conversation = manager.create(new URL(authURL)).setMethod(HttpMethod.GET);
			conversation.setRequestListener(new IRequestListener() {
				@Override
				public Object onRequestHeaderSending(ISendEvent event) {
					synchronized (headers) {
						headers.clear();
						headers.putAll(event.getRequestHeaders());
					}
					return null;
				}

				@Override
				public Object onRequestBodySending(ITransmitEvent event) {
					return null;
				}
			});
			conversation.setResponseListener(new IResponseListener() {
				@Override
				public void onResponseReceived(IReceiveEvent event) {
				}
			});
			conversation.setFlowListener(new IConversationFlowListener() {
				public void onCancellationByRequestFilter(ICancellationEvent event) { done.countDown(); }
				public void onCancellationByResponseFilter(ICancellationEvent event) { done.countDown(); }
				public void onCancellationByRequestListener(ICancellationEvent event) { done.countDown(); }
				public void onExternalCancellation(ICancellationEvent event) { done.countDown(); }
				public void onMaximumRestartsReached(ICancellationEvent event) { done.countDown(); }
				public void onCommunicationError(IOException e) { done.countDown(); }
				public void onCompletion() { done.countDown(); }
			});
			conversation.start();
			done.await(30, TimeUnit.SECONDS);
		} catch (IOException e) {
			// A malformed auth URL: no parameters; the open then reports the server's answer.
			ODataOfflineLogger.log(android.util.Log.WARN, e.toString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		StringBuilder params = new StringBuilder();
		synchronized (headers) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				params.append("custom_header=").append(header.getKey()).append(':').append(header.getValue()).append(';');
			}
		}
		return params.toString();
	}

	void fini() {
		manager = null;
	}
}
