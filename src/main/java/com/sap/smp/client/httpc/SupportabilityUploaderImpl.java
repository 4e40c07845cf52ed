/*
 * Uploads a payload by HTTP POST over a given conversation and reports the outcome to an
 * UploaderListener. send copies the headers onto the conversation, registers one
 * CommunicationListener as its request, response and flow listener, sets the method and starts it.
 * That listener streams the provider's payload into the request body. It then turns a received
 * response or any cancellation or error callback into a single onFinished call carrying an
 * UploadResultImpl. The flag and stream it shares across callbacks let onCompletion report an
 * unknown state if nothing was reported, and close a stream left open.
 */
package com.sap.smp.client.httpc;

import android.content.Context;

import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.supportability.UploadResult;
import com.sap.smp.client.supportability.Uploader;
import com.sap.smp.client.supportability.UploaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Implementation of the {@link Uploader} interface.
 *
 */
public class SupportabilityUploaderImpl implements Uploader {

	/**
	 * Constants denoting strings describing respective cause of transfer failure. Will appear in the
	 * {@link UploadResult} as a hint.
	 */
	public static final String HINT_CANCELLATION_BY_REQUEST_FILTER = "Cancellation by Request Filter."; //$NON-NLS-1$
	/**
	 * Reported only by onCompletion, when no response, cancellation or error callback reported
	 * anything first.
	 */
	public static final String HINT_UNKNOWN_STATE = "Invocation on completion (unknown state, possibly error)"; //$NON-NLS-1$
	public static final String HINT_COMMUNICATION_ERROR = "Communication error."; //$NON-NLS-1$
	public static final String HINT_MAXIMUM_RESTARTS_REACHED = "Maximum restarts reached."; //$NON-NLS-1$
	public static final String HINT_EXTERNAL_CANCELLATION = "External cancellation."; //$NON-NLS-1$
	public static final String HINT_CANCELLATION_BY_RESPONSE_FILTER = "Cancellation by Response Filter."; //$NON-NLS-1$
	public static final String HINT_CANCELLATION_BY_REQUEST_LISTENER = "Cancellation by Request Listener."; //$NON-NLS-1$

	/**
	 * Each send call adds headers to this same conversation and replaces its listeners before
	 * starting it.
	 */
	private final IHttpConversation conversation;
	private final ClientLogger logger;

	public SupportabilityUploaderImpl(IHttpConversation conversation, Context ctx) {
		this.conversation = conversation;
		this.logger = Supportability.getInstance().getClientLogger(ctx, "com.sap.smp.http"); //$NON-NLS-1$
	}

	@Override
	public void send(Map<String, String> headers, PayloadProvider payloadProvider, UploaderListener listener) {

		// Null headers are skipped, and each entry is added as one header on the conversation.
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				conversation.addHeader(entry.getKey(), entry.getValue());
			}
		}
		// One instance fills all three listener roles, so the listenerInvoked flag and the payload
		// stream are shared by request, response and flow callbacks.
		CommunicationListener commListener = new CommunicationListener(payloadProvider, listener, logger);
		conversation.setRequestListener(commListener);
		conversation.setResponseListener(commListener);
		conversation.setFlowListener(commListener);
		conversation.setMethod(HttpMethod.POST);

		// Started last, so the listeners and the POST method are in place before any callback can
		// fire.
		conversation.start();
	}

	/**
	 * Response and Request listener implementation.
	 *
	 */
	private static class CommunicationListener implements IRequestListener, IResponseListener,
			IConversationFlowListener {

		private final static int DEFAULT_BUFFER_SIZE = 1024;

		private final PayloadProvider payloadProvider;
		private final UploaderListener listener;
		private final ClientLogger logger;

		/**
		 * Normally cleared in onRequestBodySending's finally block. If close there throws, the
		 * field stays set and onCompletion tries closing it again.
		 */
		private InputStream is;
		/**
		 * Set by every reporting callback, so onCompletion can tell whether the UploaderListener
		 * has already been told the outcome.
		 */
		private boolean listenerInvoked;

		/**
		 * Creates new instance.
		 *
		 * @param payloadProvider
		 *            payload provider
		 * @param listener
		 *            uploader listener
		 * @param logger
		 *            logger
		 */
		public CommunicationListener(PayloadProvider payloadProvider, UploaderListener listener, ClientLogger logger) {
			this.payloadProvider = payloadProvider;
			this.listener = listener;
			this.logger = logger;
		}

		@Override
		public Object onRequestHeaderSending(ISendEvent event) {
			// do nothing
			return null;
		}

		@Override
		public Object onRequestBodySending(ITransmitEvent event) throws IOException {
			is = payloadProvider.providePayload();
			// Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte payload
			// is written as 1024, 1024 and 452 bytes.
			try {
				OutputStream os = event.getStream();
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				int n;
				while (-1 != (n = is.read(buffer))) {
					os.write(buffer, 0, n);
				}
			} finally {
				// Runs even when a write fails, and the IOException still propagates to the
				// conversation.
				is.close();
				is = null;
			}
			return null;
		}

		@Override
		public void onResponseReceived(IReceiveEvent event) throws IOException {
			int responseCode = event.getResponseStatusCode();
			// Any received status, including 4xx or 5xx, is reported with false and no hint,
			// leaving interpretation of the code to the listener.
			listener.onFinished(false, new UploadResultImpl(responseCode, null));
			listenerInvoked = true;
		}

		@Override
		public void onCancellationByRequestFilter(ICancellationEvent event) {
			// Cancellation paths report true with a null status code, because no response is
			// available, plus the matching hint.
			listener.onFinished(true, new UploadResultImpl(null, HINT_CANCELLATION_BY_REQUEST_FILTER));
			listenerInvoked = true;
		}

		@Override
		public void onCancellationByRequestListener(ICancellationEvent event) {
			listener.onFinished(true, new UploadResultImpl(null, HINT_CANCELLATION_BY_REQUEST_LISTENER));
			listenerInvoked = true;
		}

		@Override
		public void onCancellationByResponseFilter(ICancellationEvent event) {
			listener.onFinished(true, new UploadResultImpl(null, HINT_CANCELLATION_BY_RESPONSE_FILTER));
			listenerInvoked = true;
		}

		@Override
		public void onExternalCancellation(ICancellationEvent event) {
			listener.onFinished(true, new UploadResultImpl(null, HINT_EXTERNAL_CANCELLATION));
			listenerInvoked = true;
		}

		@Override
		public void onMaximumRestartsReached(ICancellationEvent event) {
			listener.onFinished(true, new UploadResultImpl(null, HINT_MAXIMUM_RESTARTS_REACHED));
			listenerInvoked = true;
		}

		@Override
		public void onCommunicationError(IOException e) {
			// The exception is only logged; the listener receives just the generic
			// communication-error hint.
			logger.logError("Communication error during upload", e); //$NON-NLS-1$
			listener.onFinished(true, new UploadResultImpl(null, HINT_COMMUNICATION_ERROR));
			listenerInvoked = true;
		}

		@Override
		public void onCompletion() {
			// Reports the unknown-state hint only if no earlier callback did, so a response
			// followed by completion yields one onFinished call.
			if (!listenerInvoked) {
				listener.onFinished(true, new UploadResultImpl(null, HINT_UNKNOWN_STATE));
			}
			try {
				// A close failure here is logged as a warning rather than thrown, so completion
				// handling always finishes.
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
				logger.logWarning("Failed closing payload input-stream in uploader on completion.", ioe); //$NON-NLS-1$
			}
		}

	}


	/**
	 * Upload result implementation.
	 *
	 */
	private static class UploadResultImpl implements UploadResult {
		/**
		 * Boxed so that null can mean that no response was received.
		 */
		private Integer responseCode;
		private String hint;

		/**
		 * Creates new instance.
		 *
		 * @param responseCode
		 *            response code
		 * @param hint
		 *            hint
		 */
		public UploadResultImpl(Integer responseCode, String hint) {
			this.responseCode = responseCode;
			this.hint = hint;
		}

		@Override
		public Integer getResponseStatusCode() {
			return responseCode;
		}

		@Override
		public String getHint() {
			return hint;
		}

	}
}
