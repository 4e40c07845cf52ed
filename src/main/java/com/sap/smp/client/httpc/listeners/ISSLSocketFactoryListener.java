package com.sap.smp.client.httpc.listeners;

import com.sap.smp.client.httpc.events.ISendEvent;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Provides the socket factory of each HTTPS connection.
 */
public interface ISSLSocketFactoryListener {

	/**
	 * Returns the factory for the given trust and key managers (either may be null); null keeps the connection's own.
	 */
	SSLSocketFactory onFactoryNeeded(ISendEvent event, X509TrustManager[] trustManagers, X509KeyManager[] keyManagers) throws IOException;
}
