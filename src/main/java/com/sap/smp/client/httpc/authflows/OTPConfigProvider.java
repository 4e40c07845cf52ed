package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.events.IReceiveEvent;

/**
 * Provides the one-time-password configuration for responses. Instances are registered with
 * {@link CommonAuthFlowsConfigurator#supportOTPUsing(OTPConfigProvider)}.
 */
public interface OTPConfigProvider {

    /**
     * Called for each response, to recognize and answer a one-time-password challenge.
     *
     * @param event the response
     * @return the configuration; or <code>null</code> if this provider does not handle the response
     */
    OTPConfig onOTPChallenge(IReceiveEvent event);
}
