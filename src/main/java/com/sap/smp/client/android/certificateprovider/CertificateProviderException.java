package com.sap.smp.client.android.certificateprovider;

/**
 * Thrown by a {@link CertificateProvider} that cannot start getting a certificate.
 */
public class CertificateProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * @param errorCode error code of the provider
	 * @param message what went wrong
	 */
	public CertificateProviderException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
