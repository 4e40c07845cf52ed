package com.sap.smp.client.httpc.authflows.oauth2;

/**
 * Visits the kinds of {@link OAuth2Config}.
 */
public interface OAuth2ConfigVisitor<T> {

    T visit(AbstractOAuth2BearerTokenWebFlowConfig config);
}
