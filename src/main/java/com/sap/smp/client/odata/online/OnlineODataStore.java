package com.sap.smp.client.odata.online;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.etm.ElapsedTimeMeter;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;
import com.sap.smp.client.odata.store.ODataDownloadMediaListener;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataDownloadMediaSyncListener;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore;
import com.sap.smp.client.odata.store.ODataStoreAsync;
import com.sap.smp.client.odata.store.ODataStoreSync;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.version.odataonline.ComponentVersion;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class represents an OData online store. It provides OData online synchronous and OData online asynchronous API.
 * This class cannot be instantiated. Use {@link #open} to instantiate it.
 */
public class OnlineODataStore implements ODataStoreAsync, ODataStoreSync {

    /**
     * Package-visible id under which scheduleRequest starts the elapsed time meter.
     */
    static final String IID_ODATAREQ = "__odata_odataRequest";

	private static final ThreadPoolExecutor storeCreatorThreadPool;

	static {
		// With no core threads and a SynchronousQueue, every open gets its own thread, up to five
		// at once. Idle threads end after 60 seconds, so nothing stays alive between opens.
		storeCreatorThreadPool = new ThreadPoolExecutor(
				0,
				5, 60, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r);
						// The thread id is assigned at construction, so the name is known before
						// start; for example, "...openerThread-42".
						String name = "com.sap.smp.client.odata.OnlineODataStore.openerThread-" + thread.getId();
						// The logger is static and set only by open. The null check keeps thread
						// creation from failing when it is not set.
						if (logger != null && ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
							logger.logDebug("Starting new opener thread: " + name);
						}
						thread.setName(name);
						return thread;
					}
				} );

	}

	/**
	 * Used by open and syncGetResponse: 10 attempts of SYNC_CALL_TIMEOUT (60000 ms) each give
	 * about 10 minutes at most.
	 */
	private final static int SYNC_CALL_RETRY_COUNT = 10;
	private final static long SYNC_CALL_TIMEOUT = 60000;

	/**
	 * Keeps list of all opened stores, which are requested to be open with cache.
	 * If store is closed, it will be removed from this list.
	 */
	private static final HashMap<URL, OnlineODataStore> openedStoresWithCache = new HashMap<URL, OnlineODataStore>();

    private final URL baseUrl;
    private final Context context;
    private final HttpConversationManager conversationManager;
    private final ODataMetadata metadata;
    private final CsdlDocument csdl;
    private final PayloadFormatEnum requestFormat;
    private final ODataContentIdLocationsEnum contentIdLocation;

	/**
	 * Null when the store was opened without a cache; every cache method checks for that.
	 */
	private Cache cache;

	/**
	 * Set to true only by close and never reset, so a closed store cannot be used again; a new
	 * open is needed.
	 */
	private boolean closed = false;

	private static ClientLogger logger;

	static private final String LOGGER_ID = "com.sap.smp.odataonline";

	/**
	 * Throws until open has set the logger, so instance methods that log assume at least one open
	 * in this process.
	 */
	static ClientLogger getLogger() {
		if (logger == null) {
			throw new IllegalStateException(
					"OnlineODataStore is not open. The store must be open before logger can be used.");
		}
		return logger;
	}

	/**
	 * Listener interface used by open methods.
	 */
	public interface OpenListener {
		/**
		 * This method will be called when open operation was successfully finished.
		 *
		 * @param store The store that has been successfully opened
		 */
		void storeOpened(final OnlineODataStore store);

		/**
		 * This method will be called when the open operation has failed.
		 *
		 * @param exception The exception that occurred during open operation
		 */
		void storeOpenError(final ODataException exception);
	}

	/**
	 * Interface that represents ongoing store open operation.
	 * It can be used to cancel open operation.
	 */
	public interface ODataStoreOpenExecution {
		/**
		 * Method to cancel on-going storeOpen operation.
		 */
		void cancel();
	}



    /**
     * Options for opening a Store.
     */
    public static class OnlineStoreOptions {

        /**
         * Constructor that takes a payload format as parameter.
         *
         * @param format payload format which should be used.
         */
        public OnlineStoreOptions(final PayloadFormatEnum format) {
            this.format = format;
        }

        public OnlineStoreOptions() {
            this(PayloadFormatEnum.Default);
        }

        /**
         * Specifies the payload format which should be used for communication with
         * the server. If not specified (= Default), XML is used for OData V2 and
         * JSON is used for OData V4.
         */
        public PayloadFormatEnum format = PayloadFormatEnum.Default;

        /**
         * Specifies, if an OData cache should be created for the store. Default is false.
         */
        public boolean useCache = false;

        /**
         * The encryption key used to encrypt the cache.
         * The cache is only created if a key is given.
         */
        public String cacheEncryptionKey;

        /**
         * Whether metadata should be downloaded from the server when opening the store.
         * Defaults to true.
         */
        public boolean forceMetadataDownload = true;

        /**
         * Specifies the cache maximum size limit.
         * Defaults to 16384.
         */
        public long maximumCacheSize = 16*1024;

        /**
         * Specifies the cache overflow cleanup threshold.
         * Defaults to 60.
         */
        public int cacheCleanupTreshold = 60;
        
        /**
         * Specifies the content-id locations for a batch request. 
         * Defaults to ODataContentIdLocationsEnum.Default, which is the default of a ODataStore.
         * @see ODataContentIdLocationsEnum
         */
        public ODataContentIdLocationsEnum contentIdLocation = ODataContentIdLocationsEnum.Default;
    }

    /**
     * Defines which payload format should be used when communicating.
     * If set to {@code Default}, XML is used for OData V2 and JSON is
     * used for OData V4 stores.
     */
    public enum PayloadFormatEnum {
        /**
         * Default value. XML is used for OData V2 stores. JSON
         * will be used for OData V4 stores.
         */
        Default,

        /**
         * XML payload format.
         */
        XML,

        /**
         * JSON payload format.
         */
        JSON
    }
    
    /*
     * Defines where the content-id is located in a batch multipart. 
     */
    public enum ODataContentIdLocationsEnum {
        /**
         * Default value. ContentIdLocationMultipart will be used.
         */
        Default,
        
        /**
         * content-id inside mime-headers of the multipart
         */
        ContentIdLocationMultipart,
        
        /**
         * content-id inside http-headers of the multipart
         */
        ContentIdLocationSingle
    }

    /**
     * Open an OData online store.
     * This is an asynchronous method. It will return immediately with an
     * instance of ODataStoreOpenExecution.
     *
     * @param context The working context. Callers can use the current activity,
     * 	a Service, or the application context.
     * @param baseUrl The URL for the server to contact.
     * @param conversationManager The HTTP Conversation Manager to use.
     * @param listener the callback to handle the open results
     * @param options Options for opening a Store. See class {@link OnlineStoreOptions}
     * @return ODataStoreOpenExecution instance
     *
     * @throws ODataContractViolationException
     */
    public static ODataStoreOpenExecution open(
            final Context context,
            final URL baseUrl,
            final HttpConversationManager conversationManager,
            final OpenListener listener,
            OnlineStoreOptions options)
    throws ODataContractViolationException {

		boolean versionInfoLogged = false;

		try {
			// The logger is static, so each open replaces it for all stores. getLogger throws
			// until the first open has set it, and every schedule method that logs relies on that.
			logger = Supportability.getInstance().getClientLogger(context, LOGGER_ID);

			if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
				getLogger().logInfo(com.sap.smp.client.version.odataonline.ComponentVersion.getAllInfo());
				getLogger().logInfo(com.sap.smp.client.version.xscriptparser.ComponentVersion.getAllInfo());
				versionInfoLogged = true;
			}

		} finally {
			// The finally block writes the version lines to the Android log whenever they did not
			// go through the client logger. That happens when INFO is disabled or when
			// getClientLogger throws; in the second case the exception still propagates
			// afterwards.
			if (!versionInfoLogged) {
				Log.i(LOGGER_ID, com.sap.smp.client.version.odataonline.ComponentVersion.getAllInfo());
				Log.i(LOGGER_ID, com.sap.smp.client.version.xscriptparser.ComponentVersion.getAllInfo());
			}
		}

        // These checks run after the logger is set, so even a rejected call leaves the logger
        // available.
        if (listener == null) {
            throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.MissingStoreListener);
        }

        if (baseUrl == null) {
            throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.MissingURL);
        }

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo(
					"Submitting task to thread pool opening a new OnlineODataStore: " + "url = \'" + baseUrl
					+ "', options.format = \'" + ((options != null) ? options.format : "<option argument is null, default: PayloadFormatEnum.Default>")
					+ "', options.useCache = \'" + ((options != null) ? options.useCache : "<option argument is null, default: false>") + "\'");
		}

		if (options == null) {
			// Use default option values.
			options = new OnlineStoreOptions();
		}

		// The map is filled in the constructor, and only when a cache encryption key was given, so
		// this check sees only stores that actually created a cache.
		if (options.useCache) {
			// If key exists => store is already open
			synchronized (openedStoresWithCache) {
				if (openedStoresWithCache.get(baseUrl) != null) {
					throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreAlreadyOpen);
				}
			}
		}

		// The same object is both run and returned, so the caller can cancel the open it started.
		OpenExecution openExecution = new OpenExecution(context, baseUrl, conversationManager, listener, options);
        // The queue holds no tasks, so with the default rejection policy a sixth concurrent open
        // makes execute throw RejectedExecutionException out of open.
        storeCreatorThreadPool.execute(openExecution);
		return openExecution;
    }

    /**
     * Open an OData online store.
     *
     * @param context The working context. Callers can use the current activity,
     * 	a Service, or the application context.
     * @param url The URL for the server to contact.
     * @param connectionManager The HTTP Conversation Manager to use.
     * @param options Options for opening a Store. See class {@link OnlineStoreOptions}
     * @return the OnlineODataStore instance
     *
     * @throws ODataException
     */
    public static OnlineODataStore open(
            final Context context,
            final URL url,
            final HttpConversationManager connectionManager,
            final OnlineStoreOptions options)
    throws ODataException {
        ODataStoreOpenListener listener = new ODataStoreOpenListener();

		open(context, url, connectionManager, listener, options);

        // Up to 10 waits of SYNC_CALL_TIMEOUT (60000 ms) each, so the caller blocks for at most
        // about 10 minutes before the final NetworkError.
        int attempt = SYNC_CALL_RETRY_COUNT;
        do {
            try {
                // True means storeOpened or storeOpenError released the latch. False is a single
                // timeout, after which the loop waits again.
                if (listener.waitForResults(SYNC_CALL_TIMEOUT)) {
                    if (listener.getException() != null) {
						if (listener.getException() != null) {
							throw listener.getException();
						}
                    } else {
                        return listener.getStore();
                    }
                }
            } catch (final InterruptedException e) {
                // An interruption is reported as a network error with the InterruptedException as
                // its cause.
                throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, e);
            }
        } while (--attempt > 0);

        // we reach here only if we have reached timeout, so we must throw an exception
        throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError);
    }

    private static class ODataStoreOpenListener implements OpenListener {
        /**
         * The latch is released by whichever callback comes first. Because countDown
         * happens-before a successful await, the plain fields written before it are visible to the
         * waiting thread without volatile.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private ODataException exception = null;
        private OnlineODataStore store = null;

        public void storeOpened(final OnlineODataStore store) {
            this.store = store;
            this.latch.countDown();
        }

        public void storeOpenError(final ODataException exception) {
            // Only the first error is kept. Later calls still count down, which has no effect once
            // the latch is at zero.
            if (this.exception == null) {
                this.exception = exception;
            }
            this.latch.countDown();
        }

        /**
         * Returns false on timeout and leaves exception and store unset.
         */
        boolean waitForResults(final long miliseconds) throws InterruptedException {
            return this.latch.await(miliseconds, TimeUnit.MILLISECONDS);
        }

        public ODataException getException() {
            return this.exception;
        }

        public OnlineODataStore getStore() {
            return this.store;
        }
    }

    /**
     * Package-visible. When options is null, no cache is created, the format comes from the
     * metadata version, and content ids go in the multipart.
     */
    OnlineODataStore(final Context aContext, final HttpConversationManager aConversationManager, final URL url, final ODataMetadata aMetadata, final CsdlDocument aCsdl, final OnlineStoreOptions options, final Persistency storePersistency)
			throws ODataContractViolationException {
        baseUrl = url;
    	context = aContext;
        conversationManager = aConversationManager;
        metadata = aMetadata;
        csdl = aCsdl;
        closed = false;

        // A cache exists only when useCache is true and a key is given. Otherwise cache stays null
        // and the store is not registered, so it does not block another open for the same URL.
        if (options != null && options.useCache && options.cacheEncryptionKey != null) {
			synchronized (openedStoresWithCache) {
				if (openedStoresWithCache.get(url) != null) {
					throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreAlreadyOpen);
				}
				// The file name depends only on the hash of the URL's text, never on name resolution;
				// for example, a hash of -12345 gives "odata_-12345_cache.db". The static resetCache
				// builds the same name to delete the file, so both must change together.
				final String cacheDBName = "odata_" + url.toString().hashCode() + "_cache.db";
				Persistency cachePersistency = SecuredPersistencyImpl.newInstance(aContext, cacheDBName, "cacheTable",
						options.cacheEncryptionKey, options.maximumCacheSize, options.cacheCleanupTreshold);
				cache = new Cache(cachePersistency);
				openedStoresWithCache.put(url, this);
			}
		} else {
			cache = null;
		}
        
        if (options != null && options.format != PayloadFormatEnum.Default) {
        	requestFormat = options.format;
        } else {
        	// The version code of the metadata decides the default format. A code of 300 or below
        	// (for example 200 or 300) picks XML, and anything above it (for example 400) picks
        	// JSON. This path requires aCsdl to be non-null.
        	final int versionCode = aCsdl.getVersionCode();
			if (versionCode <= 300) {
        		requestFormat = PayloadFormatEnum.XML;
        	} else {
        		requestFormat = PayloadFormatEnum.JSON;
        	}
        }

        // Default is resolved here so the batch code always receives a concrete location.
        if (options != null && options.contentIdLocation != ODataContentIdLocationsEnum.Default) {
        	contentIdLocation = options.contentIdLocation;
        } else {
        	contentIdLocation = ODataContentIdLocationsEnum.ContentIdLocationMultipart;
        }
    }

	public URL getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Schedule a single request (create, read, update or delete).
	 *
	 * @param request The request and its parameters.
	 * @param listener The callback for the request.
	 * @return ODataRequestExecutionImpl An execution instance which controls the operation
     * @throws ODataContractViolationException
	 */
    @Override
	public ODataRequestExecution scheduleRequest(
            final ODataRequestParam request,
            final ODataRequestListener listener) throws ODataContractViolationException {
        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
		// Argument checks come first, so a null request reports IllegalArgumentException even on a
		// closed store.
		if (!isOpen()) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreClosed);
		}

		// The meter is started only when the ETM library is present, so requests also run without
		// it.
		if(ETMChecker.isETMPresent()) {
			ElapsedTimeMeter.getInstance().start(IID_ODATAREQ, "OData Request", false);
		}
        if (request instanceof ODataRequestParamSingle) {
            final ODataRequestParamSingle requestSingle = (ODataRequestParamSingle) request;
            // Only the exact path "$metadata" is answered locally, from the metadata loaded at
            // open, with no network call. A path such as "/$metadata", or "$metadata" with a
            // query, goes to the server.
            if (requestSingle.getResourcePath() != null
                    && requestSingle.getResourcePath().equals("$metadata")) {
                final ODataRequestExecutionImpl requestExecution = new ODataRequestExecutionImpl(requestSingle);
                requestExecution.setStatus(ODataRequestExecution.Status.Complete);
                requestExecution.setResponse(new ODataResponseSingleDefaultImpl(ODataPayload.Type.Metadata, this.metadata, new HashMap<ODataResponse.Headers, String>(), null));
                // For this local answer both callbacks run on the caller's thread before
                // scheduleRequest returns: the server response first, then finished.
                listener.requestServerResponse(requestExecution);
                listener.requestFinished(requestExecution);
                return requestExecution;
            } else {
            	// A new strategy is built for each request; only the cache instance is shared
            	// between them.
            	ODataOnlineStrategyAsync strategy = new ODataOnlineStrategyAsync(context, conversationManager, csdl, baseUrl, cache);
                final ODataRequestExecution result = strategy.scheduleRequest(requestSingle, listener, requestFormat);
                return result;
            }
        } else if (request instanceof ODataRequestParamBatch) {
			final ODataRequestParamBatch requestBatch = (ODataRequestParamBatch) request;
            final String resourcePath;
            // Both forms of base URL produce a single slash; for example, ".../svc" and ".../svc/"
            // both become ".../svc/$batch".
            if (baseUrl.toString().endsWith("/")) {
            	resourcePath = baseUrl.toString() + "$batch";
            } else {
            	resourcePath = baseUrl.toString() + "/$batch";
            }
            final ODataRequestExecution result =
                new ODataBatchImplAsync(context, conversationManager, csdl, baseUrl, cache, this.contentIdLocation).
                    scheduleRequest(requestBatch, listener, resourcePath, this.requestFormat);
            return result;
        } else {
            // Any other ODataRequestParam implementation is rejected.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Allocates properties on the given entity according to the strategy specified by the caller.
     *
     * @param entity The entity which should receive the newly allocated properties.
     * @param mode (either PropMode.Optional, PropMode.Mandatory, PropMode.Keys or PropMode.All).
     * @return an instance of ODataEntity with allocated properties
     * @throws ODataException
     */
    @Override
	public ODataEntity allocateProperties(final ODataEntity entity, final ODataStore.PropMode mode) throws ODataException {
		if (!isOpen()) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreClosed);
		}
    	EntityType entityType = null;
    	try {
    	    // Failures of getEntityType that come from the xscript library become ValidationError.
    	    // Other runtime exceptions pass through unchanged.
    	    entityType = this.csdl.getEntityType(entity.getEntityType());
    	}
    	catch (RuntimeException re) {
    		if (ODataAPIBridge.isXScriptException(re)) {
				throw new ODataParserException(ODataParserException.ErrorCode.ValidationError, re);
			}
			throw re;
    	}
        // Only structural properties are allocated here; navigation properties are handled by
        // allocateNavigationProperties.
        final PropertyInfoList propertyInfos = entityType.getStructuralProperties();

        final ODataPropMap properties = entity.getProperties();

        for (int i=0; i < propertyInfos.length();i++) {
            final PropertyInfo property = propertyInfos.get(i);
            final Object value = getDefaultValue(property);
            // Keys adds key properties, Mandatory the non-nullable ones, Optional the nullable
            // ones, and All every structural property. Each gets its facet default or the value
            // from getDefaultValue. The entity is changed in place and the same instance is
            // returned.
            switch (mode) {
            case All:
                properties.put(property.getName(), new ODataPropertyDefaultImpl(property.getName(), value));
                break;
            case Keys:
                if (property.isKey()) {
                    properties.put(property.getName(), new ODataPropertyDefaultImpl(property.getName(), value));
                }
                break;
            case Mandatory:
                if (!property.isNullable()) {
                    properties.put(property.getName(), new ODataPropertyDefaultImpl(property.getName(), value));
                }
                break;
            case Optional:
                if (property.isNullable()) {
                    properties.put(property.getName(), new ODataPropertyDefaultImpl(property.getName(), value));
                }
                break;
            default:
                break;
            }
        }

        return entity;
    }

    private Object getDefaultValue(final PropertyInfo property) {
    	DataValue defaultValue = null;

		if (property.getTypeFacets() != null) {
			defaultValue = property.getTypeFacets().getDefaultValue();
		}

        final DataType type = property.getDataType();

        // Complex types always get null, even when a default facet exists, because this check
        // comes before the facet is used.
        if (type.isComplex()) {
        	return null;
        }

        if (defaultValue != null) {
            try {
                return ODataAPIBridge.inst.convertDataFromXScript(defaultValue);
            }
            catch (final Exception e) {
                return null;
            }
        } else {
            // Switch on the xscript DataType code
            switch (type.getCode()) {
            case 1:
                return "";
            case 3:
                return false;
            case 4:
                return new Character('\0');
            case 5:
                return new Byte((byte)0);
            case 6:
                return new Short((short)0);
            case 7:
            case 9:
                return new Integer(0);
            case 8:
                return new Long(0);
            case 10:
                return new BigDecimal(0);
            case 11:
                return new Float(0);
            case 12:
                return new Double(0);
			default:
				break;
            }
            return null;
        }
    }

    /**
     * Returns an instance of ODataNavigationProperty allocated based on the given ODataEntity instance
     * and the metadata for which the store is configured.
     *
     * @param entity The entity for which to allocate the navigation properties
     * @return An instance of ODataEntity with allocated properties
     * @throws ODataParserException
     */
    @Override
	public ODataEntity allocateNavigationProperties(final ODataEntity entity) throws ODataParserException {

        EntityType entityType = null;

        try {
    	    entityType = this.csdl.getEntityType(entity.getEntityType());
		}
    	catch (RuntimeException e) {
    		if (ODataAPIBridge.isXScriptException(e)) {
				throw new ODataParserException(ODataParserException.ErrorCode.ValidationError, e);
			}
			throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    	}

        final PropertyInfoList navigationProperties = entityType.getNavigationProperties();

        for (int i=0; i< navigationProperties.length();i++) {
            final String name = navigationProperties.get(i).getName();
            // Each navigation property gets a new empty instance, set under its name.
            final ODataNavigationProperty navigationProperty = new ODataNavigationPropertyDefaultImpl();
            entity.setNavigationProperty(name, navigationProperty);
        }
        return entity;
    }

    /**
     * Schedule an EntitySet read request.
     *
     * @param resourcePath The resourcePath to read.
     * @param listener The callback for the request.
     * @param options The options parameters for the operation.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException
     */
    @Override
	public ODataRequestExecution scheduleReadEntitySet(
            final String resourcePath,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Read);
        requestParam.setResourcePath(resourcePath);
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadEntitySet started.");
		}

		// Listeners that already check the payload type, such as those passed by the execute
		// methods, are not wrapped again, so the expected type chosen by the caller is kept.
		return this.scheduleRequest(requestParam, listener instanceof TypeCheckingRequestListener ?
				listener : this.decorateRequestListener(listener, ODataPayload.Type.EntitySet));
    }

    /**
     * Schedule an Entity read request.
     *
     * @param resourcePath The resourcePath to read.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException
     */
    @Override
	public ODataRequestExecution scheduleReadEntity(
            final String resourcePath,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Read);
        requestParam.setResourcePath(resourcePath);
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadEntity started.");
		}

		return this.scheduleRequest(requestParam, listener instanceof TypeCheckingRequestListener ?
				listener : this.decorateRequestListener(listener, ODataPayload.Type.Entity));
    }

    /**
     * Schedule an Entity read request.
     *
     * @param entity The entity to read.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException
     */
    @Override
	public ODataRequestExecution scheduleReadEntity(
            final ODataEntity entity,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (entity == null) {
            throw new IllegalArgumentException("entity is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Read);
        requestParam.setResourcePath(entity.getResourcePath());
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadEntity started.");
		}

		return this.scheduleRequest(requestParam, listener instanceof TypeCheckingRequestListener ?
				listener : this.decorateRequestListener(listener, ODataPayload.Type.Entity));
    }

    /**
     * Schedule an Entity create request.
     *
     * @param entity The entity to create.
     * @param collectionPath The resourcePath of the entity collection to create the entity in.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException
     */
    @Override
	public ODataRequestExecution scheduleCreateEntity(
            final ODataEntity entity,
            final String collectionPath,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (entity == null) {
            throw new IllegalArgumentException("entity is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (collectionPath == null) {
            throw new IllegalArgumentException("collectionPath is null");
        }

        if (this.baseUrl == null) {
            throw new IllegalStateException("Base URL is null!");
        }

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleCreateEntity started.");
		}

		ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Create);
        requestParam.setResourcePath(collectionPath);
        requestParam.setPayload(entity);
        requestParam.setOptions(options);

        // Create always wraps the listener, so the listener from executeCreateEntity passes
        // through two type checkers, both expecting Entity.
        return this.scheduleRequest(requestParam, this.decorateRequestListener(listener, ODataPayload.Type.Entity));
    }

    /**
     * Schedule an Entity update request; replaces the entity with a new one.
     *
     * @param entity The entity to update.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException 
     */
    @Override
	public ODataRequestExecution scheduleUpdateEntity(
            final ODataEntity entity,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (entity == null) {
            throw new IllegalArgumentException("entity is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (this.baseUrl == null) {
            throw new IllegalStateException("Entity or base URL is null!");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Update);
        // The edit path of the entity is used, not its read path.
        requestParam.setResourcePath(entity.getEditResourcePath());
        requestParam.setPayload(entity);
        requestParam.setEtag(entity.getEtag());
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleUpdateEntity started.");
		}

        // Update, patch and delete pass the caller's listener unwrapped, so their responses are
        // not type-checked here.
        return this.scheduleRequest(requestParam, listener);

    }

    /**
     * Schedule an Entity update request;
     * updates the properties the entity represents with the ones from the entity provided.
     *
     * @param entity The entity to update with.
     * @param listener The callback for the request.
     * @param options The options parameters for the operation.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException
     */
    @Override
	public ODataRequestExecution schedulePatchEntity(
            final ODataEntity entity,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (entity == null) {
            throw new IllegalArgumentException("entity is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (this.baseUrl == null) {
            throw new IllegalStateException("base URL is null!");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Patch);
        requestParam.setResourcePath(entity.getEditResourcePath());
        requestParam.setPayload(entity);
        requestParam.setEtag(entity.getEtag());
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleUpdateEntity started.");
		}

		return this.scheduleRequest(requestParam, listener);
    }

    /**
     * Schedule an Entity delete request.
     *
     * @param entity The entity to the delete.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException
     */
    @Override
	public ODataRequestExecution scheduleDeleteEntity(
            final ODataEntity entity,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (entity == null) {
            throw new IllegalArgumentException("entity is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (this.baseUrl == null) {
            throw new IllegalStateException("base URL is null!");
        }

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleDeleteEntity started.");
		}

		ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Delete);
        requestParam.setResourcePath(entity.getEditResourcePath());
        requestParam.setEtag(entity.getEtag());
        requestParam.setOptions(options);

        return this.scheduleRequest(requestParam, listener);
    }

    /**
     * Schedule an Entity delete request.
     *
     * @param resourcePath The resource path identifying the entity to delete.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException
     */
    @Override
	public ODataRequestExecution scheduleDeleteEntity(
            final String resourcePath,
            final String eTag,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (this.baseUrl == null) {
            throw new IllegalStateException("base URL is null!");
        }

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleDeleteEntity started.");
		}

		ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Delete);
        requestParam.setResourcePath(resourcePath);
        requestParam.setOptions(options);
        // The eTag is set only on this path; the entity-based delete leaves it unset here.
        requestParam.setEtag(eTag);

        return this.scheduleRequest(requestParam, listener);
    }

    /**
     * Return the metadata for the Store.
     *
     * @return A reference to the metatdata document for the store.
     */
    @Override
	public ODataMetadata getMetadata() {
        return this.metadata;
    }


    /**
     * Convenience method that allows execution of request synchronously.
     *
     * @param param the request parameters.
     * @return the response, or null of error occurred.
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponse executeRequest(final ODataRequestParam param)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, null);
		scheduleRequest(param, decoratingListener);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        // Dropping the strong local reference lets the weak reference in syncGetResponse clear
        // once the request machinery has released the listener. Keeping the local would make that
        // early exit impossible.
        decoratingListener = null;
        return syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows execution of entity set read synchronously.
     *
     * @param resourcePath The entity set path to read.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeReadEntitySet(final String resourcePath, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.EntitySet);
		scheduleReadEntitySet(resourcePath, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows execution of entity read synchronously.
     *
     * @param resourcePath The entity path to read.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeReadEntity(final String resourcePath, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Entity);
		scheduleReadEntity(resourcePath, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

   /**
    * Convenience method that allows an entity read synchronously.
    *
    * @param entity The entity to read.
    * @return the response, or null if an error occurred.
    * @throws ODataNetworkException
    * @throws ODataParserException
    */
   @Override
public ODataResponseSingle executeReadEntity(final ODataEntity entity, final Map<String, String> options)
   throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		  SyncODataRequestListener requestListener = new SyncODataRequestListener();
		  ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Entity);
		  scheduleReadEntity(entity, decoratingListener, options);
		  WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		  decoratingListener = null;
		  return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
   }

    /**
     * Convenience method that allows execution of entity create synchronously.
     *
     * @param entity The entity to create.
     * @param collectionPath The entity collection path to create the entity in.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeCreateEntity(final ODataEntity entity, final String collectionPath, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Entity);
		scheduleCreateEntity(entity, collectionPath, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows execution of entity update synchronously.
     * This method replaces the entity with a new one.
     *
     * @param entity The entity to update.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeUpdateEntity(final ODataEntity entity, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		  SyncODataRequestListener requestListener = new SyncODataRequestListener();
		  ODataRequestListener decoratingListener = decorateRequestListener(requestListener, null);
		  scheduleUpdateEntity(entity, decoratingListener, options);
		  WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
		  decoratingListener = null;
		  return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows execution of entity update synchronously.
     * This method updates the properties the entity represents with the ones from the entity provided.
     *
     * @param entity The entity to update with.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executePatchEntity(final ODataEntity entity, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, null);
        schedulePatchEntity(entity, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }


    /**
     * Convenience method that allows execution of entity delete synchronously.
     *
     * @param entity The entity to delete.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeDeleteEntity(final ODataEntity entity, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, null);
		scheduleDeleteEntity(entity, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows execution of entity delete synchronously.
     *
     * @param resourcePath The resource path of the entity to delete.
     * @return the response, or null if an error occurred.
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeDeleteEntity(final String resourcePath, final String eTag, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, null);
		scheduleDeleteEntity(resourcePath, eTag, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows a navigation property read synchronously to read a single entity (link).
     *
     * @param resourcePath The entity path to read.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeReadLink(final String resourcePath, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Link);
		scheduleReadLink(resourcePath, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows a navigation property read.
     *
     * @param resourcePath The entity path to read.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeReadLinkSet(final String resourcePath, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.LinkList);
		scheduleReadLinkSet(resourcePath, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

	private ODataRequestListener decorateRequestListener(final ODataRequestListener requestListener, final ODataPayload.Type expectedType) {
		return new TypeCheckingRequestListener(requestListener, expectedType);
	}

	private ODataResponse syncGetResponse(final SyncODataRequestListener requestListener, final WeakReference<ODataRequestListener> wListener)
			throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		int attempt = SYNC_CALL_RETRY_COUNT;
		try {
		    do {
		        // Waiting stops early once the weak reference is cleared. At that point nothing
		        // else holds the decorating listener, so no callback can arrive, and further
		        // timeouts would only delay the caller. The loop allows at most 10 waits of 60000
		        // ms each, about 10 minutes in total.
		        if(requestListener.waitForResults(SYNC_CALL_TIMEOUT) || wListener.get() == null) {
		            break;
		        }
		    } while (--attempt > 0);
		} catch (InterruptedException e) {
			// Keep the interrupt status and report the interruption as a network error.
			Thread.currentThread().interrupt();
			throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, e);
		}
		// Returns whatever the listener holds after the loop. That is null when no result arrived
		// before the attempts ran out or the listener was collected.
		return requestListener.getResults();
	}

    /**
     * Convenience method that allows execution of a property read synchronously.
     * The property must be of a primitive type.
     *
     * @param resourcePath The property resource path to read.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeReadPropertyPrimitive(final String resourcePath, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Property);
		scheduleReadPropertyPrimitive(resourcePath, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows execution of a raw property read synchronously.
     *
     * @param resourcePath The property resource path to read.
     * @return the response, or null if an error occurred.
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeReadPropertyRaw(final String resourcePath, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Raw);
		scheduleReadPropertyRaw(resourcePath, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows execution of a complex property read synchronously.
     *
     * @param resourcePath The property resource path to read.
     * @return the response, or null of error occurred
     * @throws ODataNetworkException
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeReadPropertyComplex(final String resourcePath, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {
		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		ODataRequestListener decoratingListener = decorateRequestListener(requestListener, ODataPayload.Type.Property);
		scheduleReadPropertyComplex(resourcePath, decoratingListener, options);
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(decoratingListener);
        decoratingListener = null;
        return (ODataResponseSingle)syncGetResponse(requestListener, wListener);
    }

    /**
     * Convenience method that allows execution of function import request synchronously.
     *
     * @param resourcePath The resource path of the function to execute.
     * @return the response, or null of error occurred
     * @throws ODataParserException
     */
    @Override
	public ODataResponseSingle executeFunction(final String resourcePath, final Map<String, String> options)
    throws ODataNetworkException, ODataParserException, ODataContractViolationException {

		SyncODataRequestListener requestListener = new SyncODataRequestListener();
		scheduleFunction(resourcePath, requestListener, options);
        // The weak reference here points at requestListener, which this frame keeps reachable, so
        // the wait ends only on a result or after all ten timeouts.
        WeakReference<ODataRequestListener> wListener = new WeakReference<ODataRequestListener>(requestListener);
        return (ODataResponseSingle) syncGetResponse(requestListener, wListener);
    }

    /**
     * Schedule a primitive property read request.
     *
     * @param resourcePath The resource path identifying the property to read.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException 
     */
    @Override
	public ODataRequestExecution scheduleReadPropertyPrimitive(
            final String resourcePath,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Read);
        requestParam.setResourcePath(resourcePath);
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadPropertyPrimitive started.");
		}

		return this.scheduleRequest(requestParam, listener instanceof TypeCheckingRequestListener ?
				listener : this.decorateRequestListener(listener, ODataPayload.Type.Property));
    }

    /**
     * Schedule a complex property read request.
     *
     * @param resourcePath The resource path identifying the property to read.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException 
     */
    @Override
	public ODataRequestExecution scheduleReadPropertyComplex(
            final String resourcePath,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Read);
        requestParam.setResourcePath(resourcePath);
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadPropertyComplex started.");
		}

		return this.scheduleRequest(requestParam, listener instanceof TypeCheckingRequestListener ?
				listener : this.decorateRequestListener(listener, ODataPayload.Type.Property));
    }

    /**
     * Schedule a raw property read request.
     *
     * @param resourcePath The resource path identifying the property to read.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException 
     */
    @Override
	public ODataRequestExecution scheduleReadPropertyRaw(
            final String resourcePath,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Read);
        requestParam.setResourcePath(resourcePath);
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadPropertyRaw started.");
		}

		return this.scheduleRequest(requestParam, listener instanceof TypeCheckingRequestListener ?
				listener : this.decorateRequestListener(listener, ODataPayload.Type.Raw));
    }

    /**
     * Schedule a link read request.
     *
     * @param resourcePath The resource path identifying the navigation property to read.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException 
     */
    @Override
	public ODataRequestExecution scheduleReadLink(
            final String resourcePath,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Read);
        requestParam.setResourcePath(resourcePath);
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadLink started.");
		}

		return this.scheduleRequest(requestParam, listener instanceof TypeCheckingRequestListener ?
				listener : this.decorateRequestListener(listener, ODataPayload.Type.Link));
    }

    /**
     * Schedule a link set read request.
     *
     * @param resourcePath The resource path identifying the navigation property to read.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException 
     */
    @Override
	public ODataRequestExecution scheduleReadLinkSet(
            final String resourcePath,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();
        requestParam.setMode(ODataRequestParamSingle.Mode.Read);
        requestParam.setResourcePath(resourcePath);
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleReadLinkSet started.");
		}

		return this.scheduleRequest(requestParam, listener instanceof TypeCheckingRequestListener ?
				listener : this.decorateRequestListener(listener, ODataPayload.Type.LinkList));
    }

    /**
     * Schedule a Function Import request.
     *
     * @param resourcePath The resource path identifying the function to execute.
     * @param options The options parameters for the operation.
     * @param listener The callback for the request.
     * @return An execution instance which controls the operation
     * @throws ODataContractViolationException 
     */
    @Override
	public ODataRequestExecution scheduleFunction(
            final String resourcePath,
            final ODataRequestListener listener,
            final Map<String, String> options)
    throws ODataContractViolationException {
        if (resourcePath == null) {
            throw new IllegalArgumentException("resourcePath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        ODataRequestParamSingle requestParam = new ODataRequestParamSingleDefaultImpl();

        // The HTTP method declared for the function import in the metadata decides the request
        // mode, so the path must resolve to an import name known to the CSDL.
        URLParser.URLParserResult urlParserResult = URLParser.parseURL(this.csdl,resourcePath, null);
        DataMethod xsDataMethod = this.csdl.getDataMethod(urlParserResult.getFunctionImportName());
        final String httpMethod = xsDataMethod.getHttpMethod();

        requestParam.setMode(ODataRequestParamSingle.Mode.getMode(httpMethod));
        requestParam.setResourcePath(resourcePath);
        requestParam.setOptions(options);

		if (ClientLogLevel.INFO.isEnabled(getLogger().getLogLevel())) {
			getLogger().logInfo("OnlineODataStore.scheduleFunction started.");
		}

		return this.scheduleRequest(requestParam, listener);
    }



    /**
     * Determines the type of the payload implied by a URL and mode (for POST).
     *
     * @param resourcePath The resourcePath to determine the type for.
     * @param mode The mode used to determine the type.
     * @return an instance of ODataPayload.Type.
     */
    @Override
	public ODataPayload.Type determineODataType(final String resourcePath, final ODataRequestParamSingle.Mode mode) {
        // A null mode is rejected here, whereas determineEntityType and determineEntitySet pass
        // null to the parser themselves.
        if (mode == null) {
            throw new IllegalArgumentException("mode is null");
        }
        URLParser.URLParserResult urlParserResult = URLParser.parseURL(this.csdl,resourcePath, mode);
        return urlParserResult.getType();
    }

    /**
     * Returns the name of entity type from the resource path
     *
     * @param resourcePath The resourcePath to determine the type for.
     * @return the name of entity type
     */
    @Override
	public String determineEntityType(final String resourcePath) {
        URLParser.URLParserResult urlParserResult = URLParser.parseURL(this.csdl,resourcePath, null);
        return urlParserResult.getEntityTypeName();
    }

    /**
     * Returns the name of entity set from the resource path
     *
     * @param resourcePath The resourcePath to determine the entity set for.
     * @return the name of entity set
     */
    @Override
    public String determineEntitySet(final String resourcePath) {
        URLParser.URLParserResult urlParserResult = URLParser.parseURL(this.csdl,resourcePath, null);
        return urlParserResult.getEntitySetName();
    }

    /**
     * Sets the passive mode of the Cache.
     */
	public void setPassive(final boolean flag) throws ODataException {
		// This checks the closed flag directly. isPassive, by contrast, answers false without a
		// cache even on a closed store.
		if (closed) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreClosed);
		}

		if (this.cache != null) {
    		cache.setPassive(flag);
    	} else {
    		throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.CacheNotEnabled);
    	}
    }

    /**
     * Checks if the Cache is in a passive mode.
     * Returns false if no cache is enabled.
     */
	public boolean isPassive() {
        if (this.cache == null) {
            return false;
        } else {
            return cache.isPassive();
        }
    }

	/**
	 * Resets cache content for store.
	 */
	public void resetCache() throws ODataContractViolationException {
		if (closed) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreClosed);
		}

		if (this.cache != null) {
			try {
				this.cache.reset();
			} catch (IOException e) {
				// An IOException while resetting is reported as CacheClosed.
				throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.CacheClosed, e);
			}
		} else {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.CacheNotEnabled);
		}
	}

	/**
	 * Closes the store.
	 */
	public void close() throws ODataContractViolationException {
		if (!isOpen()) {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreClosed);
		}
		// The cache itself is not closed here; closeCache is separate. Removing the URL from the
		// map lets a new cache-backed store be opened for it.
		closed = true;

		if (this.cache != null) {
			// Allow a store with cache to be opened again for this URL.
			synchronized (openedStoresWithCache) {
				openedStoresWithCache.remove(this.baseUrl);
			}
		}
	}

	/**
	 * Check if opened store is open.
	 */
	public boolean isOpen() {
		return !closed;
	}

	/**
	 * Closes the Cache that is attached to the store.
	 * The Cache can be opened back by calling
	 * OnlineODataStore.reopenCache (String EncryptionKey) method.
	 */
	public void closeCache() throws ODataContractViolationException {
		// closeCache and reopenCache do not check whether the store is open.
		if (this.cache != null) {
			try {
				this.cache.close();
			} catch (IOException e) {
				throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.CacheClosed, e);
			}
		} else {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.CacheNotEnabled);
		}
	}

	/**
	 * Opens the Cache that is attached to the store.
	 * The Cache must be previously closed before opening.
	 * @param encryptionKey The encryption key used to encrypt the cache.
	 */
	public void reopenCache(String encryptionKey) throws ODataContractViolationException {
		if (this.cache != null) {
			try {
				this.cache.reopen(encryptionKey);
			} catch (IOException e) {
				// An IOException from reopen is reported as CacheAlreadyOpen.
				throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.CacheAlreadyOpen, e);
			}
		} else {
			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.CacheNotEnabled);
		}
	}

	/**
	 * Checks whether the OnlineODataStore attached cache is open or not.
	 *
	 * @return false - If the cache is not open.<br>
	 *         true - If the cache is open.
	 */
	public boolean isOpenCache() {
		// A store without a cache counts as having no open cache.
		return cache == null ? false : !cache.isClosed();
	}

	/**
	 * Deletes the cache and store database files for the given URL.
	 * Not allowed while a store with cache is open for that URL.
	 */
	public static void resetCache(final Context context, final URL url) throws ODataContractViolationException {
		// Refused while a cache-backed store for this URL is registered, since its database would
		// be in use.
		synchronized (openedStoresWithCache) {
			if (openedStoresWithCache.get(url) != null) {
				// Cannot reset cache from opened store.
				throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.StoreAlreadyOpen);
			}
		}

		// This name must match the one built in the constructor. The second file uses the same
		// hash with the "_store.db" suffix. Both paths come from Context.getDatabasePath, the
		// app's database directory.
		String cacheDBName = "odata_" + url.toString().hashCode() + "_cache.db";
		String cacheDBPath = context.getDatabasePath(cacheDBName).getPath();
		File cacheDBPathFile=new File(cacheDBPath);
		if(cacheDBPathFile.exists())
		{
			cacheDBPathFile.delete();
		}
		cacheDBName = "odata_" + url.toString().hashCode() + "_store.db";
		cacheDBPath = context.getDatabasePath(cacheDBName).getPath();
		cacheDBPathFile=new File(cacheDBPath);
		if(cacheDBPathFile.exists())
		{
			cacheDBPathFile.delete();
		}
	}

	/**
	 * This method performs sync media download for the specified URL of the media resource on the server.
	 *
	 * @param url URL specifying the media resource on the server
	 * @param listener Callback to inform caller when the operation has been completed
	 * @throws ODataException
	 */
	public void executeMediaDownload(final URL url,
			final ODataDownloadMediaSyncListener listener) throws ODataException {
		// Only the listener is checked here; url is passed on to the media handler as given.
		if (listener == null) {
			throw new NullPointerException("ODataDownloadMediaSyncListener is null.");
		}
		SyncMediaDownloadListener syncListener = new SyncMediaDownloadListener(listener);
		scheduleMediaDownload(url, syncListener);
		waitForSyncMediaDownloadListener(syncListener);
	}

	/**
	 * Waits up to 10 times 60000 ms. A recorded failure is thrown once the download has finished.
	 * An interruption, or ten timeouts, throws a network error.
	 */
	private void waitForSyncMediaDownloadListener(SyncMediaDownloadListener syncListener) throws ODataException {
		final int maxRetryCount = 10;
		int attempt = maxRetryCount;
		do {
			try {
				if (syncListener.waitForEnd(SYNC_CALL_TIMEOUT)) {
					final ODataException odataException = syncListener.getException();
					if (odataException != null) {
						throw odataException;
					} else {
						return;
					}
				}
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, e);
		    }
		} while (--attempt > 0);
		throw new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError);
	}

	/**
	 * Helper SyncListener class.
	 */
	private class SyncMediaDownloadListener implements ODataDownloadMediaListener {

		private ODataDownloadMediaSyncListener listener;
		/**
		 * Released only by mediaDownloadFinished, so a failure must be followed by a finished
		 * callback for the wait to end before the timeouts.
		 */
		private final CountDownLatch latch = new CountDownLatch(1);
		private ODataException exception = null;

		public ODataException getException() {
			return this.exception;
		}

		public SyncMediaDownloadListener(ODataDownloadMediaSyncListener listener) {
			this.listener = listener;
		}

		@Override
		public void mediaDownloadStarted(final ODataDownloadMediaExecution requestExecution) {
			//Do nothing
		}

		/**
		 * Cache responses are ignored; only server responses reach the caller's listener.
		 */
		public void mediaDownloadCacheResponse(final ODataDownloadMediaExecution requestExecution, final ODataDownloadMediaResult result) {
			//Do nothing
		}

		@Override
		public void mediaDownloadServerResponse(final ODataDownloadMediaExecution requestExecution, final ODataDownloadMediaResult result) {
			listener.mediaDownloadServerResponse(result);
		}

		@Override
		public void mediaDownloadFailed(final ODataDownloadMediaExecution requestExecution, final ODataException exception) {
			// Written before the finished callback counts down the latch, so the waiting thread
			// sees it.
			this.exception = exception;
		}

		@Override
		public void mediaDownloadFinished(final ODataDownloadMediaExecution requestExecution) {
			latch.countDown();
		}

		public boolean waitForEnd(final long miliseconds) throws InterruptedException {
			return latch.await(miliseconds, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * This method schedules media resource download of the specified URL of the media resource on the server.
	 *
	 * @param url URL specifying the media resource on the server
	 * @param listener Listener to inform caller of the progress and completion of the request operation
	 * @return {@link com.sap.smp.client.odata.store.ODataDownloadMediaExecution ODataDownloadMediaExecution} object realizing request on the server
	 * @throws ODataException
	 */
	public ODataDownloadMediaExecution scheduleMediaDownload(URL url, ODataDownloadMediaListener listener)
			throws ODataException {
		// A new handler is created per download, sharing the store's conversation manager.
		MediaResourceHandler mediaResourceHandler = new MediaResourceHandler(conversationManager);
		return mediaResourceHandler.scheduleReadMediaResource(url, listener);
	}
}
