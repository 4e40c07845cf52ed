package com.sap.smp.client.odata.offline;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.impl.ODataErrorDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.offline.lodata.ChangeSet;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.LODataRequestErrorListener;
import com.sap.smp.client.odata.offline.lodata.LODataStoreListener;
import com.sap.smp.client.odata.offline.lodata.Manager;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.RequestBatch;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.RequestType;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.ResponseBatchItem;
import com.sap.smp.client.odata.offline.lodata.ResponseType;
import com.sap.smp.client.odata.offline.lodata.Store;
import com.sap.smp.client.odata.offline.lodata.StoreInfo;
import com.sap.smp.client.odata.offline.lodata.StoreNotification;
import com.sap.smp.client.odata.offline.lodata.StoreState;
import com.sap.smp.client.odata.offline.lodata.StructuralType;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;
import com.sap.smp.client.odata.store.ODataDownloadMediaListener;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataDownloadMediaSyncListener;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore;
import com.sap.smp.client.odata.store.ODataStoreAsync;
import com.sap.smp.client.odata.store.ODataStoreSync;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
* \~English
* This class is used to provide an offline enabled OData Store.
* 
* \~German
* Diese Klasse stellt einen Offline-fähigen OData Store bereit.
*/
public class ODataOfflineStore implements ODataStoreSync, ODataStoreAsync {
   

    // ODataOfflineStore is a wrapper around Manager, Store and related
    // LODataOffline objects. It converts between ODataRequest related
    // objects (e.g.: ODataRequestParamSingle) and their LODataOffline
    // equivalents (e.g.: RequestSingle).

    static {
        Log.d("shim", "loading shared libraries");
        try {
            if (System.getProperty("java.vm.name").indexOf("Dalvik") != -1) {
            }
            // UnsatisfiedLinkError is an Error, not an Exception, so a missing library is not
            // caught below and fails initialization of this class.
            System.loadLibrary("odataofflinejni");
        } catch(Exception ex) {
            Log.d("shim", ex.toString());
        }
        Log.d("shim", "loaded shared libraries");
    }


    /**
    * \~English
    * Perform global initialization before using the API.
    *
    * \~German
    * Führt die globale Initialisierung durch, bevor die API genutzt werden kann.
    */
    public static void globalInit() {
        Log.d("shim", "calling Manager.Init()");
        Manager.init();
        Log.d("shim", "returned from Manager.Init()");
    }

    /**
    * \~English
    * Perform a global finalization.
    *
    * \~German
    * Dies führt zur globalen Beendigung des Lebenszyklus.
    */
    public static void globalFini() {
        Log.d("shim", "calling Manager.Fini()");
        Manager.fini();
        Log.d("shim", "returned from Manager.Fini()");
    }

    /**
    * \~English
    * Remove a local store.
    *
    * \~German
    * Hiermit wird ein lokaler Store entfernt.
    *
    * @param context
    * \~English
    * The Android application context.
    *
    * \~German
    * Der Android Anwendungs-Kontext.
    *
    * @param options
    * \~English
    * Well defined ODataOfflineStoreOptions.
    *
    * \~German
    * Wohldefinierte ODataOfflineStoreOptions.
    */
    public static void removeStore(Context context, ODataOfflineStoreOptions options) throws ODataException {

        // Uses the same name and path defaults as setupStoreWithOptions, so the same options
        // locate the store that an open created. error and storeInfo are released in the finally
        // even when validation throws before they are used.
        LODataError error = new LODataError();
        StoreInfo storeInfo = new StoreInfo();
        String storeName; // only applies to local store
        String storePath;

        try {
            ODataOfflineLogger.setContext(context);

            if (options == null) {
                throw ODataOfflineException.createWithCode(MessageCode.SHIM_STORE_OPTIONS_NOT_PROVIDED);
            }

            // A null or empty name falls back to "localstore", and a null or empty path falls back
            // to the app's files directory, which needs a context.
            if ((options.storeName != null) && (options.storeName.isEmpty() == false)) {
                storeName = options.storeName;
            } else {
                storeName = ODataOfflineStore.DEFAULT_STORE_NAME;
            }

            if ((options.storePath != null) && (options.storePath.isEmpty() == false)) {
                storePath = options.storePath;
            } else {
                if (context != null) {
                    storePath = context.getFilesDir().toString();
                } else {
                    throw ODataOfflineException.createWithCode(MessageCode.ANDROID_CONTEXT_NOT_PROVIDED);
                }
            }

            storeInfo.setStoreName(storeName);
            storeInfo.setStorePath(storePath);

            Manager.dropStore(storeInfo, error);
            if (error.isOK() == false) {
                throw ODataOfflineException.createWithError(error);
            }

        } finally {
            error.fini();
            storeInfo.fini();
        }
    }


    /**
     * option decides whether the value counts as set, and loggedOption is what is written in its
     * place, which lets secret values be masked.
     */
    private void logOption(String name, String option, String loggedOption) {
        if (option != null) {
            ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.LOG_STORE_OPTION, name, loggedOption);
        } else {
            ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.LOG_STORE_OPTION_NOT_SET, name);
        }
    }

    private void logOption(String name, String option) {
        logOption(name, option, option);
    }

    /**
    * \~English
    * Create the shim object.
    *
    * \~German
    * Hierdurch wird das Shim-Objekt erstellt.
    */
    public ODataOfflineStore(Context context) {
        // initialize fields
        this.open.set(false);
        this.closed.set(false);
        this.context = context;
        ODataOfflineLogger.setContext(context);

        // The native libraries are looked up in the app's lib directory.
        if (context != null) {
            // For example, package "com.x.app" gives "/data/data/com.x.app/lib". This is set only
            // when a context is given.
            Manager.setLibraryLocation("/data/data/" + context.getPackageName() + "/" + "lib");
        }
    }



    private static final String DEFAULT_STORE_NAME = "localstore";

    /**
     * For example, storePath "/files" and name "localstore" give "/files/localstore.udb". A
     * missing file is what makes openStoreSync fetch authentication parameters before the first
     * open.
     */
    private boolean localStoreExists(StoreInfo storeInfo) {
        String file = storeInfo.getStorePath() + File.separator + storeInfo.getStoreName() + ".udb";
        File storeFile = new File(file);
        return storeFile.exists();
    }

    /**
     * Returns the first proxy the system selector picks for authURL, as stream parameters. For
     * example, a proxy at host "gw" on port 3128 gives "proxy_host=gw;proxy_port=3128;". With a
     * direct connection the result is an empty string, so nothing is added to the stream
     * parameters.
     */
    private String getSystemProxyStreamParms() {
    	URI uri = URI.create( authURL );

    	List<Proxy> proxylist = ProxySelector.getDefault().select( uri );
    	for(Proxy proxy : proxylist ) {
    		// NO_PROXY means a direct connection, so the search stops and no proxy parameters are
    		// sent.
    		if ( proxy == Proxy.NO_PROXY )
    			break;

    		SocketAddress address = proxy.address();
    		// Only socket addresses of type InetSocketAddress have a host and port to send. Other
    		// proxies are skipped.
    		if ( address instanceof InetSocketAddress ) {

    			InetSocketAddress inetAddress = (InetSocketAddress)address;
    			return String.format("proxy_host=%s;proxy_port=%d;", inetAddress.getHostName(), inetAddress.getPort() );
    		}
    	}

    	return "";
    }

    // This method should only be called by one thread at a time.
    private void setupStoreWithOptions(ODataOfflineStoreOptions offlineStoreOptions, StoreInfo storeInfo) throws ODataException {

        // Validates the options, creates the conversation and the native store, fills storeInfo
        // and computes authURL. It must run before getAuthParams and getSystemProxyStreamParms,
        // which use conversation and authURL. Only null options or a missing context throw. A
        // missing conversation manager or encryption key is only logged.
        String storeName; // only applies to local store
        String storePath;

        if (offlineStoreOptions == null) {
            throw ODataOfflineException.createWithCode(MessageCode.SHIM_STORE_OPTIONS_NOT_PROVIDED);
        }
        if (offlineStoreOptions.conversationManager == null) {
            ODataOfflineLogger.log(3, MessageCode.SHIM_CONV_MANAGER_NOT_PROVIDED);
        }
        if ((offlineStoreOptions.storeEncryptionKey == null) || (offlineStoreOptions.storeEncryptionKey.isEmpty())) {
            ODataOfflineLogger.log(3, MessageCode.ENCRYPT_KEY_NOT_PROVIDED);
        }

        // For the definingRequests in 'offlineStoreOptions' that were supplied as a plain Map (instead of by a DefiningRequest object),
        // we need to use addDefiningRequest() to add those definingRequests as DefiningRequest objects.
        for (String name : offlineStoreOptions.definingRequests.keySet()) {
            offlineStoreOptions.addDefiningRequest(name, offlineStoreOptions.definingRequests.get(name), false);
        }

        // A null manager is kept, and the retries in open, refresh and flush are then skipped.
        conversationManager = offlineStoreOptions.conversationManager;

        // Create a HTTPC conversation object to be used to make
        // HTTPC requests using the HTTPC library and conversation manager.
        conversation = new ODataOfflineHttpConversation(conversationManager);

        if ((offlineStoreOptions.storeName != null) && (offlineStoreOptions.storeName.isEmpty() == false)) {
            storeName = offlineStoreOptions.storeName;
        } else {
            storeName = DEFAULT_STORE_NAME;
        }

        if ((offlineStoreOptions.storePath != null) && (offlineStoreOptions.storePath.isEmpty() == false)) {
            storePath = offlineStoreOptions.storePath;
        } else {
            if (context != null) {
                storePath = context.getFilesDir().toString();
            } else {
                throw ODataOfflineException.createWithCode(MessageCode.ANDROID_CONTEXT_NOT_PROVIDED);
            }
        }

        // A fresh native store object is made on every open. openStoreSync replaces it again when
        // it retries.
        this.store = Manager.createStore();

        // log all options set on the OfflineStoreOptions
        logOption("serviceRoot", offlineStoreOptions.serviceRoot);
        logOption("storeName", storeName);
        logOption("storePath", storePath);
        // The key is never written to the log; only "***" is logged, or the not-set message when
        // it is null.
        logOption("storeEncryptionKey", offlineStoreOptions.storeEncryptionKey, "***");
        logOption("host", offlineStoreOptions.host);
        logOption("port", offlineStoreOptions.port);
        logOption("urlSuffix", offlineStoreOptions.urlSuffix);
        logOption("extraStreamParms", offlineStoreOptions.extraStreamParms);
        logOption("enableRepeatableRequests", (offlineStoreOptions.enableRepeatableRequests == true) ? "true" : "false");
        logOption("enableHTTPS", (offlineStoreOptions.enableHTTPS == true) ? "true" : "false");
        logOption("pageSize", String.valueOf(offlineStoreOptions.pageSize));
        for (DefiningRequest dr : offlineStoreOptions.getDefiningRequests()) {
            ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.LOG_DEFINING_REQUEST, dr.getName(), dr.getURL(), String.valueOf(dr.getRetrieveStreams()));
        }
        // Header and cookie values may carry credentials, so only their names are logged.
        for (String key : offlineStoreOptions.customHeaders.keySet()) {
            ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.LOG_CUSTOM_HEADER, key, "***");
        }
        for (String key : offlineStoreOptions.customCookies.keySet()) {
            ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.LOG_CUSTOM_COOKIE, key, "***");
        }

        // Optional fields of StoreInfo are only set when specified.
        if (offlineStoreOptions.serviceRoot != null) {
            storeInfo.setServiceRoot(offlineStoreOptions.serviceRoot);
        }
        if (offlineStoreOptions.storeEncryptionKey != null) {
            storeInfo.setStoreEncryptionKey(offlineStoreOptions.storeEncryptionKey);
        }
        if (offlineStoreOptions.host != null) {
            storeInfo.setHost(offlineStoreOptions.host);
        }
        if (offlineStoreOptions.urlSuffix != null) {
            storeInfo.setURLSuffix(offlineStoreOptions.urlSuffix);
        }
        if (offlineStoreOptions.extraStreamParms != null) {
            storeInfo.setExtraStreamParms(offlineStoreOptions.extraStreamParms);
        }

        // These options are required or are a boolean (it is required to set boolean values).
        storeInfo.setStoreName(storeName);
        storeInfo.setStorePath(storePath);
        // port must hold a decimal integer string. A null or non-numeric value throws
        // NumberFormatException, which is not an ODataException, so openStoreSync does not report
        // it to the listener.
        storeInfo.setPort(Integer.parseInt(offlineStoreOptions.port));
        storeInfo.setEnableHttps(offlineStoreOptions.enableHTTPS);

        storeInfo.setEnableRepeatableRequests(offlineStoreOptions.enableRepeatableRequests);
        storeInfo.setPageSize(offlineStoreOptions.pageSize);

        // The list type options require an LODataError to set; a single
        // LODataError is reused in all loops.
        LODataError error = new LODataError(); 
        try {
            for (DefiningRequest dr : offlineStoreOptions.getDefiningRequests()) {
                storeInfo.addDefiningRequest(dr.getName(), dr.getURL(), dr.getRetrieveStreams(), error);
                if (error.isOK() == false) {
                    throw ODataOfflineException.createWithError(error);
                }
            }

            // Each header or cookie is checked right after it is added, so the first rejected
            // entry stops the loop. Entries added before it stay in storeInfo.
            for (String key : offlineStoreOptions.customHeaders.keySet()) {
                storeInfo.addCustomHeader(key, offlineStoreOptions.customHeaders.get(key), error);
                if (error.isOK() == false) {
                    throw ODataOfflineException.createWithError(error);
                }
            }

            for (String key : offlineStoreOptions.customCookies.keySet()) {
                storeInfo.addCustomCookie(key, offlineStoreOptions.customCookies.get(key), error);
                if (error.isOK() == false) {
                    throw ODataOfflineException.createWithError(error);
                }
            }
        }
        finally {
            // Released even when a defining request, header or cookie is rejected.
            error.fini();
        }

        // normalize the url suffix
        if ((offlineStoreOptions.urlSuffix == null) || offlineStoreOptions.urlSuffix.equals("/"))
            offlineStoreOptions.urlSuffix = "";
        else if ( offlineStoreOptions.urlSuffix.length() > 0 ) {
	        // Only one trailing slash is removed before a leading slash is ensured. For example,
	        // "app/" becomes "/app", "/app" stays "/app", and "app//" becomes "/app/". The suffix
	        // was copied into storeInfo above before this step, so only authURL gets the
	        // normalized form. The caller's options object is changed in place.
	        if ( offlineStoreOptions.urlSuffix.endsWith("/") )
	        	offlineStoreOptions.urlSuffix = offlineStoreOptions.urlSuffix.substring(0, offlineStoreOptions.urlSuffix.length() - 1);
	
	        if ( ! offlineStoreOptions.urlSuffix.startsWith("/") )
	        	offlineStoreOptions.urlSuffix = "/" + offlineStoreOptions.urlSuffix;
        }

        // Generate authURL based on arguments
        String protocol;
        if (offlineStoreOptions.enableHTTPS) {
            protocol = "https";
        } else {
            protocol = "http";
        }
        String authFormat = "%s://%s:%s%s%s";
        authURL = String.format(authFormat,
            protocol, offlineStoreOptions.host, offlineStoreOptions.port, offlineStoreOptions.urlSuffix, "/MobiLink/ServletAsync");

    }// setupStoreWithOptions()

    private class OpenStoreWithOptionsThread extends Thread {
        ODataOfflineStoreOptions options;

        public OpenStoreWithOptionsThread(ODataOfflineStoreOptions options) {
            this.options = options;
        }

        @Override
        public void run() {
            try {
                ODataOfflineStore.this.openStoreSync(options);
            } catch(ODataException ex) {
                // failures are reported to the listener by openStoreSync
            }
        }
    }
    
    /**
    * \~English
    * Open the store asynchronously.
    * <p>
    * The store is opened on a separate thread as with <code>openStoreSync(offlineStoreOptions)</code>.
    * The <code>offlineStoreListener</code> must be set before this call; it receives the open callbacks.
    * <p>
    * @param offlineStoreOptions The ODataOfflineStoreOptions to be used for the open.
    *
    * @exception ODataException Thrown if no <code>offlineStoreListener</code> has been set.
    * 
    * \~German
    * Öffnet den Store asynchron.
    * <p>
    * Der Store wird wie bei <code>openStoreSync(offlineStoreOptions)</code> in einem separaten Prozess geöffnet.
    * Der <code>offlineStoreListener</code> muss vor diesem Aufruf gesetzt sein; er erhält die Rückmeldungen.
    * <p>
    * @param offlineStoreOptions Die zu verwendete ODataOfflineStoreOptions, um den Store zu öffnen.
    *
    * @exception ODataException Löst aus, wenn kein <code>offlineStoreListener</code> gesetzt wurde.
    */
    public void openStoreAsync(ODataOfflineStoreOptions offlineStoreOptions) throws ODataException {

        // Throw an exception if the listener has not been set.
        if (offlineStoreListener == null) {
            throw ODataOfflineException.createWithCode(MessageCode.JAVA_SHIM_MISSING_STORE_DELEGATE);
        }

        // Each call starts a new thread and returns at once. Errors reach the listener through
        // openStoreSync, which is why a listener is required.
        OpenStoreWithOptionsThread openOpt =
            new OpenStoreWithOptionsThread(offlineStoreOptions);
        openOpt.start();
    }
    /**
    * \~English
    * Open the store and do nothing else.
    * <p>
    * This requires the <code>offlineStoreListener</code> to have been set for the <code>ODataOfflineStore</code> prior to this call
    * in order for it to receive the <code>offlineStoreOpenFailed</code> (if the open was not successful) or the
    * <code>offlineStoreOpenFinished</code> (regardless of if the open succeeded or failed) callbacks.
    *
    * @param offlineStoreOptions The ODataOfflineStoreOptions to be used for the open.
    *
    * @exception ODataException Thrown on any open failure condition preventing a successful synchronous open.
    * 
    * \~German
    * Öffnet den Store.
     *
     * Dies erfordert daß der <code>offlineStoreListener</code> für diese <code>ODataOfflineStore</code> vor diesem
     * Aufruf gesetzt ist, um sowohl die Rückmeldungen <code>offlineStoreOpenFailed</code> (falls das öffnen nicht
     * erfolgreich war) als auch <code>offlineStoreOpenFinished</code> (unabhängig ob das öffnen erfolgreich war
     * oder nicht) zu erhalten.
    *
    * @param offlineStoreOptions Die zu verwendete ODataOfflineStoreOptions zum Öffnen des Stores.
    *
    * @exception ODataException Löst aus, falls ein synchrones Öffnen nicht erfolgreich verarbeitet wurde.
    */
    public void openStoreSync(ODataOfflineStoreOptions offlineStoreOptions)
            throws ODataException {

        // Opens the native store under the object monitor and the write lock, then reads $metadata
        // and only then sets open. Every outcome ends with offlineStoreOpenFinished when a
        // listener is set. On failure, offlineStoreOpenFailed comes first and the exception is
        // rethrown. If closeStore runs during the open, the listener sees state Closed and this
        // method returns without an exception. Exceptions other than ODataException skip the
        // listener callbacks, but the finally still releases error and storeInfo.
        LODataError error = new LODataError();
        StoreInfo storeInfo = new StoreInfo();
        boolean retried = false;
        RequestSingle request = null;
        Response response = null;

        ODataException exception = null;

        // One Callbacks object serves as both the request error listener and the store listener
        // for this open. It forwards the native callbacks to this instance.
        Callbacks callbacks = new Callbacks(this);

        ODataOfflineLogger.log(android.util.Log.INFO, "Version: " + libraryVersion());

        ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.OPENING_STORE);

        try {
            synchronized (this) {

                // Both checks run under the object monitor, so two concurrent opens run one after
                // the other and the second fails with STORE_ALREADY_OPEN if the first succeeded.
                if(open.get()) {
                   throw ODataOfflineException.createWithCode(MessageCode.STORE_ALREADY_OPEN);
                }

                if (this.closed.get()) {
                   throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
                }

                // Called inside the synchronized block, which keeps to its one-thread-at-a-time
                // rule.
                setupStoreWithOptions(offlineStoreOptions, storeInfo);

                // if local store file doesn't exist, we need to grab authentication parameters
                // for potential OAuth
                if (!localStoreExists(storeInfo)) {
                    // When the local file already exists, the first attempt uses the cached
                    // authStreamParms, which are empty on a new instance, until a network failure
                    // forces a fetch.
                    getAuthParams(false);
                }

                ODataOfflineE2ETrace e2eTrace = ODataOfflineE2ETrace.startTrace(context);

                try {
                    // The write lock waits until requests holding the read lock have finished.
                    rwl.writeLock().lock();
    
                    // On a network error with a conversation manager, refresh the
                    // authentication parameters and retry the open once.
                    while (true) {
                        // Rebuilt on every attempt so a retry sends the refreshed authStreamParms
                        // and the current system proxy. The order is proxy parameters, then trace
                        // headers, then authentication parameters.
                        String streamParams = this.getSystemProxyStreamParms() + e2eTrace.getTraceHeaders() + authStreamParms;
                        store.open(storeInfo, streamParams, callbacks, callbacks, error);
                        // closeStore neither takes the object monitor nor waits for the write lock
                        // before setting closed, so the flag can flip while store.open runs.
                        // Checking it right after open ends this call before metadata is read from
                        // a store that closeStore is about to finalize.
                        if (this.closed.get()) {
                            // The store was closed while it was being opened.
                            ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.STORE_STATE_CLOSED);
                            if (offlineStoreListener != null) {
                                offlineStoreListener.offlineStoreStateChanged(this, ODataOfflineStoreState.ODataOfflineStoreClosed);
                                offlineStoreListener.offlineStoreOpenFinished(this);
                            }
                            // On this path open stays false, metadata is not read and no exception
                            // is thrown. The finally blocks still release the write lock, end the
                            // trace and release error and storeInfo.
                            return;
                        }
                        
                        if (error.isOK()) {
                            break;
                        }
                        
                        // A failed native store is closed and finalized here on every failure, so
                        // the retry needs the new store created below. Assigning it to the field
                        // while the write lock is held keeps readers from seeing it half set up.
                        store.close(null);
                        store.fini(null);
                        ODataException openException = ODataOfflineException.createWithError(error);
                        // At most one retry, and only for a network error when a conversation
                        // manager was supplied. The retry first forces fresh authentication stream
                        // parameters. A second network failure, or any other error, is thrown.
                        if (openException instanceof ODataNetworkException && retried == false && conversationManager != null) {
                            // set up retry
                            retried = true;
                            getAuthParams(true);
                            // The same LODataError is reused for the next attempt, so it is
                            // cleared to keep the earlier failure from showing up as the result of
                            // the retry.
                            error.clear();
                            store = Manager.createStore();
                            continue;
                        } else {
                            // if no retry needed, or retry didn't take, finish
                            e2eTrace.requestFailed();
                            throw openException;
                        }
                    }
                } finally {
                    rwl.writeLock().unlock();
                    e2eTrace.endTrace("Open");
                }

                // on success, read metadata, set up shim meta data objects, and set open flag true
                String metadataDocument;
                try {

                    // The metadata read happens after the write lock is released but still inside
                    // the object monitor. The open flag is not yet set, so public request methods
                    // still reject calls during this read.
                    request = new RequestSingle();
                    request.init("/$metadata", Method.GET);
                    response = store.executeRequest(request);
                    if (response.getResponseType() == ResponseType.ERR) {
                        throw ODataOfflineException.createWithError(response.getError());
                    }
                    metadataDocument = response.getMetadataDocument();
                } catch (ODataException ex) {
                    // The native open succeeded but its metadata cannot be read, so the store and
                    // conversation are released before a later open creates new ones.
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    rwl.writeLock().lock();
                    try {
                        store.close(null);
                        store.fini(null);
                        store = null;
                        if (conversation != null) {
                            conversation.fini();
                            conversation = null;
                        }
                    } finally {
                        rwl.writeLock().unlock();
                    }
                    throw ex;
                } finally {
                    if (response != null)
                        response.close();
                    // request is always assigned before anything in this try can throw, so it is
                    // non-null here.
                    request.fini();
                }
                this.metadata = ODataOfflineShimConverter.convertToShimMetadata(store.getEdm(), metadataDocument);
                // Set last, so a failed metadata read leaves the store not open even though the
                // native open succeeded.
                this.open.set(true);

            } // synchronized (this)
        } // try
        catch (ODataException ex) {
            // Only ODataException is captured, so it can go to the listener first and be rethrown
            // after the native objects are released.
            exception = ex;
        }
        finally
        {
            error.fini(); // finished with this object in this method
            storeInfo.fini(); // finished with this object in this method
        }

        // if open had failed callback
        if (exception != null) {
            // Failed comes before Finished, matching the order documented for openStoreSync.
            if (offlineStoreListener != null) {
                offlineStoreListener.offlineStoreOpenFailed(this, exception);
                offlineStoreListener.offlineStoreOpenFinished(this);
            }
            throw exception;
        }

        // The Open state is sent from here rather than from storeOpenStateChanged, which
        // suppresses OPEN, so the listener gets it once and only after metadata is loaded.
        if (offlineStoreListener != null && this.open.get() && !this.closed.get()) {
            offlineStoreListener.offlineStoreStateChanged(this, ODataOfflineStoreState.ODataOfflineStoreOpen);
        }

        // Handle any notifications set by the store and call notification callbacks
        if ((this.notifications & StoreNotification.PENDING_REFRESH.getValue()) != 0) {
            // Both notifications can be sent for the same open, and they come before
            // offlineStoreOpenFinished.
            ODataOfflineLogger.log(3, MessageCode.HAS_PENDING_REFRESH);
            if (offlineStoreListener != null) {
                offlineStoreListener.offlineStoreNotification(this, ODataOfflineStoreNotification.ODataOfflineStorePendingRefresh);
            }
        }
        if ((this.notifications & StoreNotification.PENDING_FLUSH.getValue()) != 0) {
            ODataOfflineLogger.log(3, MessageCode.HAS_PENDING_FLUSH);
            if (offlineStoreListener != null) {
                offlineStoreListener.offlineStoreNotification(this, ODataOfflineStoreNotification.ODataOfflineStorePendingFlush);
            }
        }

        // Issue the open finished callback to complete the open sequence.
        if (offlineStoreListener != null) {
            offlineStoreListener.offlineStoreOpenFinished(this);
        }

    } // openStoreSync()



    /**
    * \~English
    * Close the store.
    * <p>
    * @exception ODataException Thrown if the store could not be closed.
    * 
    * \~German
    * Schließt den Store.
    * <p>
    * @exception ODataException Löst aus, wenn der Store nicht geschlossen werden konnte.
    */
    public void closeStore() 
            throws ODataException {
        // Marks the instance closed first and permanently. A second call throws
        // STORE_PREVIOUSLY_CLOSED, and openStoreSync refuses this instance afterwards. Calling it
        // on an instance that was never opened only sets the flags.
        LODataError error = new LODataError();
        try {
            ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.CLOSING_STORE);

            // Before anything, check to see if the store was already closed.
            if (this.closed.get()) {
                throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
            }

            this.closed.set(true); // Regardless of below close/fini status, mark the store as closed.
            this.open.set(false);

            if (store != null) {
                // store.close is called before the write lock is taken, so it reaches a store
                // whose open in openStoreSync is still running and holding that lock. fini then
                // waits for the lock, which openStoreSync releases after it sees the closed flag.
                // Moving close inside the lock would make it wait for the whole open.
                store.close(error);
                // fini waits for running requests holding the read lock
                rwl.writeLock().lock();
                try {
                    // fini waits for the write lock, so requests and scheduled refreshes or
                    // flushes that hold the read lock finish before the store is released.
                    store.fini(null);
                    // The conversation is released only after running refreshes, flushes and
                    // opens, which may still fetch authentication parameters, have finished.
                    if (conversation != null) {
                        conversation.fini();
                        conversation = null;
                    }
                } finally {
                    rwl.writeLock().unlock();
                }
                // A close error is reported after the store has been released.
                if (error.isOK() == false) {
                    // A close error is thrown only after fini has run, so the native store is
                    // released either way.
                    throw ODataOfflineException.createWithError(error);
                }
                store = null;
            }

            // If we have a conversation without a native store, delete it.
            if (conversation != null) {
                // closed is already true at this point, so refresh and flush, which use the
                // conversation, fail their closed check instead.
                conversation.fini();
                conversation = null;
            }
        }
        finally {
            error.fini(); // finished with this object in this method
        }
    }



    private void getAuthParams(boolean forceExpire) {

        // An empty or null cache fetches new parameters. forceExpire replaces cached ones after a
        // network failure. The conversation must already exist, which setupStoreWithOptions
        // guarantees.
        if ( forceExpire || this.authStreamParms == null || this.authStreamParms.length() == 0) {
        	// fetch fresh auth stream parameters
        	authStreamParms = conversation.getAuthStreamParams(authURL);
        }
    }


    /**
    * \~English
    * Register a stream request.
    *
    * \~German
    * Abonniert einen Weiterleitungs-Aufruf.
    *
    * @param name
    * \~English
    * Name of URL used to initiate registration.
    *
    * \~German
    * Der reservierte Name von der URL um die Anmeldung zu initiieren.
    *
    * @param url
    * \~English
    * The url to use for registration.
    *
    * \~German
    * Die zu verwendende URL für die Registrierung.
    *
    * @exception ODataException Thrown on failure during registration.
    */
    public void registerStreamRequest(String name, String url) throws ODataException {
        // The state checks run before the read lock is taken. If closeStore begins after them, the
        // read lock still keeps fini from running until this call returns.
        ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.REGISTERING_STREAM_REQUEST, name, url);

        if (closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (!open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }

        LODataError error = new LODataError();
        rwl.readLock().lock();
        try
        {
            store.registerStreamRequest(name, url, error);
            if (error.isOK() == false) {
                throw ODataOfflineException.createWithError(error);
            }
        }
        finally
        {
            // The nested finally releases the read lock even if releasing the error object throws.
            try
            {
                error.fini();
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
    }

    /**
    * \~English
    * Unregister a stream request.
    *
    * \~German
    * Meldet einen Weiterleitungs-Aufruf ab.
    *
    * @param name
    * \~English
    * Name of URL used to initiate registration
    *
    * \~German
    * Der reservierte Name von der URL um die Anmeldung zu initiieren.
    *
    * @exception ODataException Thrown on failure during unregistration.
    */
    public void unregisterStreamRequest(String name) throws ODataException {
        // Same checks and lock pattern as registerStreamRequest.
        ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.UNREGISTERING_STREAM_REQUEST, name);

        if (closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (!open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }

        LODataError error = new LODataError();
        rwl.readLock().lock();
        try
        {
            store.unregisterStreamRequest(name, error);
            if (error.isOK() == false) {
                throw ODataOfflineException.createWithError(error);
            }
        }
        finally
        {
            try
            {
                error.fini();
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
    }

    /**
    * \~English
    * Refresh data from the server.
    *
    * \~German
    * Aktualisiert die Daten vom Server.
    *
    * @exception ODataException Thrown on failure during refresh.
    */
    public void refresh() throws ODataException {
        // Passes a null subset to the native refresh.
        refresh(null);
    }

    /**
    * \~English
    * Refresh data based on subset name given.
    *
    * \~German
    * Aktualisiert die Daten anhand des übergebenen Subsets.
    *
    * @param subset
    * \~English
    * Name of subset to refresh data on
    *
    * \~German
    * Name des Subsets, welches aktualisiert werden soll.
    *
    * @exception ODataException Thrown on failure during refresh.
    */
    public void refresh(String subset) throws ODataException {
        // Refreshes under the read lock, so closeStore cannot finalize the store during the call.
        // The closed check comes before the open check, so a closed store reports
        // STORE_PREVIOUSLY_CLOSED, not STORE_NOT_OPEN. On a network error with a conversation
        // manager, it refreshes the authentication parameters once and retries.
        boolean retried = false;
        ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.REFRESHING_STORE);

        ODataException odataEx;

        if (closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (!open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }

        getAuthParams(false);

        ODataOfflineE2ETrace e2eTrace = ODataOfflineE2ETrace.startTrace(context);
        
        LODataError error = new LODataError();
        rwl.readLock().lock();
        try
        {
            while (true) {
	            // Rebuilt each attempt so the retry uses the forced authentication parameters.
	            String streamParams = this.getSystemProxyStreamParms() + e2eTrace.getTraceHeaders() + authStreamParms;
	            store.refresh(subset, streamParams, error);
	            if (error.isOK()) break;
	
	            odataEx = ODataOfflineException.createWithError(error);
	            if (odataEx instanceof ODataNetworkException && retried == false && conversationManager != null) {
	                retried = true;
	                getAuthParams(true);
	                // Cleared so the next isOK check reflects only the retry.
	                error.clear();
	            } else {         
	                e2eTrace.requestFailed();
	                throw odataEx;
	            }
            }
        }
        finally {
            try
            {
                error.fini();
            }
            finally {
                rwl.readLock().unlock();
                // The trace ends on both success and failure. requestFailed is marked only on the
                // final failure.
                e2eTrace.endTrace("Refresh");
            }
        }

        ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.FINISHED_REFRESHING_STORE);
    }


    private class ExecuteRefreshThread extends Thread {
        private String subset;
        private ODataOfflineStoreRefreshListener listener;
        public ExecuteRefreshThread(String trefreshSubset,
                ODataOfflineStoreRefreshListener trefreshListener) {
            subset = trefreshSubset;
            listener = trefreshListener;
        }

        @Override
        public void run() {
            // The read lock keeps the store from being finalized while refreshing.
            rwl.readLock().lock();
            try
            {
                // The listener is optional.
                if (listener != null) {
                    listener.offlineStoreRefreshStarted(ODataOfflineStore.this);
                }
                if (subset == null) {
                    // refresh takes the read lock again on this thread. The lock is reentrant, so
                    // a thread that already holds the read lock can acquire it again.
                    ODataOfflineStore.this.refresh();
                } else {
                    ODataOfflineStore.this.refresh(subset);
                }
                if (listener != null) {
                    listener.offlineStoreRefreshSucceeded(ODataOfflineStore.this);
                }
            } catch (ODataException e) {
                if (listener != null) {
                    listener.offlineStoreRefreshFailed(ODataOfflineStore.this, e);
                }
           } finally {
                rwl.readLock().unlock();
            }
            // Called after the lock is released, whether the refresh succeeded or failed.
            if (listener != null) {
                listener.offlineStoreRefreshFinished(ODataOfflineStore.this);
            }
        }
    }

    /**
    * \~English
    * Schedule the refresh data from the server.
    *
    * \~German
    * Plant die Daten vom Server abzurufen.
    *
    * @param listener
    * \~English
    * This refresh listener object shall get status on its callback.
    *
    * \~German
    * Dieses Aktualisierung Listener Objekt stellt seinen Status mittels einem Callback, zur Verfügung.
    *
    * @exception ODataException Thrown on failure during refresh.
    */
    public void scheduleRefresh(ODataOfflineStoreRefreshListener listener)
            throws ODataException {
        // No state checks run here, so this never throws them. A closed or unopened store reaches
        // the listener as offlineStoreRefreshFailed.
        ExecuteRefreshThread refreshThread =
            new ExecuteRefreshThread(null, listener);
        refreshThread.start();
        return;
    }

    /**
    * \~English
    * Schedule the refresh data from the server.
    *
    * \~German
    * Plant die Daten vom Server abzurufen.
    *
    * @param subset
    * \~English
    * Name of subset to refresh data on
    *
    * \~German
    * Name des Subsets, welches aktualisiert werden soll.
    *
    * @param listener
    * \~English
    * This refresh listener object shall get status on its callback.
    *
    * \~German
    * Dieses Aktualisierung Listener Objekt stellt seinen Status mittels einem Callback, zur Verfügung.
    *
    * @exception ODataException Thrown on failure during refresh.
    */
    public void scheduleRefresh(String subset,
            ODataOfflineStoreRefreshListener listener) throws ODataException {
        ExecuteRefreshThread refreshThread =
            new ExecuteRefreshThread(subset, listener);
        refreshThread.start();
        return;
    }

    private class ExecuteFlushQueuedRequestsThread extends Thread {
        private ODataOfflineStoreFlushListener listener;
        public ExecuteFlushQueuedRequestsThread(
                ODataOfflineStoreFlushListener tflushListener) {
            listener = tflushListener;
        }

        @Override
        public void run() {
            // The read lock keeps the store from being finalized while flushing.
            rwl.readLock().lock();
            try
            {
                // The listener is optional.
                if (listener != null) {
                    listener.offlineStoreFlushStarted(ODataOfflineStore.this);
                }
                // flushQueuedRequests takes the read lock again on this thread, which the
                // reentrant lock allows.
                ODataOfflineStore.this.flushQueuedRequests();
                if (listener != null) {
                    listener.offlineStoreFlushSucceeded(ODataOfflineStore.this);
                }
            } catch (ODataException e) {
                if (listener != null) {
                    listener.offlineStoreFlushFailed(ODataOfflineStore.this, e);
                }
            } finally {
                rwl.readLock().unlock();
            }
            if (listener != null) {
                listener.offlineStoreFlushFinished(ODataOfflineStore.this);
            }
        }
    }

    /**
    * \~English
    * Flush all queued requests of the store.
    *
    * \~German
    * Leert alle in der Warteschlange stehenden Anfragen im Store.
    *
    * @exception ODataException Thrown on failure.
    */
    public void flushQueuedRequests() throws ODataException {
        // Same flow as refresh: closed, then open checks, read lock, and one retry with forced
        // authentication parameters after a network error when a conversation manager exists.
        boolean retried = false;
        ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.FLUSHING_QUEUED_REQUESTS);

        ODataException odataEx;

        if (closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (!open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }

        getAuthParams(false);

        ODataOfflineE2ETrace e2eTrace = ODataOfflineE2ETrace.startTrace(context);
    
        LODataError error = new LODataError();
        rwl.readLock().lock();
        try
        {
            while(true) {
	            String streamParams = this.getSystemProxyStreamParms() + e2eTrace.getTraceHeaders() + authStreamParms;
	            store.flushQueuedRequests(streamParams, error);
	            if (error.isOK()) break;
	
	            odataEx = ODataOfflineException.createWithError(error);
	            if (odataEx instanceof ODataNetworkException && retried == false && conversationManager != null) {
	                retried = true;
	                getAuthParams(true);
	                error.clear();
	            } else {            
	                e2eTrace.requestFailed();
	                throw odataEx;
	            }
	        }
        }
        finally {
            try
            {
                error.fini();
            }
            finally {
                rwl.readLock().unlock();
                e2eTrace.endTrace("Flush");
            }
        }

        ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.FINISHED_FLUSH);
    }


    /**
    * \~English
    * Schedule flush all queued requests to the store.
    *
    * \~German
    * Leert alle in der Warteschlange stehenden Anfragen im Store.
    *
    * @param listener
    * \~English
    * This flush listener object shall get status on its callback.
    *
    * \~German
    * Dieses Flush-Listener-Objekt meldet seinen Status über einen Callback.
    *
    * @exception ODataException Thrown on failure during flush.
    */
    public void scheduleFlushQueuedRequests(
            ODataOfflineStoreFlushListener listener) throws ODataException{
        // No state checks here. A closed or unopened store reaches the listener as
        // offlineStoreFlushFailed.
        ExecuteFlushQueuedRequestsThread flushThread =
            new ExecuteFlushQueuedRequestsThread(listener);
        flushThread.start();
        return;
    }

    /**
    * \~English
    * Returns the current library version.
    *
    * \~German
    * Liefert die aktuelle Bibliotheksversion zurück.
    *
    * @return
    * \~English
    * The library version.
    *
    * \~German
    * Die Bibliotheksversion.
    */
    public static String libraryVersion() {
        return Manager.getLibraryVersion();
    }

    /**
     * Must be set before openStoreSync or openStoreAsync to receive the open callbacks.
     * openStoreAsync rejects a null listener.
     */
    public void setOfflineStoreListener(ODataOfflineStoreListener offlineStoreListener) {
        this.offlineStoreListener = offlineStoreListener;
    }

    public ODataOfflineStoreListener getOfflineStoreListener() {
        return offlineStoreListener;
    }

    /**
     * Failed queued requests are reported only if a listener is set at the moment the native store
     * reports them.
     */
    public void setRequestErrorListener(ODataOfflineStoreRequestErrorListener offlineStoreRequestErrorListener) {
        this.offlineStoreRequestErrorListener = offlineStoreRequestErrorListener;
    }

    public ODataOfflineStoreRequestErrorListener getRequestErrorListener() {
        return offlineStoreRequestErrorListener;
    }

    // Forwards a state change of the native store to the store listener.
    void storeOpenStateChanged(StoreState state) {
        // Without a store listener, native state changes are neither logged nor forwarded.
        if (offlineStoreListener != null) {
            MessageCode code;
            ODataOfflineStoreState offlineState;
            boolean notifyListener = true;
            switch (state) {
                case OPENING:
                    code = MessageCode.STORE_STATE_OPENING;
                    offlineState = ODataOfflineStoreState.ODataOfflineStoreOpening;
                    break;
                case INITIALIZING:
                    code = MessageCode.STORE_STATE_INITIALIZING;
                    offlineState = ODataOfflineStoreState.ODataOfflineStoreInitializing;
                    break;
                case POPULATING:
                    code = MessageCode.STORE_STATE_POPULATING;
                    offlineState = ODataOfflineStoreState.ODataOfflineStorePopulating;
                    break;
                case DOWNLOADING:
                    code = MessageCode.STORE_STATE_DOWNLOADING;
                    offlineState = ODataOfflineStoreState.ODataOfflineStoreDownloading;
                    break;
                case OPEN:
                    code = MessageCode.STORE_STATE_OPEN;
                    offlineState = ODataOfflineStoreState.ODataOfflineStoreOpen;
                    notifyListener = false;
                    break;
                case ERR:
                    code = MessageCode.STORE_STATE_ERROR;
                    offlineState = ODataOfflineStoreState.ODataOfflineStoreClosed;
                    notifyListener = false;
                    break;
                default:
                    // The assert fires only when assertions are enabled. Otherwise an unknown
                    // state is logged as an error state and not forwarded.
                    assert(false);
                    code = MessageCode.STORE_STATE_ERROR;
                    offlineState = ODataOfflineStoreState.ODataOfflineStoreClosed;
                    notifyListener = false;
                    break;
            }
            ODataOfflineLogger.log(android.util.Log.INFO, code);
            // The open and error states are reported by openStoreSync.
            if (notifyListener) {
                offlineStoreListener.offlineStoreStateChanged(this, offlineState);
            }
        }
    }

    void storeNotification(StoreNotification notification) {
        // This may run during store.open, before openStoreSync reads the bits afterwards.
        notifications |= notification.getValue();
    }

    void requestFailed(ODataRequestExecution requestExecution, ODataException exception) {
        // Without an error listener the failure is not logged here either.
        if (offlineStoreRequestErrorListener != null) {
            ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.CALLING_REQUEST_FAILED_DELEGATE,
                    requestExecution.getRequest().getCustomTag());
            offlineStoreRequestErrorListener.offlineStoreRequestFailed(this, requestExecution, exception);
        }
    }

    // Member variables:


    private Context context;
    private HttpConversationManager conversationManager;  

    /**
     * Set only after the native open and the $metadata read both succeed, and cleared by
     * closeStore.
     */
    private AtomicBoolean open = new AtomicBoolean();
    /**
     * Once true it is never reset in this class, so a closed instance cannot be reopened and a new
     * ODataOfflineStore is needed.
     */
    private AtomicBoolean closed = new AtomicBoolean();

    private ODataOfflineHttpConversation conversation;
    private Store store;
    private ODataMetadata metadata;


    /**
     * Set by setupStoreWithOptions. getSystemProxyStreamParms and getAuthParams need it, so they
     * work only after an open has got that far.
     */
    private String     authURL = null;
    /**
     * Starts empty so the first getAuthParams call fetches parameters. It keeps its value between
     * calls until a forced refresh replaces it.
     */
    private String     authStreamParms = "";


    /**
     * A bit mask that storeNotification only ever ORs into. openStoreSync reads it after the open
     * to issue the pending refresh and flush notifications.
     */
    private int notifications = 0;


    // Pointers to "application" callback delegates
    private ODataOfflineStoreListener             offlineStoreListener;
    private ODataOfflineStoreRequestErrorListener offlineStoreRequestErrorListener;

    /**
     * Request methods take the read lock so many can run together. openStoreSync and the fini in
     * closeStore take the write lock, so a store is never opened or finalized while a request is
     * using it.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();


    // Forwards the callbacks of the native store to the offline store.
    private static class Callbacks implements LODataRequestErrorListener, LODataStoreListener {
        /**
         * Holds a strong reference to the store for as long as the native side keeps this object.
         */
        private ODataOfflineStore offlineStore;
        public Callbacks(ODataOfflineStore offlineStore) {
            this.offlineStore = offlineStore;
        }

        @Override
        public void requestFailed(ModifyRequestFailure failure) {
            ODataOfflineRequestExecution offlineRequestExecution = null;
            ODataResponseSingle responseSingle = null;
            ODataException exception;

            // extract more detailed error information from the request failure
            String errorCode = failure.getErrorCode();
            String errorMessage = failure.getErrorMessage();
            String errorDetails = failure.getInnerError();

            // These asserts describe the expected input, a typed modify request with status 300 or
            // above, and are active only with assertions enabled.
            assert(failure.getRequestType() != RequestType.NOT_SET);
            assert(failure.getResponseCode() >= 300);

            // Null native strings become empty strings, so the PRODUCER_ERROR message always gets
            // three values.
            errorCode = (errorCode == null) ? "" : errorCode;
            errorMessage = (errorMessage == null) ? "" : errorMessage;
            errorDetails = (errorDetails == null) ? "" : errorDetails;
            // The exception is built even when no error listener is set, but it is only passed on
            // when one is.
            exception = ODataOfflineException.createWithCode(MessageCode.PRODUCER_ERROR, errorCode, errorMessage, errorDetails);

            // package failed request details into response for external (application) consumption
            if (offlineStore.offlineStoreRequestErrorListener != null) {
                String customTag = failure.getCustomTag();

                // The failed request is rebuilt from the failure details with mode, URL and custom
                // tag only. No payload is attached to it.
                ODataRequestParamSingleDefaultImpl docRequest = new ODataRequestParamSingleDefaultImpl();
                docRequest.setMode(modifyRequestTypeToMode(failure.getRequestType()));
                docRequest.setResourcePath(failure.getRequestURL());
                // the failed payload is not bound to this response
                docRequest.setPayload(null);
                docRequest.setCustomTag(customTag);

                // The response carries the failure's own HTTP status code and custom tag, so the
                // listener can match it to the request it issued.
                responseSingle = ODataOfflineRequestConverter.createResponseWithCode(
                        failure.getResponseCode(), null, ODataPayload.Type.None, customTag, null, null);

                offlineRequestExecution = new ODataOfflineRequestExecution( docRequest );
                offlineRequestExecution.setStatus( ODataRequestExecution.Status.Error );
                offlineRequestExecution.setResponse( responseSingle );
                offlineStore.requestFailed(offlineRequestExecution, exception);
            }
        }

        @Override
        public void storeOpenStateChanged(StoreState state) {
            offlineStore.storeOpenStateChanged(state);
        }

        @Override
        public void storeNotification(StoreNotification notification) {
            offlineStore.storeNotification(notification);
        }

        // Maps the type of a failed modify request to its request mode.
        private ODataRequestParamSingle.Mode modifyRequestTypeToMode(RequestType rtype) {
            // Create, Update, Patch and Delete are chosen by the HTTP verb of the native request
            // type. Link and media variants map the same way as entity ones.
            switch (rtype) {
                case POST_ENTITY_TYPE:
                case POST_AND_LINK_ENTITY_TYPE:
                case POST_LINKS:
                case POST_MEDIA_STREAM:
                case POST_AND_LINK_MEDIA_STREAM:
                    return ODataRequestParamSingle.Mode.Create;

                case PUT_ENTITY_TYPE:
                case PUT_ENTITY_TYPE_PROPERTY:
                case PUT_VALUE:
                case PUT_COMPLEX_TYPE_PROPERTY:
                case PUT_LINK:
                case PUT_MEDIA_STREAM:
                  return ODataRequestParamSingle.Mode.Update;

                case PATCH_ENTITY_TYPE:
                case PATCH_ENTITY_TYPE_PROPERTY:
                case PATCH_VALUE:
                case PATCH_COMPLEX_TYPE_PROPERTY:
                case PATCH_LINK:
                  return ODataRequestParamSingle.Mode.Patch;

                case DELETE_ENTITY_TYPE:
                case DELETE_VALUE:
                case DELETE_LINK:
                case DELETE_MEDIA_ENTITY_VIA_VALUE:
                  return ODataRequestParamSingle.Mode.Delete;

                // Any unmapped type, including NOT_SET, is reported as Read when assertions are
                // disabled.
                default:
                  assert(false);
                  return ODataRequestParamSingle.Mode.Read;
            }
        }

    }

    private ODataRequestParamSingleDefaultImpl commonCreateRead(Map<String,String> customHeaders, String resourcePath) {
        // Builds a Read request with the given path and no payload. The caller passes it on to
        // executeRequest.
        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();

        // Set the values
        requestSingle.setMode(ODataRequestParamSingle.Mode.Read);
        requestSingle.setResourcePath(resourcePath);
        requestSingle.setPayload(null);
        addCustomHeaders(requestSingle, customHeaders);

        return requestSingle;
    }

    // Copies the caller's per-request headers onto the request; prepareRequestSingle sends them.
    private static void addCustomHeaders(ODataRequestParamSingleDefaultImpl requestSingle, Map<String,String> customHeaders) {
        if (customHeaders != null) {
            requestSingle.getCustomHeaders().putAll(customHeaders);
        }
    }

    @Override
    public ODataEntity allocateProperties(ODataEntity entity, ODataStore.PropMode propMode) throws ODataException {
        // Fills the entity's own property map and returns the same entity object. The entity type
        // must be known to the open store, otherwise the native lookup error is thrown.
        LODataError error;
        EntityType entityType = null;

        ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.ALLOCATING_PROPERTIES, (null == entity) ? "null" : entity.getEntityType());

        if (closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (!open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }
        if (null == entity) {
            throw ODataOfflineException.createWithCode(MessageCode.SHIM_ALLOCATE_PROPS_ENT_MISSING);
        }

        error = new LODataError();
        rwl.readLock().lock();
        try
        {
            // Use the metadata of the entity type to allocate the properties.
            entityType = store.getEntityTypeByName(entity.getEntityType(), error);
            if (!error.isOK()) {
                throw ODataOfflineException.createWithError(error);
            }
            allocatePropertiesOfType(entityType, entity.getProperties(), propMode);
        }
        finally
        {
            // The read lock is released before the error object, so the unlock runs even if fini
            // throws.
            rwl.readLock().unlock();
            error.fini();
        }

        return entity;
    }

    private void allocatePropertiesOfType(StructuralType structuralType, ODataPropMap props, ODataStore.PropMode propMode) {

        // Adds an empty property for each member selected by propMode and recurses into complex
        // members with the same mode. For example, with Mandatory on a type with non-nullable ID,
        // nullable Name and non-nullable complex Address holding nullable Street and non-nullable
        // City, the result is ID and Address with only City inside. A nullable complex member is
        // skipped as a whole under Mandatory, whatever its own members are.
        boolean excluded = false;

        for (Property property : structuralType.getProperties()) {
            switch(propMode) {
                case Keys:
                    // Keys selects key properties only, Mandatory selects non-nullable ones,
                    // Optional selects nullable ones and All selects everything.
                    excluded = !property.isKeyProperty();
                    break;
                case Mandatory:
                    excluded = property.isNullable();
                    break;
                case Optional:
                    excluded = !property.isNullable();
                    break;
                case All:
                    excluded = false;
                    break;
                default:
                    assert(false);
                    excluded = true;
                    break;
            }
            if (excluded) {
                continue;
            }

            String name = property.getName();
            props.put(name, new ODataPropertyDefaultImpl(name));
        }

        for (ComplexTypeProperty property : structuralType.getComplexTypeProperties()) {
            switch(propMode) {
                case Keys:
                    // Complex type properties are never allocated as keys.
                    excluded = true;
                    break;
                case Mandatory:
                    excluded = property.isNullable();
                    break;
                case Optional:
                    excluded = !property.isNullable();
                    break;
                case All:
                    excluded = false;
                    break;
                default:
                    break;
            }
            if (excluded) {
                continue;
            }

            String name = property.getName();
            // Each complex property gets its own nested map, and the recursion fills that map
            // rather than the parent one.
            ODataPropMapDefaultImpl nameProps = new ODataPropMapDefaultImpl();
            props.put(name, new ODataPropertyDefaultImpl(name, nameProps));
            // Now allocate the properties of the complex type.
            allocatePropertiesOfType(property.getComplexType(), nameProps, propMode);
        }
    }



    /**
     * Same closed, then open order as the other calls. The native queue is read under the read
     * lock.
     */
    public boolean getRequestQueueIsEmpty() throws ODataException {
        if (true == this.closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (false == this.open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }

        LODataError error = new LODataError();
        rwl.readLock().lock();
        try
        {
            boolean isEmpty = store.getRequestQueueIsEmpty(error);
            if (error.isOK() == false)
            {
                throw ODataOfflineException.createWithError(error);
            }
    
            return (isEmpty);
        }
        finally
        {
            rwl.readLock().unlock();
            error.fini();
        }
    }



    @Override
    public ODataMetadata getMetadata() {

        // Null until openStoreSync succeeds. closeStore does not clear it.
        return metadata;
    }

    @Override
    public ODataEntity allocateNavigationProperties(ODataEntity entity) throws ODataException {
        // Adds one empty navigation property, with no path and no content, for each navigation
        // property of the entity's type, and returns the same entity.
        LODataError error;
        EntityType entityType = null;

        ODataOfflineLogger.log(android.util.Log.INFO, MessageCode.ALLOCATING_NAV_PROPERTIES, (null == entity) ? "null" : entity.getEntityType());

        if (closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (!open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }
        if (null == entity) {
            throw ODataOfflineException.createWithCode(MessageCode.SHIM_ALLOCATE_PROPS_ENT_MISSING);
        }

        error = new LODataError();
        rwl.readLock().lock();
        try
        {
            // Use the metadata of the entity type to allocate the navigation properties.
            entityType = store.getEntityTypeByName(entity.getEntityType(), error);
            if (!error.isOK()) {
                throw ODataOfflineException.createWithError(error);
            }

            ODataNavigationProperty navProperty;
    		for( NavigationProperty property : entityType.getNavigationProperties() ) {

    			navProperty = new ODataNavigationPropertyDefaultImpl();
    			navProperty.setAssociationResourcePath( null );
    			navProperty.setNavigationContent(  null );

    			entity.setNavigationProperty( property.getName(),  navProperty );
    		}
        }
        finally
        {
           rwl.readLock().unlock();
           error.fini();
        }

        return entity;
    }


    @Override
    public String determineEntityType(String resourcePath) throws ODataException {
    	// Resolves the path to its entity set and returns the name of that set's entity type.
    	// determineEntitySet returns the set name itself from the same lookup.
    	EntitySet entitySet = null;
        LODataError error;

        if (closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (!open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }

        error = new LODataError();
        rwl.readLock().lock();
        try
        {
            entitySet = store.getEntitySetFromURL(resourcePath, error);
            if (!error.isOK()) {
                throw ODataOfflineException.createWithError(error);
            }

            // Namespace-qualified, as ODataEntity.getEntityType() and the metadata keys are.
            return entitySet.getEntityType().getNamespace().getName() + "." + entitySet.getEntityType().getName();
        }
        finally
        {
            rwl.readLock().unlock();
            error.fini();
        }
    }

    @Override
    public String determineEntitySet(String resourcePath) throws ODataException {
    	EntitySet entitySet = null;
        LODataError error;

        if (closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (!open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }

        error = new LODataError();
        rwl.readLock().lock();
        try
        {
            entitySet = store.getEntitySetFromURL(resourcePath, error);
            if (!error.isOK()) {
                throw ODataOfflineException.createWithError(error);
            }

            return entitySet.getName();
        }
        finally
        {
           rwl.readLock().unlock();
           error.fini();
        }
    }

    @Override
    public ODataPayload.Type determineODataType(String resourcePath, ODataRequestParamSingle.Mode mode) throws ODataException {
         // The mode is converted to an HTTP method because the payload type of a URL depends on
         // the operation.
         PayloadType type = null;
         LODataError error;
         Method method = Method.NOT_SET;

         if (closed.get()) {
             throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
         }
         if (!open.get()) {
             throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
         }

         error = new LODataError();
         rwl.readLock().lock();
         try
         {
            method = ODataOfflineRequestConverter.convertModeToMethod(mode);

            type = store.getPayloadTypeFromURL(resourcePath, method, error);
            if (!error.isOK()) {
                throw ODataOfflineException.createWithError(error);
            }
         }
         finally
         {
             rwl.readLock().unlock();
             error.fini();
         }
         switch (type) {
         // Primitive and complex properties both map to Property. The caller has to tell them
         // apart by other means.
         case COMPLEX_TYPE_PROPERTY:
         case ENTITY_TYPE_PROPERTY:
             return ODataPayload.Type.Property;
         case ENTITY:
             return ODataPayload.Type.Entity;
         case EMPTY:
             return ODataPayload.Type.None;
         case STREAM:
             return ODataPayload.Type.MediaResource;
         case VALUE:
             return ODataPayload.Type.Raw;
         case LINK:
             return ODataPayload.Type.Link;
         default:
             assert(false);
             return ODataPayload.Type.None;
         }
     }

    private ODataDownloadMediaResult executeReadStreamRequest(URL uri) throws ODataException {
        // The read lock is held for the whole native call, so closeStore cannot finalize the store
        // during it. Only a MEDIA_STREAM response is accepted. Any other response type is closed
        // and reported as WRONG_METHOD_FOR_STREAM_READ, and an ERR response is thrown with its
        // native error.
        ODataRequestParamSingleDefaultImpl requestSingle = null;
        RequestSingle request;
        Response response = null;
        ODataDownloadMediaResult result = null;

        if (closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (!open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }

        request = new RequestSingle();
        rwl.readLock().lock();
        try
        {
            // No custom headers are passed for a stream read.
            requestSingle = commonCreateRead(null, uri.toString());
            try {

                prepareRequestSingle(requestSingle, request);
                response = store.executeRequest(request);
                assert(response != null);
                if (response.getResponseType() == ResponseType.ERR) {
                    throw ODataOfflineException.createWithError(response.getError());
                }

                // Only media stream responses can be read with this method.
                if (response.getResponseType() != ResponseType.MEDIA_STREAM) {
                    // Reached only for responses that are neither ERR nor a media stream.
                    throw ODataOfflineException.createWithCode(MessageCode.WRONG_METHOD_FOR_STREAM_READ);
                }
                result = ODataOfflineRequestConverter.convertStreamResponse(response);
            } finally {
                // A converted stream response stays open for the result.
                if (response != null && response.getResponseType() == ResponseType.MEDIA_STREAM) {
                    // A stream response is closed here only when conversion did not produce a
                    // result. Once convertStreamResponse returns, the response is left open
                    // because the returned result is built from it.
                    if (result == null) {
                        response.close();
                    }
                } else if (response != null) {
                    response.close();
                }
            }
        } finally {
            request.fini();
            rwl.readLock().unlock();
        }
        return result;
    }

    @Override
    // executeRequest() executes a single or batch request; failures are returned as an error response.
    public ODataResponse executeRequest(ODataRequestParam request) throws ODataException {
        // The closed and open checks throw directly. Any ODataException raised while executing the
        // single or batch request is instead turned into an error response, so callers must check
        // the payload type as well as catch.
        ODataRequestParamSingle requestSingle = null;
        ODataRequestParamBatch requestBatch   = null;
        ODataResponse          response =  null;

        if (true == this.closed.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_PREVIOUSLY_CLOSED);
        }
        if (false == this.open.get()) {
            throw ODataOfflineException.createWithCode(MessageCode.STORE_NOT_OPEN);
        }

        rwl.readLock().lock();
        try
        {
            // Test if the request is a single or batch and execute that type.
            if (request instanceof ODataRequestParamSingle) {
                requestSingle = (ODataRequestParamSingle)request;
                response = executeRequestSingle(requestSingle);
            } else if (request instanceof ODataRequestParamBatch) {
                requestBatch = (ODataRequestParamBatch)request;
                response     = executeRequestBatch(requestBatch);
            // Else, throw exception if the request is neither
            } else {
                throw ODataOfflineException.createWithCode(MessageCode.SHIM_UNKNOWN_REQUEST_OBJECT);
            }
        } catch (ODataException exception) {
            String code    = String.valueOf(((ODataOfflineException)exception.getCause()).getCode());
            String message = ((ODataOfflineException)exception.getCause()).getMessage();
            HashMap<ODataResponse.Headers, String> kvMap= new HashMap<ODataResponse.Headers, String>();
            ODataErrorDefaultImpl responsePayload = null;
            // Every converted failure gets status code 400, whatever the underlying error was. The
            // offline error code and message go into the ODataError payload instead.
            kvMap.put( ODataResponse.Headers.Code, "400");

            // Create a new error ODataError object from the ODataException object.
            responsePayload = new ODataErrorDefaultImpl( code, message );

            // The response keeps the request's custom tag so an asynchronous caller can match the
            // error to its request.
            response = new ODataResponseSingleDefaultImpl(ODataPayload.Type.Error, responsePayload, kvMap, (null == request) ? null : request.getCustomTag() );
        } finally {
            rwl.readLock().unlock();
        }
        return response;
    }

    private ODataResponse executeRequestSingle(ODataRequestParamSingle request) throws ODataException {
        // The native request is released in the finally, whether preparation, execution or
        // conversion fails.
        RequestSingle requestSingle = new RequestSingle();
        ODataResponseSingle responseSingle = null;
        Response response = null;

        try {
            // Setup the request with all correct values.
            prepareRequestSingle(request, requestSingle);
            response = store.executeRequest(requestSingle);
            assert(response != null);

            if (response.getResponseType() == ResponseType.ERR) {
                // An ERR response is only logged at level 2 and is still converted and returned,
                // so the failure reaches the caller as the converted response rather than as an
                // exception.
                ODataOfflineLogger.log(2, response.getError().getReason() );
            }

            // Convert the Response object to and return an ODataResponseSingle
            responseSingle = ODataOfflineRequestConverter.convertResponse(response, metadata, store.getServiceRoot());

        } finally {
            // The native response is closed right after conversion, so the converted response must
            // not depend on it staying open.
            if (response != null)
                response.close();
            requestSingle.fini();
        }
        return responseSingle;
    }

    private ODataResponse executeRequestBatch(ODataRequestParamBatch requestBatch) throws ODataException {
        // Builds one native batch from the caller's batch, executes it, and converts each item
        // back in order. A null batch entry gives INVALID_BATCH_OBJECT. A null change set entry
        // fails the instanceof test and gives INVALID_CHANGESET_OBJECT. An error on the batch as a
        // whole is thrown, while per-item errors stay inside the item responses.
        RequestBatch requestOLBatch;
        ResponseBatch responseOLBatch = null;

        ODataRequestBatchItem requestBatchItem = null;

        String serviceRoot;
        // Read once so every converted item uses the same service root.
        serviceRoot = store.getServiceRoot();

        // ODataRequestParamBatch contains ODataRequestParamSingle and ODataRequestChangeSet objects.
        // ODataRequestChangeSet's themselves contain ODataRequestParamSingle objects.

        if (null == requestBatch) {
            throw ODataOfflineException.createWithCode(MessageCode.SHIM_MISSING_REQUEST);
        }

        requestOLBatch = new RequestBatch();
        try {
            for (int index = 0; index < requestBatch.size(); index++) {
                requestBatchItem = requestBatch.get(index);
                if (requestBatchItem instanceof ODataRequestParamSingle) {
                    // Iterate through the batch. If a single (object of type ODataRequestParamSingle), then perform the following:
                    RequestSingle queryOperand = requestOLBatch.createQueryOperation();
                    prepareRequestSingle((ODataRequestParamSingle)requestBatchItem, queryOperand);
                }// Iterate through the batch. If a changeset (object of type ODataRequestChangeSet), then perform the following:
                else if (requestBatchItem instanceof ODataRequestChangeSet) {
                    ChangeSet shimChangeSet = null;
    
                    ODataRequestChangeSet requestChangeSet = (ODataRequestChangeSet)requestBatchItem;
                    shimChangeSet = requestOLBatch.createChangeSet();
                    for (int i = 0; i < requestChangeSet.size(); i++) {
                        // We iterate through the changeset items as if they're all singles (with type ODataRequestParamSingle)
                        ODataRequestParamSingle requestChangeSetOp = null;
                        requestChangeSetOp = requestChangeSet.get(i);
                        if (requestChangeSetOp instanceof ODataRequestParamSingle) {
                            prepareRequestSingle(requestChangeSetOp, shimChangeSet.createOperation());
                        } else {
                            throw ODataOfflineException.createWithCode(MessageCode.INVALID_CHANGESET_OBJECT);
                        }
                    }
                } else {
                    throw ODataOfflineException.createWithCode(MessageCode.INVALID_BATCH_OBJECT);
                }
            }

            // Iterate through the batch custom headers (a Map) for headers and add those to the RequestBatch.
            Map<String, String> theHeaders = requestBatch.getCustomHeaders();
            // Batch-level headers go on the batch itself. Headers of each single were already
            // copied by prepareRequestSingle.
            if (theHeaders != null) {
                LODataError error = new LODataError();
                try {
                    for (Map.Entry<String, String> entry : theHeaders.entrySet()) {
                        requestOLBatch.setHeader(entry.getKey(), entry.getValue(), error);
                        if (error.isOK() == false) {
                            throw ODataOfflineException.createWithError(error);
                        }
                    }
                } finally {
                    error.fini();
                }
            }
    
            responseOLBatch = store.executeBatchRequest(requestOLBatch);
            assert(responseOLBatch != null);
            // Convert the ResponseBatch object's items into the Response objects of the ODataResponseBatch object.
            try {
                if (responseOLBatch.getError() != null) {
                    throw ODataOfflineException.createWithError(responseOLBatch.getError());
                }
    
                assert(responseOLBatch != null);
                List<ODataResponseBatchItem> responses = new LinkedList<ODataResponseBatchItem>();
                for (ResponseBatchItem item : responseOLBatch.getItems()) {
                    switch(item.getBatchItemType()) {
                    case CHANGESET:
                        List<ODataResponseSingle> changeSetResponses = new LinkedList<ODataResponseSingle>();
                        for (Response olResponse : item.getChangeSetResponse().getResponses()) {
                            changeSetResponses.add(ODataOfflineRequestConverter.convertResponse(olResponse, metadata, serviceRoot));
                        }
                        responses.add(new ODataResponseChangeSetDefaultImpl(changeSetResponses));
                        break;
                    case SINGLE:
                        responses.add(ODataOfflineRequestConverter.convertResponse(item.getResponse(), metadata, serviceRoot));
                        break;
                    // Items of any other type are dropped, so the returned list can be shorter
                    // than the request batch.
                    default:
                        break;
                    }
                }
    
                // Package the responses in an ODataResponseBatch with the batch status code.
                HashMap<ODataResponse.Headers, String> kvMap = new HashMap<ODataResponse.Headers, String>();
                // The batch status code is stored as a decimal string under the Code header, for
                // example 202 becomes "202".
                kvMap.put(ODataResponse.Headers.Code, String.valueOf(responseOLBatch.getStatusCode()));
    
                return new ODataResponseBatchDefaultImpl(responses, kvMap, requestBatch.getCustomTag() );
    
            } finally {
                if (responseOLBatch != null) {
                    // Closed in every case, including a batch-level error, after all items have
                    // been converted.
                    responseOLBatch.close();
                }
            }
        } finally {
            requestOLBatch.fini();
        }

    }

    private void prepareRequestSingle(ODataRequestParamSingle requestSingle, RequestSingle requestOLsingle) throws ODataException {
        // Converts one caller request into the given native request, which may be standalone, a
        // batch query or a change set operation. It throws on a null request, a missing or unknown
        // mode, or a missing or unsupported payload.
        ODataPayload payload = null;

        if (null == requestSingle) {
            throw ODataOfflineException.createWithCode(MessageCode.SHIM_MISSING_REQUEST);
        }
        if (null == requestSingle.getMode()) {
            throw ODataOfflineException.createWithCode(MessageCode.REQUEST_MODE_MISSING);
        }
        // convert the request mode to the low-level RequestSingle
        switch (requestSingle.getMode()) {
        // If the "mode" is a "read request":
        //    Assign resource path to "read request"
        case Read:
            ODataOfflineRequestConverter.convertReadRequest(requestSingle, requestOLsingle);
            break;
    
        // If the "mode" is "remove request" for a particular entity type:
        //    Assign resource path to "remove request"
        case Delete:
            payload = requestSingle.getPayload();
            
            // A delete sends no payload. An entity payload is used only as a source for the ETag.
            requestOLsingle.init( requestSingle.getResourcePath(), Method.DEL );

            if ((payload != null) && (payload instanceof ODataEntity)) {
                // Only set the ETag value if it wasn't already set by the caller.
                if (requestSingle.getEtag() == null) {
                    // The caller's request object is changed here, so the entity's ETag stays on
                    // it after the call. An ETag set by the caller wins.
                    requestSingle.setEtag(((ODataEntity)payload).getEtag());
                }
            }
            break;
        // If the "mode" is a put, patch or post:
        //    Assign resource path to "put/post request";
        case Patch:
        case Update:
        case Create:
            // Payload (ODataEntity, link, or ODataMedia) is in requestSingle
    
            payload = requestSingle.getPayload();
            // Create, Update and Patch all need a payload. Its class then picks the converter:
            // entity, link or upload media. Any other payload class gives INVALID_PAYLOAD_TYPE.
            if ( payload == null ) {
                throw ODataOfflineException.createWithCode(MessageCode.MISSING_PAYLOAD);
            }
    
            if (payload instanceof ODataEntity) {
                ODataOfflineRequestConverter.convertModifyEntityRequest(requestSingle, requestOLsingle, store);
            } else if (payload instanceof ODataLink ) {
                // Need to prepare the request for this link
                ODataOfflineRequestConverter.convertModifyRelationshipRequest(requestSingle, requestOLsingle);
            } else if (payload instanceof ODataUploadMedia) {
                ODataOfflineRequestConverter.convertModifyMediaStream(requestSingle, requestOLsingle, store);
            } else {
                throw ODataOfflineException.createWithCode(MessageCode.INVALID_PAYLOAD_TYPE);
            }
            break;
        default:
            assert false;
            throw ODataOfflineException.createWithCode(MessageCode.REQUEST_MODE_MISSING);
        }
        // Copy the custom headers of the request to the RequestSingle.
    
        Map<String, String> theHeaders = requestSingle.getCustomHeaders();
        // Headers are checked one at a time, and the first rejected header stops the request from
        // being prepared.
        if (theHeaders != null) {
            LODataError error = new LODataError();
            try {
                for (Map.Entry<String, String> entry : theHeaders.entrySet()) {
                    requestOLsingle.setHeader(entry.getKey(), entry.getValue(), error);
                    if (error.isOK() == false) {
                        throw ODataOfflineException.createWithError(error);
                    }
                }
            } finally {
                error.fini();
            }
        }
    
        String contentID = null;
        contentID = requestSingle.getContentID();
        // Content-ID and If-Match are set after the custom headers have been copied.
        if ( null != contentID ) {
           requestOLsingle.setHeader("Content-ID", contentID, null );
        }
    
        String theCustomTag = null;
        theCustomTag = requestSingle.getCustomTag();
        if ( null !=  theCustomTag ) {
           requestOLsingle.setCustomTag(theCustomTag);
        }
    
        String theEtag = null;
        theEtag = requestSingle.getEtag();
        // The ETag becomes the If-Match header, so the native request is conditional on it. For
        // deletes it may come from the entity payload set above.
        if ( null !=  theEtag ) {
           requestOLsingle.setHeader("If-Match", theEtag, null);
        }
    
    
        return;
    }


    /**
    * \~English
    * Call a function on the store.
    * <p>
    * Functions are not supported by the offline store.
    *
    * \~German
    * Ruft eine Funktion im Store auf.
    * <p>
    * Funktionen werden vom Offline Store nicht unterstützt.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the function response.
    *
    * \~German
    * Gibt die Funktionsantwort zurück.
    *
    * @exception ODataException Thrown on execution exception.
    */
    @Override
    public ODataResponseSingle executeFunction(String resourcePath, Map<String, String> customHeaders) throws ODataException {
         // The offline store does not support functions, so this always throws.
         throw ODataOfflineException.createWithCode(MessageCode.REQUEST_TYPE_NOT_SUPPORTED);
    }


    /**
    * \~English
    * Retrieve the entity set at the specified resource path.
    *
    * \~German
    * Ruft den Entitäten-Bestand in dem angegebenen Ressourcenpfad auf.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the function response.
    *
    * \~German
    * Gibt die Funktionsantwort zurück.
    *
    * @exception ODataException Thrown on retrieval exception.
    */
    @Override
    public ODataResponseSingle executeReadEntitySet(String resourcePath, Map<String, String> customHeaders) throws ODataException {

        // A single request yields an ODataResponseSingle from executeRequest on both the success
        // and error paths, so the cast matches.
        ODataResponseSingle response =
        (ODataResponseSingle)executeRequest(commonCreateRead(customHeaders, resourcePath));
        return response;
    }

    /**
    * \~English
    * Retrieve a link set at the specified resource path.
    *
    * \~German
    * Ruft einen Verknüpfungsbestand in dem angegebenen Ressourcenpfad auf.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the link information.
    *
    * \~German
    * Gibt die Verknüpfungsinformationen zurück.
    *
    * @exception ODataException Thrown on retrieval exception.
    */
    @Override
    public ODataResponseSingle executeReadLinkSet(String resourcePath, Map<String, String> customHeaders) throws ODataException {

        ODataResponseSingle response =
        (ODataResponseSingle)executeRequest(commonCreateRead(customHeaders, resourcePath));
        return response;
    }

    /**
    * \~English
    * Retrieve a link at the specified resource path.
    *
    * \~German
    * Ruft eine Verknüpfung in dem angegebenen Ressourcenpfad auf.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the link information.
    *
    * \~German
    * Gibt die Verknüpfungsinformationen zurück.
    *
    * @exception ODataException Thrown on retrieval exception.
    */
    @Override
    public ODataResponseSingle executeReadLink(String resourcePath, Map<String, String> customHeaders) throws ODataException {

        ODataResponseSingle response =
        (ODataResponseSingle)executeRequest(commonCreateRead(customHeaders, resourcePath));
        return response;
    }

    /**
    * \~English
    * Retrieve a primitive property at the specified resource path.
    *
    * \~German
    * Ruft ein primitive Eigenschaft in dem angegebenen Ressourcenpfad auf.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the function response.
    *
    * \~German
    * Gibt die Funktionsantwort zurück.
    *
    * @exception ODataException Thrown on retrieval exception.
    */
    @Override
    public ODataResponseSingle executeReadPropertyPrimitive(String resourcePath, Map<String, String> customHeaders) throws ODataException {

        ODataResponseSingle response =
        (ODataResponseSingle)executeRequest(commonCreateRead(customHeaders, resourcePath));
        return response;
    }

    /**
    * \~English
    * Retrieve a raw property at the specified resource path.
    *
    * \~German
    * Ruft eine unveränderte Eigenschaft in dem angegebenen Ressourcenpfad auf.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the function response.
    *
    * \~German
    * Gibt die Funktionsantwort zurück.
    *
    * @exception ODataException Thrown on retrieval exception.
    */
    @Override
    public ODataResponseSingle executeReadPropertyRaw(String resourcePath, Map<String, String> customHeaders) throws ODataException {

        ODataResponseSingle response =
        (ODataResponseSingle)executeRequest(commonCreateRead(customHeaders, resourcePath));
        return response;
    }

    /**
    * \~English
    * Retrieve a complex property at the specified resource path.
    *
    * \~German
    * Ruft eine komplexe Eigenschaft von dem angegebenen Ressourcenpfad auf.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the function response.
    *
    * \~German
    * Gibt die Funktionsantwort zurück.
    *
    * @exception ODataException Thrown on retrieval exception.
    */
    @Override
    public ODataResponseSingle executeReadPropertyComplex(String resourcePath, Map<String, String> customHeaders) throws ODataException {

        ODataResponseSingle response =
        (ODataResponseSingle)executeRequest(commonCreateRead(customHeaders, resourcePath));
        return response;
    }

    /**
    * \~English
    * Retrieve an entity at the specified resource path.
    *
    * \~German
    * Ruft eine Entität in dem angegebenen Ressourcenpfad auf.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the entity information.
    *
    * \~German
    * Gibt die Entitätsinformationen zurück.
    *
    * @exception ODataException Thrown on retrieval exception.
    */
    @Override
    public ODataResponseSingle executeReadEntity(String resourcePath, Map<String, String> customHeaders) throws ODataException {

        ODataResponseSingle response =
        (ODataResponseSingle)executeRequest(commonCreateRead(customHeaders, resourcePath));
        return response;
    }

    /**
    * \~English
    * Retrieve the specified entity at its reference resource path.
    *
    * \~German
    * Ruft die spezielle Entität in ihrem Referenz-Ressourcenpfad auf.
    *
    * @param entity
    * \~English
    * The entity provided the resource path reference.
    *
    * \~German
    * Die Entität, welche einen Ressourcenpfad-Verweis bereitstellt.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the entity response.
    *
    * \~German
    * Gibt die Entitätsantwort zurück.
    *
    * @exception ODataException Thrown on retrieval exception.
    */
    @Override
    public ODataResponseSingle executeReadEntity(ODataEntity entity, Map<String, String> customHeaders) throws ODataException {

        // Reads use the entity's resource path, while update, patch and delete use its edit
        // resource path.
        ODataResponseSingle response =
        (ODataResponseSingle)executeRequest(commonCreateRead(customHeaders, entity.getResourcePath()));
        return response;
    }

    /**
    * \~English
    * Create a new entity.
    *
    * \~German
    * Erstellt eine neue Entität.
    *
    * @param entity
    * \~English
    * The source entity to create.
    *
    * \~German
    * Die Quell-Entität, welche zu erstellen ist.
    *
    * @param resourcePath
    * \~English
    * The resource path to use.
    *
    * \~German
    * Der Ressourcenpfad, welcher verwendet werden kann.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the entity response.
    *
    * \~German
    * Gibt die Entitätsantwort zurück.
    *
    * @exception ODataException Thrown on create exception.
    */
    @Override
    public ODataResponseSingle executeCreateEntity(ODataEntity entity, String resourcePath, Map<String, String> customHeaders) throws ODataException {

        // Unlike update and patch, create takes the target path from the caller because the new
        // entity has no edit path yet.
        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();
        addCustomHeaders(requestSingle, customHeaders);

        requestSingle.setResourcePath(resourcePath);
        requestSingle.setMode(ODataRequestParamSingle.Mode.Create);

        requestSingle.setPayload(entity);

        ODataResponseSingle responseSingle =
            (ODataResponseSingle)executeRequest(requestSingle);

        return responseSingle;
    }

    /**
    * \~English
    * update an entity.
    *
    * \~German
    * Aktualisiert eine Entität.
    *
    * @param entity
    * \~English
    * The source entity to update.
    *
    * \~German
    * Die Quell-Entität, welche zu aktualisieren ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the entity response.
    *
    * \~German
    * Gibt die Entitätsantwort zurück.
    *
    * @exception ODataException Thrown on update exception.
    */
    @Override
    public ODataResponseSingle executeUpdateEntity(ODataEntity entity, Map<String, String> customHeaders) throws ODataException {

        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();
        addCustomHeaders(requestSingle, customHeaders);

        requestSingle.setMode(ODataRequestParamSingle.Mode.Update);
        requestSingle.setResourcePath(entity.getEditResourcePath());

        requestSingle.setPayload(entity);

        ODataResponseSingle responseSingle =
            (ODataResponseSingle)executeRequest(requestSingle);

        return responseSingle;
    }

    /**
    * \~English
    * Update the specified entity with partial data.
    *
    * \~German
    * Aktualisiert die angegebene Entität mit den anteilig enthaltenen Daten.
    *
    * @param entity
    * \~English
    * The source entity to update.
    *
    * \~German
    * Die Quell-Entität, welche zu aktualisieren ist.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the entity response.
    *
    * \~German
    * Gibt die Entitätsantwort zurück.
    *
    * @exception ODataException Thrown on update exception.
    */
    @Override
    public ODataResponseSingle executePatchEntity(ODataEntity entity, Map<String, String> customHeaders) throws ODataException {

        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();
        addCustomHeaders(requestSingle, customHeaders);

        requestSingle.setMode(ODataRequestParamSingle.Mode.Patch);
        requestSingle.setResourcePath(entity.getEditResourcePath());

        requestSingle.setPayload(entity);

        ODataResponseSingle responseSingle =
            (ODataResponseSingle)executeRequest(requestSingle);

        return responseSingle;
    }

    /**
    * \~English
    * Delete the specified entity at its resource path.
    *
    * \~German
    * Löscht die spezielle Entität in ihrem Ressorcenpfad.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param entityTag
    * \~English
    * The entity tag for conflict resolution.
    *
    * \~German
    * Das Entitäts-Tag für die Lösung von Konflikten.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the delete response.
    *
    * \~German
    * Gibt die Antwort auf die Löschung zurück.
    *
    * @exception ODataException Thrown on delete exception.
    */
    @Override
    public ODataResponseSingle executeDeleteEntity(String resourcePath, String entityTag, Map<String, String> customHeaders) throws ODataException {

        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();
        addCustomHeaders(requestSingle, customHeaders);

        // The ETag comes only from entityTag here, because the payload is null and so no entity
        // can supply one.
        requestSingle.setEtag(entityTag);
        requestSingle.setMode(ODataRequestParamSingle.Mode.Delete);
        requestSingle.setResourcePath(resourcePath);

        requestSingle.setPayload(null);

        ODataResponseSingle responseSingle =
            (ODataResponseSingle)executeRequest(requestSingle);

        return responseSingle;
    }

    /**
    * \~English
    * Delete the specified entity at its resource path.
    *
    * \~German
    * Löscht die spezielle Entität in ihrem Ressorcenpfad.
    *
    * @param entity
    * \~English
    * The entity to delete.
    *
    * \~German
    * Die zu löschende Entität.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the delete response.
    *
    * \~German
    * Gibt die Antwort auf die Löschung zurück.
    *
    * @exception ODataException Thrown on delete exception.
    */
    @Override
    public ODataResponseSingle executeDeleteEntity(ODataEntity entity, Map<String, String> customHeaders) throws ODataException {
        // The edit path and the ETag are both taken from the entity, so the entity must have been
        // read with its ETag for the If-Match header to be sent.
        String editResPath = entity.getEditResourcePath();
        String etag        = entity.getEtag();

        return (this.executeDeleteEntity(editResPath, etag, customHeaders));

    }


    private class ExecuteRequestThread extends Thread {
        /**
         * Runs one request on its own thread and reports progress to the optional listener. A
         * batch always ends Complete, even when some of its items hold errors.
         */
        private ODataRequestListener     listener;
        private ODataOfflineRequestExecution exec;
        private ODataRequestParam             rparam;

        public ExecuteRequestThread(ODataOfflineRequestExecution   texec,
                                    ODataRequestParam                  trparam,
                                    ODataRequestListener  tlistener) {
            exec     = texec;
            rparam   = trparam;
            listener = tlistener;
        }

        @Override
        public void run() {

            // The closed and open checks and any conversion failure run on this thread, not in the
            // schedule method that started it. Execution errors reach the listener as
            // requestFailed with the response attached. State errors reach it with the thrown
            // exception and no response.
            ODataResponse response = null;

            try {

                // 1: setStatus(InProgress) - Status update indicating request is being processed
                exec.setStatus(ODataRequestExecution.Status.InProgress);

                // called when the store has started a request in a separate thread
                if (null != listener) {
                    listener.requestStarted( exec );
                }

                // 2: fetch response through executeRequest method
                response = ODataOfflineStore.this.executeRequest(rparam);

                // 3: setResponse(response)
                exec.setResponse( response );

                // A single response with an error payload counts as a failed request.
                if ( response.isBatch() == true || ((ODataResponseSingle)response).getPayloadType() != ODataPayload.Type.Error ) {
                    // 4a: Exec Set Status(.Complete)
                    exec.setStatus(ODataRequestExecution.Status.Complete);
                    // called when the store has completed performing a request by
                    // successfully receiving and parsing a response from the server
                    // (which may or may not contain OData level errors).
                    if(null != listener) {
                        listener.requestServerResponse( exec );
                    }
                } else {
                    // 4b: Else exec Set Status(.Error) and pass along this exception
                    exec.setStatus( ODataRequestExecution.Status.Error );
                    // called when the store has failed to complete the requested response.
                    if(null != listener) {
                        listener.requestFailed( exec,
                                                ODataOfflineException.createWithCode( MessageCode.REQUEST_FAILED_SEE_RESPONSE ) );
                    }
                }
            } catch (ODataException e) {

                // 4b: Else exec Set Status(.Error) and pass along this exception
                exec.setStatus( ODataRequestExecution.Status.Error );
                // called when the store has failed to complete the requested response.
                if(null != listener) {
                    // The execution status is Error and no response was set, because
                    // executeRequest threw before returning one.
                    listener.requestFailed( exec,
                                            e );
                }
            } // catch

            // 5: called once a request from this execution unit is completed.  Perform the requestFinished callback
            if(null != listener) {
                // Called after the success or failure callback in both cases, so a listener can
                // use it as the single end-of-request signal.
                listener.requestFinished( exec );
            }
            return;
        }


    }

    private class ExecuteMediaDownloadThread extends Thread {
        private ODataDownloadMediaListener                 listener;
        private ODataOfflineDownloadMediaExecution         exec;

        public ExecuteMediaDownloadThread(ODataOfflineDownloadMediaExecution   texec,
                ODataDownloadMediaListener                           tlistener) {
            exec     = texec;
            listener = tlistener;
        }

        @Override
        public void run() {

            // Status goes InProgress, then Success or Error, then Complete. mediaDownloadFinished
            // is called after either outcome. The closed and open checks run on this thread and
            // arrive as mediaDownloadFailed.
            ODataDownloadMediaResult result = null;

            try {
                exec.setStatus(ODataDownloadMediaExecution.Status.InProgress);
                // called when the store has started a request in a separate thread
                if (null != listener) {
                    listener.mediaDownloadStarted(exec);
                }
                result = ODataOfflineStore.this.executeReadStreamRequest(exec.getURL());
                exec.setStatus(ODataDownloadMediaExecution.Status.Success);
                if( null != listener ) {
                    listener.mediaDownloadServerResponse(exec, result);
                }
            } catch (ODataException e) {
                exec.setStatus(ODataDownloadMediaExecution.Status.Error);
                if( null != listener ) {
                    listener.mediaDownloadFailed(exec, e);
                }
            }

            // Complete overwrites Success or Error once the callbacks above have run, so the
            // outcome can only be read from the execution status inside
            // mediaDownloadServerResponse or mediaDownloadFailed.
            exec.setStatus(ODataDownloadMediaExecution.Status.Complete);
            if( null != listener ) {
                listener.mediaDownloadFinished(exec);
            }
            return;
        }
    }

    /**
    * \~English
    * Schedule an ODataRequest to perform asynchronously.
    * <p>
    * The request could be a single or batch request.
    * Each unit (single or changeset) within the batch is executed atomically.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant einen Odata-Abruf, um asynchron durchgeführt zu werden.
    * <p>
    * Der Abruf könnte ein einzeln oder ein Stapelabruf sein.
    * Jeder Vorgang (einzeln oder Änderungsgruppe) innerhalb der Gruppe wird atomisiert ausgeführt.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param request
    * \~English
    * An ODataRequestParamSingle or a ODataRequestParamBatch.
    *
    * \~German
    * Ein ODataRequestParamSingle oder eine ODataRequestParamBatch.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleRequest(ODataRequestParam            request,
                                   ODataRequestListener   listener) {
        // No state checks run here. Each call starts its own thread and returns the execution at
        // once.
        ODataOfflineRequestExecution exec = new ODataOfflineRequestExecution(request);
        ExecuteRequestThread      rthread = new ExecuteRequestThread(exec, request, listener);

        rthread.start();

        return (ODataRequestExecution)exec;
    }


    /**
    * \~English
    * Schedule get entity set asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * entitySetAction asynchron planen.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleReadEntitySet(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
        // Same pattern as scheduleRequest, built from a Read request for the path.
        ODataRequestParamSingleDefaultImpl requestSingle = commonCreateRead(customHeaders, resourcePath);

        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle );

        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();
        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule get entity asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant den Abruf einer Entität asynchron zu erfolgen.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleReadEntity(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
        // Works the same way as scheduleReadEntitySet.

        ODataRequestParamSingleDefaultImpl requestSingle = commonCreateRead(customHeaders, resourcePath);
        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle );
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();
        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule get entity asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant den Abruf einer Entität asynchron zu erfolgen.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param entity
    * \~English
    * The entity providing the resource path.
    *
    * \~German
    * Die Entität, welche den Ressourcenpfad bereitstellt.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleReadEntity(ODataEntity entity, ODataRequestListener listener, Map<String, String> customHeaders) {
        // Reads use the entity's resource path, not its edit path.
        String resourcePath = entity.getResourcePath();

        ODataRequestParamSingleDefaultImpl requestSingle = commonCreateRead(customHeaders, resourcePath);
        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution( requestSingle );
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();
        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule a create operation asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plan einen erstellungs-Vorgang asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param entity
    * \~English
    * The source entity to create.
    *
    * \~German
    * Die Quell-Entität, welche zu erstellen ist.
    *
    * @param resourcePath
    * \~English
    * The resource path the entity is created at.
    *
    * \~German
    * Der Ressourcenpfad, unter dem die Entität erstellt werden soll.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleCreateEntity(ODataEntity entity, String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {

        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();
        addCustomHeaders(requestSingle, customHeaders);

        requestSingle.setResourcePath(resourcePath);
        requestSingle.setMode(ODataRequestParamSingle.Mode.Create);

        requestSingle.setPayload(entity);

        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle);
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule an update operation asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plan einen Aktualisierungsvorgang asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param entity
    * \~English
    * The source entity to update.
    *
    * \~German
    * Die Quell-Entität, welche zu aktualisieren ist.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleUpdateEntity(ODataEntity entity, ODataRequestListener listener, Map<String, String> customHeaders) {

        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();
        addCustomHeaders(requestSingle, customHeaders);

        requestSingle.setMode(ODataRequestParamSingle.Mode.Update);
        requestSingle.setResourcePath( entity.getEditResourcePath() );

        requestSingle.setPayload(entity);

        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle);
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule the patch entity operation asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plan den patch-Entität-Vorgang asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param entity
    * \~English
    * The source entity to update.
    *
    * \~German
    * Die Quell-Entität, welche zu aktualisieren ist.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution schedulePatchEntity(ODataEntity entity, ODataRequestListener listener, Map<String, String> customHeaders) {

        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();
        addCustomHeaders(requestSingle, customHeaders);

        requestSingle.setMode(ODataRequestParamSingle.Mode.Patch);
        requestSingle.setResourcePath( entity.getEditResourcePath() );

        requestSingle.setPayload(entity);

        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle);
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule the delete entity asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant die Löschung der Entität asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param entity
    * \~English
    * The entity to delete to get the resource path and tag from.
    *
    * \~German
    * Die zu löschende Entität, von der der Ressourcenpfad und das Tag abzurufen sind.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleDeleteEntity(ODataEntity entity, ODataRequestListener listener, Map<String, String> customHeaders) {

        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();
        addCustomHeaders(requestSingle, customHeaders);

        // The ETag is taken from the entity explicitly because the delete request carries no
        // payload.
        requestSingle.setEtag(entity.getEtag());
        requestSingle.setMode(ODataRequestParamSingle.Mode.Delete);
        requestSingle.setResourcePath(entity.getEditResourcePath());

        requestSingle.setPayload(null);

        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle);
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule the delete entity asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant die Löschung der Entität asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param resourcePath
    * \~English
    * The entity resource path that is to be deleted asynchronously.
    *
    * \~German
    * Der Quellen-Ressourcenpfad der Entität, welcher asynchron zu löschen ist.
    *
    * @param entityTag
    * \~English
    * The entity etag information.
    *
    * \~German
    * Die Entität Etag-Informationen.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleDeleteEntity(String resourcePath, String entityTag, ODataRequestListener listener, Map<String, String> customHeaders) {
        ODataRequestParamSingleDefaultImpl requestSingle = new ODataRequestParamSingleDefaultImpl();
        addCustomHeaders(requestSingle, customHeaders);

        requestSingle.setEtag(entityTag);
        requestSingle.setMode(ODataRequestParamSingle.Mode.Delete);
        requestSingle.setResourcePath(resourcePath);

        requestSingle.setPayload(null);

        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle);
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule a read of the links operation asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plan das Ablesen des Verknüpfungsvorgangs asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param resourcePath
    * \~English
    * The link to read, via asynchronous read, to see what links (to the read link) if any were found.
    *
    * \~German
    * Der Link, welcher asynchron abgelesen wird, um nachzusehen, welche Links (um den abgelesenen Link)
    * gefunden wurden.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleReadLinkSet(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
        ODataRequestParamSingleDefaultImpl requestSingle = commonCreateRead(customHeaders, resourcePath);
        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle );
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule a read of the property primitive operation asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant das Ablesen der "property_primitive" Vorgänge asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param resourcePath
    * \~English
    * The link to read, via asynchronous read, to see what links (to the read link) if any were found.
    *
    * \~German
    * Der Link, welcher asynchron abgelesen wird, um nachzusehen, welche Links (um den abgelesenen Link)
    * gefunden wurden.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleReadPropertyPrimitive(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
        ODataRequestParamSingleDefaultImpl requestSingle = commonCreateRead(customHeaders, resourcePath);
        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle );
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule a read of the property complex operation asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant das Ablesen der "property_complex" Vorgänge asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param resourcePath
    * \~English
    * The link to read, via asynchronous read, to see what links (to the read link) if any were found.
    *
    * \~German
    * Der Link, welcher asynchron abgelesen wird, um nachzusehen, welche Links (um den abgelesenen Link)
    * gefunden wurden.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleReadPropertyComplex(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
        ODataRequestParamSingleDefaultImpl requestSingle = commonCreateRead(customHeaders, resourcePath);
        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle );
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule a read of the property raw operation asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant das Ablesen der Vorgänge der unveränderten Eigenschaft asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param resourcePath
    * \~English
    * The link to read, via asynchronous read, to see what links (to the read link) if any were found.
    *
    * \~German
    * Der Link, welcher asynchron abgelesen wird, um nachzusehen, welche Links (um den abgelesenen Link)
    * gefunden wurden.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleReadPropertyRaw(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
        ODataRequestParamSingleDefaultImpl requestSingle = commonCreateRead(customHeaders, resourcePath);
        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle );
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule a read of the link operation asynchronously.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant das Ablesen der Verknüpfungsvorgänge asynchron.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param resourcePath
    * \~English
    * The link to read, via asynchronous read, to see what links (to the read link) if any were found.
    *
    * \~German
    * Der Link, welcher asynchron abgelesen wird, um nachzusehen, welche Links (um den abgelesenen Link)
    * gefunden wurden.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat. 
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataRequestExecution scheduleReadLink(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {
        ODataRequestParamSingleDefaultImpl requestSingle = commonCreateRead(customHeaders, resourcePath);
        ODataOfflineRequestExecution execution = new ODataOfflineRequestExecution(requestSingle );
        ExecuteRequestThread      rthread = new ExecuteRequestThread(execution, requestSingle, listener);

        rthread.start();

        return (ODataRequestExecution)execution;
    }


    /**
    * \~English
    * Schedule a function import asynchronously.
    * <p>
    * Functions are not supported by the offline store; the listener is notified of the failure.
    *
    * \~German
    * Plant einen Verfahrenimport asynchron.
    * <p>
    * Funktionen werden vom Offline Store nicht unterstützt; der Listener wird über den Fehler benachrichtigt.
    *
    * @param resourcePath
    * \~English
    * The function URL resource path to use.
    *
    * \~German
    * Der URL Ressourcenpfad, welcher zu verwenden ist.
    *
    * @param listener
    * \~English
    * This single request listener object shall get status on its callback.
    *
    * \~German
    * Dieses Listener-Objekt wird unter anderem durch Ändern des Status für die nächste Anfrage informiert,
    * wird somit benachrichtigt, wenn eine Anfrage stattgefunden hat.
    *
    * @param customHeaders
    * \~English
    * The additional request headers.
    *
    * \~German
    * Die zusätzlichen Anfrageheader.
    *
    * @return
    * \~English
    * Always null.
    *
    * \~German
    * Immer null.
    */
    @Override
    public ODataRequestExecution scheduleFunction(String resourcePath, ODataRequestListener listener, Map<String, String> customHeaders) {

        // The failure is reported right away on the caller's thread with a null execution, so
        // listener must not be null. No requestFinished call follows, and the null return value
        // carries no execution.
        listener.requestFailed(null,
                ODataOfflineException.createWithCode(MessageCode.REQUEST_TYPE_NOT_SUPPORTED));
        return null;
    }


    /**
    * \~English
    * Schedule a request to download a stream.
    * <p>
    * The request listener shall be notified on its callbacks.
    *
    * \~German
    * Plant einen Weiterleitungsaufruf Stream herunterzuladen.
    * <p>
    * Der Abruf Listener wird via Rückruf benachrichtigt.
    *
    * @param uri
    * \~English
    * The URL uri to use.
    *
    * \~German
    * Die zu verwendende URL.
    *
    * @param downloadListener
    * \~English
    * The async listener will be notified via callback.
    *
    * \~German
    * Asynch Listener wird durch einen callback benachrichtigt.
    *
    * @return
    * \~English
    * Returns the execution object that represents the asynchronous operation.
    *
    * \~German
    * Gibt das mit der Ausführung verbundene Objekt zurück, welches den asynchronen Vorgang darstellt.
    */
    @Override
    public ODataDownloadMediaExecution scheduleMediaDownload(URL uri, ODataDownloadMediaListener downloadListener) {

        // downloadListener may be null; the worker thread checks it before every callback.
        ODataOfflineDownloadMediaExecution execution = new ODataOfflineDownloadMediaExecution(uri);
        ExecuteMediaDownloadThread          mediaDownloadThread = new ExecuteMediaDownloadThread(execution, downloadListener);

        // this starts the background thread
        mediaDownloadThread.start();

        return execution;
    }


    /**
    * \~English
    * Execute a request to download a stream synchronously.
    *
    * \~German
    * Plant einen Weiterleitungsaufruf Stream herunterzuladen synchron.
    *
    * @param uri
    * \~English
    * The URL uri to use.
    *
    * \~German
    * Die zu verwendende URL
    *
    * @param downloadListener
    * \~English
    * The sync listener will be notified via callback.
    *
    * \~German
    * Synch Listener wird durch einen callback benachrichtigt.
    *
    * @exception ODataException Thrown on execution exception.
    */
    @Override
    public void executeMediaDownload(URL uri, ODataDownloadMediaSyncListener downloadListener) throws ODataException{

        // A listener is required because the result is only delivered through it.
        if (null == downloadListener) {
            throw  ODataOfflineException.createWithCode(MessageCode.ANDROID_STREAM_LISTENER_MISSING);
        }

        ODataDownloadMediaResult result = null;
        result = executeReadStreamRequest(uri);
        // Runs on the caller's thread once the read lock has been released in
        // executeReadStreamRequest.
        downloadListener.mediaDownloadServerResponse(result);
    }

}
