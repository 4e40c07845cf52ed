package com.sap.smp.client.supportability;

import android.content.Context;

/**
 * Defines the tracing API for performing e2e traces throughout an application.
 * <p>
 * The E2E tracing allows to correlate individual log information and persisted
 * traces to the Mobile Server by taking this server as the point of reference.
 * Essentially a passport http header is used to tunnel the trace details to the
 * Mobile Server, which adds headers to its HTTP response based on the incoming
 * correlation details of the http request, making different individual
 * requests/traces be correlated via smp_correlation_id.
 * <p>
 * The design of the E2E tracing API is governed by the idea that it could be
 * used to individually correlate a large set of HTTP requests. When tracing is
 * deactivated, all entered steps simply do nothing.
 */
public interface E2ETraceManager {

	/************************************************************************
	 * 
	 * Initialization methods
	 * 
	 ***********************************************************************/

	/**
	 * Initializes the {@code E2ETraceManager}. Make sure the initialization is
	 * done before using the other E2E methods.
	 * 
	 * @param context
	 *            used to initialize the e2e manager
	 * 
	 */
	public void init(Context context);

	/************************************************************************
	 * 
	 * Metadata methods
	 * 
	 ***********************************************************************/

	/**
	 * Returns the configuration of how the E2E trace is being captured.
	 * 
	 * @return The E2E trace level.
	 */
	public E2ETraceLevel getE2ETraceLevel();

	/**
	 * Sets the configuration of how the E2E trace is being captured.
	 * <p>
	 * There is no way to interrupt/stop a parallel request while the trace
	 * level gets set. Therefore, you need to make sure that setting the
	 * trace level is only happening when it is safe to call the method (i.e. no
	 * E2E tracing requests are e.g. in the "Sending" state and otherwise
	 * modifying the BTX).
	 * 
	 * @param traceLevel
	 *            the trace level to set.
	 * @throws IllegalArgumentException
	 *             if a null trace level is passed
	 */
	void setE2ETraceLevel(E2ETraceLevel traceLevel);

	/**
	 * Previously a transaction must have been prepared successfully via
	 * {@link #startTransaction(String)}.
	 * 
	 * @return the currently active E2E trace.
	 */
	public E2ETrace getActiveTrace();

	/**
	 * Retrieves the currently active E2E transaction.
	 * 
	 * @return the currently active E2E transaction or null if there isn't one.
	 */
	public E2ETraceTransaction getActiveTransaction();

	/**
	 * Starts a new transaction. It can be used right away ("requests flow into
	 * it"). The transaction can be closed explicitly by a call to
	 * {@link E2ETraceTransaction#endTransaction()}.
	 * <p>
	 * Note that this call also works (and effectively becomes a no-op) when
	 * E2ETrace isn't enabled, i.e. a NoOp E2ETraceTransaction is returned in
	 * that case. So all calls after that on this NoOp transaction, the
	 * according requests, steps etc. become no-ops.
	 * 
	 * @param name
	 *            the mandatory name to be used to identify the entire
	 *            transaction. Useful for manually correlating it with the
	 *            Mobile Server logs.
	 * @throws IllegalArgumentException
	 *             if a null name is passed
	 */
	public E2ETraceTransaction startTransaction(String name);


	/**
	 * Ends the passed transaction, i.e. explicitly complete the underlying BTX.
	 * 
	 * @param transaction
	 *            the transaction to close.
	 * @deprecated replaced by {@link E2ETraceTransaction#endTransaction()}.
	 */
	@Deprecated
	public void endTransaction(E2ETraceTransaction transaction);

	/**
	 * Retrieves the complete collected BTX object.
	 * <p>
	 * The E2E trace manager must not be in state E2ETraceLevel.NONE.
	 *
	 * @return the BTX object as JSON string
	 * @throws E2ETraceException
	 *             if the BTX can't be retrieved
	 * @deprecated replaced by
	 *             {@link E2ETraceManager#uploadBTX(Uploader, UploadListener)}.
	 */
	@Deprecated
	public String getBTX() throws E2ETraceException;

	/**
	 * Calls the passed uploader to upload the BTX for this session along with
	 * all the supplementary files that have been
	 * captured.
	 *
	 * @param uploader
	 *            the uploader class to use for attempting the upload
	 * @param listener
	 *            the listener to optionally receive notification about the
	 *            progress/success/failure of the operation
	 * @throws E2ETraceException
	 *             if the BTX can't be uploaded
	 */
	public void uploadBTX(Uploader uploader, UploadListener listener) throws E2ETraceException;
}
