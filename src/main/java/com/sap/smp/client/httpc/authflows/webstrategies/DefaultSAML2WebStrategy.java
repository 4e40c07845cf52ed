package com.sap.smp.client.httpc.authflows.webstrategies;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The library's own SAML2 login screen, used when no registered resolver gives a strategy.
 * <p>
 * It opens <code>finishEndpoint?finishEndpointParam=finishEndpoint</code>. Without a session the
 * finish endpoint leads to the identity provider's login; once the session is set up it redirects
 * to the plain finish endpoint, and reaching that is success.
 */
public enum DefaultSAML2WebStrategy implements SAML2WebStrategy {
    inst;

    @Override
    public void startSaml2Authentication(Context appContext, String finishEndpoint, String finishEndpointParam, SAML2AuthenticationCompleteCallback callback) {
        String startUrl = finishEndpoint + (finishEndpoint.indexOf('?') < 0 ? '?' : '&') + finishEndpointParam + '=' + Uri.encode(finishEndpoint);
        WebLoginActivity.open(appContext, new Intent(appContext, LoginScreen.class), startUrl, finishEndpoint, callback);
    }

    /**
     * The SAML2 login screen.
     */
    public static final class LoginScreen extends WebLoginActivity {

        @Override
        protected void deliver(Object callback, Object result) {
            ((SAML2AuthenticationCompleteCallback) callback).onComplete(result != null);
        }
    }
}
