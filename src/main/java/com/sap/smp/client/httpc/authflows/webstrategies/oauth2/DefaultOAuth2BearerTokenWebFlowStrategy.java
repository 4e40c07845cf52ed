/*
 * Runs the OAuth2 authorization-code login in a WebLoginActivity screen and turns it into an
 * access token for the callback. startOAuth2Flow builds the authorization URL and passes the
 * config to LoginScreen as a parcelable wrapper in the intent, while the callback waits in
 * WebLoginActivity's flow map. LoginScreen watches navigations for the redirect URI, takes the
 * code off it and, on a worker thread, trades it with tradeCode. The token, or null on refusal,
 * failure or cancellation, reaches the callback through complete and deliver.
 */
package com.sap.smp.client.httpc.authflows.webstrategies.oauth2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sap.smp.client.httpc.authflows.oauth2.AbstractOAuth2BearerTokenWebFlowConfig;
import com.sap.smp.client.httpc.authflows.webstrategies.WebLoginActivity;
import com.sap.smp.client.httpc.events.IReceiveEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The library's own OAuth2 login screen, used when no registered resolver gives a strategy.
 * <p>
 * It opens <code>authorizationEndpoint?response_type=code&amp;client_id=..&amp;redirect_uri=..</code>,
 * takes the authorization code off the navigation to the redirect URI and trades it for an access
 * token at the token endpoint.
 */
public enum DefaultOAuth2BearerTokenWebFlowStrategy implements OAuth2BearerTokenWebFlowStrategy {
    /**
     * The single instance; the enum keeps no per-flow state, so one instance serves every flow.
     */
    inst;

    private static final String EXTRA_CONFIG = "com.sap.smp.client.httpc.authflows.OAUTH2_CONFIG";

    @Override
    public void startOAuth2Flow(Context appContext, AbstractOAuth2BearerTokenWebFlowConfig config, OAuth2BearerTokenWebFlowAuthCompleteCallback callback) {
        String startUrl = Uri.parse(config.getAuthorizationEndpointUrl()).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", config.getClientId())
                .appendQueryParameter("redirect_uri", config.getRedirectUri())
                .build().toString();
        // A done URL of null is passed, so only LoginScreen.onNavigation decides when the flow
        // ends.
        LoginScreen.start(appContext, new Intent(appContext, LoginScreen.class).putExtra(EXTRA_CONFIG, config.createWrapper()), startUrl, callback);
    }

    /**
     * Trades an authorization code for an access token at the config's token endpoint.
     *
     * @return the access token; <code>null</code> if the endpoint gave none
     */
    static String tradeCode(AbstractOAuth2BearerTokenWebFlowConfig config, String code) throws IOException, JSONException {
        // Each value is encoded with Uri.encode, so an '&' or '=' inside the code cannot split the
        // form body.
        byte[] form = ("grant_type=authorization_code&code=" + Uri.encode(code)
                + "&redirect_uri=" + Uri.encode(config.getRedirectUri())
                + "&client_id=" + Uri.encode(config.getClientId())).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(config.getTokenEndpointUrl()).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form);
            }
            // Any status other than 200 gives null instead of an exception, which the screen
            // treats as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                // optString with a null fallback gives null when the JSON has no access_token; a
                // body that is not JSON throws JSONException.
                return new JSONObject(IReceiveEvent.Util.getResponseBody(in)).optString("access_token", null);
            }
        } finally {
            // The finally block also runs on the early null return and on exceptions.
            conn.disconnect();
        }
    }

    /**
     * The OAuth2 login screen.
     */
    public static final class LoginScreen extends WebLoginActivity {
        private AbstractOAuth2BearerTokenWebFlowConfig.OAuth2BearerTokenWebFlowConfigWrapper config;

        static void start(Context context, Intent intent, String startUrl, Object callback) {
            open(context, intent, startUrl, null, callback);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Read before super.onCreate, because super loads the start URL and its navigations
            // reach onNavigation, which uses config.
            config = getIntent().getParcelableExtra(EXTRA_CONFIG);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected boolean onNavigation(String url) {
            // A prefix match, so the redirect URI with its query string counts; every other URL
            // loads normally.
            if (!url.startsWith(config.getRedirectUri())) {
                return false;
            }
            final String code = Uri.parse(url).getQueryParameter(config.getAuthorizationCodeParamName());
            if (code == null) {
                // The authorization server refused (e.g. error=access_denied).
                complete(null);
                return true;
            }
            // Set before the trade starts, so navigations arriving while it runs are swallowed;
            // complete sets it again later.
            handled = true;
            // No network on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String accessToken = null;
                    try {
                        accessToken = tradeCode(config, code);
                    } catch (IOException | JSONException e) {
                        Log.e(DefaultOAuth2BearerTokenWebFlowStrategy.class.getSimpleName(), "Trading the authorization code failed", e);
                    }
                    // Called on the worker thread; complete accepts any thread and finishes the
                    // screen on the UI thread. A null token means failure.
                    complete(accessToken);
                }
            }).start();
            // Returning true keeps the WebView from loading the redirect URI.
            return true;
        }

        /**
         * The cast is needed because WebLoginActivity keeps callbacks as Object; result is the
         * token String or null.
         */
        @Override
        protected void deliver(Object callback, Object result) {
            ((OAuth2BearerTokenWebFlowAuthCompleteCallback) callback).onComplete((String) result);
        }
    }
}
