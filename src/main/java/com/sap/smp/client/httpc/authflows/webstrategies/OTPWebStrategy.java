package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;

/**
 * A login screen for one-time-password authentication: it opens the reset-device endpoint, where
 * the user enters a one-time password, until the endpoint redirects to the original URL.
 */
public interface OTPWebStrategy {

    /**
     * Starts the authentication; the result is reported to the callback, from any thread.
     *
     * @param otpResetDeviceEndpoint      the URL of the reset-device endpoint
     * @param otpResetDeviceEndpointParam name of the endpoint's query parameter that asks it to bind a new session to this device
     * @param redirectToOriginalURLParam  name of the endpoint's query parameter with the URL to redirect to afterwards
     * @param originalURL                 the URL of the challenged request
     */
    void startOTPAuthentication(Context appContext, String otpResetDeviceEndpoint, String otpResetDeviceEndpointParam,
                                String redirectToOriginalURLParam, String originalURL, OTPAuthenticationCompleteCallback callback);
}
