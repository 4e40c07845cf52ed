package com.sap.smp.client.supportability;

import java.util.EnumSet;

/**
 * Instances of this interface can be used to log messages. Those can later
 * retrieved via {@link ClientLogManager#getLogEntries(ClientLogLevel)}.
 * <p>
 * The ClientLoggers are managed by a {@link ClientLogManager}, which can be
 * retrieved via {@code Supportability.getInstance().getClientLogManager(context)}.
 * <p>
 * For {@link #log(ClientLogLevel, String)} to work properly, the following
 * prerequisites must be met:
 * <ol>
 * <li>{@link ClientLogManager#init(Context)} needs to be called with a valid
 * context. Typically this happens only once when the application starts.</li>
 * <li>The component name of this ClientLogger instance needs to be whitelisted
 * by calling {@link ClientLogManager#setLogLevel(ClientLogLevel, String)} with
 * a valid component name, e.g. "com.sap.smp.myapp".</li>
 * <li>If the current log level isn't whitelisted via the arguments of
 * {@link ClientLogManager#setLogLevel(ClientLogLevel, String)}, then no log
 * entries are persisted later on.</li>
 * </ol>
 * 
 */
public interface ClientLogger {
	/**
	 * Retrieves the {@link ClientLogLevel} of the logger.
	 * A logger which has not been explicitly configured via
	 * {@link ClientLogManager#setLogLevel(ClientLogLevel, String)} will always
	 * return {@link ClientLogLevel#NONE}.
	 * 
	 * @return the ClientLogLevel configured or {@link ClientLogLevel#NONE}.
	 */
	public ClientLogLevel getLogLevel();

	/**
	 * Retrieves the {@link ClientLogDestination} of the logger.
	 * A logger which has not been explicitly configured via
	 * {@link ClientLogManager#setLogDestination(EnumSet, String)}
	 * will always return {@code null}.
	 * 
	 * @return the ClientLogDestinations configured or null
	 */
	public EnumSet<ClientLogDestination> getLogDestinations();

	/**
	 * Returns whether or not the given destination is set on this logger.
	 * @param dest the {@link ClientLogDestination} to check
	 * @return true if the destination is configured for the component 
	 * of this {@link ClientLogger}.
	 */
	public boolean isDestinationSet(ClientLogDestination dest);

	/**
	 * Logs message at the specified log level. If the given log level is higher
	 * than the level of the logger then nothing will happen, no logging is
	 * performed.
	 * 
	 * @param logLevel
	 *            logLevel for the file logging
	 * @param logMessage
	 *            logMessage
	 * @throws IllegalArgumentException if a null log level is passed
	 */
	public void log(ClientLogLevel logLevel, String logMessage);

	/**
	 * Logs message at Fatal log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 */
	public void logFatal(String logMessage);

	/**
	 * Logs message at Error log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 */
	public void logError(String logMessage);

	/**
	 * Logs message at Warning log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 */
	public void logWarning(String logMessage);

	/**
	 * Logs message at Debug log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 */
	public void logDebug(String logMessage);

	/**
	 * Logs message at Info log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 */
	public void logInfo(String logMessage);

	/**
	 * Logs message and exception at the specified log level. If the given log
	 * level is higher than the level of the logger then nothing will happen, no
	 * logging is performed.
	 * 
	 * @param logLevel
	 *            logLevel for the file logging
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 * @throws IllegalArgumentException if a null log level is passed
	 */
	public void log(ClientLogLevel logLevel, String logMessage, Throwable exception);

	/**
	 * Logs message and exception at Fatal log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 */
	public void logFatal(String logMessage, Throwable exception);

	/**
	 * Logs message and exception at Error log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 */
	public void logError(String logMessage, Throwable exception);

	/**
	 * Logs message and exception at Warning log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 */
	public void logWarning(String logMessage, Throwable exception);

	/**
	 * Logs message and exception at Debug log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 */
	public void logDebug(String logMessage, Throwable exception);

	/**
	 * Logs message at Info log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 */
	public void logInfo(String logMessage, Throwable exception);

	/**
	 * Logs message at the specified log level.
	 * 
	 * @param logLevel
	 *            logLevel for the file logging
	 * @param logMessage
	 *            logMessage
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 * @throws IllegalArgumentException
	 *             for a null log level
	 */
	public void log(ClientLogLevel logLevel, String logMessage, TraceInfo traceInfo);

	/**
	 * Logs message at Fatal log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logFatal(String logMessage, TraceInfo traceInfo);

	/**
	 * Logs message at Error log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logError(String logMessage, TraceInfo traceInfo);

	/**
	 * Logs message at Warning log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logWarning(String logMessage, TraceInfo traceInfo);

	/**
	 * Logs message at Debug log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logDebug(String logMessage, TraceInfo traceInfo);

	/**
	 * Logs message at Info log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logInfo(String logMessage, TraceInfo traceInfo);

	/**
	 * Logs message at the specified log level. If the given log level is higher
	 * than the level of the logger then nothing will happen, no logging is
	 * performed.
	 * 
	 * @param logLevel
	 *            logLevel for the file logging
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 * @throws IllegalArgumentException
	 *             for a null log level
	 */
	public void log(ClientLogLevel logLevel, String logMessage, Throwable exception,
			TraceInfo traceInfo);

	/**
	 * Logs message at Fatal log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logFatal(String logMessage, Throwable exception, TraceInfo traceInfo);

	/**
	 * Logs message at Error log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logError(String logMessage, Throwable exception, TraceInfo traceInfo);

	/**
	 * Logs message at Warning log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logWarning(String logMessage, Throwable exception, TraceInfo traceInfo);

	/**
	 * Logs message at Debug log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logDebug(String logMessage, Throwable exception, TraceInfo traceInfo);

	/**
	 * Logs message at Info log level.
	 * 
	 * @param logMessage
	 *            logMessage
	 * @param exception
	 *            the exception whose stacktrace to write to the log. Can also
	 *            be null.
	 * @param traceInfo
	 *            contextual information from TraceInfo that can be included in
	 *            the log message
	 */
	public void logInfo(String logMessage, Throwable exception, TraceInfo traceInfo);

}
