package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.events.IReceiveEvent;

/**
 * Provides the SAML2 configuration for responses. Instances are registered with
 * {@link CommonAuthFlowsConfigurator#supportSaml2AuthUsing(SAML2ConfigProvider)}.
 */
public interface SAML2ConfigProvider {

    /**
     * Called for each response, to recognize and answer a SAML2 challenge.
     *
     * @param event the response
     * @return the configuration; or <code>null</code> if this provider does not handle the response
     */
    SAML2Config onSAML2Challenge(IReceiveEvent event);
}
