package com.sap.smp.client.httpc.authflows.webstrategies.oauth2;

/**
 * Told the result of an OAuth2 login screen.
 */
public interface OAuth2BearerTokenWebFlowAuthCompleteCallback {

    /**
     * @param accessToken the access token; <code>null</code> if the flow failed or was cancelled
     */
    void onComplete(String accessToken);
}
