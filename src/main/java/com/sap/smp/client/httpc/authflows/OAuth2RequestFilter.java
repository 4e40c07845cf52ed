package com.sap.smp.client.httpc.authflows;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.oauth2.AbstractOAuth2BearerTokenWebFlowConfig;
import com.sap.smp.client.httpc.authflows.oauth2.OAuth2AccessTokenProxy;
import com.sap.smp.client.httpc.authflows.oauth2.OAuth2Config;
import com.sap.smp.client.httpc.authflows.oauth2.OAuth2ConfigVisitor;
import com.sap.smp.client.httpc.authflows.observers.IOAuth2AccessTokenObserver;
import com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies;
import com.sap.smp.client.httpc.authflows.webstrategies.oauth2.OAuth2BearerTokenWebFlowAuthCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.oauth2.OAuth2BearerTokenWebFlowStrategy;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of the request filter for OAuth2
 * <p>
 * The list of configuration providers is analyzed. If a provider returns an access token,
 * it is added to the request. If a configuration is successfully obtained instead, it is visited:
 * a bearer token web flow configuration is delegated to the web view strategy registry in order
 * to display the correct web view for the authorization endpoint. Other configurations are
 * not supported and cancel the conversation.
 */
final class OAuth2RequestFilter implements IRequestFilter {
    private final ClientLogger logger;
    private final List<OAuth2ConfigProvider> providers;
    private final Context appContext;

    // UI flow synch

    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * These fields are static, so all instances in the process share a single web flow at a time.
     * LOCK guards reading and replacing them. onComplete writes without the lock, which is why
     * they are volatile.
     */
    private static volatile CountDownLatch cdl;
    /**
     * A new array is created per flow, so a waiter that captured it still reads its own flow's
     * result after a later flow replaces this field.
     */
    private static volatile String[] accessTokenHolder;
    /**
     * Non-null while a web flow runs for that authorization endpoint URL; onComplete resets it to
     * null.
     */
    private static volatile String currentEndpoint = null;

    /**
     * Runs or joins the bearer-token web flow for the config's endpoint and blocks until that flow
     * finishes. Returns the token, or null if the flow failed or was cancelled. Throws
     * IllegalStateException if interrupted while waiting.
     */
    private static String performOAuth2Authentication(
            final ClientLogger logger,
            final boolean logDebugEnabled,
            final boolean logErrorEnabled,
            Context appContext,
            AbstractOAuth2BearerTokenWebFlowConfig config
    ) {

        final String authorizationEndpointUrl = config.getAuthorizationEndpointUrl();

        if (logDebugEnabled) {
            logger.logDebug("Attempting to acquire global lock for checking the current authorization endpoint. Targeted endpoint: " + authorizationEndpointUrl);
        }

        // Synch bit #1: ensure if currently executing UI flow is for the intended endpoint

        LOCK.lock();

        if (logDebugEnabled) {
            logger.logDebug("Lock acquired. Checking whether current endpoint is the target endpoint.");
        }

        // If a flow for another endpoint is running, wait for it and then re-check, since another
        // thread may have started yet another flow in the meantime. A running flow for the same
        // endpoint is joined rather than started twice.
        while (currentEndpoint != null && !currentEndpoint.equals(authorizationEndpointUrl)) {

            if (logDebugEnabled) {
                logger.logDebug("Current endpoint differs from targeted one. Waiting for it's completion. Current endpoint: " + currentEndpoint);
            }

            // The latch is read under the lock so it belongs to the flow just seen.
            CountDownLatch localCDL = cdl; // Capture latch from prev. run
            // The lock must be released before waiting, otherwise onComplete's waiters could not
            // re-acquire it and no other thread could join or start a flow.
            LOCK.unlock(); // Release the global data for awaiting the completion

            try {
                localCDL.await();
            } catch (InterruptedException e) {
                if (logErrorEnabled) {
                    logger.logError("Waiting on latch was interrupted when waiting for the completion of the previous UI flow", e);
                }

                // The lock is not held at this point, so throwing leaves it free.
                throw new IllegalStateException("Waiting on latch was interrupted", e);
            }

            // Acquire global data again
            LOCK.lock();

            if (logDebugEnabled) {
                logger.logDebug("Attempting to acquire global lock to retry checking the current authorization endpoint. Targeted endpoint: " + authorizationEndpointUrl);
            }

            if (logDebugEnabled) {
                logger.logDebug("Lock acquired. Retrying check whether current endpoint is the target endpoint.");
            }
        }

        // Synch bit #2: if current endpoint is null we need to (re)suffer the UI flow

        if (currentEndpoint == null) {

            // Kick off the intended authentication by the current thread

            if (logDebugEnabled) {
                logger.logDebug("No web view is being shown currently. Start the OAuth2 bearer token flow...");
            }

            // Latch and endpoint are set before the strategy starts, so threads arriving meanwhile
            // join this flow instead of starting one.
            cdl = new CountDownLatch(1);
            currentEndpoint = authorizationEndpointUrl;

            try {
                OAuth2BearerTokenWebFlowStrategy impl = WebStrategies.inst.resolve(config);

                if (logDebugEnabled) {
                    logger.logDebug("Using web strategy: " + impl);
                }

                accessTokenHolder = new String[1];
                final CountDownLatch flowCDL = cdl;
                final String[] flowTokenHolder = accessTokenHolder;

                // Web strategy will call onComplete when it has the final result

                impl.startOAuth2Flow(appContext, config, new OAuth2BearerTokenWebFlowAuthCompleteCallback() {

                    @Override
                    public void onComplete(String accessToken) {

                        if (logDebugEnabled) {
                            logger.logDebug("OAuth2 bearer token + web flow strategy returned with result (success) '" + (accessToken != null) + "' for targeted endpoint: " + authorizationEndpointUrl);
                        }

                        // Cleared before countDown, so woken threads targeting another endpoint leave
                        // their wait loop instead of waiting on this finished latch.
                        currentEndpoint = null;
                        // Stored before countDown, and the latch makes this write visible to every
                        // thread returning from await.
                        flowTokenHolder[0] = accessToken;

                        // ALWAYS count down to release everybody (they check non-null token anyway ...)
                        flowCDL.countDown();
                    }
                });
            } catch (RuntimeException e) {
                currentEndpoint = null;
                cdl.countDown();
                LOCK.unlock();
                throw e;
            }

            if (logDebugEnabled) {
                logger.logDebug("Web strategy invoked for authenticating against target authorization endpoint: " + authorizationEndpointUrl);
            }
        }

        // This needs to capture here again since the (small) snippet after
        // the unlock() need to bind to the correct thread-instances
        CountDownLatch localCDL = cdl;
        // Both values are captured while the lock is still held, because afterwards another thread
        // may replace cdl and accessTokenHolder for a new flow. If onComplete has already run
        // synchronously, await returns at once.
        String[] localAccessTokenHolder = accessTokenHolder;
        LOCK.unlock();

        // Wait on web flow completion (of targeted endpoint)
        if (logDebugEnabled) {
            logger.logDebug("Awaiting for UI flow to finish authentication to target authorization endpoint: " + authorizationEndpointUrl);
        }

        try {
            // Blocks the calling thread until the web flow reports back; there is no timeout.
            localCDL.await();
        } catch (InterruptedException e) {
            if (logErrorEnabled) {
                logger.logError("Waiting on latch was interrupted when waiting for the UI flow of the target authorization endpoint to complete: " + authorizationEndpointUrl, e);
            }

            throw new IllegalStateException("Waiting on latch was interrupted", e);
        }

        if (logDebugEnabled) {
            logger.logDebug("Target authorization endpoint UI flow completed: " + authorizationEndpointUrl);
        }

        // Value can be null (if authentication failed/user cancelled) or token-value (if auth went through)
        return localAccessTokenHolder[0];
    }

    /**
     * Creates an instance using a list of postponed black-box delegates for obtaining configuration information.
     *
     * @param providers    list of {@link OAuth2ConfigProvider providers}
     * @param appContext the application's {@linkplain android.app.Application context}
     */
    OAuth2RequestFilter(List<OAuth2ConfigProvider> providers, final Context appContext) {
        this.providers = providers;
        this.appContext = appContext;

        // Obtain logger
        logger = Supportability.getInstance().getClientLogger(appContext, CommonAuthFlowsConfigurator.LOGGER_ID);
    }

    /**
     * Implementation of {@link com.sap.smp.client.httpc.filters.IRequestFilter#filter}
     * <p>
     * The list of configuration providers is analyzed. If a provider returns an access token,
     * it is added to the request. If a configuration is successfully obtained instead, it is visited:
     * a bearer token web flow configuration is delegated to the web view strategy registry in order
     * to display the correct web view for the authorization endpoint. Other configurations are
     * not supported and cancel the conversation.
     */
    @Override
    public Object filter(ISendEvent event, final IRequestFilterChain chain) {

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Invoking OAuth2 config providers.");
        }

        // Invoke providers
        OAuth2AccessTokenProxy atProxy = null;
        OAuth2Config config = null;
        OAuth2ConfigProvider winningProvider = null;
        // Each provider is asked for a token first, then for a configuration. The first non-null
        // answer ends the search, and later providers are not asked.
        for (OAuth2ConfigProvider provider : providers) {
            atProxy = provider.provideAccessToken(event);
            if (atProxy != null) {
                winningProvider = provider;
                break;
            }

            // No access token provided
            config = provider.provideConfiguration(event);
            if (config != null) {
                winningProvider = provider;
                break;
            }

            // Next provider
        }

        String accessToken;
        if (atProxy != null) {

            // No web flow ran here, so addAccessToken gets a null config and observers receive
            // null for it.
            accessToken = atProxy.getAccessToken();

            // Store data in conversation context
            addAccessToken(event, winningProvider, null, accessToken);

        } else if (config != null) {

            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("OAuth2 configuration was obtained. Processing it.");
            }

            // Tracks whether the visitor handled the configuration
            final boolean invoked[] = new boolean[1];
            final OAuth2ConfigProvider fWinningProvider = winningProvider;
            try {

                return config.accept(new OAuth2ConfigVisitor<Object>() {

                    @Override
                    public Object visit(AbstractOAuth2BearerTokenWebFlowConfig config) {

                        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                            logger.logDebug("Processing OAuth2 bearer token + web flow configuration.");
                        }

                        // Set first, so a failed authentication still counts as handled and
                        // returns its own cancellation rather than UNSUPPORTED_CONFIG.
                        invoked[0] = true;

                        String accessToken;
                        // May block for the whole UI flow, including the wait for a flow against
                        // another endpoint.
                        accessToken = performOAuth2Authentication(
                                logger,
                                ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()),
                                ClientLogLevel.ERROR.isEnabled(logger.getLogLevel()),
                                appContext,
                                config);

                        if (accessToken != null) {
                            addAccessToken(event, fWinningProvider, config, accessToken);
                            return chain.filter();

                        } else {

                            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                                logger.logDebug("Authorization failed. Cancelling conversation.");
                            }

                            return OAuth2Cancellation.OAUTH2_BEARERTOKEN_WEBFLOW_AUTH_FAILED;
                        }
                    }
                });

            } finally {

                // The finally block runs after the return inside try. If accept returned without
                // calling visit, this return replaces accept's result.
                if (!invoked[0]) {

                    if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                        logger.logDebug("The provider '" + winningProvider + "' returned an unsupported configuration object: " + config);
                    }

                    return OAuth2Cancellation.UNSUPPORTED_CONFIG;
                }
            }

        } else {

            // Neither access token nor access token config returned -> providers could not do anything
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("The OAuth2 config providers did not provide anything for this request. Continuing as usual.");
            }
        }

        // Reached when no provider returned anything, or after a ready access token was added.
        return chain.filter();
    }

    /**
     * Implementation of {@link com.sap.smp.client.httpc.filters.IFilter#getDescriptor()}
     *
     * @return {@link FilterDescriptors#OAUTH2_REQF}
     */
    @Override
    public Object getDescriptor() {
        return FilterDescriptors.OAUTH2_REQF;
    }

    // PRIVATE

    private void addAccessToken(ISendEvent event, OAuth2ConfigProvider winningProvider, OAuth2Config config, String accessToken) {

        // Store provider together with the token value into the
        // conversation context such that the response filter can
        // determine the correct provider to interview (isAcceptedResponse)

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Access token was obtained with the help of the provider '" + winningProvider + "'. Adding token to request.");
        }

        // The state records the provider, so OAuth2ResponseFilter asks that same provider whether
        // the response was accepted. It replaces state left by an earlier request in the
        // conversation.
        event.getConversationContext().getStateMap(CommonAuthFlowsConfigurator.OAUTH2_STATE, true).put(CommonAuthFlowsConfigurator.OAUTH2_STATE, new OAuth2State(winningProvider, accessToken));

        event.getRequestHeaders().put("Authorization", "Bearer " + accessToken);

        // Invoke observers

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Invoking observers.");
        }

        for (IOAuth2AccessTokenObserver observer : event.getObserversByType(IOAuth2AccessTokenObserver.class)) {
            // Observer exceptions are logged and swallowed, so one failing observer neither aborts
            // the request nor skips the rest.
            try {
                observer.observeCredentials(
                        event.getManagerContext().getName(),
                        event.getConversationContext().getName(),
                        event.getRequestURL(),
                        config,
                        accessToken
                );
            } catch (Exception e) {

                if (ClientLogLevel.ERROR.isEnabled(logger.getLogLevel())) {
                    logger.logError("Error invoking observers", e);
                }

                // Otherwise ignore exception
            }
        }
    }
}
