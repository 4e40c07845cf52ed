package com.sap.smp.client.android.certificateprovider;

import java.util.Map;

import javax.net.ssl.X509KeyManager;

/**
 * Represents a resource that stores server (SMP, OAuth, etc) credentials.
 * 
 */
public interface CertificateProvider {

    /**
     * Key to pass android context
     */
    final static String ANDROID_CONTEXT_KEY = "androidContext";

    /**
     * Key to pass application id
     */
    final static String ANDROID_APPID_KEY = "appID";

    /**
     * Initializes CertificateProvider.
     * @param callback listener for success/failure
     */
    public void initialize(final CertificateProviderListener callback)
            throws CertificateProviderException;

    /**
     * Gets stored certificate synchronously. Returns null if no certificate stored
     * @return client certificate
     */
    public X509KeyManager getStoredCertificate();

    /**
     * Deletes stored certificate.
     */
    public void deleteStoredCertificate();

    /**
     * Assigns runtime parameters to this provider. Normally it contains such parameters as:
     * AndroidContext and activation ID. List of valid parameters may vary depending on
     * implementation
     * @param runTimeParamsMap runtime parameters
     */
    public void setParameters(Map<Object, Object> runTimeParamsMap);

    /**
     * Gets certificate asynchronously.
     * @param callback listener for success/failure
     */
    @Deprecated
    public void getCertificate(CertificateProviderListener callback);
}
