/*
 * Runs asynchronous HTTP GET downloads of media resources and reports each outcome to an
 * ODataDownloadMediaListener. scheduleReadMediaResource creates an execution with status
 * InProgress and calls mediaDownloadStarted. It then uses one MediaCommunicationListener as both
 * the flow listener and the response listener of a new conversation, and starts it. The listener
 * changes the status of that shared execution as callbacks arrive. Successful responses are handed
 * over in onResponseReceived, while errors and cancellations are only recorded there. onCompletion
 * then reports any failure, sets the status to Complete and calls mediaDownloadFinished.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;
import com.sap.smp.client.odata.store.ODataDownloadMediaListener;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.impl.ODataDownloadMediaResultDefaultImpl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

class MediaResourceHandler {

    /**
     * Creates one new conversation for each scheduled download.
     */
    private HttpConversationManager conversationManager;

    public MediaResourceHandler(HttpConversationManager conversationManager) {
        this.conversationManager = conversationManager;
    }

    /**
     * A null URL or listener throws NullPointerException before any listener callback runs. For
     * valid input, mediaDownloadStarted fires before the request is sent, and the listener sees
     * status InProgress at that point.
     */
    public ODataDownloadMediaExecution scheduleReadMediaResource(URL url, final ODataDownloadMediaListener mediaRequestListener) {
        if (url == null) {
            throw new NullPointerException("URL is null.");
        }

        if (mediaRequestListener == null) {
            throw new NullPointerException("ODataDownloadMediaListener is null.");
        }

        final ODataDownloadMediaExecutionImpl mediaRequestExecution = new ODataDownloadMediaExecutionImpl(url);
        mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.InProgress);
        mediaRequestListener.mediaDownloadStarted(mediaRequestExecution);

        final IHttpConversation conversation = conversationManager.create(url);
        conversation.setMethod(HttpMethod.GET);
        // One object serves both roles, so the status and reason it records in flow callbacks are
        // seen later by the response callback and by onCompletion.
        MediaCommunicationListener mediaCommunicationListener = new MediaCommunicationListener(mediaRequestExecution, mediaRequestListener);
        conversation.setFlowListener(mediaCommunicationListener);
        conversation.setResponseListener(mediaCommunicationListener);
        conversation.start();
        // The conversation is attached only after start(), and the execution returned is the same
        // object that all listener callbacks receive.
        mediaRequestExecution.setConversation(conversation);
        return mediaRequestExecution;
    }

    private class MediaCommunicationListener implements IConversationFlowListener, IResponseListener {

        private final ODataDownloadMediaExecutionImpl mediaRequestExecution;
        private final ODataDownloadMediaListener mediaRequestListener;
        /**
         * Cancellation reason text; onCompletion uses it as the message of the exception it
         * reports for a Canceled status.
         */
        private String msg;
        /**
         * Error built by onResponseReceived or onCommunicationError and passed to
         * mediaDownloadFailed when onCompletion finds status Error.
         */
        private ODataException exception;

        public MediaCommunicationListener(ODataDownloadMediaExecutionImpl mediaRequestExecution, ODataDownloadMediaListener mediaRequestListener) {
            this.mediaRequestExecution = mediaRequestExecution;
            this.mediaRequestListener = mediaRequestListener;

        }

        @SuppressWarnings("resource")
        @Override
        public void onResponseReceived(IReceiveEvent event) throws IOException {

            // A response that arrives after a cancellation or an error is ignored, so the earlier
            // outcome stands.
            if (mediaRequestExecution.getStatus() == ODataDownloadMediaExecution.Status.Canceled || mediaRequestExecution.getStatus() == ODataDownloadMediaExecution.Status.Error) {
                return;
            }

            int statusCode = event.getResponseStatusCode();
            Map<String, List<String>> responseHeaders = event.getResponseHeaders();
            ODataDownloadMediaResult result;
            // 204 No Content counts as success with a null stream, a null content type and a
            // length of 0.
            if (statusCode == 204) {
                mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Success);
                result = new ODataDownloadMediaResultDefaultImpl(null, null, 0L, responseHeaders);
                mediaRequestListener.mediaDownloadServerResponse(mediaRequestExecution, result);
            } else if (statusCode == 200 || statusCode == 201 || statusCode == 202) {
                String contentType = null;
                List<String> headers = responseHeaders.get(ODataOnlineStrategyAsync.CONTENT_TYPE);
                if (headers != null) {
                    contentType = headers.get(0).toLowerCase();
                }

                long contentLength = 0;
                List<String> contentLengthList = responseHeaders.get(ODataOnlineStrategyAsync.CONTENT_LENGTH);
                if (contentLengthList != null) {
                    contentLength = Long.valueOf(contentLengthList.get(0));
                }
                // Success is set before the listener is called, so later cancellation or error
                // callbacks return early and onCompletion reports no failure.
                mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Success);

                result = new ODataDownloadMediaResultDefaultImpl(new DecoratedFilterInputStream(event.getStream()), contentType, contentLength, responseHeaders);
                mediaRequestListener.mediaDownloadServerResponse(mediaRequestExecution, result);
            } else {
                mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Error);
                String responseBody = "";

                if (event.getReader() != null) {
                    responseBody = IReceiveEvent.Util.getResponseBody(event.getReader());
                }
                exception = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError, new ODataNetworkException.AdditionalNetworkExceptionInfo(String.valueOf(statusCode),
                    responseBody, null));
            }
        }

        /**
         * Stream wrapper whose close() leaves the underlying response stream open.
         */
        private class DecoratedFilterInputStream extends FilterInputStream {

            protected DecoratedFilterInputStream(InputStream in) {
                super(in);
            }

            @Override
            public void close() throws IOException {
            }

        }

        /**
         * Each cancellation callback leaves a Success status untouched and otherwise sets Canceled
         * and records its own reason text.
         */
        @Override
        public void onCancellationByRequestFilter(ICancellationEvent event) {
            if (mediaRequestExecution.getStatus() == ODataDownloadMediaExecution.Status.Success) {
                return;
            }
            mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Canceled);
            msg = "Cancellation by request filter.";
        }

        @Override
        public void onCancellationByRequestListener(ICancellationEvent event) {
            if (mediaRequestExecution.getStatus() == ODataDownloadMediaExecution.Status.Success) {
                return;
            }
            mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Canceled);
            msg = "Cancellation by request listener.";
        }

        @Override
        public void onCancellationByResponseFilter(ICancellationEvent event) {
            if (mediaRequestExecution.getStatus() == ODataDownloadMediaExecution.Status.Success) {
                return;
            }
            mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Canceled);
            msg = "Cancellation by response filter.";
        }

        @Override
        public void onExternalCancellation(ICancellationEvent event) {
            if (mediaRequestExecution.getStatus() == ODataDownloadMediaExecution.Status.Success) {
                return;
            }
            mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Canceled);
            msg = "External cancellation.";

        }

        /**
         * Running out of restarts is reported as a cancellation, not as an error.
         */
        @Override
        public void onMaximumRestartsReached(ICancellationEvent event) {
            if (mediaRequestExecution.getStatus() == ODataDownloadMediaExecution.Status.Success) {
                return;
            }
            mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Canceled);
            msg = "Maximum restarts reached.";
        }

        /**
         * Replaces a Canceled status with Error. onCompletion then reports this IOException, with
         * its message, instead of the cancellation text.
         */
        @Override
        public void onCommunicationError(IOException e) {
            if (mediaRequestExecution.getStatus() == ODataDownloadMediaExecution.Status.Success) {
                return;
            }
            mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Error);
            exception = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError, e, new ODataNetworkException.AdditionalNetworkExceptionInfo(null, e.getMessage(),
                null));
        }

        /**
         * The Success case has no branch and reports no failure. InProgress means no response,
         * error or cancellation was recorded, so an InternalError failure is built and reported.
         */
        @Override
        public void onCompletion() {
            switch (mediaRequestExecution.getStatus()) {
                case Canceled:
                    exception = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError, new ODataNetworkException.AdditionalNetworkExceptionInfo(null, msg, null));
                    mediaRequestListener.mediaDownloadFailed(mediaRequestExecution, exception);
                    break;
                case Error:
                    mediaRequestListener.mediaDownloadFailed(mediaRequestExecution, exception);
                    break;
                case InProgress:
                    mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Error);
                    msg = "Conversation finished without any result or error.";
                    exception = new ODataNetworkException(ODataNetworkException.ErrorCode.InternalError, new ODataNetworkException.AdditionalNetworkExceptionInfo(null, msg, null));
                    mediaRequestListener.mediaDownloadFailed(mediaRequestExecution, exception);
            }
            // Complete overwrites the outcome, so by the time mediaDownloadFinished runs,
            // getStatus no longer shows whether the download succeeded.
            mediaRequestExecution.setStatus(ODataDownloadMediaExecution.Status.Complete);
            mediaRequestListener.mediaDownloadFinished(mediaRequestExecution);
        }
    }

}
