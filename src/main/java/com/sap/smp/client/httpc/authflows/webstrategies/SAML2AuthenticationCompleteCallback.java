package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Told the result of a SAML2 login screen.
 */
public interface SAML2AuthenticationCompleteCallback {

    void onComplete(boolean success);
}
