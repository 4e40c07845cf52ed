package com.sap.smp.client.httpc.authflows;

/**
 * Results of a conversation cancelled by the SAML2 response filter.
 */
public enum SAML2AuthCancellation {
    /** The server challenged again right after a successful authentication. */
    DOUBLE_CHALLENGE,
    /** No {@link SAML2ConfigProvider} gave a configuration for the challenge. */
    NO_CONFIG,
    /** The authentication in the login screen failed or was cancelled. */
    UNSUCCESSFUL_AUTH
}
