package com.sap.smp.client.supportability;

import android.content.Context;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the client logging of an application.
 * <p>
 * This class can be used to manage the configuration of logging and to access
 * the logged entries.
 * 
 */
public interface ClientLogManager {

	/************************************************************************
	 * 
	 * Setup methods
	 * 
	 ***********************************************************************/

	/**
	 * Initializes the {@code ClientLogManager}.
	 * <p>
	 * The {@code context} parameter can be used to give the implementation
	 * access to the application's storage to store the log files.
	 * <p>
	 * If there are any previously stored log information available for a
	 * {@link ClientLogger}, it will be automatically read and load the
	 * necessary meta-information into memory (e.g. max log entry ID), but raw
	 * log data will only be loaded on-demand to keep the memory foot-print
	 * small.
	 * 
	 * @param context
	 *            the mandatory context by which the manager has access to
	 *            application-specific storage and metadata.
	 */
	public void init(final Context context);

	/************************************************************************
	 * 
	 * Metadata methods
	 * 
	 ***********************************************************************/

	/**
	 * Retrieves the {@code ClientLogger} instance for the specified logging
	 * component name.
	 * <p>
	 * It is recommended to use package or class names as in most cases it will
	 * be obvious where the logging call originates from and the affected
	 * classes/packages can be controlled via {@link ClientLogLevel} and
	 * {@link ClientLogDestination} in a fine-grain fashion.
	 * 
	 * @param component
	 *            the mandatory component name, e.g. "com.acme.myapp"
	 * @return the ClientLogger instance associated with the specified component
	 *         name.
	 * @throws IllegalArgumentException if a null component is passed
	 */
	public ClientLogger getLogger(String component);

	/**
	 * Sets the log level. Log entries of a higher level do not get logged.
	 * <p>
	 * Completely disables logging if {@link ClientLogLevel#NONE} level is set.
	 * 
	 * @param level
	 *            the mandatory level at which logging shall happen
	 * @throws IllegalArgumentException if a null level is passed
	 */
	public void setLogLevel(ClientLogLevel level);

	/**
	 * Same as {@link #setLogLevel(ClientLogLevel)}, but applied only to a
	 * specific component name.
	 * 
	 * @param level
	 *            the mandatory level at which logging shall happen for the
	 *            given component. It can be used to override the global
	 *            setting.
	 * @param component
	 *            the mandatory component whose logging configuration to alter
	 * @throws IllegalArgumentException if either a null level or component is passed
	 */
	public void setLogLevel(ClientLogLevel level, String component);

	/**
	 * Sets the log destinations where log entries get logged.
	 * <p>
	 * Completely disables logging if {@link ClientLogDestination#NONE}
	 * destination is set.
	 * 
	 * @param destinations
	 *            the mandatory destinations to which logging shall happen. Can
	 *            be multiple by using the enum set.
	 * @throws IllegalArgumentException if a null destination is passed
	 */
	public void setLogDestination(EnumSet<ClientLogDestination> destinations);

	/**
	 * Same as {@link #setLogDestination(EnumSet)}, but applied only to a
	 * specific component name.
	 * 
	 * @param destinations
	 *            the mandatory destinations where logging shall happen for the
	 *            given component. Can be multiple by using the enum set. It can be used to
	 *            override the global setting.
	 * @param component
	 *            the mandatory component whose logging configuration to alter
	 * @throws IllegalArgumentException if either a null destination or component is passed
	 */
	public void setLogDestination(EnumSet<ClientLogDestination> destinations,
			String component);

	/************************************************************************
	 * 
	 * Log access methods
	 * 
	 ***********************************************************************/

	/**
	 * Retrieves log entries previously logged by the library with the given log
	 * level.
	 * <p>
	 * All log entries gets retrieved which have the same or higher severity, but
	 * retrieval will happen across all components.
	 * <p>
	 * This method cannot be called before {@link #init(Context)} has been
	 * called successfully.
	 * 
	 * @param minimumLevel
	 *            the mandatory lower boundary of the requested level of logs to
	 *            return
	 * @return the log entries with the same or higher severity, sorted in
	 *         chronological order or {@link Collections#emptyList()} if there
	 *         are no logs at the requested level.
	 * @throws IllegalArgumentException if a null minimum level is passed
	 * @deprecated replaced by {@link #iterateLogEntries(ClientLogLevel)}, which
	 *             does not load all log entries into a memory list.
	 */
	@Deprecated
	public List<ClientLogEntry> getLogEntries(ClientLogLevel minimumLevel);

	/**
	 * Retrieves log entries previously logged by the library with the given log
	 * level, but only for the specific component.
	 * <p>
	 * All log entries gets retrieved which have the same or higher severity and
	 * match the component exactly.
	 * <p>
	 * This method cannot be called before {@link #init(Context)} has been
	 * called successfully.
	 * 
	 * @param component
	 *            the mandatory component
	 * @param minimumLevel
	 *            the mandatory lower boundary of the requested level of logs to
	 *            return for the requested component
	 * @return the log entries with the same or higher severity, sorted in
	 *         chronological order or {@link Collections#emptyList()} if there
	 *         are no logs at the requested level.
	 * @throws IllegalArgumentException
	 *             if a null minimum level or a null component is passed
	 * @deprecated replaced by
	 *             {@link #iterateLogEntriesForLogger(String, ClientLogLevel)},
	 *             which does not load all log entries into a memory list.
	 */
	@Deprecated
	public List<ClientLogEntry> getLogEntriesForLogger(String component,
			ClientLogLevel minimumLevel);

	/**
	 * Returns an iterator which can be used to traverse the log file presently
	 * held by this ClientLogManager for all components.
	 * <p>
	 * All log entries gets retrieved which have the same or higher severity, but
	 * retrieval will happen across all components. Use
	 * {@link #iterateLogEntriesForLogger(String, ClientLogLevel)} if you only
	 * want a subset.
	 * <p>
	 * This method cannot be called before {@link #init(Context)} has been
	 * called successfully.
	 *
	 * @param minimumLevel
	 *            the mandatory lower boundary of the requested level of logs to
	 *            return
	 * @return an iterator over the log entries with the same or higher
	 *         severity, sorted in chronological order.
	 * @throws IllegalArgumentException
	 *             if a null minimum level is passed
	 */
	public Iterator<ClientLogEntry> iterateLogEntries(ClientLogLevel minimumLevel);

	/**
	 * Returns an iterator which can be used to traverse the log file presently
	 * held by this ClientLogManager for the particular component.
	 * <p>
	 * All log entries gets retrieved which have the same or higher severity and
	 * match the component exactly.
	 * <p>
	 * This method cannot be called before {@link #init(Context)} has been
	 * called successfully.
	 * 
	 * @param component
	 *            the mandatory component
	 * @param minimumLevel
	 *            the mandatory lower boundary of the requested level of logs to
	 *            return for the requested component
	 * @return an iterator over the log entries with the same or higher
	 *         severity, sorted in chronological order.
	 * @throws IllegalArgumentException
	 *             if a null minimum level or a null component is passed
	 */
	public Iterator<ClientLogEntry> iterateLogEntriesForLogger(String component, ClientLogLevel minimumLevel);

	/**
	 * Uploads a zip file which contains all the log files.
	 * <p>
	 * There might be multiple upload inputstreams each containing one day's
	 * log.
	 * <p>
	 * The archive can be successfully uploaded only when the server side
	 * responded with the HTTP status code 200. See the JavaDoc of
	 * {@link UploadResult} for details.
	 * <p>
	 * This method cannot be called before {@link #init(Context)} has been
	 * called successfully.
	 * 
	 * @param zipUploader
	 *            the mandatory uploader to delegate the upload to. Never null.
	 * @param listener
	 *            an optional upload listener.
	 * @throws IllegalArgumentException
	 *             if a null uploader is passed
	 * @throws IllegalStateException
	 *             in case logging is not initialized yet
	 */
	public void uploadClientLogs(Uploader zipUploader, UploadListener listener);

	/**
	 * Retrieves log data that has been logged so far as a byte array.
	 * <p>
	 * The purpose of this method is to give access to raw log data for purposes
	 * that are not supported in the current list. It should only be used when
	 * {@link #getLogEntries(ClientLogLevel)} is not sufficient in retrieving
	 * log entries. Usage of this method can cause {@link OutOfMemoryError} as
	 * it loads the entire log file into memory.
	 * <p>
	 * The encoding of the byte array is not defined by the API contract, so any
	 * code retrieving the byte array and using it in any way needs to know
	 * about the encoding/decoding.
	 * <p>
	 * This method cannot be called before {@link #init(Context)} has been
	 * called successfully.
	 * 
	 * @return the raw log byte data.
	 * @deprecated replaced by {@link #iterateRawLogData()}, which does not load
	 *             the entire log into memory.
	 */
	@Deprecated
    public byte[] getRawLogData();
	
	
	/**
	 * Returns an iterator containing the raw log data.
	 * <p>
	 * The encoding of the data is not defined by the API contract, so any
	 * code retrieving the data and using it in any way needs to know
	 * about the encoding/decoding.
	 * <p>
	 * This method cannot be called before {@link #init(Context)} has been
	 * called successfully.
	 * 
	 */
	public Iterator<String> iterateRawLogData();

	/**
	 * Sets the root context ID explicitly, so that traces and logs of this
	 * application can be correlated with those of the application that
	 * launched it.
	 * <p>
	 * This method cannot be called before {@link #init(Context)} has been
	 * called successfully.
	 * 
	 * @param rootContextId
	 *            the unique mandatory ID to set that identifies a previous
	 *            request
	 */
	public void setRootContextId(String rootContextId);

	/**
	 * Retrieves the correlation ID that the Mobile Server will generate for
	 * every request performed. It can be used to identify that particular
	 * request in the Mobile Server logs. This ID is called the "SMP correlation
	 * ID". This ID is always unique to a request, thus can't be set by the
	 * caller. If the SMP correlation ID can't be retrieved for any reason (e.g.
	 * an invocation before any request was performed), null is returned.
	 * <p>
	 * This method cannot be called before {@link #init(Context)} has been
	 * called successfully.
	 * 
	 * @return the SAP Mobile Platform correlation ID that the SDK retrieves
	 *         from Mobile Server requests or null if unknown.
	 */
	public String getSMPCorrelationId();

	/**
	 * Deletes all the logs which are in persisted storage. This is permanent
	 * and can not be undone.
	 * 
	 * @throws RuntimeException
	 *            if logging has not been initialized yet.
	 * 
	 * @return true if the wipe request has been accepted by the runtime, false
	 *         if not and either another wipe request is in progress or any other
	 *         state of the runtime prevents it from performing the wipe
	 *         (usually because {@link #init(Context)} hasn't succeeded yet).
	 * @param listener
	 *            an optional success/failure listener for receiving
	 *            notification about the success of the wipe operation when it
	 *            happens, null if no notification is desired. Note that the
	 *            listener may be called back before this method returns. See
	 *            {@link WipeLogListener} for details about the error reporting.
	 */
    public boolean wipeClientLogs(WipeLogListener listener);
}
