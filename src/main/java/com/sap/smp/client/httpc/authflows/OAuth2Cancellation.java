package com.sap.smp.client.httpc.authflows;

/**
 * Results of a conversation cancelled by the OAuth2 request filter.
 */
public enum OAuth2Cancellation {
    /** The bearer token web flow gave no access token (failed or cancelled by the user). */
    OAUTH2_BEARERTOKEN_WEBFLOW_AUTH_FAILED,
    /** The provider returned a configuration of a kind that is not supported. */
    UNSUPPORTED_CONFIG
}
