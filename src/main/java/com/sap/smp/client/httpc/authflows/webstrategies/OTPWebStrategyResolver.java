package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Chooses the one-time-password login screen; registered with {@link WebStrategies#registerResolver(OTPWebStrategyResolver)}.
 */
public interface OTPWebStrategyResolver {

    /**
     * @return the strategy; or <code>null</code> to leave the choice to the next resolver
     */
    OTPWebStrategy resolve(String otpResetDeviceEndpoint, String otpResetDeviceEndpointParam, String redirectToOriginalURLParam);
}
