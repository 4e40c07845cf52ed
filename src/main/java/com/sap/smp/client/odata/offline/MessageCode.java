/*
 * Gives each error and log message of the offline store a constant with English text.
 * ODataOfflineException.createWithCode and ODataOfflineLogger.log use name() as the code and
 * format() as the text, so renaming a constant changes the code that callers see. Texts with %s
 * expect one argument per placeholder, in order, and every argument must already be a String.
 */
package com.sap.smp.client.odata.offline;

/**
 * Codes of the offline store's errors and log messages, each with its message text; %s takes the
 * arguments in order.
 */
public enum MessageCode {
	ALLOCATING_NAV_PROPERTIES("Allocating navigation properties"),
	ALLOCATING_PROPERTIES("Allocating properties"),
	ANDROID_CONTEXT_NOT_PROVIDED("No Android context was provided"),
	ANDROID_STREAM_LISTENER_MISSING("No media download listener was provided"),
	CALLING_REQUEST_FAILED_DELEGATE("Calling the request error listener for request with custom tag %s"),
	CLOSING_STORE("Closing the store"),
	DEEP_INSERT_TO_ENTITY_SET("A deep insert into an entity set is not supported"),
	ENCRYPT_KEY_NOT_PROVIDED("No store encryption key was provided"),
	ERROR_READING_FROM_INPUTSTREAM("Error reading from the input stream: %s"),
	FINISHED_FLUSH("Finished flushing queued requests"),
	FINISHED_REFRESHING_STORE("Finished refreshing the store"),
	FLUSHING_QUEUED_REQUESTS("Flushing queued requests"),
	HAS_PENDING_FLUSH("The store has requests pending a flush"),
	HAS_PENDING_REFRESH("The store has a pending refresh"),
	INVALID_BATCH_OBJECT("The batch contains an item that is neither a request nor a change set"),
	INVALID_CHANGESET_OBJECT("The change set contains an item that is not a single request"),
	/**
	 * Two arguments: the defining request's name, then its URL.
	 */
	INVALID_DEFINING_REQUEST("Invalid defining request: name %s, URL %s"),
	INVALID_LINK_ADDRESS("Invalid link address: %s"),
	INVALID_PAYLOAD_TYPE("The request payload type is not supported"),
	/**
	 * Two arguments, for example format("Price", "Edm.Decimal") gives "The value of property Price
	 * must be of type Edm.Decimal".
	 */
	INVALID_PROPERTY_VALUE_TYPE("The value of property %s must be of type %s"),
	JAVA_SHIM_MISSING_STORE_DELEGATE("No offline store listener was set"),
	LOG_CUSTOM_COOKIE("Custom cookie %s: %s"),
	LOG_CUSTOM_HEADER("Custom header %s: %s"),
	/**
	 * Three arguments: name, URL, then the retrieve-streams flag, which must be passed as text
	 * (for example String.valueOf(flag)) because format takes only Strings.
	 */
	LOG_DEFINING_REQUEST("Defining request %s: %s (retrieve streams: %s)"),
	LOG_STORE_OPTION("Store option %s: %s"),
	LOG_STORE_OPTION_NOT_SET("Store option %s not set"),
	MISSING_PAYLOAD("The request has no payload"),
	NO_CONTENT_TYPE_IN_MEDIA_RESOURCE("The media resource has no content type"),
	NO_INPUTSTREAM_IN_MEDIA_RESOURCE("The media resource has no input stream"),
	OPENING_STORE("Opening the store"),
	/**
	 * Three arguments, in the order code, message, details, taken from the server's error.
	 */
	PRODUCER_ERROR("The server rejected the request: code %s, message %s, details %s"),
	REFRESHING_STORE("Refreshing the store"),
	REGISTERING_STREAM_REQUEST("Registering stream request %s for %s"),
	REQUEST_FAILED_SEE_RESPONSE("The request failed, see the response"),
	REQUEST_MODE_MISSING("The request has no mode"),
	REQUEST_TYPE_NOT_SUPPORTED("The request type is not supported by the offline store"),
	SHIM_ALLOCATE_PROPS_ENT_MISSING("No entity was provided"),
	SHIM_CONV_MANAGER_NOT_PROVIDED("No conversation manager was provided"),
	SHIM_MISSING_REQUEST("No request was provided"),
	SHIM_STORE_OPTIONS_NOT_PROVIDED("No store options were provided"),
	SHIM_UNKNOWN_REQUEST_OBJECT("The request is neither a single nor a batch request"),
	STORE_ALREADY_OPEN("The store is already open"),
	STORE_NOT_OPEN("The store is not open"),
	STORE_PREVIOUSLY_CLOSED("The store was closed and cannot be used again"),
	STORE_STATE_CLOSED("Store state: closed"),
	STORE_STATE_DOWNLOADING("Store state: downloading"),
	STORE_STATE_ERROR("Store state: error"),
	STORE_STATE_INITIALIZING("Store state: initializing"),
	STORE_STATE_OPEN("Store state: open"),
	STORE_STATE_OPENING("Store state: opening"),
	STORE_STATE_POPULATING("Store state: populating"),
	UNREGISTERING_STREAM_REQUEST("Unregistering stream request %s"),
	WRONG_METHOD_FOR_STREAM_READ("The resource is not a media stream, or a media stream was read as a request");

	private final String text;

	MessageCode(String text) {
		this.text = text;
	}

	/** The message text with the arguments filled in. */
	public String format(String... args) {
		// The cast passes the Strings as the separate format arguments and silences the
		// inexact-varargs warning. Too few arguments for the %s placeholders throws
		// MissingFormatArgumentException. Extra arguments, or any arguments for a text without %s,
		// are ignored.
		return String.format(text, (Object[]) args);
	}
}
