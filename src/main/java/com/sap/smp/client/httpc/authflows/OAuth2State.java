package com.sap.smp.client.httpc.authflows;

/**
 * What the OAuth2 request filter keeps in the conversation context: the provider that supplied the
 * access token, and the token.
 */
class OAuth2State {
    final OAuth2ConfigProvider provider;
    final String accessToken;

    OAuth2State(OAuth2ConfigProvider provider, String accessToken) {
        this.provider = provider;
        this.accessToken = accessToken;
    }
}
