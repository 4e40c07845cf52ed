package com.sap.smp.client.httpc.authflows;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IManagerConfigurator;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.version.httpconvauthflows.ComponentVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the configuration of the common authentication flows like
 * Basic, SAML2, OAuth2 and OTP.
 * <p>
 * The <code>support...</code> methods of this class work in a <em>fluent</em> manner,
 * i.e. they return <code>this</code> so that they can be chained.
 *
 */
public final class CommonAuthFlowsConfigurator implements IManagerConfigurator {
    /**
     * This value is both the state map name and the key inside that map, and the Basic request and
     * response filters must agree on it.
     */
    final static String BASIC_AUTH_CREDENTIALS = "BASIC_AUTH_CREDENTIALS";
    final static String OAUTH2_STATE = "OAUTH2_STATE";
    /**
     * Logger id shared by the Basic and OAuth2 request filters created here.
     */
    final static String LOGGER_ID = "com.sap.smp.authflows";

    private final Context appContext;
    private final List<UsernamePasswordProvider> upProviders = new ArrayList<>();
    private final List<SAML2ConfigProvider> saml2ConfigProviders = new ArrayList<>();
    private final List<OAuth2ConfigProvider> oauth2ConfigProviders = new ArrayList<>();
    private final List<OTPConfigProvider> otpConfigProviders = new ArrayList<>();

    /**
     * Creates an instance to configure a conversation manager.
     *
     * @param context the application's {@linkplain android.app.Application context}
     */
    public CommonAuthFlowsConfigurator(Context context) {

        // Only the application context is kept, so the configurator and its filters do not hold on
        // to a shorter-lived context such as an Activity.
        appContext = context.getApplicationContext();

        // This flag stays false if INFO logging is disabled or if obtaining the logger throws. In
        // that case the finally block writes the version to the Android log, and any exception
        // still propagates.
        boolean sdkVersionLogged = false;

        // If the client logger did not log the version info, fall back to the Android log.

        try {

            ClientLogger logger = Supportability.getInstance().getClientLogger(context, LOGGER_ID);

            // Announce this component
            if (ClientLogLevel.INFO.isEnabled(logger.getLogLevel())) {
                logger.logInfo(ComponentVersion.getAllInfo());
                sdkVersionLogged = true;
            }

        } finally {
            if (!sdkVersionLogged) {
                Log.i(LOGGER_ID, ComponentVersion.getAllInfo());
            }
        }
    }

    /**
     * Adds the configured authentication flows to the passed {@link HttpConversationManager}.
     * Note that the instance returned by this method and the passed one are the same.
     *
     */
    @Override
    public HttpConversationManager configure(HttpConversationManager httpManager) {

        // Add Basic Auth filters
        if (!upProviders.isEmpty()) {
            // A filter pair is added only if providers were registered before configure();
            // registering the first provider afterwards adds no filter. The Basic and OAuth2
            // filters keep these list instances, so providers added later to a non-empty list are
            // still asked.
            httpManager.addFilter(new BasicAuthRequestFilter(upProviders, appContext));
            httpManager.addFilter(new BasicAuthResponseFilter(upProviders, appContext));
        }

        // Add SAML2 filter
        if (!saml2ConfigProviders.isEmpty()) {
            httpManager.addFilter(new SAML2ResponseFilter(saml2ConfigProviders, appContext));
        }

        // Add OAuth2 filters
        if (!oauth2ConfigProviders.isEmpty()) {
            httpManager.addFilter(new OAuth2RequestFilter(oauth2ConfigProviders, appContext));
            // The response filter needs no providers, because it takes the provider from the state
            // the request filter stored.
            httpManager.addFilter(new OAuth2ResponseFilter(appContext));
        }

        // Add OTP filter
        if (!otpConfigProviders.isEmpty()) {
            httpManager.addFilter(new OTPResponseFilter(otpConfigProviders, appContext));
        }

        return httpManager;
    }

    /**
     * Adds the passed {@link SAML2ConfigProvider} to the list of SAML2 providers.
     *
     * @param saml2ConfigProvider a SAML2 configuration provider
     * @return <code>this</code> allowing for chaining of setup operations
     */
    public CommonAuthFlowsConfigurator supportSaml2AuthUsing(SAML2ConfigProvider saml2ConfigProvider) {
        saml2ConfigProviders.add(saml2ConfigProvider);
        return this;
    }

    /**
     * Adds the passed {@link UsernamePasswordProvider} to the list of username/password providers.
     *
     * @param usernamePasswordProvider a user credentials provider
     * @return <code>this</code> allowing for chaining of setup operations
     */
    public CommonAuthFlowsConfigurator supportBasicAuthUsing(UsernamePasswordProvider usernamePasswordProvider) {
        // There is no null or duplicate check; a provider added twice is asked twice per round.
        upProviders.add(usernamePasswordProvider);
        return this;
    }

    /**
     * Adds the passed {@link OAuth2ConfigProvider} to the list of such instances.
     *
     * @param oauth2ConfigProvider an OAuth2 configuration provider
     * @return <code>this</code> allowing for chaining of setup operations
     */
    public CommonAuthFlowsConfigurator supportOAuth2Using(OAuth2ConfigProvider oauth2ConfigProvider) {
        oauth2ConfigProviders.add(oauth2ConfigProvider);
        return this;
    }

    /**
     * Adds the passed {@link OTPConfigProvider} to the list of such instances.
     *
     * @param oauth2ConfigProvider an OTP configuration provider
     * @return <code>this</code> allowing for chaining of setup operations
     */
    public CommonAuthFlowsConfigurator supportOTPUsing(OTPConfigProvider oauth2ConfigProvider) {
        otpConfigProviders.add(oauth2ConfigProvider);
        return this;
    }
}
