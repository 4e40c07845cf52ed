package com.sap.smp.client.httpc.authflows.oauth2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Configuration for acquiring an authorization code using a UI flow, and then fetching the bearer token
 * using the acquired authorization code.
 */
public abstract class AbstractOAuth2BearerTokenWebFlowConfig implements OAuth2Config {
    /**
     * <p>
     * Returns an string, specifying the location of the authorization endpoint,
     * at which authorization code can be acquired using a UI flow.
     *
     * <p>
     * For example:
     * <p>
     * <code>https://hcp_host/oauth/authorize</code>
     *
     * @return the specified url, must not be empty
     */
    public abstract String getAuthorizationEndpointUrl();

    /**
     * <p>
     * Returns an string, specifying the value of the redirect_uri parameter in the URL used to acquire the authorization code.
     *
     * <p>
     * For example:
     * <p>
     * <code>http://localhost:8080/test</code>
     *
     * @return the specified url, must not be empty
     */
    public abstract String getRedirectUri();

    /**
     * <p>
     * Returns an string, specifying the name of the query parameter
     * which contains the authorization code on the redirect URI.
     *
     * <p>
     * For example:
     * <p>
     * <code>code</code>
     *
     * @return the specified parameter name, must not be empty
     */
    public abstract String getAuthorizationCodeParamName();

    /**
     * <p>
     * Returns an string, specifying the location of the token endpoint,
     * at which bearer token can be acquired.
     *
     * <p>
     * For example:
     * <p>
     * <code>https://hcp_host/oauth/token</code>
     *
     * @return the specified url, must not be empty
     */
    public abstract String getTokenEndpointUrl();

    /**
     * <p>
     * Returns an string, specifying the client ID to be sent as part of the UI flow.
     *
     * @return the specified client ID
     */
    public abstract String getClientId();


    /**
     * Being final keeps every subclass dispatching to
     * visit(AbstractOAuth2BearerTokenWebFlowConfig).
     */
    @Override
    public final <T> T accept(OAuth2ConfigVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Creates a parcelable wrapper object containing a copy of the properties of this instance.
     *
     * @return the wrapper object containing this instance's properties
     */
    public OAuth2BearerTokenWebFlowConfigWrapper createWrapper() {
        // The values are read once, here. Later changes to this instance's getters do not reach
        // the wrapper.
        return new OAuth2BearerTokenWebFlowConfigWrapper(this);
    }

    /**
     * This is a Parcelable snapshot, so the config can travel in a Parcel, for example inside an
     * Intent.
     */
    public static final class OAuth2BearerTokenWebFlowConfigWrapper extends AbstractOAuth2BearerTokenWebFlowConfig implements Parcelable {
        private final String authorizationEndpointUrl;
        private final String redirectUri;
        private final String authorizationCodeParamName;
        private final String tokenEndpointUrl;
        private final String clientId;

        /**
         * Each getter of the source is called exactly once.
         */
        private OAuth2BearerTokenWebFlowConfigWrapper(final AbstractOAuth2BearerTokenWebFlowConfig inst) {
            this.authorizationEndpointUrl = inst.getAuthorizationEndpointUrl();
            this.redirectUri = inst.getRedirectUri();
            this.authorizationCodeParamName = inst.getAuthorizationCodeParamName();
            this.tokenEndpointUrl = inst.getTokenEndpointUrl();
            this.clientId = inst.getClientId();
        }

        private OAuth2BearerTokenWebFlowConfigWrapper(final String authorizationEndpointUrl, final String redirectUri, final String authorizationCodeParamName, final String tokenEndpointUrl, final String clientId) {
            this.authorizationEndpointUrl = authorizationEndpointUrl;
            this.redirectUri = redirectUri;
            this.authorizationCodeParamName = authorizationCodeParamName;
            this.tokenEndpointUrl = tokenEndpointUrl;
            this.clientId = clientId;
        }

        @Override
        public String getAuthorizationEndpointUrl() {
            return authorizationEndpointUrl;
        }

        @Override
        public String getRedirectUri() {
            return redirectUri;
        }

        @Override
        public String getAuthorizationCodeParamName() {
            return authorizationCodeParamName;
        }

        @Override
        public String getTokenEndpointUrl() {
            return tokenEndpointUrl;
        }

        @Override
        public String getClientId() {
            return clientId;
        }

        @Override
        public int describeContents() {
            // There are no file descriptors among the fields, so no content flags are needed.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in createFromParcel, and both must change
            // together when adding a field. writeString also accepts null values.
            dest.writeString(authorizationEndpointUrl);
            dest.writeString(redirectUri);
            dest.writeString(authorizationCodeParamName);
            dest.writeString(tokenEndpointUrl);
            dest.writeString(clientId);
        }

        public static final Creator<OAuth2BearerTokenWebFlowConfigWrapper> CREATOR = new Creator<OAuth2BearerTokenWebFlowConfigWrapper>() {
            @Override
            public OAuth2BearerTokenWebFlowConfigWrapper[] newArray(int size) {
                return new OAuth2BearerTokenWebFlowConfigWrapper[size];
            }

            @Override
            public OAuth2BearerTokenWebFlowConfigWrapper createFromParcel(final Parcel in) {
                // The fields are read in the same order as writeToParcel wrote them.
                final String authorizationEndpointUrl = in.readString();
                final String redirectUri = in.readString();
                final String authorizationCodeParamName = in.readString();
                final String tokenEndpointUrl = in.readString();
                final String clientId = in.readString();
                return new OAuth2BearerTokenWebFlowConfigWrapper(authorizationEndpointUrl, redirectUri, authorizationCodeParamName, tokenEndpointUrl, clientId);
            }
        };
    }
}
