package com.sap.smp.client.android.certificateprovider;

/**
 * Callback of a {@link CertificateProvider}: told when the provider has a certificate ready, or why
 * it could not get one.
 */
public interface CertificateProviderListener {

	/**
	 * The provider holds a certificate; {@link CertificateProvider#getStoredCertificate()} returns it.
	 */
	public void initializationComplete();

	/**
	 * The certificate could not be got.
	 * @param errorCode error code of the provider
	 * @param message what went wrong
	 */
	public void onGetCertificateFailure(int errorCode, String message);
}
