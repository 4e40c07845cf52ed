package com.sap.smp.client.httpc.authflows;

/**
 * How a SAML2 challenge is recognized and answered.
 */
public class SAML2Config {
    /** Name of the response header that marks a challenge; <code>null</code> or empty to detect it by the response content. */
    public final String header;
    /** The URL at which the login screen starts and which it reaches when the authentication is finished. */
    public final String finishEndpoint;
    /** Name of the finish endpoint's query parameter telling it where to redirect once the session is set up. */
    public final String finishEndpointParam;

    public SAML2Config(String header, String finishEndpoint, String finishEndpointParam) {
        this.header = header;
        this.finishEndpoint = finishEndpoint;
        this.finishEndpointParam = finishEndpointParam;
    }
}
