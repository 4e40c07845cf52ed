package com.sap.smp.client.supportability;

import java.util.Map;

/**
 * Defines the entity that groups the instrumented call to an HTTP client.
 * <p>
 * The E2E trace request represents a call to a side. It is to be noted that
 * this API allows both to record HTTP requests happening from core mobile
 * services to the Mobile Server where a filter component on the client is
 * balanced by an analogous filter component on the server. For this case, all
 * the information like requests/responses headers are captured and filled with
 * values coming from the wire when the call is being made.
 * <p>
 * There is also the case of a call to a side where only the client these
 * services are called from is available, e.g. the BasicURLConnection provided
 * in Android. In this case, the recorded information is limited to pass
 * information from the client to the third party API that then is responsible
 * for capturing information along the wire.
 * <p>
 * Therefore, the fields in this class are a superset of all data you could
 * ever potentially need, and depending on the kind of HTTP client used only
 * some of the instrumentation points apply.
 * <p>
 * The request object does not hold the HTTP protocol level communication
 * details, except for a few additional details like number of bytes sent and
 * received. The passport http header details sent to the Mobile Server along
 * with an HTTP request are kept internally and will not be exposed to any
 * consumer of this API.
 *
 *
 *
 */
public interface E2ETraceRequest {

	/**
	 * Lifecycle state reported by getStatus(). Ended applies once the request has been ended,
	 * after which no further changes are expected.
	 */
	public enum RequestStatus {
		Started, Ended
	}

	/**
	 * Retrieves all the details available about the request trace.
	 *
	 * @return the request details that have been captured so far.
	 */
	public TraceInfo getTraceInfo();

	/**
	 * Returns the passport HTTP header that was built on-the-fly based on
	 * the details available in this message.
	 * <p>
	 * The returned key-value pair should be used when sending an HTTP request
	 * to the Mobile Server such that it picks up the outside correlation
	 * details of the request.
	 * <p>
	 * This method returns null in case the HTTP passport doesn't yet have
	 * enough details to fill this header value. In this case, the caller should
	 * stop this trace request immediately, as otherwise internally collected
	 * data will grow uncontrolled because this request isn't sent out at all!
	 *
	 * @return the passport HTTP header to be used when sending the HTTP request
	 *         or null in case not enough information is available in the http
	 *         passport yet.
	 */
	public String getPassportHttpHeader();

	/**
	 * Returns the correlation id HTTP header that was built on-the-fly
	 * based on the details available in this trace request.
	 * <p>
	 * The returned key-value pair should be used when sending an HTTP request
	 * to the Mobile Server such that it picks up this trace request id and
	 * index as outside correlation ID for the request processing.
	 * <p>
	 * Note that this ID is purely client-side generated and not visible
	 * anywhere.
	 * <p>
	 * This method never returns null as the correlation id doesn't need any
	 * other information to be filled.
	 *
	 * @return the correlation id HTTP header to be used when sending the HTTP
	 *         request
	 */
	public String getCorrelationIDHttpHeader();

	/**
	 * Get the transaction id (id the request is belonging to a transaction).
	 */
	public String getTransactionID();

	/**
	 * Marks the beginning of the particular phase in the lifetime of this
	 * request, i.e. it is client-side only information.
	 * <p>
	 * Use {@link #markReceived()} to mark the overall end of the request.
	 * <p>
	 * This method can be called more than once on the same request. Only the
	 * last call wins.
	 */
	public void markSending();

	/**
	 * Marks the end of the particular phase in the lifetime of this
	 * request, i.e. it is client-side only information.
	 * <p>
	 * This method can be called more than once on the same request. Only the
	 * last call wins.
	 */
	public void markSent();

	/**
	 * Marks the beginning of the particular phase in the lifetime of this
	 * request, i.e. it is client-side only information.
	 * <p>
	 * Use {@link #markReceived()} to mark the overall end of the request.
	 * <p>
	 * This method can be called more than once on the same request. Only the
	 * last call wins.
	 */
	public void markReceiving();

	/**
	 * Marks the end of the particular phase in the lifetime of this
	 * request, i.e. it is client-side only information.
	 * <p>
	 * This method can be called more than once on the same request. Only the
	 * last call wins.
	 */
	public void markReceived();

	/**
	 * Set the byte count of the sent request.
	 *
	 * @param byteCount
	 *            count of the bytes of the sent message
	 */
	public void setByteCountSent(long byteCount);

	/**
	 * Set the byte count of the received response.
	 *
	 * @param byteCount
	 *            count of the bytes of the received message
	 */
	public void setByteCountReceived(long byteCount);

	/**
	 * Set the HTTP request header values
	 *
	 * @param headers
	 *            the HTTP request header
	 */
	public void setRequestHeaders(String headers);
	/**
	 * Map form of setRequestHeaders(String), keyed by header name with the header value as the
	 * value.
	 */
	public void setRequestHeaders(Map<String, String> headers);

	/**
	 * Set the HTTP response header values
	 *
	 * @param headers
	 *            the HTTP response header
	 */
	public void setResponseHeaders(String headers);
	/**
	 * Map form of setResponseHeaders(String), keyed by header name with the header value as the
	 * value.
	 */
	public void setResponseHeaders(Map<String, String> headers);

	/**
	 * Set the HTTP information with return code and the request line received
	 * due to sending the request
	 *
	 * @param requestLine
	 */
	public void setRequestLine(String requestLine);
	/**
	 * Takes the HTTP return code as text, e.g. "200". UploadResult#getResponseStatusCode reports
	 * its code as an Integer instead.
	 */
	public void setReturnCode(String returnCode);

	/**
	 * Set the request duration from request start to receive of the response in
	 * milliseconds.
	 *
	 * @param duration
	 */
	public void setDuration(long duration);


	/**
	 * Reports Started or Ended. A request is ended through endRequest(), or through the deprecated
	 * E2ETrace#endTraceRequest and E2ETraceStep#endRequest that those docs point to it.
	 */
	public E2ETraceRequest.RequestStatus getStatus();


	/**
	 * Ends the E2E trace request.
	 */
	public void endRequest();

}
