/*
 * Signals that a payload, metadata or an error body could not be read or written, tagged with one
 * of six error codes. Each constructor supplies either a cause or a message and passes null for
 * the other to ODataException.
 */
package com.sap.smp.client.odata.exception;

/**
 * A payload or the metadata could not be read or written.
 */
public class ODataParserException extends ODataException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		DataDeserializationError, DataSerializationError, InternalError, MetadataDeserializationError,
		ODataErrorDeserializationError, ValidationError
	}

	public ODataParserException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, null, cause);
	}

	public ODataParserException(ErrorCode errorCode, String message) {
		super(errorCode, message, null);
	}

	@Override
	public ErrorCode getErrorCode() {
		// The cast relies on the stored code being of this enum, which both constructors here
		// ensure.
		return (ErrorCode) errorCode;
	}
}
