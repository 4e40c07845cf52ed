package com.sap.smp.client.android.certificateprovider;

import java.util.Map;

/**
 * A {@link CertificateProviderListener} that is also handed the values the provider gives back on
 * completion (for example the password of its vault), for the app to pass in again with
 * {@link CertificateProvider#setParameters(Map)} on a later run.
 */
public interface CertificateProviderListenerPlus extends CertificateProviderListener {

	/**
	 * The provider holds a certificate.
	 * @param params values to keep and to pass to setParameters later
	 */
	public void initializationComplete(Map<Object, Object> params);
}
