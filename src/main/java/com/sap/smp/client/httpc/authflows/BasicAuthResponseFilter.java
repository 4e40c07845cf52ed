package com.sap.smp.client.httpc.authflows;

import android.content.Context;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * Implementation of the response filter for Basic authentication.
 * <p>
 * The filter checks whether the authentication <em>challenge</em> happens.
 * If it does, then the list of {@link UsernamePasswordProvider} is checked in order to obtain credentials.
 * If a provider finally obtains usable credentials, they are stored in the conversation context.
 * Then the conversation is restarted.
 *
 * If, on the other hand, the requested conversation data could not be obtained, then a {@link BasicAuthCancellation cancellation} object is returned.
 *
 */
class BasicAuthResponseFilter implements IResponseFilter {
    private final static String WWW_AUTH = "WWW-Authenticate";
    private final ClientLogger logger;
    private final List<UsernamePasswordProvider> providers;

    /**
     * Creates an instance using a list of postponed black-box delegates for obtaining user credentials.
     *
     * @param providers      list of {@link UsernamePasswordProvider providers}
     * @param appContext the application's {@linkplain android.app.Application context}
     */
    BasicAuthResponseFilter(List<UsernamePasswordProvider> providers, Context appContext) {
        this.providers = providers;

        // Obtain logger
        logger = Supportability.getInstance().getClientLogger(appContext, CommonAuthFlowsConfigurator.LOGGER_ID);
    }

    /**
     * Implementation of {@link com.sap.smp.client.httpc.filters.IResponseFilter#filter}.
     * <p>
     * The filter checks whether the authentication <em>challenge</em> happens.
     * If it does, then the list of {@link UsernamePasswordProvider} is checked in order to obtain credentials.
     * If a provider finally obtains usable credentials, they are stored in the conversation context.
     * Then the conversation is restarted.
     *
     * If, on the other hand, the requested conversation data could not be obtained, then a {@link BasicAuthCancellation cancellation} object is returned.
     */
    @Override
    public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException {

        // Only the first WWW-Authenticate value is inspected, and the prefix match is
        // case-sensitive. Any other challenge, such as "Bearer", passes straight to the next
        // filter.
        boolean basicAuth = event.getResponseHeaders().containsKey(WWW_AUTH)
                && event.getResponseHeaders().get(WWW_AUTH).get(0).startsWith("Basic");
        if (!basicAuth) {
            return chain.filter();
        }

        // Resp contains challenge for Basic Auth ...

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Asking for user credentials from provider.");
        }

        // Invoke providers in order until one provides usable tokens
        Object upToken = null;
        // Providers are asked in order, and the first non-null answer stops the loop whatever its
        // type.
        for (UsernamePasswordProvider provider : providers) {
            upToken = provider.onCredentialsNeededForChallenge(event);
            if (upToken != null) {
                break;
            }
        }

        // Two cases reach the cancellation branch: a null result (no provider answered, or the
        // list is empty) and a non-token object.
        if (upToken instanceof UsernamePasswordToken) {

            // Store credentials in conversation context
            ConcurrentMap<String, Object> conversationContext = event.getConversationContext().getStateMap(CommonAuthFlowsConfigurator.BASIC_AUTH_CREDENTIALS, true);
            // This overwrites credentials stored by an earlier challenge, so a restart after a
            // rejected password uses the new ones.
            conversationContext.put(CommonAuthFlowsConfigurator.BASIC_AUTH_CREDENTIALS, upToken);

            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("User credentials has been successfully stored into conversation context. Restarting conversation.");
            }

            // Conversation can be restarted
            return RESTART_SIGNAL;

        } else {

            // The cancellation carries the provider's answer, which may be null.
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("No user credentials have been provided. Cancelling conversation.");
            }

            // No user credentials have been provided
            return new BasicAuthCancellation(true, upToken);
        }
    }

    /**
     * Implementation of {@link com.sap.smp.client.httpc.filters.IFilter#getDescriptor()}
     *
     * @return {@link FilterDescriptors#BASIC_AUTH_RESPF}
     */
    @Override
    public Object getDescriptor() {
        return FilterDescriptors.BASIC_AUTH_RESPF;
    }

}
