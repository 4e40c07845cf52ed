/*
 * Implements the started state of a traced HTTP request. Every call writes into the shared request
 * context, recording timestamps, byte counts, headers, the request line, the return code and the
 * duration on its message. Construction sets the message's return code to an open placeholder,
 * which stays until a real code is set. Header and transaction ID getters and endRequest are
 * forwarded to the context, and getTraceInfo returns null in this state. Request headers given as
 * a map wait on the context until a request line exists, because the stored header text is the
 * request line followed by the flattened headers.
 */
package com.sap.smp.client.supportability.e2e;

import android.util.Log;

import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.TraceInfo;

import java.math.BigInteger;
import java.util.Map;

/**
 * Contains the in-progress request implementation for the E2ETraceRequest interface.
 *
 */
class E2ETraceRequestImplStarted implements E2ETraceRequest {
    /**
     * Placeholder return code written at construction; it remains until setReturnCode is given a
     * non-null value.
     */
    private static final String RETURN_CODE_OPEN = "(OPEN)";

    private final TraceController btxController;
    private final E2ETraceRequestImpl requestContext;

    private static final String LOG_TAG = "SAP-E2ETraceRequest-Started";

    E2ETraceRequestImplStarted(E2ETraceRequestImpl requestContext) {
        this.btxController = TraceController.getInstance();
        this.requestContext = requestContext;
        this.requestContext.message.setReturnCode(RETURN_CODE_OPEN);
    }

    public void endRequest() {
        requestContext.endRequest();
    }

    public TraceInfo getTraceInfo() {
        // In the started state no trace info is available, so callers receive null.
        return null;
    }

    public String getPassportHttpHeader() {
        return requestContext.getPassportHttpHeader();
    }

    public String getCorrelationIDHttpHeader() {
        return requestContext.getCorrelationIDHttpHeader();
    }

    public String getTransactionID() {
        return requestContext.getTransactionID();
    }

    public void markSending() {
        // The raw millisecond time is kept on the context beside the formatted string because
        // markReceived computes the duration from it.
        requestContext.firstByteSent = System.currentTimeMillis();
        requestContext.message.setFirstByteSent(btxController.formatTimeStamp(requestContext.firstByteSent));
    }

    public void markSent() {
        requestContext.lastByteSent = System.currentTimeMillis();
        requestContext.message.setLastByteSent(btxController.formatTimeStamp(requestContext.lastByteSent));
    }

    public void markReceiving() {
        requestContext.firstByteReceived = System.currentTimeMillis();
        requestContext.message.setFirstByteReceived(btxController.formatTimeStamp(requestContext.firstByteReceived));
    }

    public void markReceived() {
        requestContext.lastByteReceived = System.currentTimeMillis();
        requestContext.message.setLastByteReceived(btxController.formatTimeStamp(requestContext.lastByteReceived));
        // Duration runs from the first byte sent to the last byte received. For example, a send at
        // 1000 ms and a last receive at 1250 ms give 250, which replaces any duration set earlier.
        setDuration(requestContext.lastByteReceived - requestContext.firstByteSent);
    }

    public void setByteCountSent(long bytes) {
        // Negative counts are clamped to zero with a warning rather than rejected, so the message
        // never holds a negative size.
        if (bytes < 0) {
            Log.w(LOG_TAG, "setByteCountSent() was called with negative value:"+bytes+", setting 0.");    
            bytes = 0l;
        }
        requestContext.message.setSent(BigInteger.valueOf(bytes));
    }

    public void setByteCountReceived(long bytes) {
        if (bytes < 0) {
            Log.w(LOG_TAG, "setByteCountReceived() was called with negative value:"+bytes+", setting 0.");    
            bytes = 0l;
        }
        requestContext.message.setRcvd(BigInteger.valueOf(bytes));
    }

    public void setRequestHeaders(String requestHeaders) {
        if (requestHeaders == null) {
            Log.w(LOG_TAG, "setRequestHeaders() was called with null, returning silently.");
            return;
          }
        requestContext.message.setRequestHeader(requestHeaders);
    }

    public void setRequestHeaders(Map<String, String> requestMap) {
        if (requestMap == null) {
          Log.w(LOG_TAG, "setRequestHeaders() was called with null, returning silently.");
          return;
        }
        // Without a request line the headers cannot be prefixed, so the map is parked on the
        // context and assembled later by setRequestLine.
        if (requestContext.message.getRequestLine() == null) {
            // store the headers until a request line is going to be set
            requestContext.requestHeadersMap = requestMap;
            return;
        }
        setRequestHeaders(assembleRequestHeaders(requestContext.message.getRequestLine(), requestMap));
    }

    public void setResponseHeaders(String responseHeaders) {
        if (responseHeaders == null) {
          Log.w(LOG_TAG, "setResponseHeaders() was called with null, returning silently.");
          return;
        }
        requestContext.message.setResponseHeader(responseHeaders);
    }

    public void setResponseHeaders(Map<String, String> responseMap) {
        // flattenHeaders returns null for a null map, and the string overload then ignores it with
        // a warning.
        setResponseHeaders(btxController.flattenHeaders(responseMap));
    }

    public void setRequestLine(String requestLine) {
        requestContext.message.setRequestLine(requestLine);
        // check if request headers have been set before request line
        if ((requestContext.requestHeadersMap != null) && (requestContext.message.getRequestHeader() == null)) {
            setRequestHeaders(assembleRequestHeaders(requestLine, requestContext.requestHeadersMap));
        }
    }

    public void setReturnCode(String returnCode) {
        if (returnCode == null) {
          Log.w(LOG_TAG, "setReturnCode() was called with null, returning silently.");
          return;
        }
        requestContext.message.setReturnCode(returnCode);
    }

    public void setDuration(long durationMillis) {
        // A second call replaces the earlier value and logs both, for example an explicit
        // setDuration followed by markReceived.
        if (requestContext.duration != null) {
            Log.w(LOG_TAG, "Duration with value:"+requestContext.duration+" is overwritten with new value:"+durationMillis);
        }
        requestContext.duration = BigInteger.valueOf(durationMillis);
        requestContext.message.setDuration(requestContext.duration);
    }

    public RequestStatus getStatus() {
        return RequestStatus.Started;
    }

    private String assembleRequestHeaders(String requestLine, Map<String, String> requestMap) {
        // Example: request line "GET /a HTTP/1.1" and map {Host: x} give "GET /a HTTP/1.1\r\nHost:
        // x\r\n".
        return requestLine + "\r\n" + btxController.flattenHeaders(requestMap);
    }
}
