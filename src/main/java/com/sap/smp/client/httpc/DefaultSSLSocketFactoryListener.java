package com.sap.smp.client.httpc;

import android.content.Context;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.listeners.ISSLSocketFactoryListener;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the socket factory from the manager's trust and key managers; keeps the platform's factory when there are none.
 */
class DefaultSSLSocketFactoryListener implements ISSLSocketFactoryListener {
	private final String protocol;
	private List<Object> cachedFor;
	private SSLSocketFactory cached;

	DefaultSSLSocketFactoryListener(Context context, String protocol) {
		this.protocol = protocol;
	}

	@Override
	public synchronized SSLSocketFactory onFactoryNeeded(ISendEvent event, X509TrustManager[] trustManagers, X509KeyManager[] keyManagers) throws IOException {
		if (trustManagers == null && keyManagers == null) {
			return null;
		}
		// the arrays are new per conversation, so the cache compares their contents
		List<Object> key = Arrays.asList(trustManagers, keyManagers);
		if (cached == null || !Arrays.deepEquals(cachedFor.toArray(), key.toArray())) {
			try {
				SSLContext sslContext = SSLContext.getInstance(protocol);
				sslContext.init(keyManagers, trustManagers, null);
				cached = sslContext.getSocketFactory();
				cachedFor = key;
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot create the SSL socket factory", e);
			}
		}
		return cached;
	}
}
