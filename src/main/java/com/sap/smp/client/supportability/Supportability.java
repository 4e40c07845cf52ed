package com.sap.smp.client.supportability;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.sap.smp.client.version.supportabilityfacade.ComponentVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Supporting functionality for application development and problem diagnosis
 * (e.g. e2e traces, e2e log, OTAs, debugging...) that accompanies the backend
 * supportability capabilities. It is meant to maintain all supporting features
 * that enforce a wider reach than just a single supportability area like
 * debugging.
 * <p>
 * This facade uses dynamic loading to instantiate an implementation of the
 * {@link ClientLogManager} when the factory is called for the first time. It
 * either loads any sap-supportability.properties file in the assets folder at
 * startup to get the name of the class that provides the implementation, or
 * uses the default implementation, i.e.
 * com.sap.smp.client.supportability.log.ClientLogManagerImpl. This allows to
 * bring your own implementation to add certain diagnosis capabilities.
 *
 * If no implementation is provided by the user AND no suitable implementation
 * is found via reflection, the facade will fail throwing a
 * {@link RuntimeException}.
 * <p>
 * Logging implementations are also searched through a properties file called
 * <em>sap-supportability.properties</em> in the assets folder. If the user
 * doesn't provide the properties file to point to an implementation, the
 * default implementation <em>com.sap.smp.client.supportability.log.ClientLogManagerImpl</em> is used.
 * <p>
 * This class behaves as a singleton (using the factory mechanism provided by
 * {@link #getInstance()}).
 *
 * @see com.sap.smp.client.supportability.log.ClientLogManagerImpl
 */
public final class Supportability {

    /**
     * Name of the asset file that loadConfig() opens. It is also spliced into NO_CLM_MSG and
     * NO_ETM so the failure text names the file.
     */
    private static final String SUPPORTABILITY_CFG = "sap-supportability.properties";

    /**
     * Used ClientLogManager implementation is not available. It could be either
     * due to the fact that it is not listed in the list of imported libraries,
     * or the user did not whitelist the intended logging implementation to use
     * via the "sap-supportability.properties" file under the assets folder.
     */
    private static final String NO_CLM_MSG = "No ClientLogManager is present. Make sure you have specified an implementation in the "
            + SUPPORTABILITY_CFG
            + " file under assets or have included the default implementation libraries in the APK!"
            + " Check the Javadoc of the Supportability class for details!";
    private static final String NO_ETM = "No E2ETraceManager is present. Make sure you have specified an implementation in the "
            + SUPPORTABILITY_CFG
            + " file under assets or have included the default implementation libraries in the APK!"
            + " Check the Javadoc of the Supportability class for details!";
    /**
     * Property keys whose values are fully qualified class names. A missing key falls back to
     * DEFAULT_CLM or DEFAULT_ETM.
     */
    private static final String PROP_CLM = "clientLogManager";
    private static final String PROP_ETM = "e2eTraceManager";
    private static final String TAG = "sap.Supportability";

    /**
     * The implementation of {@link ClientLogManager} to be used for logging.
     */
    private static final String DEFAULT_CLM = "com.sap.smp.client.supportability.log.ClientLogManagerImpl";

    private static final String DEFAULT_ETM = "com.sap.smp.client.supportability.e2e.E2ETraceManagerImpl";

    /**
     * Component under which the version line is logged once, when the log manager is first
     * initialized.
     */
    private static final String LOGGER_ID = "com.sap.smp.supportability";

    static {
        // Runs once per class load, before any manager exists, so it goes to the Android log only.
        Log.i(TAG, ComponentVersion.getAllInfo());
    }

    /**
     * Stops the asset file from being opened again when it is absent. In that case props stays
     * null, so props == null alone would not prevent repeat attempts.
     */
    private final AtomicBoolean isConfigLoadAttempted = new AtomicBoolean();

    /**
     * Volatile because initClientLogger() reads it outside the lock. Without it, the unlocked null
     * check could see an instance that is not fully published.
     */
    private volatile ClientLogManager logMan;


    private volatile E2ETraceManager traceMan;


    /**
     * Set before the load is tried, so a failed load is never retried. Every later call then fails
     * at the null check with IllegalStateException.
     */
    private volatile boolean isLogManLoadAttempted;


    private volatile boolean isTraceManLoadAttempted;


    /**
     * The properties from assets/sap-supportability.properties, when present;
     * otherwise null.
     */
    private Properties props;

    /**
     * Makes logMan.init() run at most once, even when several threads get past the loading step
     * together.
     */
    private final AtomicBoolean isLogManInitialized = new AtomicBoolean();


    private final AtomicBoolean isTraceManInitialized = new AtomicBoolean();


    /**
     * Helper for lazy registration.
     */
    private static class SingletonHolder {
        /**
         * Created on the first getInstance() call. JVM class initialization makes this lazy and
         * thread-safe without locking.
         */
        private static final Supportability FACADE = new Supportability();
    }

    /**
     * Provide access to the facade instance.
     *
     * @return singleton instance of the facade
     */
    public static Supportability getInstance() {
        return SingletonHolder.FACADE;
    }

    /**
     * Retrieves the application-specific instance of {@link ClientLogger} for
     * the specified log component.
     * <p>
     * Logging can be turned on using {@link ClientLogManager#setLogLevel(ClientLogLevel)} or
     * {@link ClientLogManager#setLogLevel(ClientLogLevel, String)}.
     *
     * @param ctx the mandatory context of the Android environment
     * @param component the mandatory component to distinguish logging concerns. Usually has a
     * shape like "com.company.app.subcomp", e.g. "com.acme.hr".
     * @return the logger associated with that component (possibly a new one)
     */
    public ClientLogger getClientLogger(Context ctx, String component) {
        // Only the application context is passed on, whichever component ctx came from.
        initClientLogger(ctx.getApplicationContext());

        return logMan.getLogger(component);
    }

    /**
     * Useful for setting the log level and accessing the logged entries.
     *
     * @param ctx the mandatory context of the Android environment
     * @return the client log manager
     */
    public ClientLogManager getClientLogManager(Context ctx) {
        initClientLogger(ctx.getApplicationContext());

        return logMan;
    }

    /**
     * @param ctx the mandatory context of the Android environment
     * @return the e2e trace manager
     */
    public E2ETraceManager getE2ETraceManager(Context ctx) {
        initE2ETrace(ctx.getApplicationContext());

        return traceMan;
    }

    /**
     * Forwards to {@link E2ETraceManager#getActiveTrace()}.
     *
     * @return the active trace or null if no E2ETraceManager has been loaded yet
     * @see E2ETraceManager#getActiveTrace()
     */
    public E2ETrace getE2ETrace() {
        // Does not trigger loading. It returns null until getE2ETraceManager() has succeeded at
        // least once.
        return traceMan != null ? traceMan.getActiveTrace() : null;
    }

    /**
     * Loads configurations from a file available via the asset manager.
     *
     * @param context the context for which the configuration is being loaded
     */
    private void loadConfig(Context context) {
        // Both init methods call this inside synchronized(this). The flag keeps the second
        // manager's load from re-reading or re-opening the file.
        if (props == null && isConfigLoadAttempted.compareAndSet(false, true)) {
            final AssetManager am = context.getAssets();

            InputStream is = null;

            // An absent file is not an error. props stays null and the default implementations are
            // used.
            try {
                is = am.open(SUPPORTABILITY_CFG);
            } catch (IOException eaten) {
                // no problem, this causes props to be null
            }
            if (is != null) {
                props = new Properties();

                try {
                    props.load(is);

                } catch (IOException e) {
                    Log.e(TAG, "Error occured reading " + SUPPORTABILITY_CFG, e);
                    // A file that exists but cannot be read is fatal. The load flag is already
                    // set, so later calls fail with "No ClientLogManager" instead of retrying.
                    throw new IllegalStateException(e);
                } finally {
                    // Runs on success and on failure. A close failure is also raised as
                    // IllegalStateException.
                    closeStream(is);
                }
            }
        }
    }

    /**
     * Closes the specified input stream.
     *
     * @param is the stream to be closed
     */
    private void closeStream(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "Error occured closing stream of " + SUPPORTABILITY_CFG, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads the ClientLogManager implementation to be used with support for retrieving the
     * configuration from sap-supportability.properties.
     *
     * @param ctx the context to pass to the ClientLogManager implementation if loading it has
     * succeeded.
     * @exception IllegalStateException if no ClientLogManager implementation could be loaded.
     */
    private void initClientLogger(Context ctx) {
        // Fast path without locking once logMan is set. The second check inside the lock handles
        // threads that raced here.
        if (logMan == null) {
            synchronized (this) {
                if (logMan == null && !isLogManLoadAttempted) {
                    isLogManLoadAttempted = true;

                    loadConfig(ctx);

                    String clmImpl = null;

                    if (props != null) {
                        // get class name from the properties file, if present
                        clmImpl = props.getProperty(PROP_CLM);
                    }
                    // Covers both a missing properties file and a file without the
                    // clientLogManager key.
                    if (clmImpl == null) {
                        Log.d(TAG, "Falling back to default ClientLogManager implementation.");
                        clmImpl = DEFAULT_CLM;
                    }
                    try {
                        Class<?> clazz = Class.forName(clmImpl);

                        // Checked before the cast, so a wrong class logs a warning and leaves
                        // logMan null. That ends in IllegalStateException below rather than
                        // ClassCastException.
                        if (ClientLogManager.class.isAssignableFrom(clazz)) {
                            // Needs an accessible no-argument constructor. Without one,
                            // InstantiationException or IllegalAccessException is caught below and
                            // logMan stays null.
                            logMan = (ClientLogManager) clazz.newInstance();
                        } else {
                            Log.w(TAG, "ClientLogManager implementation does not implement required interfaces: "
                                    + clmImpl);
                        }

                    } catch (ClassNotFoundException eaten) {
                        Log.w(TAG, "Unable to load ClientLogManager implementation: " + clmImpl, eaten);
                    } catch (InstantiationException eaten) {
                        Log.w(TAG, "Unable to instantiate ClientLogManager implementation: " + clmImpl, eaten);
                    } catch (IllegalAccessException eaten) {
                        Log.w(TAG, "Unable to access ClientLogManager implementation for instantiation: " + clmImpl,
                                eaten);
                    }

                    if (logMan != null) {
                        Log.d(TAG, "Successfully loaded ClientLogManager implementation: " + logMan.getClass());
                    }
                }
            }
        }
        // Reached on every call after a failed load, because the load is not attempted again.
        if (logMan == null) {
            throw new IllegalStateException(NO_CLM_MSG);
        }

        // initialize logging subsystem only when necessary
        synchronized (this) {
            if (isLogManInitialized.compareAndSet(false, true)) {

                // The flag is flipped before init() runs. If init throws, initialization is not
                // attempted again by this facade.
                logMan.init(ctx);

                // Log some version information
                ClientLogger logger = logMan.getLogger(LOGGER_ID);
                ClientLogLevel logLevel = logger.getLogLevel();

                // Order matters. Raising the level first lets logInfo() pass the level check, and
                // resetting afterwards keeps the caller's configuration.
                logMan.setLogLevel(ClientLogLevel.INFO, LOGGER_ID);
                logger.logInfo(ComponentVersion.getAllInfo());
                logMan.setLogLevel(logLevel, LOGGER_ID);
            }
        }
    }

    /**
     * Loads the E2ETraceManager implementation to be used with support for retrieving the
     * configuration from sap-supportability.properties.
     *
     * @param ctx the context to pass to the E2ETraceManager implementation if loading it has
     * succeeded.
     * @exception IllegalStateException if no E2ETraceManager implementation could be loaded.
     */
    private void initE2ETrace(Context ctx) {
        if (traceMan == null) {
            synchronized (this) {
                // Same single-attempt rule as the log manager. A failed load is never retried and
                // later calls throw NO_ETM.
                if (traceMan == null && !isTraceManLoadAttempted) {
                    isTraceManLoadAttempted = true;

                    loadConfig(ctx);

                    String etmImpl = null;

                    if (props != null) {
                        etmImpl = props.getProperty(PROP_ETM);
                    }
                    if (etmImpl == null) {
                        Log.d(TAG, "Falling back to default E2ETraceManager implementation.");
                        etmImpl = DEFAULT_ETM;
                    }
                    try {
                        Class<?> clazz = Class.forName(etmImpl);

                        if (E2ETraceManager.class.isAssignableFrom(clazz)) {
                            traceMan = (E2ETraceManager) clazz.newInstance();
                        } else {
                            Log.w(TAG, "E2ETraceManager implementation does not implement required interfaces: "
                                    + etmImpl);
                        }

                    } catch (ClassNotFoundException eaten) {
                        Log.w(TAG, "Unable to load E2ETraceManager implementation: " + etmImpl, eaten);
                    } catch (InstantiationException eaten) {
                        Log.w(TAG, "Unable to instantiate E2ETraceManager implementation: " + etmImpl, eaten);
                    } catch (IllegalAccessException eaten) {
                        Log.w(TAG, "Unable to access E2ETraceManager implementation for instantiation: " + etmImpl,
                                eaten);
                    }

                    if (traceMan != null) {
                        Log.d(TAG, "Successfully loaded E2ETraceManager implementation: " + traceMan.getClass());
                    }
                }
            }
        }
        // Reached on every call after a failed load, because the load is not attempted again.
        if (traceMan == null) {
            throw new IllegalStateException(NO_ETM);
        }

        // initialize trace subsystem only when necessary
        synchronized (this) {
            if (isTraceManInitialized.compareAndSet(false, true)) {
                // Runs once. The flag is flipped before init(), so a failing init is not repeated.
                traceMan.init(ctx);
            }
        }
    }

}
