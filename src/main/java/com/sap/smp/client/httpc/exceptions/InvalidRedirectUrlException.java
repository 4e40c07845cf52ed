package com.sap.smp.client.httpc.exceptions;

import java.io.IOException;
import java.net.URL;

/**
 * A redirect to a URL that the redirect whitelist does not allow.
 */
public class InvalidRedirectUrlException extends IOException {
	private static final long serialVersionUID = 1L;

	public InvalidRedirectUrlException(URL url) {
		super("Redirect URL is not on the whitelist: " + url);
	}
}
