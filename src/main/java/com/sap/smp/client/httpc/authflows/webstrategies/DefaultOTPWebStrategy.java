package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The library's own one-time-password login screen, used when no registered resolver gives a
 * strategy.
 * <p>
 * It opens <code>otpResetDeviceEndpoint?otpResetDeviceEndpointParam=true&amp;redirectToOriginalURLParam=originalURL</code>,
 * where the user enters a one-time password. The endpoint then redirects to the original URL, and
 * reaching that is success (the screen does not load it: the conversation is restarted instead).
 */
public enum DefaultOTPWebStrategy implements OTPWebStrategy {
    inst;

    @Override
    public void startOTPAuthentication(Context appContext, String otpResetDeviceEndpoint, String otpResetDeviceEndpointParam,
                                       String redirectToOriginalURLParam, String originalURL, OTPAuthenticationCompleteCallback callback) {
        String startUrl = Uri.parse(otpResetDeviceEndpoint).buildUpon()
                .appendQueryParameter(otpResetDeviceEndpointParam, "true")
                .appendQueryParameter(redirectToOriginalURLParam, originalURL)
                .build().toString();
        WebLoginActivity.open(appContext, new Intent(appContext, LoginScreen.class), startUrl, originalURL, callback);
    }

    /**
     * The one-time-password login screen.
     */
    public static final class LoginScreen extends WebLoginActivity {

        @Override
        protected void deliver(Object callback, Object result) {
            ((OTPAuthenticationCompleteCallback) callback).onComplete(result != null);
        }
    }
}
