package com.sap.smp.client.supportability;

/**
 * Defines the main "container" for a client trace to measure an end-to-end
 * flow. It uses an overall internal E2E trace ID to tie together all available
 * individual information.
 * <p>
 * Each E2E trace has a single active transaction, so it is used to group
 * individual sets of steps. A sequence number is used to put them into a clear
 * order.
 * <p>
 * Each E2E trace also has a single active step, whose requests are grouped
 * beneath that step. A sequence number is used to put them into a clear order.
 * <p>
 * The E2E trace can also be configured by setting the E2E trace level.
 */
public interface E2ETrace {

	/**
	 * Returns the configuration of how the E2E trace is being captured.
	 * 
	 * @return The E2E trace level.
	 */
	public E2ETraceLevel getE2ETraceLevel();

	/**
	 * Starts tracing an HTTP request. Each request gets its own ID using the
	 * concept of message passport.
	 * 
	 * @return the E2E trace request.
	 */
	public E2ETraceRequest startRequest();
	
	/**
	 * End tracing of a request. The request is now complete and no further
	 * changes are expected.
	 * 
	 * @param request
	 *            the request to end. No more changes are allowed from then on.
	 *				
	 * @deprecated replaced by {@link E2ETraceRequest#endRequest()}.
	 */
	@Deprecated
	public void endTraceRequest(E2ETraceRequest request);
}
