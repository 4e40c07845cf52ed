package com.sap.smp.client.httpc.authflows.oauth2;

/**
 * Hands over an OAuth2 access token the app already has.
 */
public interface OAuth2AccessTokenProxy {

    String getAccessToken();
}
