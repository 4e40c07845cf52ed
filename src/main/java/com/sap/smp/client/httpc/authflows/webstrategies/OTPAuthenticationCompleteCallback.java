package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Told the result of a one-time-password login screen.
 */
public interface OTPAuthenticationCompleteCallback {

    void onComplete(boolean success);
}
