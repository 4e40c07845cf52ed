package com.sap.smp.client.httpc.authflows;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.webstrategies.SAML2AuthenticationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;
import com.sap.smp.client.httpc.utils.BoundedBufferedReader;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SAML2ResponseFilter implements IResponseFilter {

    /**
     * State map key used for storing an indicator that the conversation was restarted after a
     * successful SAML2 authentication. If it is present when another challenge arrives, the
     * conversation is cancelled.
     */
    private static final String SUCCESS_INDICATOR = "success_indicator";

    /**
     * Pattern detecting an input element in the response HTML.
     */
    private static final Pattern INPUT_PATTERN = Pattern.compile("<input\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Pattern detecting the HTML tag end, be it SGML or XML.
     */
    private static final Pattern INPUT_END_PATTERN = Pattern.compile("/?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Pattern detecting SAML request in the response HTML.
     */
    private static final Pattern SAML_CHALLENGE_PATTERN = Pattern.compile("name=['\"]SAMLRequest['\"]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final String SAMLREQUEST = "SAMLRequest";

    /**
     * Lock for controlling repeated SAML2 authentication.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * The endpoint currently being attempted for SAML2 authentication.
     */
    private static volatile String currentEndpoint = null;

    /**
     * The latch used for making sure requests waiting for an ongoing authentication
     * to the <code>finishEndpoint</code> will be woken up when it is finished.
     */
    private static volatile CountDownLatch cdl;

    /**
     * Result holder for the result of a saml2 authentication process.
     * It directly holds the result of the <i>last</i> authentication attempt against
     * a specified finish endpoint.
     */
    private static volatile boolean[] successHolder;

    private final List<SAML2ConfigProvider> providers;
    private final Context appContext;

    //logging
    private final ClientLogger logger;

    /**
     * Makes sure only one saml2 authentication happens at the same time. Requests targeting a different
     * <code>finishEndpoint</code> wait until the ongoing authentication is finished, requests targeting the
     * same one wait for its result.
     *
     * @param finishEndpoint          the finish endpoint an operation is being carried out on
     * @param finishEndpointParam     the parameter name for the finish endpoint
     * @param appContext              the application app context
     * @return the result of SAML2 authentication
     */
    private static boolean performSaml2Authentication(final ClientLogger logger,
                                                      final boolean logDebugEnabled,
                                                      final boolean logErrorEnabled,
                                                      final Context appContext,
                                                      final String finishEndpoint,
                                                      final String finishEndpointParam) {

        if(logDebugEnabled) {
            logger.logDebug("Attempting to acquire global lock for checking the current finish endpoint. Targeted endpoint: " + finishEndpoint);
        }
        // Held only while reading or changing currentEndpoint, cdl and successHolder. It is
        // released before any wait so that the running UI flow and other requests are never
        // blocked on it.
        LOCK.lock();
        if(logDebugEnabled) {
            logger.logDebug("Lock acquired. Checking whether current endpoint is the target endpoint.");
        }

        // Another finish endpoint is being authenticated. Wait for it to end, then check again,
        // because a different waiter may have started a new authentication in the meantime.
        while (currentEndpoint != null  && !currentEndpoint.equals(finishEndpoint)) {
            if(logDebugEnabled) {
                logger.logDebug("Current endpoint differs from targeted one. Waiting for it's completion. Current endpoint: " + currentEndpoint);
            }
            // Copy the latch before unlocking. Once the lock is released, the static field can be
            // replaced by a later authentication.
            final CountDownLatch cdl = SAML2ResponseFilter.cdl;
            LOCK.unlock();
            try {
                cdl.await();
            } catch (InterruptedException ex) {
                if(logErrorEnabled) {
                    logger.logError("Waiting on latch was interrupted when waiting for the completion of the previous UI flow", ex);
                }
                // Interruption surfaces as an unchecked exception. The lock is not held at this
                // point, so nothing is left locked.
                throw new IllegalStateException("Waiting on latch was interrupted", ex);
            }
            LOCK.lock();
            if(logDebugEnabled) {
                logger.logDebug("Attempting to acquire global lock to retry checking the current finish endpoint. Targeted endpoint: " +  finishEndpoint);
            }
            if(logDebugEnabled) {
                logger.logDebug("Lock acquired. Retrying check whether current endpoint is the target endpoint.");
            }
        }

        // Null means nothing is in flight. If currentEndpoint equals finishEndpoint instead, this
        // request skips the start and joins the running authentication's latch and result.
        if(currentEndpoint == null) {
            if(logDebugEnabled) {
                logger.logDebug("No web view is being shown currently. Start the SAML2 authentication...");
            }
            // create new cdl for the new authentication
            cdl = new CountDownLatch(1);
            // Set before the strategy starts so that concurrent requests for the same endpoint
            // join this run instead of starting another.
            currentEndpoint = finishEndpoint;
            try {
                final SAML2WebStrategy strategy = WebStrategies.inst.resolve(finishEndpoint, finishEndpointParam);
                if(logDebugEnabled) {
                    logger.logDebug("Using web strategy: " + strategy);
                }

                // filled in by the callback before the latch is released
                successHolder = new boolean[1];
                final boolean[] result = successHolder;
                final CountDownLatch latch = cdl;
                strategy.startSaml2Authentication(appContext, finishEndpoint, finishEndpointParam, new SAML2AuthenticationCompleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if(logDebugEnabled) {
                            logger.logDebug("SAML2 web strategy returned with result (success) '" + success + "' for finish endpoint: " + finishEndpoint);
                        }
                        // Cleared before countDown so that woken waiters see no ongoing
                        // authentication. The result is stored before countDown so it is visible once
                        // await returns.
                        currentEndpoint = null;
                        result[0] = success;
                        latch.countDown();
                    }
                });
            } catch (RuntimeException e) {
                currentEndpoint = null;
                cdl.countDown();
                LOCK.unlock();
                throw e;
            }

            if(logDebugEnabled) {
                logger.logDebug("Web strategy invoked for authenticating against target finish endpoint: " + finishEndpoint);
            }
        }

        // the latch and result holder belong to the authentication against the target finish endpoint,
        // whether it was started here or by a concurrent request
        final CountDownLatch cdl = SAML2ResponseFilter.cdl;
        final boolean[] successHolder = SAML2ResponseFilter.successHolder;
        LOCK.unlock();

        if(logDebugEnabled) {
            logger.logDebug("Awaiting for UI flow to finish authentication to target finish endpoint: " + finishEndpoint);
        }
        try {
            cdl.await();
        } catch (InterruptedException ex) {
            if(logErrorEnabled) {
                logger.logError("Waiting on latch was interrupted when waiting for the UI flow of the target finish endpoint to complete: " + finishEndpoint, ex);
            }
            throw new IllegalStateException("Waiting on latch was interrupted", ex);
        }

        if(logDebugEnabled) {
            logger.logDebug("Target finish endpoint UI flow completed: " + finishEndpoint);
        }
        // All requests that waited on the same latch get the same result.
        return successHolder[0];
    }


    SAML2ResponseFilter(final List<SAML2ConfigProvider> providers, final Context appContext) {
        this.providers = providers;
        this.appContext = appContext;
        this.logger = Supportability.getInstance().getClientLogger(appContext, "com.sap.smp.authflows"); //$NON-NLS-1$
    }

    @Override
    public Object filter(final IReceiveEvent event, final IResponseFilterChain chain) throws IOException {
        if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Asking for SAML2 configuration from provider.");
        }
        SAML2Config saml2Config = null;
        // Providers are asked in list order, and the first non-null config wins.
        for(final SAML2ConfigProvider provider : providers) {
            saml2Config = provider.onSAML2Challenge(event);
            if(saml2Config != null) {
                break;
            }
        }

        // Passing false means no state map is created for responses that turn out not to be
        // challenges.
        ConcurrentMap<String,Object> stateMap = event.getConversationContext().getStateMap(SAML2ResponseFilter.class.getSimpleName(), false);
        if(hasSAMLChallenge(event, saml2Config)) {
            // A second challenge right after a successful authentication and restart is cancelled.
            // Restarting again could loop without end.
            if(stateMap != null && stateMap.containsKey(SUCCESS_INDICATOR)) {
                return SAML2AuthCancellation.DOUBLE_CHALLENGE;
            }

            //check if a saml2 config exists if not: fail immediately
            if(saml2Config == null) {
                if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("No SAML2 config has been provided. Unable to respont to challenge. Cancelling conversation.");
                }
                return SAML2AuthCancellation.NO_CONFIG;
            }

            //start the saml2 auth against the specified finishEndpoint
            //This call blocks until either authentication was successful or it resulted in failure
            final boolean success = performSaml2Authentication(
                    logger, ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()), ClientLogLevel.ERROR.isEnabled(logger.getLogLevel()), appContext, saml2Config.finishEndpoint, saml2Config.finishEndpointParam);
            if(success) {
                if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("SAML2 challenge has been successfully answered. Restarting conversation.");
                }
                if(stateMap == null) {
                    stateMap = event.getConversationContext().getStateMap(SAML2ResponseFilter.class.getSimpleName(), true);
                }
                // The marker stays until the restarted conversation gets a response that is not a
                // challenge.
                stateMap.put(SUCCESS_INDICATOR, true);
                return RESTART_SIGNAL;
            }
            if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Unable to answer SAML2 challenge successfully (most likely: authentication has failed in the WebView). Cancelling conversation.");
            }
            return SAML2AuthCancellation.UNSUCCESSFUL_AUTH;
        }

        // we are only here in case there wasn't a SAML2 challenge --> the success indicator state can be removed
        if(stateMap != null) {
            // Any non-challenge response resets the marker, so a later challenge is handled as a
            // fresh one.
            stateMap.remove(SUCCESS_INDICATOR);
        }
        return chain.filter();
    }

    @Override
    public Object getDescriptor() {
        return FilterDescriptors.SAML2_RESPF;
    }

    private boolean hasSAMLChallenge(final IReceiveEvent event, final SAML2Config samlConfig) {
        // A configured, non-empty header name that is present decides alone, ahead of the status
        // code and content checks.
        if(samlConfig != null && samlConfig.header != null && samlConfig.header.length() > 0) {
            if (event.getResponseHeaders().containsKey(samlConfig.header)) {
                if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("SAML2 challenge detected using identifying header: " + samlConfig.header);
                }
                return true;
            }
        }

        if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Inspecting response for SAML2 challenge.");
        }

        //check the response code
        if(event.getResponseStatusCode() >= 400) {
            if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Response status code is >= 400 --> no SAML2 challenge. Status code: " + event.getResponseStatusCode());
            }
            //certainly no challenge
            return false;
        }

        //check the Content-Type
        final List<String> ctList = event.getResponseHeaders().get("Content-Type");
        if(ctList == null || ctList.isEmpty()) {
            if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Response content type is not present --> no SAML2 challenge.");
            }
            //certainly no challenge
            return false;
        }
        // Only the first Content-Type value is checked. The prefix test accepts parameters such as
        // "text/html; charset=utf-8" and is case-sensitive.
        final String contentType = ctList.get(0);
        if(contentType == null || !contentType.startsWith("text/html")) {
            if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Response content type is not 'text/html' --> no SAML2 challenge. Content type: " + contentType);
            }
            //certainly no challenge (content type is not html)
            return false;
        }

        //check for the SAMLRequest parameter in the request query params.
        logger.logDebug("URL :" + event.getResponseURL().toExternalForm());
        // This is a plain substring test anywhere in the query, not an exact parameter-name match.
        if(event.getResponseURL().getQuery() != null && event.getResponseURL().getQuery().indexOf(SAMLREQUEST) != -1) {
            if(ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("Found SAMLRequest parameter in request query params. SAML2 challenge detected");
            }
            return true;
        }

        // look for an input element named SAMLRequest in the HTML response body
        final InputStreamReader responseReader = event.getReader();
        final BoundedBufferedReader r = new BoundedBufferedReader(responseReader);
        final StringBuilder respBody = new StringBuilder();

        try {
            for(String line; (line = r.readLine()) != null;) {
                // readLine drops line endings, so "\n" is re-added to keep a tag split across
                // lines matching "<input\s".
                respBody.append(line).append("\n");
            }
        } catch(final IOException e) {
            if(ClientLogLevel.ERROR.isEnabled(logger.getLogLevel())) {
                logger.logError("Error reading response body line-by-line. SAML2 challenge detection failed.", e);
            }
            // A read failure is treated as no challenge rather than propagated.
            return false;
        }

        boolean isChallenge = false;

        final Matcher inputMatcher = INPUT_PATTERN.matcher(respBody);
        final Matcher inputEndMatcher = INPUT_END_PATTERN.matcher(respBody);
        final Matcher samlMatcher = SAML_CHALLENGE_PATTERN.matcher(respBody);

        while(inputMatcher.find() && !isChallenge) {
            final int inputPosition = inputMatcher.start();
            // find(int) resets the matcher and searches from this input tag onward, so each tag is
            // paired with the first "/>" or ">" after it.
            if(inputEndMatcher.find(inputPosition)) {
                final int endTagPosition = inputEndMatcher.start();
                // The region ends at the tag end, so SAMLRequest only counts as a name attribute
                // of this same input element.
                samlMatcher.region(inputPosition, endTagPosition);
                if(samlMatcher.find()) {
                    isChallenge = true;
                }
            }
        }
        if(isChallenge) {
            logger.logDebug("SAML2 challenge was detected by inspection of the HTML response body.");
        } else {
            logger.logDebug("No SAML2 challenge was detected after inspecting the HTML response body.");
        }
        return isChallenge;
    }

}
