package com.sap.smp.client.httpc.authflows.webstrategies.oauth2;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.oauth2.AbstractOAuth2BearerTokenWebFlowConfig;

/**
 * A login screen for the OAuth2 authorization-code flow: it opens the authorization endpoint, takes
 * the code off the redirect URI and trades it for an access token at the token endpoint.
 */
public interface OAuth2BearerTokenWebFlowStrategy {

    /**
     * Starts the flow; the result is reported to the callback, from any thread.
     */
    void startOAuth2Flow(Context appContext, AbstractOAuth2BearerTokenWebFlowConfig config, OAuth2BearerTokenWebFlowAuthCompleteCallback callback);
}
