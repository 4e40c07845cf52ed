package com.sap.smp.client.httpc.authflows;

/**
 * Results of a conversation cancelled by the one-time-password response filter.
 */
public enum OTPAuthCancellation {
    /** The authentication in the login screen failed or was cancelled. */
    UNSUCCESSFUL_AUTH
}
