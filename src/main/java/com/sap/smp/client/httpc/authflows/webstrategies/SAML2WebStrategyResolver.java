package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Chooses the SAML2 login screen; registered with {@link WebStrategies#registerResolver(SAML2WebStrategyResolver)}.
 */
public interface SAML2WebStrategyResolver {

    /**
     * @return the strategy; or <code>null</code> to leave the choice to the next resolver
     */
    SAML2WebStrategy resolve(String finishEndpoint, String finishEndpointParam);
}
