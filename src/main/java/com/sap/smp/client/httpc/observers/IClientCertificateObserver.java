package com.sap.smp.client.httpc.observers;

import java.net.URL;

import javax.net.ssl.X509KeyManager;

/**
 * Told which client certificate alias a key manager chose.
 */
public interface IClientCertificateObserver extends IObserver {
	void observeClientCertificate(String managerName, String conversationName, URL requestUrl, X509KeyManager keyManager, String alias);
}
