/*
 * Declares a component that obtains a client certificate, keeps it, and returns it as an
 * X509KeyManager for TLS client authentication. It is configured through a Map, and it reports
 * results through a CertificateProviderListener.
 */
package com.sap.smp.client.android.certificateprovider;

import java.util.Map;

import javax.net.ssl.X509KeyManager;

public interface CertificateProvider
{
  /**
   * These string constants can serve as keys in the map passed to setParameters.
   */
  public static final String ANDROID_CONTEXT_KEY = "androidContext";
  public static final String ANDROID_APPID_KEY = "appID";
  public static final String ANDOIRD_KEY_LENGHT = "keysize";
  public static final String ANDROID_CDS_OAUTH2_AUTH_ENDPOINT = "authorizationEndpoint";
  public static final String ANDROID_CDS_OAUTH2_TOKEN_ENDPOINT = "tokenEndpoint";
  public static final String ANDROID_CDS_OAUTH2_CERTIFICATE_ATTR_ENDPOINT = "com.sap.mobilesecure.certificateService.attributesEndpoint";
  public static final String ANDROID_CDS_OAUTH2_REDIRECT_URI = "redirect_uri";
  public static final String ANDROID_CDS_OAUTH2_CLIENT_ID = "client_id";
  public static final String ANDROID_CDS_REQUEST_USER_CERT_ENDPOINT = "com.sap.mobilesecure.certificateService.requestEndpoint";
  public static final String ANDROID_CDS_DATAVAULT_PASS = "datavault_pass";
  
  /**
   * Failures surface as a CertificateProviderException rather than through a return value.
   */
  public abstract void initialize(CertificateProviderListener listener) throws CertificateProviderException;

  public abstract X509KeyManager getStoredCertificate();
  
  public abstract void deleteStoredCertificate();

  /**
   * Returns nothing, so any result can reach the caller only through the listener.
   */
  @Deprecated
  public abstract void getCertificate(CertificateProviderListener listener);
  
  public abstract void setParameters(Map<Object, Object> parameters);

}
