package com.sap.smp.client.supportability;

import java.util.Date;
import java.util.TimeZone;

/**
 * Holds the details of a single log entry.
 * 
 * An instance of this class is provided when iterating over the
 * log information using the {@link ClientLogManager#iterateLogEntriesForLogger(String, ClientLogLevel)} or
 * {@link ClientLogManager#iterateLogEntries(ClientLogLevel)} methods.
 * 
 * @see ClientLogger
 */
public interface ClientLogEntry {

	/**
	 * The type of the logged message
	 */
	public static enum MessageType {
		/*
		 * This is a plain message without a stacktrace provided
		 */
		PLAIN,
		/*
		 * This is a Java message containing a stacktrace
		 */
		JAVA;
	}

	/**
	 * Returns the log level of the log entry.
	 * 
	 * @return A ClientLogLevel along with the log.
	 */
	public ClientLogLevel getLogLevel();

	/**
	 * Returns the message of the log entry.
	 * 
	 * @return A String representation of the message logged.
	 */
	public String getMessage();

	/**
	 * Returns the date when this log entry was created.
	 * 
	 * @return A Date representation of the time when the log entry
	 *         was created
	 */
	public Date getDate();
	
	/**
	 * Returns the time zone of this log entry was created.
	 * 
	 * @return The time zone of the log entry
	 */
	public TimeZone getTimeZone();

	/**
	 * Returns the Source name of the log entry.
	 * 
	 * @return The source of the log entry.
	 */
	public String getSourceName();

	/**
	 * Returns the message code of the log entry.
	 * 
	 * @return The code of the message.
	 */
	public int getMessageCode();

	/**
	 * Returns the GUID of the log entry.
	 * 
	 * @return The ID of the message.
	 */
	public String getGUID();

	/**
	 * Returns the location where the log entry occurred.
	 * 
	 * @return The location of the message.
	 */
	public String getLocation();

	/**
	 * Returns the name of the application.
	 * 
	 * @return The application name.
	 */
	public String getApplication();

	/**
	 * Returns the correlation ID that the log entry was originated from.
	 * 
	 * @return The correlation ID or null if the log entry was not a request
	 *         log.
	 */
	public String getCorrelationId();

	/**
	 * Returns the root context ID that the log entry was originated from.
	 * 
	 * @return The root context ID or null if the root context ID was not set.
	 */
	public String getRootContextId();

	/**
	 * Returns the transaction ID that the log entry was originated from.
	 * 
	 * @return The transaction ID or null if the log entry is not part of a
	 *         transaction or in case the transaction ID was not set.
	 */
	public String getTransactionId();

	/**
	 * Get user name of the log entry
	 *
	 * @return The user name of the log entry.
	 */
	public String getUser();

	/**
	 * Get the message type of the log entry
	 * 
	 * @return MessageType
	 */
	public MessageType getMessageType();
	
	/**
	 * Get the DC (Development Component) name of the log entry
	 * 
	 * @return The DC name of the log entry
	 */
	public String getDCComponent();
	
	/**
	 * Get the Throwable
	 * 
	 * @return Throwable
	 */
	public Throwable getException();
}
