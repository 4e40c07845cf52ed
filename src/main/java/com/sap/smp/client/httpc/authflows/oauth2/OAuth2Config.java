package com.sap.smp.client.httpc.authflows.oauth2;

/**
 * An OAuth2 configuration returned by an OAuth2 configuration provider. Its kind is told by a visitor.
 */
public interface OAuth2Config {

    <T> T accept(OAuth2ConfigVisitor<T> visitor);
}
