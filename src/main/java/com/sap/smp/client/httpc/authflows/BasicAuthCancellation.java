package com.sap.smp.client.httpc.authflows;

/**
 * The result of a conversation cancelled by the Basic authentication filters, because no
 * {@link UsernamePasswordProvider} gave a {@link UsernamePasswordToken}.
 */
public class BasicAuthCancellation {
    /** <code>true</code> if the credentials were asked for a challenge, <code>false</code> if up front. */
    public final boolean duringChallenge;
    /** What the providers answered instead of a token (<code>null</code> if none answered). */
    public final Object providerResult;

    BasicAuthCancellation(boolean duringChallenge, Object providerResult) {
        this.duringChallenge = duringChallenge;
        this.providerResult = providerResult;
    }
}
