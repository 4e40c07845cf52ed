package com.sap.smp.client.mobileplace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to represent an integration configuration.
 * <br>
 * Using configuration parameters you can specify all the integration parameters for API access at Cloud for Customers.
 *
 *
 */
public final class ValidConfigurationParameters implements IValidConfigurationParameters {

    /**
     * Changing this value makes instances serialized under the current value fail to deserialize.
     */
    private static final long serialVersionUID = -2358908141954367720L;

    /**
     * Enumeration of main/root level keys in C4C config json response coming from SMP Configuration backend
     * <br>
     * <code>
     * {<br>
     * \"host\":\"<c4c_host>\",<br>
     * \"port\":\"<c4c_port>\",<br>
     * \"protocol\":\"<c4c_protocol>\",<br>
     * \"auth\":[<br>
     * {<br>
     *  \"type\": \"oauth2\"<br>
     *  \"config \": {...}                    -> for generic type<br>
     * }<br>,
     * {<br>
     * 	\"type\": \"saml2\"<br>
     * 	\"config \": {...}                    -> for generic type<br>
     * }<br>,
     * ...<br>
     * ]<br>
     * }<br>
     * </code>
     */
    private enum MainJSONKeys { host, port, protocol, relaypath, farmid, auth, status }

    /**
     * Keys of each entry in the "auth" array; the constructor requires both keys in every entry.
     */
    private enum AuthJSONKeys { type, config }

    private String host;
    private String port;
    private String protocol;
    private String relayPath;
    private String farmId;

    /**
     * Created up front so getAuthConfigs never returns null; it stays empty when the JSON has no
     * "auth" key or an empty array.
     */
    private List<AuthConfig> authConfigs = new ArrayList<AuthConfig>();

    /**
     * Constructor taking a config JSON interpreting it to get values.
     * @param json - config JSON containing Cloud for Customers integration configuration parameters.
     * @throws JSONException
     */
    ValidConfigurationParameters(final JSONObject json) throws JSONException {

        // org.json returns null here for an object with no keys, so the JSON must hold at least
        // one key.
        JSONArray names = json.names();

        for(int i=0; i < names.length(); i++) {
            // valueOf matches the enum constant names exactly and is case-sensitive, so any other
            // top-level key throws IllegalArgumentException and aborts construction.
            MainJSONKeys elementName = MainJSONKeys.valueOf(names.getString(i).toString());

            switch (elementName) {
                case host:
                    // Host, port and protocol are all kept as strings; port is not parsed as a
                    // number.
                    host = json.getString(elementName.toString());
                    break;
                case port:
                    port = json.getString(elementName.toString());
                    break;
                case protocol:
                    protocol = json.getString(elementName.toString());
                    break;
                case relaypath:
                    relayPath = json.getString(elementName.toString());
                    break;
                case farmid:
                    farmId = json.getString(elementName.toString());
                    break;
                case auth:
                    // "auth" must be a JSON array, or getJSONArray throws JSONException. Each
                    // entry yields one AuthConfig, added in array order.
                    JSONArray authConfigsArray = json.getJSONArray(elementName.toString());


                    for(int j=0; j < authConfigsArray.length(); j++) {

                        JSONObject authConfigObject = authConfigsArray.getJSONObject(j);

                        // These checks throw IllegalStateException, not JSONException, so callers
                        // that only catch JSONException will not catch them.
                        if( ! authConfigObject.has(AuthJSONKeys.type.toString()) ) {
                            throw new IllegalStateException("Missing 'type' key in authconfig");
                        }

                        if( ! authConfigObject.has(AuthJSONKeys.config.toString()) ) {
                            throw new IllegalStateException("Missing 'config' key in authconfig");
                        }

                        String authTypeStr = authConfigObject.getString(AuthJSONKeys.type.toString());
                        // A type string with no mapping falls back to GENERIC, which keeps the
                        // "config" block as raw JSON.
                        AuthType authType = getAuthType(authTypeStr);
                        // The original type string is passed on, so a generic config still records
                        // which type it came from.
                        AuthConfig config = authType.parse(authTypeStr, authConfigObject.getJSONObject(AuthJSONKeys.config.toString()));

                        authConfigs.add(config);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gets the host to be used on the Cloud for Customers configured instance
     * @return host at Cloud for customers configured instance
     */
    @Override
    public String getHost() {
        return this.host;
    }

    /**
     * Gets the port to be used on the Cloud for Customers configured instance
     * @return port at Cloud for customers configured instance
     */
    @Override
    public String getPort() {
        return this.port;
    }

    /**
     * Gets the protocol to be used on the Cloud for Customers configured instance
     * @return protocol at Cloud for customers configured instance
     */
    @Override
    public String getProtocol() {
        return this.protocol;
    }

    /**
     * Gets the authentication configurations used on the Cloud for Customers configured instance
     * @return authentication configurations at Cloud for customers configured instance
     */
    @Override
    public List<AuthConfig> getAuthConfigs() {
        // This returns the internal list itself, so changes made by the caller show up in this
        // object.
        return this.authConfigs;
    }

    /**
     * Enumeration of the supported C4C auth types
     * <br>
     * Provides parser for given auth type converting the JSON into "config" section
     * <br>
     */
    private enum AuthType {
        /**
         * Each constant holds a single parser instance that is shared by every parse; the parsers
         * keep no state between calls.
         */
        OAUTH2(new Oauth2ConfigParser()),
        SAML2(new Saml2ConfigParser()),
        GENERIC(new GenericConfigParser());

        private final ConfigParser parser;

        AuthType(final ConfigParser parser) {

            this.parser = parser;
        }

        public AuthConfig parse(final String authType, final JSONObject json) throws JSONException {

            return this.parser.parse(authType, json);
        }
    };

    /**
     * Config parser interface converting JSON containing "config" section for different auth type
     * <br>
     */
    private interface ConfigParser {
        /**
         * Abstract method to parse generic JSON and return config for a given auth type
         * @param authType the auth type as received from config received from server
         * @param json the JSONObject to parse
         * @return Config parsed from JSONObject
         * @throws JSONException if bad formed JSON is passed
         */
        AuthConfig parse(String authType, JSONObject json) throws JSONException;
    }

    /**
     * Parser for "config" block with OAuth2 authentication specific configuration parameters
     * <br>
     */
    private static class Oauth2ConfigParser implements ConfigParser {

        /**
         * Enumeration of main/root level keys in C4C config json response coming from SMP Configuration backend
         * <br>
         * <code>
         * {<br>
         * \"auth\":[<br>
         * {<br>
         * "type": "oauth2",
         *  "config": {          ->>>config block for oauth2 type<br>
         *  "oauth2.authorizationEndpoint": "...",<br>
         *  "oauth2.clientID": "...",<br>
         *  "oauth2.grantType": "...",<br>
         *  "oauth2.scopes": [...], -> each item of the array<br>
         *  "oauth2.tokenEndpoint": "..."<br>
         *   }<br>
         * }<br>,
         * ...<br>
         * ]<br>
         * }<br>
         * </code>
         * <br>
         * need to be converted to correct oauth2 config object
         */
        private enum AuthConfigKeys {
            /**
             * The JSON keys contain dots, which are not legal in Java identifiers, so keyMappings
             * translates each key into one of these underscore constants.
             */
            oauth2_authorizationEndpoint,
            oauth2_clientID,
            oauth2_grantType,
            oauth2_scopes,
            oauth2_tokenEndpoint };

        /**
         * This anonymous HashMap subclass is filled by an instance initializer. It declares its
         * own serialVersionUID because HashMap is Serializable.
         */
        private static final Map<String, AuthConfigKeys> keyMappings = new HashMap<String, AuthConfigKeys>() {
            // static initializer to map the JSON keys into enum of constants for easier parsing
            private static final long serialVersionUID = -6066228896539746279L;

            {
                put("oauth2.authorizationEndpoint", AuthConfigKeys.oauth2_authorizationEndpoint);
                put("oauth2.clientID", AuthConfigKeys.oauth2_clientID);
                put("oauth2.grantType", AuthConfigKeys.oauth2_grantType);
                put("oauth2.scopes", AuthConfigKeys.oauth2_scopes);
                put("oauth2.tokenEndpoint", AuthConfigKeys.oauth2_tokenEndpoint);
            };
        };

        @Override
        public AuthConfig parse(final String authType, final JSONObject json) throws JSONException {
            // A new config is created on every call. Keys absent from the block leave their fields
            // unset, and checkParameters judges the result.
            OAuth2Config config = new OAuth2Config();

            JSONArray names = json.names();

            // Keys are visited in the order names() returns them, so no setter may depend on
            // another key having been read first.
            for(int k=0; k < names.length(); k++) {
                AuthConfigKeys authConfigElementName;

                try {
                    authConfigElementName = keyMappings.get(names.getString(k));
                } catch (IllegalArgumentException e) {
                    // unknown authconfig element name for this auth type. by rule its value will be escaped from server
                    // no reason to parse it. it should be same type as JSONObject or too. only string, int..
                    // this is a tricky way of processing "generic" auth type - each specific type can contain generic
                    // elements with different parameters, names and values
                    // so default one can specify them all
                    GenericConfig genericConfig = new GenericConfig();
                    genericConfig.setAuthType(authType);
                    genericConfig.setConfigJSON(json);

                    return config;
                }

                if (authConfigElementName == null) {
                    continue;
                }

                switch (authConfigElementName) {
                    case oauth2_authorizationEndpoint:
                        String oauth2_authorizationendpoint = json.getString(names.getString(k));
                        config.setAuthorizationEndpont(oauth2_authorizationendpoint);
                        break;
                    case oauth2_clientID:
                        String oauth2_clientid = json.getString(names.getString(k));
                        config.setClientID(oauth2_clientid);
                        break;
                    case oauth2_grantType:
                        String oauth2_granttype = json.getString(names.getString(k));
                        config.setGrantType(oauth2_granttype);
                        break;
                    case oauth2_scopes:
                        // "oauth2.scopes" must be a JSON array. Each element is read with
                        // getString, and the list keeps the array order.
                        JSONArray scopesArray = json.getJSONArray(names.getString(k));
                        List<String> scopes = new ArrayList<String>();

                        for (int l = 0; l < scopesArray.length(); l++) {
                            scopes.add(scopesArray.getString(l));
                        }

                        // The whole list is set at once, replacing any earlier scopes.
                        config.setScopes(scopes);
                        break;
                    case oauth2_tokenEndpoint:
                        String oauth2_tokenendpoint = json.getString(names.getString(k));
                        config.setTokenEndpoint(oauth2_tokenendpoint);
                        break;
                    default:
                        break;
                    }
                }

            // validate all config parameters that have been set
            config.checkParameters();

            return config;
        }
    }

    /**
     * Parser for "config" block with SAML2 authentication specific configuration parameters
     * <br>
     */
    private static class Saml2ConfigParser  implements ConfigParser {

        /**
         * Enumeration of main/root level keys in C4C config json response coming from SMP Configuration backend
         * <br>
         * <code>
         * {<br>
         * \"auth\":[<br>
         * {<br>
         * "type": "saml2",
         *  "config": {          ->>>config block for saml2 type<br>
         *  "saml2.web.post.authchallengeheader.name": "...",<br>
         *  "saml2.web.post.finish.endpoint.uri": "...",<br>
         *  "saml2.web.post.finish.endpoint.redirectparam": "..."<br>
         *   }<br>
         * }<br>,
         * ...<br>
         * ]<br>
         * }<br>
         * </code>
         * <br>
         * need to be converted to correct saml2 config object
         */
        private enum AuthConfigKeys {
            SAML2_AUTHCHALLENGEHEADER_NAME,
            SAML2_FINISH_ENDPOINT_URI,
            SAML2_FINISH_ENDPOINT_REDIRECTPARAM };

        private static final Map<String, AuthConfigKeys> keyMappings = new HashMap<String, AuthConfigKeys>() {
            // static initializer to map the JSON keys into enum of constants for easier parsing
            private static final long serialVersionUID = -5839030282292244756L;

            {
                put("saml2.web.post.authchallengeheader.name", AuthConfigKeys.SAML2_AUTHCHALLENGEHEADER_NAME);
                put("saml2.web.post.finish.endpoint.uri", AuthConfigKeys.SAML2_FINISH_ENDPOINT_URI);
                put("saml2.web.post.finish.endpoint.redirectparam", AuthConfigKeys.SAML2_FINISH_ENDPOINT_REDIRECTPARAM);
            };
        };

        @Override
        public AuthConfig parse(final String authType, final JSONObject json) throws JSONException {
            // A new config is created on every call. Keys absent from the block leave their fields
            // unset, and checkParameters judges the result.
            Saml2Config config = new Saml2Config();

            JSONArray names = json.names();

            for(int k=0; k < names.length(); k++) {
                AuthConfigKeys authConfigElementName;

                try {
                    authConfigElementName = keyMappings.get(names.getString(k));
                } catch (IllegalArgumentException e) {
                    // unknown authconfig element name for this auth type. by rule its value will be escaped from server
                    // no reason to parse it. it should be same type as JSONObject or too. only string, int..
                    // this is a tricky way of processing "generic" auth type - each specific type can contain generic
                    // elements with different parameters, names and values
                    // so default one can specify them all
                    GenericConfig genericConfig = new GenericConfig();
                    genericConfig.setAuthType(authType);
                    genericConfig.setConfigJSON(json);

                    return config;
                }

                if (authConfigElementName == null) {
                    continue;
                }

                switch (authConfigElementName) {
                    case SAML2_AUTHCHALLENGEHEADER_NAME:
                        config.setAuthHeaderName(json.getString(names.getString(k)));
                        break;
                    case SAML2_FINISH_ENDPOINT_URI:
                        config.setFinishEndpointUri(json.getString(names.getString(k)));
                        break;
                    case SAML2_FINISH_ENDPOINT_REDIRECTPARAM:
                        config.setFinishEndpointRedirectParam(json.getString(names.getString(k)));
                        break;
                    default:
                        break;
                }
            }

            // validate all config parameters that have been set
            config.checkParameters();

            return config;
        }
    }

    /**
     * Parser for "config" block with authentication specific configuration parameters - JSON stored as-is
     * <br>
     */
    private static class GenericConfigParser  implements ConfigParser {

        @Override
        public AuthConfig parse(final String authType, final JSONObject json) {

            // The block is stored as-is, with no key checks, so this parser never throws
            // JSONException.
            GenericConfig config = new GenericConfig();

            config.setAuthType(authType);
            config.setConfigJSON(json);

            return config;
        }
    }

    /**
     * Lookup is an exact, case-sensitive match. The SAML type string must be "saml2.web.post" in
     * full; a bare "saml2" maps to GENERIC.
     */
    private static final Map<String, AuthType> authTypeMapping = new HashMap<String, AuthType>() {
        // static initializer to map the JSON keys into enum of constants for easier parsing
        private static final long serialVersionUID = 1776586931932303297L;

        {
            put("oauth2", AuthType.OAUTH2);
            put("saml2.web.post", AuthType.SAML2);
        };
    };

    /**
     * Method to map the string received from server into supported config block parser
     * @param type auth type string received from server
     * @return {@link AuthType} corresponding to given input type, {@link AuthType#GENERIC} for unknown types
     */
    private AuthType getAuthType(final String type) {
        // A missing mapping yields null from get, which is turned into GENERIC, so this method
        // never returns null.
        AuthType result = authTypeMapping.get(type);
        return (result != null) ? result : AuthType.GENERIC;
    }

    @Override
    public String getRelayPath() {
        return relayPath;
    }
    @Override
    public String getFarmId() { return farmId; }

}
