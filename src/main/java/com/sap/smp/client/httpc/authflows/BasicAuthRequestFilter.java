package com.sap.smp.client.httpc.authflows;

import android.content.Context;
import android.util.Base64;

import com.sap.smp.client.httpc.authflows.observers.IBasicAuthCredentialsObserver;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the request filter for Basic authentication.
 * <p>
 * The filter checks whether the conversation context holds HTTP user credentials.
 * If it does, those are used for the current request.
 * <p>
 * If the conversation context does not hold user credentials, then the list of
 * {@link UsernamePasswordProvider} is checked in order to obtain credentials.
 * When obtained, they are sent with the current request.
 * <p>
 * If neither location provides credentials, the filter continues with the next filter.
 * If the obtained object is not a {@link UsernamePasswordToken}, the filter
 * stops the entire conversation. An {@link BasicAuthCancellation cancellation} object is returned for this.
 */
class BasicAuthRequestFilter implements IRequestFilter {
    private final ClientLogger logger;
    private final List<UsernamePasswordProvider> providers;

    /**
     * Creates an instance using a list of postponed black-box delegates for obtaining user credentials.
     *
     * @param providers    list of {@link UsernamePasswordProvider providers}
     * @param appContext the application's {@linkplain android.app.Application context}
     */
    BasicAuthRequestFilter(List<UsernamePasswordProvider> providers, Context appContext) {
        // The list is kept by reference. The configurator passes the same instance to the response
        // filter, so both ask the providers in the same order.
        this.providers = providers;

        // Obtain logger
        logger = Supportability.getInstance().getClientLogger(appContext, CommonAuthFlowsConfigurator.LOGGER_ID);
    }

    /**
     * Implementation of {@link com.sap.smp.client.httpc.filters.IRequestFilter#filter}.
     * <p>
     * The filter checks whether the conversation context holds HTTP user credentials.
     * If it does, those are used for the current request.
     * <p>
     * If the conversation context does not hold user credentials, then the list of
     * {@link UsernamePasswordProvider} is checked in order to obtain credentials.
     * When obtained, they are sent with the current request.
     * <p>
     * If neither location provides credentials, the filter continues with the next filter.
     * If the obtained object is not a {@link UsernamePasswordToken}, the filter
     * stops the entire conversation. An {@link BasicAuthCancellation cancellation} object is returned for this.
     */
    @Override
    public Object filter(ISendEvent event, IRequestFilterChain chain) {

        // Obtain credentials from conversation context
        Object upToken = null;

        // First see if the context already holds some value
        Map<String, Object> convContext = event.getConversationContext().getStateMap(CommonAuthFlowsConfigurator.BASIC_AUTH_CREDENTIALS, false);
        // getStateMap is called with false, so it returns null until credentials have been stored
        // in this conversation; BasicAuthResponseFilter stores them after a challenge.
        if (convContext != null) {
            upToken = convContext.get(CommonAuthFlowsConfigurator.BASIC_AUTH_CREDENTIALS);
        }

        // Stored credentials take precedence, so after a restart triggered by a challenge the
        // providers are not asked again.
        if (upToken == null) {

            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("No user credentials in context. Getting them from provider.");
            }

            // Invoke providers in order until one provides credentials
            for (UsernamePasswordProvider provider : providers) {
                // The first non-null answer wins. Later providers are not asked, even if that
                // answer is not a token.
                upToken = provider.onCredentialsNeededUpfront(event);
                if (upToken != null) {
                    break;
                }
            }

            if (upToken == null) {

                if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("No user credentials have been provided. Continuing with next filter.");
                }

                // An empty provider list also ends up here, and the request goes out without an
                // Authorization header.
                return chain.filter();
            }
        }

        // Any non-token object, whether from the context or from a provider, ends the
        // conversation. This filter passes false to the cancellation, while the response filter
        // passes true.
        if (upToken instanceof UsernamePasswordToken) {

            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Adding user credentials to request headers.");
            }

            String encodedUserPassword = encodeUsernamePassword((UsernamePasswordToken) upToken);
            // The header is set before the observers run, so a failing observer cannot keep it off
            // the request.
            event.getRequestHeaders().put("Authorization", "Basic " + encodedUserPassword);

        } else {

            return new BasicAuthCancellation(false, upToken);
        }

        // Invoke observers

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Invoking observers.");
        }

        for (IBasicAuthCredentialsObserver observer : event.getObserversByType(IBasicAuthCredentialsObserver.class)) {
            // Observer exceptions are logged and swallowed, so one failing observer neither aborts
            // the request nor skips the remaining observers.
            try {
                observer.observeCredentials(
                        event.getManagerContext().getName(),
                        event.getConversationContext().getName(),
                        event.getRequestURL(),
                        (UsernamePasswordToken) upToken
                );
            } catch (Exception e) {

                if (ClientLogLevel.ERROR.isEnabled(logger.getLogLevel())) {
                    logger.logError("Error invoking observers", e);
                }

                // Otherwise ignore exception
            }
        }

        return chain.filter();
    }

    private String encodeUsernamePassword(UsernamePasswordToken upToken) {

        // Example: username "user" and password "pass" give "user:pass", which encodes to
        // "dXNlcjpwYXNz". A null field is concatenated as the text "null".
        String usernamePwd = upToken.username + ":" + upToken.password;
        // UTF-8 fixes the byte form of non-ASCII characters. NO_WRAP keeps the result on one line,
        // because a line break inside a header value would split the header.
        String b64 = Base64.encodeToString(usernamePwd.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

        return b64;
    }

    /**
     * Implementation of {@link com.sap.smp.client.httpc.filters.IFilter#getDescriptor()}
     *
     * @return {@link FilterDescriptors#BASIC_AUTH_REQF}
     */
    @Override
    public Object getDescriptor() {
        return FilterDescriptors.BASIC_AUTH_REQF;
    }

}
