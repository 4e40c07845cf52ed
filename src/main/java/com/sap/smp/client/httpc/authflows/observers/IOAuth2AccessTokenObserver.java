package com.sap.smp.client.httpc.authflows.observers;

import com.sap.smp.client.httpc.authflows.oauth2.OAuth2Config;
import com.sap.smp.client.httpc.observers.IObserver;

import java.net.URL;

/**
 * Told the OAuth2 access token sent with a request.
 */
public interface IOAuth2AccessTokenObserver extends IObserver {

    /**
     * @param config the configuration of the web flow that gave the token; <code>null</code> if a provider handed the token over
     */
    void observeCredentials(String managerName, String conversationName, URL url, OAuth2Config config, String accessToken);
}
