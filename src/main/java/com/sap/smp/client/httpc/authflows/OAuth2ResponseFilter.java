package com.sap.smp.client.httpc.authflows;

import android.content.Context;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;

/**
 * Implementation of the response filter for OAuth2
 * <p>
 * The conversation context is analyzed in order to find authorization information
 * from an OAuth2 flow. If such information is found, the
 * "isAcceptedResponse" method is invoked on the provider that supplied the token.
 * Depending on its result, the conversation can either continue or not.
 * If the conversation can not continue, then the provider's result is returned.
 */
final class OAuth2ResponseFilter implements IResponseFilter {
    private final ClientLogger logger;

    /**
     * Creates an instance.
     */
    OAuth2ResponseFilter(Context appContext) {

        // Obtain logger
        logger = Supportability.getInstance().getClientLogger(appContext, LOGGER_ID);
    }

    /**
     * Implementation of {@link com.sap.smp.client.httpc.filters.IResponseFilter#filter}
     * <p>
     * The conversation context is analyzed in order to find authorization information
     * from an OAuth2 flow. If such information is found, the
     * "isAcceptedResponse" method is invoked on the provider that supplied the token.
     * Depending on its result, the conversation can either continue or not.
     * If the conversation can not continue, then the provider's result is returned.
     */
    public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException {

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Processing response from OAuth2 perspective.");
        }

        // See in the context if the request was instrumented with OAuth2 information
        ConcurrentMap<String, Object> stateMap = event.getConversationContext().getStateMap(CommonAuthFlowsConfigurator.OAUTH2_STATE, false);
        // Null when no OAuth2 state was stored in this conversation, for example because no
        // provider returned a token or configuration.
        if (stateMap != null) {

            // Yes, OAuth2 information was needed and hence a state had been stored
            OAuth2State state = (OAuth2State) stateMap.get(CommonAuthFlowsConfigurator.OAUTH2_STATE);
            // OAuth2RequestFilter.addAccessToken stores an OAuth2State under this key; a value of
            // any other type would fail the cast.
            if (state != null) {

                // The provider that issued the token judges the response, using the token it
                // issued.
                Object result = state.provider.isAcceptedResponse(event, state.accessToken);
                if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("Request was instrumented using OAuth2 information. Result of acceptance test is: " + result);
                }

                // A non-null result, either a response or a filter signal, is returned in place of
                // running the rest of the chain.
                if (result != null)
                    return result;
            }
        }

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Conversation flow can continue as of OAuth2 acceptance check.");
        }

        // Continue with the rest of the chain
        return chain.filter();
    }

    /**
     * Implementation of {@link com.sap.smp.client.httpc.filters.IFilter#getDescriptor()}
     *
     * @return {@link FilterDescriptors#OAUTH2_RESPF}
     */
    @Override
    public Object getDescriptor() {
        return FilterDescriptors.OAUTH2_RESPF;
    }

    private static final String LOGGER_ID = CommonAuthFlowsConfigurator.LOGGER_ID;
}
