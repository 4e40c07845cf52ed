package com.sap.smp.client.httpc.authflows;

/**
 * Descriptors of the authentication filters, as returned by their <code>getDescriptor()</code>.
 */
public enum FilterDescriptors {
    BASIC_AUTH_REQF, BASIC_AUTH_RESPF, OAUTH2_REQF, OAUTH2_RESPF, SAML2_RESPF, OTP_RESPF
}
