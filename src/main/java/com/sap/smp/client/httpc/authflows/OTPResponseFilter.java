package com.sap.smp.client.httpc.authflows;

import android.content.Context;

import com.sap.smp.client.httpc.authflows.webstrategies.OTPAuthenticationCompleteCallback;
import com.sap.smp.client.httpc.authflows.webstrategies.OTPWebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of the response filter for one-time-password authentication.
 * <p>
 * The list of {@link OTPConfigProvider} is asked for a configuration. If the response carries the
 * configured challenge header, the OTP web strategy (the login screen) is run against the
 * reset-device endpoint, and the filter blocks until it is done. On success the conversation is
 * restarted, otherwise it is cancelled with {@link OTPAuthCancellation#UNSUCCESSFUL_AUTH}.
 */
class OTPResponseFilter implements IResponseFilter {

    /**
     * Only one OTP login screen is shown at a time.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    private final List<OTPConfigProvider> providers;
    private final Context appContext;
    private final ClientLogger logger;

    OTPResponseFilter(List<OTPConfigProvider> providers, Context appContext) {
        this.providers = providers;
        this.appContext = appContext;
        logger = Supportability.getInstance().getClientLogger(appContext, CommonAuthFlowsConfigurator.LOGGER_ID);
    }

    @Override
    public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException {
        OTPConfig config = null;
        for (OTPConfigProvider provider : providers) {
            config = provider.onOTPChallenge(event);
            if (config != null) {
                break;
            }
        }
        if (config == null || config.header == null || !event.getResponseHeaders().containsKey(config.header)) {
            return chain.filter();
        }

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("OTP challenge detected using identifying header: " + config.header);
        }

        final boolean[] success = new boolean[1];
        final CountDownLatch cdl = new CountDownLatch(1);
        LOCK.lock();
        try {
            OTPWebStrategy strategy = WebStrategies.inst.resolve(config.otpResetDeviceEndpoint, config.otpResetDeviceEndpointParam, config.redirectToOriginalURLParam);
            strategy.startOTPAuthentication(appContext, config.otpResetDeviceEndpoint, config.otpResetDeviceEndpointParam, config.redirectToOriginalURLParam,
                    event.getSendEvent().getRequestURL().toExternalForm(), new OTPAuthenticationCompleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            success[0] = result;
                            cdl.countDown();
                        }
                    });
            cdl.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Waiting on latch was interrupted", e);
        } finally {
            LOCK.unlock();
        }

        if (success[0]) {
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("OTP challenge has been successfully answered. Restarting conversation.");
            }
            return RESTART_SIGNAL;
        }
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("Unable to answer OTP challenge. Cancelling conversation.");
        }
        return OTPAuthCancellation.UNSUCCESSFUL_AUTH;
    }

    /**
     * Implementation of {@link com.sap.smp.client.httpc.filters.IFilter#getDescriptor()}
     *
     * @return {@link FilterDescriptors#OTP_RESPF}
     */
    @Override
    public Object getDescriptor() {
        return FilterDescriptors.OTP_RESPF;
    }
}
