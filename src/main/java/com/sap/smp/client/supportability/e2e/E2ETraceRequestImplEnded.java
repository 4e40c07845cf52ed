/*
 * Holds the ended state of a request. E2ETraceRequestImpl swaps its state object to an instance of
 * this class in endRequest and then passes its mutator calls here, so timing marks, byte counts,
 * headers, return code and duration that arrive after the end are logged and lost. The identity
 * getters are forwarded back to the context, which reads them from its message. This class keeps
 * no mutable state of its own, and calls routed through the context's synchronized methods run
 * under that context's lock.
 */
package com.sap.smp.client.supportability.e2e;

import android.util.Log;

import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.TraceInfo;

import java.util.Map;

/**
 * Terminal request state. Every mutator only logs a warning and drops its input, and the status is
 * always Ended.
 */
class E2ETraceRequestImplEnded implements E2ETraceRequest {

    private static final String LOG_TAG = "SAP-E2ETraceRequest-Ended";

    /**
     * Read only by the three identity getters below. No state is ever written back to it.
     */
    private final E2ETraceRequestImpl requestContext;
    /**
     * This TraceInfoImpl is bound to the ended state, not to the request context.
     */
    private final TraceInfo traceInfo = new TraceInfoImpl(this);

    /**
     * The context's endRequest passes itself here when it swaps states.
     */
    E2ETraceRequestImplEnded(E2ETraceRequestImpl requestContext) {
        this.requestContext = requestContext;
    }

    /**
     * The context returns early on an ended request, so this warning only shows on a direct call.
     */
    public void endRequest() {
        Log.w(LOG_TAG, "endRequest() was called on an already ended request.");
    }

    public TraceInfo getTraceInfo() {
        return traceInfo;
    }

    /**
     * The context answers this from its message without consulting the state, so the call does not
     * loop back here.
     */
    public String getPassportHttpHeader() {
        return requestContext.getPassportHttpHeader();
    }

    public String getCorrelationIDHttpHeader() {

        return requestContext.getCorrelationIDHttpHeader();
    }

    public String getTransactionID() {
        // Gives the same hex form of the message's transaction ID that the context builds.
        return requestContext.getTransactionID();
    }

    public void markSending() {
        Log.w(LOG_TAG,
                "markSending() was called on an ended request, returning silently.");
    }

    public void markSent() {
        Log.w(LOG_TAG,
                "markSent() was called on an ended request, returning silently.");
    }

    public void markReceiving() {
        Log.w(LOG_TAG,
                "markReceiving() was called on an ended request, returning silently.");
    }

    public void markReceived() {
        Log.w(LOG_TAG,
                "markReceived() was called on an ended request, returning silently.");
    }

    /**
     * Counts set after endRequest are dropped, so callers must report byte counts before ending
     * the request.
     */
    public void setByteCountSent(long count) {
        Log.w(LOG_TAG,
                "setByteCountSent() was called on an ended request, returning silently.");
    }

    public void setByteCountReceived(long count) {
        Log.w(LOG_TAG,
                "setByteCountReceived() was called on an ended request, returning silently.");
    }

    public void setRequestHeaders(String headers) {
        Log.w(LOG_TAG,
                "setRequestHeaders() was called on an ended request, returning silently.");
    }

    /**
     * The map is never read, so the copy with the masked Authorization value that the context
     * builds is discarded as well.
     */
    public void setRequestHeaders(Map<String, String> headers) {
        Log.w(LOG_TAG,
                "setRequestHeaders() was called on an ended request, returning silently.");
    }

    public void setResponseHeaders(String headers) {
        Log.w(LOG_TAG,
                "setResponseHeaders() was called on an ended request, returning silently.");
    }

    public void setResponseHeaders(Map<String, String> headers) {
        Log.w(LOG_TAG,
                "setResponseHeaders() was called on an ended request, returning silently.");
    }

    public void setRequestLine(String requestLine) {
        Log.w(LOG_TAG,
                "setRequestLine() was called on an ended request, returning silently.");
    }

    public void setReturnCode(String returnCode) {
        Log.w(LOG_TAG,
                "setReturnCode() was called on an ended request, returning silently.");
    }

    public void setDuration(long duration) {
        Log.w(LOG_TAG,
                "setDuration() was called on an ended request, returning silently.");
    }

    /**
     * The context's endRequest checks this value to make a second end a no-op.
     */
    public RequestStatus getStatus() {
        return RequestStatus.Ended;
    }

}
