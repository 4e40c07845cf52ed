package com.sap.smp.client.httpc.authflows.webstrategies;

import com.sap.smp.client.httpc.authflows.oauth2.AbstractOAuth2BearerTokenWebFlowConfig;
import com.sap.smp.client.httpc.authflows.webstrategies.oauth2.DefaultOAuth2BearerTokenWebFlowStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.oauth2.OAuth2BearerTokenWebFlowStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.oauth2.OAuth2BearerTokenWebFlowStrategyResolver;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Aggregates web strategies for the purpose of web-based authentication flows.
 * <p>
 * This is a singleton class.
 *
 */
public enum WebStrategies implements SAML2WebStrategyResolver, OAuth2BearerTokenWebFlowStrategyResolver, OTPWebStrategyResolver {
    /**
     * The WebStrategies singleton instance. All web strategies are accessed
     * through this singleton.
     */
    inst;

    // SAML2

    private final ReadWriteLock rwlSaml2 = new ReentrantReadWriteLock();

    /**
     * Registration order matters: resolve asks these resolvers first to last. Duplicates are
     * allowed and are then asked more than once.
     */
    private final List<SAML2WebStrategyResolver> saml2Resolvers = new LinkedList<SAML2WebStrategyResolver>();

    /**
     * Registers a specific implementation of the SAML2WebStrategyResolver
     * interface with the WebStrategies singleton. The specific
     * SAML2WebStrategyResolver is added to a collection of resolvers. When
     * resolving a SAML2WebStrategy instance, all added SAML2WebStrategyResolver
     * are used in the sequence they were added until one returns a non-null
     * SAML2WebStrategy instance. In case none of the SAML2WebStrategyResolver
     * instances returns a non-null SAML2WebStrategy instance, then the
     * DefaultSAML2WebStrategy is returned (which is never null).
     *
     * @param resolver
     *            A non-null specific instance of SAML2WebStrategyResolver that
     *            will be added to a collection of SAML2WebStrategyResolver
     *            instances.
     */
    public void registerResolver(SAML2WebStrategyResolver resolver) {
        // The singleton implements this interface itself, so adding it would make resolve call
        // itself through the list without end.
        if (resolver == this) {
            throw new IllegalArgumentException(
                    "The WebStrategies singleton cannot be registered with itself.");
        }
        rwlSaml2.writeLock().lock();
        try {
            saml2Resolvers.add(resolver);
        } finally {
            rwlSaml2.writeLock().unlock();
        }
    }

    // OAuth2Bearer

    private final ReadWriteLock rwlOauth2 = new ReentrantReadWriteLock();

    private final List<OAuth2BearerTokenWebFlowStrategyResolver> oauth2Resolvers = new LinkedList<OAuth2BearerTokenWebFlowStrategyResolver>();

    /**
     * Registers a specific implementation of the
     * OAuth2BearerTokenWebFlowStrategyResolver interface with the
     * WebStrategies singleton. The specific
     * OAuth2BearerTokenWebFlowStrategyResolver is added to a collection of
     * resolvers. When resolving a OAuth2BearerTokenWebFlowStrategy instance,
     * all added OAuth2BearerTokenWebFlowStrategyResolver are used in the
     * sequence they were added until one returns a non-null
     * OAuth2BearerTokenWebFlowStrategy instance. In case none of the
     * OAuth2BearerTokenWebFlowStrategyResolver instances returns a non-null
     * OAuth2BearerTokenWebFlowStrategy instance, then the
     * DefaultOAuth2BearerTokenWebFlowStrategy is returned (which is never
     * null).
     *
     * @param resolver
     *            A non-null specific instance of
     *            OAuth2BearerTokenWebFlowStrategyResolver that will be added to
     *            a collection of OAuth2BearerTokenWebFlowStrategyResolver
     *            instances.
     */
    public void registerResolver(OAuth2BearerTokenWebFlowStrategyResolver resolver) {
        // Same self-registration guard as for SAML2, which would otherwise recurse inside resolve.
        if (resolver == this) {
            throw new IllegalArgumentException(
                    "The WebStrategies singleton cannot be registered with itself.");
        }
        rwlOauth2.writeLock().lock();
        try {
            oauth2Resolvers.add(resolver);
        } finally {
            rwlOauth2.writeLock().unlock();
        }
    }

    // OTP

    private final ReadWriteLock rwlOtp = new ReentrantReadWriteLock();

    private final List<OTPWebStrategyResolver> otpResolvers = new LinkedList<OTPWebStrategyResolver>();

    /**
     * Registers a specific implementation of the OTPWebStrategyResolver
     * interface with the WebStrategies singleton. The specific
     * OTPWebStrategyResolver is added to a collection of resolvers. When
     * resolving a OTPWebStrategy instance, all added OTPWebStrategyResolver are
     * used in the sequence they were added until one returns a non-null
     * OTPWebStrategy instance. In case none of the OTPWebStrategyResolver
     * instances returns a non-null OTPWebStrategy instance, then the
     * DefaultOTPWebStrategy is returned (which is never null).
     *
     * @param resolver
     *            A non-null specific instance of OTPWebStrategyResolver that
     *            will be added to a collection of OTPWebStrategyResolver
     *            instances.
     */
    public void registerResolver(OTPWebStrategyResolver resolver) {
        // Same self-registration guard as for SAML2, which would otherwise recurse inside resolve.
        if (resolver == this) {
            throw new IllegalArgumentException(
                    "The WebStrategies singleton cannot be registered with itself.");
        }
        rwlOtp.writeLock().lock();
        try {
            otpResolvers.add(resolver);
        } finally {
            rwlOtp.writeLock().unlock();
        }
    }

    /**
     * Removes a specific resolver from the collection of resolvers. The
     * resolver is removed only if it has been added using the
     * registerResolver() method.
     *
     * @param resolver
     *            An object that is an instance of a specific web-strategy
     *            resolver interface.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void removeResolver(Object resolver) {
        ReadWriteLock rwl = null;
        List resolvers = null;
        // The checks run in this order, so an object implementing more than one resolver interface
        // is removed only from the SAML2 list. Null or unrelated objects match nothing and are
        // ignored.
        if (resolver instanceof SAML2WebStrategyResolver) {
            rwl = rwlSaml2;
            resolvers = saml2Resolvers;
        } else if (resolver instanceof OAuth2BearerTokenWebFlowStrategyResolver) {
            rwl = rwlOauth2;
            resolvers = oauth2Resolvers;
        } else if (resolver instanceof OTPWebStrategyResolver) {
            rwl = rwlOtp;
            resolvers = otpResolvers;
        }
        if ((rwl != null) && (resolvers != null)) {
            rwl.writeLock().lock();
            try {
                // Removes only the first equal entry, so a resolver registered twice needs two
                // calls.
                resolvers.remove(resolver);
            } finally {
                rwl.writeLock().unlock();
            }
        }
    }

	/** {@inheritDoc} */	

    @Override
    public SAML2WebStrategy resolve(String finishEndpoint, String finishEndpointParam) {
        SAML2WebStrategy result = null;
        // The read lock is held while the registered resolvers run. A resolver that registers or
        // removes a resolver of the same kind from inside its resolve blocks forever, because a
        // ReentrantReadWriteLock read lock cannot be upgraded to a write lock.
        rwlSaml2.readLock().lock();
        try {
            for (SAML2WebStrategyResolver resolver : saml2Resolvers) {
                result = resolver.resolve(finishEndpoint, finishEndpointParam);
                if (result != null) {
                    // The first non-null answer wins, and later resolvers are not consulted.
                    break;
                }
            }
        } finally {
            rwlSaml2.readLock().unlock();
        }
        // The fallback is applied after the lock is released, so the result is never null even
        // with an empty list.
        if (result == null) {
            result = DefaultSAML2WebStrategy.inst;
        }
        return result;
    }

    /**
     * Same first-non-null-wins scheme as for SAML2, with the default OAuth2 strategy as fallback.
     */
    @Override
    public OAuth2BearerTokenWebFlowStrategy resolve(AbstractOAuth2BearerTokenWebFlowConfig config) {
        OAuth2BearerTokenWebFlowStrategy result = null;
        rwlOauth2.readLock().lock();
        try {
            for (OAuth2BearerTokenWebFlowStrategyResolver resolver : oauth2Resolvers) {
                result = resolver.resolve(config);
                if (result != null) {
                    break;
                }
            }
        } finally {
            rwlOauth2.readLock().unlock();
        }
        if (result == null) {
            result = DefaultOAuth2BearerTokenWebFlowStrategy.inst;
        }
        return result;
    }

	/** {@inheritDoc} */

    @Override
    public OTPWebStrategy resolve(String otpResetDeviceEndpoint,
                                  String otpResetDeviceEndpointParam, String redirectToOriginalURLParam) {
        OTPWebStrategy result = null;
        rwlOtp.readLock().lock();
        try {
            // Same first-non-null-wins scheme as for SAML2, with the default OTP strategy as
            // fallback.
            for (OTPWebStrategyResolver resolver : otpResolvers) {
                result = resolver.resolve(otpResetDeviceEndpoint,
                        otpResetDeviceEndpointParam, redirectToOriginalURLParam);
                if (result != null) {
                    break;
                }
            }
        } finally {
            rwlOtp.readLock().unlock();
        }
        if (result == null) {
            result = DefaultOTPWebStrategy.inst;
        }
        return result;
    }
}
