package com.sap.smp.client.httpc.authflows.observers;

import com.sap.smp.client.httpc.authflows.UsernamePasswordToken;
import com.sap.smp.client.httpc.observers.IObserver;

import java.net.URL;

/**
 * Told the Basic authentication credentials sent with a request.
 */
public interface IBasicAuthCredentialsObserver extends IObserver {

    void observeCredentials(String managerName, String conversationName, URL url, UsernamePasswordToken token);
}
