package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;

/**
 * A login screen for SAML2: it runs the identity provider's login until the finish endpoint is
 * reached, so that the session cookie lands in the cookie store.
 */
public interface SAML2WebStrategy {

    /**
     * Starts the authentication; the result is reported to the callback, from any thread.
     */
    void startSaml2Authentication(Context appContext, String finishEndpoint, String finishEndpointParam, SAML2AuthenticationCompleteCallback callback);
}
