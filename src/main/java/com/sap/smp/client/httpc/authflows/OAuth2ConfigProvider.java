package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.authflows.oauth2.OAuth2AccessTokenProxy;
import com.sap.smp.client.httpc.authflows.oauth2.OAuth2Config;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;

/**
 * Defines the capabilities of a black-box object that provides OAuth2 user credentials.
 * This interface must be used in order to plug-in OAuth2 user credentials capabilities to a
 * conversation manager.
 * <p>
 * Instances must be registered when configuring a conversation manager.
 *
 */
public interface OAuth2ConfigProvider {

    /**
     * Provides the configuration object for following the OAuth2 flow dictated by
     * the passed request event.
     *
     * @return a configuration object; or <code>null</code> to indicate that this provider
     * instance does not handle the passed event
     */
    OAuth2Config provideConfiguration(ISendEvent sendEvent);

    /**
     * Provides the OAuth2 access for the passed request event.
     *
     * @return an access token; or <code>null</code> to indicate that more work is needed
     * in order to obtain an access token
     */
    OAuth2AccessTokenProxy provideAccessToken(ISendEvent sendEvent);

    /**
     * Tests whether the passed response event corresponds to an acceptance of the previously
     * sent OAuth2 information.
     * <p>
     * This method is invoked when a response is returned to a previous request by this
     * provider instance.
     *
     * @param responseEvent a response event
     * @param tokenValue a previously obtained OAuth2 token data
     * @return the result if processing shall terminate immediately (e.g., either an HTTP response or a response filter signal);
     * or <code>null</code> to indicate that processing shall continue as usual
     */
    Object isAcceptedResponse(IReceiveEvent responseEvent, String tokenValue);
}
