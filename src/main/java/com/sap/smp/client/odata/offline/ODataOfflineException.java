package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.offline.lodata.LODataError;

/**
 * The error of the offline store: a message code, or the code and reason of a native error. It is
 * thrown as the cause of an ODataException (an ODataNetworkException when the store could not talk
 * to the server), so callers read it with getCause().
 */
public class ODataOfflineException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The native error code of a failed communication with the server. */
	public static final int COMMUNICATION_ERROR = -1305;

	private final String code;

	private ODataOfflineException(String code, String message) {
		super(message);
		this.code = code;
	}

	/** The message code's name, or the native error code. */
	public String getCode() {
		return code;
	}

	public static ODataException createWithCode(MessageCode code, String... args) {
		return wrap(new ODataOfflineException(code.name(), code.format(args)), code, false);
	}

	public static ODataException createWithError(LODataError error) {
		ODataOfflineException cause = new ODataOfflineException(String.valueOf(error.getCode()), error.getReason());
		return wrap(cause, null, error.getCode() == COMMUNICATION_ERROR);
	}

	/** The ODataException to throw (its error code the message code; none for native errors). */
	private static ODataException wrap(ODataOfflineException cause, MessageCode code, boolean network) {
		if (network) {
			return new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, cause,
					new ODataNetworkException.AdditionalNetworkExceptionInfo(cause.getCode(), cause.getMessage(), null));
		}
		return new ODataException(code, cause.getMessage(), cause) {
			private static final long serialVersionUID = 1L;
		};
	}
}
