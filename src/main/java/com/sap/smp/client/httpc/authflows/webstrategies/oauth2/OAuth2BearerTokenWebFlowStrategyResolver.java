package com.sap.smp.client.httpc.authflows.webstrategies.oauth2;

import com.sap.smp.client.httpc.authflows.oauth2.AbstractOAuth2BearerTokenWebFlowConfig;

/**
 * Chooses the OAuth2 login screen; registered with
 * {@link com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies#registerResolver(OAuth2BearerTokenWebFlowStrategyResolver)}.
 */
public interface OAuth2BearerTokenWebFlowStrategyResolver {

    /**
     * @return the strategy; or <code>null</code> to leave the choice to the next resolver
     */
    OAuth2BearerTokenWebFlowStrategy resolve(AbstractOAuth2BearerTokenWebFlowConfig config);
}
