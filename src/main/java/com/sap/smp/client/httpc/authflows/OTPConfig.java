package com.sap.smp.client.httpc.authflows;

/**
 * How a one-time-password challenge is recognized and answered.
 */
public class OTPConfig {
    /** Name of the response header that marks a challenge. */
    public final String header;
    /** The URL of the reset-device endpoint, where the user enters a one-time password. */
    public final String otpResetDeviceEndpoint;
    /** Name of the endpoint's query parameter that asks it to bind a new session to this device. */
    public final String otpResetDeviceEndpointParam;
    /** Name of the endpoint's query parameter with the URL to redirect to afterwards. */
    public final String redirectToOriginalURLParam;

    public OTPConfig(String header, String otpResetDeviceEndpoint, String otpResetDeviceEndpointParam, String redirectToOriginalURLParam) {
        this.header = header;
        this.otpResetDeviceEndpoint = otpResetDeviceEndpoint;
        this.otpResetDeviceEndpointParam = otpResetDeviceEndpointParam;
        this.redirectToOriginalURLParam = redirectToOriginalURLParam;
    }
}
