/*
 * Records one traced HTTP request against a BTX Message, passing each mark and setter to a state
 * object that moves from started to ended. Every mutator and getter that uses the state is
 * synchronized on the instance, so replacing the state never interleaves with a delegated call.
 * Authorization header values are masked before they reach the state, in both the string and the
 * map forms.
 */
package com.sap.smp.client.supportability.e2e;

import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.TraceInfo;
import com.sap.smp.client.supportability.e2e.btxmodel.Message;

import java.math.BigInteger;
import java.util.Map;

class E2ETraceRequestImpl implements E2ETraceRequest {

    /**
     * Starts as E2ETraceRequestImplStarted and is swapped at most once, for
     * E2ETraceRequestImplEnded; all later calls go to that ended state.
     */
    private E2ETraceRequest requestState;
    private static final String AUTHORIZATION = "Authorization";

    private final TraceInfo traceInfo = new TraceInfoImpl(this);
    Message message;

    /**
     * Not assigned in this class; package-private so other classes in this package can set them.
     */
    long firstByteSent;
    long lastByteSent;
    long firstByteReceived;
    long lastByteReceived;
    BigInteger duration;
    Map<String, String> requestHeadersMap;

    E2ETraceRequestImpl(Message message) {
        this.message = message;
        requestState = new E2ETraceRequestImplStarted(this);
    }

    /**
     * Idempotent: a second call keeps the existing ended state instead of creating another.
     */
    public synchronized void endRequest() {
        if (requestState.getStatus() == RequestStatus.Ended) {
            return;
        } else {
            requestState = new E2ETraceRequestImplEnded(this);
        }
    }

    public TraceInfo getTraceInfo() {
        return traceInfo;
    }

    public synchronized String getPassportHttpHeader() {
        return message.getPassport().toHeaderString();
    }

    public synchronized String getCorrelationIDHttpHeader() {

        return message.getCorrelationID();
    }

    public synchronized String getTransactionID() {
        return message.getTransactionID().toHexBinary();
    }

    public synchronized void markSending() {
        requestState.markSending();
    }

    public synchronized void markSent() {
        requestState.markSent();
    }

    public synchronized void markReceiving() {
        requestState.markReceiving();
    }

    public synchronized void markReceived() {
        requestState.markReceived();
    }

    public synchronized void setByteCountSent(long count) {
        requestState.setByteCountSent(count);
    }

    public synchronized void setByteCountReceived(long count) {
        requestState.setByteCountReceived(count);
    }

    public synchronized void setRequestHeaders(String headers) {

        // Splits on LF or CRLF. Example: "Host: x\r\nAuthorization: Basic abc" becomes "Host:
        // x\r\nAuthorization: Basic ***************\r\n".
        String[] headersStr = headers.split("\\r?\\n");
        String header;
        for (int i = 0; i < headersStr.length; i++) {
            header = headersStr[i];
            // The header name is matched ignoring case, so "authorization:" lines are masked too.
            if (header.regionMatches(true, 0, AUTHORIZATION, 0, AUTHORIZATION.length())) {
                // Strips the name and ": " ignoring case. For "Authorization:Basic abc" nothing is
                // stripped, no scheme prefix matches, and the line becomes "Authorization:
                // ***************".
                String value = header.replaceFirst("(?i)^" + AUTHORIZATION + ": ", "");
                headersStr[i] = "Authorization: " + obfuscateAuthorizationHeaderValue(value);
            }
        }
        //buffer for headers string
        StringBuffer strBuffer = new StringBuffer();
        for (String header1 : headersStr) {
            // Every line, including the last, is rebuilt with a trailing CRLF.
            strBuffer.append(header1 + "\r\n");
        }

       requestState.setRequestHeaders(strBuffer.toString());
    }

    public synchronized void setResponseHeaders(String headers) {
        requestState.setResponseHeaders(headers);
    }

    /**
     * Masks the value in a copy of the caller's map, which stays as it was. The key "Authorization" is matched ignoring case.
     */
    public synchronized void setRequestHeaders(Map<String, String> headers) {

        // The copy is made only when a key matches, and the loop stops after the first match.
        for (String key : headers.keySet()) {
            if (AUTHORIZATION.equalsIgnoreCase(key)) {

                String value = headers.get(key);
                value = obfuscateAuthorizationHeaderValue(value);
                headers = new java.util.LinkedHashMap<String, String>(headers);
                headers.put(key, value);
                break;
            }
        }

        requestState.setRequestHeaders(headers);
    }

    public synchronized void setResponseHeaders(Map<String, String> headers) {
        requestState.setResponseHeaders(headers);
    }

    public synchronized void setRequestLine(String requestLine) {
        requestState.setRequestLine(requestLine);
    }

    public synchronized void setReturnCode(String returnCode) {
        requestState.setReturnCode(returnCode);
    }

    public synchronized void setDuration(long duration) {
        requestState.setDuration(duration);
    }

    public synchronized RequestStatus getStatus() {
        return requestState.getStatus();
    }

    // Masks the credentials, keeping only a known authorization scheme name.
    private String obfuscateAuthorizationHeaderValue(String value) {

        String obfuscate = "***************";
        AuthorizationTypes[] types = AuthorizationTypes.values();

        for (AuthorizationTypes type : types) {
            // The scheme match is a case-sensitive prefix test: "Bearer xyz" becomes "Bearer
            // ***************", while "bearer xyz" becomes only the stars.
            if (value.startsWith(type.toString())) {
                return type.toString() + " " + obfuscate;
            }
        }
        return obfuscate;

    }

    /**
     * Scheme names that may stay visible in a masked value; their constant names are compared
     * through toString.
     */
    private enum AuthorizationTypes {
        Basic,
        Digest,
        Bearer
    }
}
