package com.sap.smp.client.odata.exception;

/**
 * The caller broke a rule of the API: wrong arguments, wrong request kind, or a store or cache in
 * the wrong state.
 */
public class ODataContractViolationException extends ODataException {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		CacheAlreadyOpen, CacheClosed, CacheNotEnabled, CachePassiveMode, InvalidInputParameters, InvalidResourcePath,
		MediaResourceReadSynchronously, MissingBatchItems, MissingResourcePath, MissingStoreListener, MissingURL,
		ReadRequestInChangeSet, StoreAlreadyOpen, StoreClosed, WrongRequestMode, WrongResponseType
	}

	public ODataContractViolationException(ErrorCode errorCode) {
		this(errorCode, null);
	}

	public ODataContractViolationException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, null, cause);
	}

	@Override
	public ErrorCode getErrorCode() {
		return (ErrorCode) errorCode;
	}
}
