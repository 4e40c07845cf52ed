package com.sap.smp.client.odata.offline.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.offline.lodata.Edm;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.LODataLogListener;
import com.sap.smp.client.odata.offline.lodata.LODataRequestErrorListener;
import com.sap.smp.client.odata.offline.lodata.LODataStoreListener;
import com.sap.smp.client.odata.offline.lodata.LODataSyncProgressListener;
import com.sap.smp.client.odata.offline.lodata.Manager;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;
import com.sap.smp.client.odata.offline.lodata.PayloadType;
import com.sap.smp.client.odata.offline.lodata.ProgressState;
import com.sap.smp.client.odata.offline.lodata.ProgressStatus;
import com.sap.smp.client.odata.offline.lodata.RequestBatch;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.ResponseBatch;
import com.sap.smp.client.odata.offline.lodata.ResponseType;
import com.sap.smp.client.odata.offline.lodata.Store;
import com.sap.smp.client.odata.offline.lodata.StoreInfo;
import com.sap.smp.client.odata.offline.lodata.StoreNotification;
import com.sap.smp.client.odata.offline.lodata.StoreState;
import com.sap.smp.client.odata.offline.lodata.StreamWriter;
import com.sap.smp.client.supportability.ClientLogLevel;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

/**
 * Encapsulates local Offline Store and exposes its functionalities; represents
 * a single Endpoint.
 * <p>
 * This class handles data synchronization with the Endpoint, schema information
 * as well as executing OData requests.
 * </p>
 */
public class OfflineStore {

    static {
        // The native library is loaded once, when the class initializes, before any Manager or
        // Store call made through this class.
        load();
    }

    private static void load() {
        Log.d("shim", "loading shared libraries");

        try {
            if (System.getProperty("java.vm.name").indexOf("Dalvik") != -1) {

            }
            System.loadLibrary("odataofflinejni");

        } catch (Exception e) {
            StringWriter strWr = new StringWriter();
            PrintWriter ps = new PrintWriter(strWr);
            e.printStackTrace(ps);
            Log.d("shim", strWr.toString());
        }

        Log.d("shim", "loaded shared libraries");
    }

    /**
     * Initializes the native library manager.
     *
     * Note you must call this once before creating any OfflineStore
     * object.
     *
     */
    public static void globalInit() {
        // This must run before the first OfflineStore constructor, which calls
        // Manager.createStore.
        Log.d("shim", "calling Manager.Init()");
        Manager.init();
        Log.d("shim", "returned from Manager.Init()");
    }

    /**
     * Deinitializes internal resources.
     * <p>
     * Note: Call this method once when you no longer need any
     * OfflineStore object.
     *
     */
    public static void globalFini() {
        Log.d("shim", "calling Manager.Fini()");
        // Call this only after every OfflineStore has been closed and released.
        Manager.fini();
        Log.d("shim", "returned from Manager.Fini()");
    }

    /**
     * Retrieves the Offline Store client version.
     *
     * @return String value containing the version of offline library.
     */
    public static String libraryVersion() {
        return Manager.getLibraryVersion();
    }

    /**
     * Removes the named local store which was used by the OfflineStore.
     *
     * If no store name is supplied, the default store name is used. If no
     * store path is supplied, the path is retrieved from the Android context.
     *
     *
     * @param androidContext
     *            Android context.
     * @param storeOptions
     *            Offline Store options for referenced store.
     * @throws OfflineStoreException
     *             when an error occurs during removal of store.
     */
    public static void removeStore(Context androidContext, OfflineStoreOptions storeOptions)
        throws OfflineStoreException {
        // These are created before the try block so the finally block can release both native
        // objects on every path, including the early throws.
        LODataError err = new LODataError();
        StoreInfo refStoreInfo = new StoreInfo();
        try {
            OfflineStoreLogger.setContext(androidContext);
            if (storeOptions == null) {
                throw OfflineStoreException.createWithCode(ErrorCode.SHIM_STORE_OPTIONS_NOT_PROVIDED);
            }

            // Name and path are resolved exactly as in setupStoreWithOptions, so removal targets
            // the same files that open created.
            String storeNameFromRequest = DEFAULT_STORE_NAME;
            if ((storeOptions.storeName != null) && !storeOptions.storeName.isEmpty()) {
                storeNameFromRequest = storeOptions.storeName;
            }

            String storePathFromRequest = null;
            if ((storeOptions.storePath != null) && !storeOptions.storePath.isEmpty()) {
                storePathFromRequest = storeOptions.storePath;
            } else // there is no store path provided get it from context
            {
                if (androidContext == null) {
                    throw OfflineStoreException.createWithCode(ErrorCode.ANDROID_CONTEXT_NOT_PROVIDED);
                }
                // Without a store path, this falls back to the application files directory, the
                // same default used when opening.
                storePathFromRequest = androidContext.getFilesDir().toString();
            }
            refStoreInfo.setStoreName(storeNameFromRequest);
            refStoreInfo.setStorePath(storePathFromRequest);
            Manager.dropStore(refStoreInfo, err);
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }

        } finally {
            err.fini();
            refStoreInfo.fini();
        }
    }

    private static final class LODataRequestErrorListenerImpl implements LODataRequestErrorListener {

        private final OfflineStore offlineStore;

        public LODataRequestErrorListenerImpl(OfflineStore offlineStore) {
            this.offlineStore = offlineStore;
        }

        /**
         * The application listener is read at callback time, so setRequestErrorListener takes
         * effect even after the store is open.
         */
        @Override
        public void requestFailed(ModifyRequestFailure failure) {
            OfflineStoreException.createWithRequestFailure(failure);
            if (null != offlineStore.requestErrorListener) {
                offlineStore.requestErrorListener.requestFailed(failure);
            }
        }
    }

    private static final class LODataStoreListenerImpl implements LODataStoreListener {

        private final OfflineStore offlineStore;

        private final AbstractOfflineStoreOpenListener storeOpenListener;

        private LODataStoreListenerImpl(OfflineStore offlineStore, AbstractOfflineStoreOpenListener storeOpenListener) {

            this.offlineStore = offlineStore;
            this.storeOpenListener = storeOpenListener;
        }

        /**
         * Only the transitional states reach the listener. OPEN and ERR are logged only, because
         * openStoreWithListener reports Open and failure itself. Without a listener nothing is
         * logged either.
         */
        @Override
        public void storeOpenStateChanged(StoreState state) {
            MessageCode logCode = MessageCode.STORE_STATE_OPENING;
            AbstractOfflineStoreOpenListener.OfflineStoreState notificationState
                = AbstractOfflineStoreOpenListener.OfflineStoreState.Closed;
            boolean shouldNotify = false;
            if (storeOpenListener != null) {
                switch (state) {
                    case OPENING:
                        logCode = MessageCode.STORE_STATE_OPENING;
                        notificationState = AbstractOfflineStoreOpenListener.OfflineStoreState.Opening;
                        shouldNotify = true;
                        break;
                    case INITIALIZING:
                        logCode = MessageCode.STORE_STATE_INITIALIZING;
                        notificationState = AbstractOfflineStoreOpenListener.OfflineStoreState.Initializing;
                        shouldNotify = true;
                        break;
                    case POPULATING:
                        logCode = MessageCode.STORE_STATE_INITIAL_COMMUNICATION;
                        notificationState = AbstractOfflineStoreOpenListener.OfflineStoreState.Populating;
                        shouldNotify = true;
                        break;
                    case DOWNLOADING:
                        logCode = MessageCode.STORE_STATE_DOWNLOADING;
                        notificationState = AbstractOfflineStoreOpenListener.OfflineStoreState.Downloading;
                        shouldNotify = true;
                        break;
                    case OPEN:
                        logCode = MessageCode.STORE_STATE_OPEN;
                        notificationState = AbstractOfflineStoreOpenListener.OfflineStoreState.Open;
                        break;
                    case ERR:
                        logCode = MessageCode.STORE_STATE_ERROR;
                        notificationState = AbstractOfflineStoreOpenListener.OfflineStoreState.Closed;
                        break;
                    default:
                        // An unknown state is treated like ERR: it is logged as an error and maps
                        // to Closed without notifying.
                        assert false;
                        logCode = MessageCode.STORE_STATE_ERROR;
                        notificationState = AbstractOfflineStoreOpenListener.OfflineStoreState.Closed;
                        break;
                }
                OfflineStoreLogger.log(ClientLogLevel.INFO, logCode);
                if (shouldNotify) {
                    storeOpenListener.offlineStoreStateChanged(offlineStore, notificationState);
                }
            }
        }

        @Override
        public void storeNotification(StoreNotification notification) {
            // Notification bits accumulate by OR and are never cleared in this class.
            // openStoreWithListener tests them once open finishes.
            offlineStore.notifications |= notification.getValue();
        }

        @Override
        public void updateSyncProgress(ProgressStatus status) {
            if (null != storeOpenListener) {
                storeOpenListener.offlineStoreProgressUpdate(offlineStore, status);
            }
        }
    }

    /**
     * This forwards native log output to OfflineStoreLogger. The native side asks for the current
     * level to filter messages before sending them.
     */
    private static final class LODataLogListenerImpl implements LODataLogListener {

        @Override
        public ClientLogLevel getClientLogLevel() {
            return OfflineStoreLogger.getClientLogLevel();
        }

        @Override
        public void log(ClientLogLevel level, String message) {
            OfflineStoreLogger.log(level, message);
        }
    }

    // default name used when store name is not provided
    private static final String DEFAULT_STORE_NAME = "localstore";

    // optional conversation manager used for authentication
    private HttpConversationManager conversationManager;

    private OfflineStoreHttpConversation conversation;

    /**
     * "" means no credentials have been cached yet.
     */
    private String authStreamParms = "";

    private String authURL;

    // flags holds store notifications
    private int notifications = 0;

    /**
     * The lifecycle is never opened, then open, then closed. Closed is terminal.
     */
    private AtomicBoolean open = new AtomicBoolean();

    private AtomicBoolean closed = new AtomicBoolean();

    // holds metadata document
    private String metadataStr = null;

    /**
     * This is null until openStoreWithListener succeeds.
     */
    private String serviceRoot = null;

    private Context context;

    // helps differentiate read and write operations
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    // Provides storage and query access for expected data stored on the
    // endpoint server.
    // SMP APIs for managing the Odata Offline Store.
    private Store store;

    // Listener for termination of a request (see LODataRequestErrorListener.java)
    private LODataRequestErrorListener requestErrorListener;

    private String _stream_library_location;

    /**
     * Creates a new OfflineStore object for the given Android context.
     *
     * @param androidContext
     *            the android context.
     */
    public OfflineStore(Context androidContext) {
        // A native store exists from construction on, so store is non-null afterwards.
        // Manager.init must already have run. openStoreWithListener may replace this store on an
        // auth retry.
        store = Manager.createStore();
        open.set(false);
        closed.set(false);
        this.context = androidContext;
        OfflineStoreLogger.setContext(androidContext);
        if (androidContext != null) {
            try {
                // The native library directory is passed to the native layer as
                // _stream_library_location. When androidContext is null, the field stays null and
                // the parameter is omitted.
                ApplicationInfo appInfo = androidContext.getPackageManager().getApplicationInfo(androidContext.getPackageName(), PackageManager.GET_SHARED_LIBRARY_FILES);
                _stream_library_location = appInfo.nativeLibraryDir;
            } catch (NameNotFoundException e) {
                // This is a fallback when the package lookup fails. It builds the path from the
                // package name, for example "/data/data/<package>/lib".
                _stream_library_location = "/data/data/" + androidContext.getPackageName() + "/" + "lib";
            }
        }
    }

    /**
     * Method verifies local Offline Store status.
     *
     * @throws OfflineStoreException
     *             when Offline Store is closed or when it is not in OPEN state.
     */
    public void checkOfflineStoreStatus() throws OfflineStoreException {
        // An instance is usable only between a successful open and the first close. Because closed
        // is never reset and open refuses a closed store, an instance cannot be reopened.
        if (closed.get() || !open.get()) {
            throw OfflineStoreException.createWithCode(ErrorCode.STORE_NOT_OPEN);
        }
    }

    /**
     * Closes the local Offline Store.
     *
     * This method will not trigger a flush; thus any queued requests will not
     * be sent.
     *
     * @throws OfflineStoreException
     *             an error that occurred while closing local store.
     */
    public void closeStore() throws OfflineStoreException {
        LODataError err = new LODataError();
        try {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.CLOSING_STORE);
            // The compareAndSet lets exactly one caller perform the close, even under concurrent
            // calls. Later calls throw STORE_PREVIOUSLY_CLOSED. No lock is taken here, so this can
            // run while openStoreWithListener holds the write lock. That is why open rechecks
            // closed after store.open returns.
            if (!closed.compareAndSet(false, true)) {
                throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
            }
            open.set(false);

            if (null != store) {
                store.close(err);
            }
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }
        } finally {
            err.fini();
        }
    }

    /**
     * Creates a StreamWriter object.
     *
     * @param req
     *            Request object.
     * @throws OfflineStoreException
     *             error creating StreamWriter.
     * @return StreamWriter object.
     *
     */
    public StreamWriter createStreamWriter(final RequestSingle req) throws OfflineStoreException {
        LODataError err = new LODataError();
        // The read lock lets store operations run concurrently while excluding
        // openStoreWithListener, which holds the write lock.
        readLock().lock();
        StreamWriter streamWriter = null;
        try {
            checkOfflineStoreStatus();
            streamWriter = store.createStreamWriter(req, err);
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }
            return streamWriter;
        } finally {
            readLock().unlock();
            err.fini();
        }

    }

    /**
     * Method returns EntityType based on its name.
     *
     * @param entitySetName
     *            Entity Set name.
     * @throws OfflineStoreException
     *             error retrieving EntityType.
     * @return EntityType object.
     *
     */
    public EntityType getEntityTypeByName(final String entitySetName) throws OfflineStoreException {
        LODataError err = new LODataError();
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            EntityType entityType = store.getEntityTypeByName(entitySetName, err);
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }
            return entityType;
        } finally {
            readLock().unlock();
            err.fini();
        }
    }

    /**
     * Method returns entity type name based on URI.
     *
     * @param absURI
     *            absolute path of request.
     * @throws OfflineStoreException
     *             error retrieving entity type name.
     * @return name of the entity type.
     *
     */
    public String determineEntityType(final String absURI) throws OfflineStoreException {
        EntitySet entitySet = null;
        LODataError err = new LODataError();
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            entitySet = store.getEntitySetFromURL(absURI, err);
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }
            return entitySet.getEntityType().getName();
        } finally {
            readLock().unlock();
            err.fini();
        }
    }

    /**
     * Method returns entity set name based on URI.
     *
     * @param absURI
     *            absolute path of request.
     * @throws OfflineStoreException
     *             error retrieving entity set name.
     * @return String object with entity set name.
     *
     */
    public String determineEntitySet(final String absURI) throws OfflineStoreException {
        EntitySet entitySet = null;
        LODataError err = new LODataError();
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            entitySet = store.getEntitySetFromURL(absURI, err);
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }
            return entitySet.getName();
        } finally {
            readLock().unlock();
            err.fini();
        }
    }

    /**
     * Method determines the relevant payload based on URI and method.
     *
     * @param absURI
     *            absolute path of request.
     * @param method
     *            request method.
     * @throws OfflineStoreException
     *             error retrieving payload type.
     * @return PayloadType value.
     *
     */
    public PayloadType determineODataType(final String absURI, final Method method) throws OfflineStoreException {
        PayloadType payloadType;
        LODataError err = new LODataError();
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            payloadType = store.getPayloadTypeFromURL(absURI, method, err);
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }
        } finally {
            readLock().unlock();
            err.fini();
        }
        return payloadType;
    }

    /**
     * Method executes batch requests against a local store.
     *
     * @param req
     *            batch request object.
     * @throws OfflineStoreException
     *             error executing batch request.
     * @return ResponseBatch object.
     *
     */
    public ResponseBatch exectueBatchRequest(RequestBatch req) throws OfflineStoreException {
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            if (req == null) {
                throw OfflineStoreException.createWithCode(ErrorCode.SHIM_MISSING_REQUEST);
            }
            return store.executeBatchRequest(req);
        } finally {
            readLock().unlock();
        }
    }

    /**
     * Executes read stream request against the local store.
     *
     * @param strURL
     *            request URL.
     * @throws OfflineStoreException
     *             error while executing read stream request.
     * @return OfflineStoreMediaStream object.
     *
     */
    public OfflineStoreMediaStream executeReadStreamRequest(URL strURL) throws OfflineStoreException {
        Response response = null;
        OfflineStoreMediaStream offMediaStream = null;
        RequestSingle request = new RequestSingle();
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            request.init(strURL.toString(), Method.GET);
            response = store.executeRequest(request);
            assert response != null;
            if (response.getResponseType() == ResponseType.ERR) {
                throw OfflineStoreException.createWithError(response.getError());
            }
            if (response.getResponseType() != ResponseType.MEDIA_STREAM) {
                throw OfflineStoreException.createWithCode(ErrorCode.WRONG_METHOD_FOR_STREAM_READ);
            }
            assert response.getStatusCode() >= 100;
            switch (response.getResponseType()) {
                case MEDIA_STREAM:
                    assert response.getStreamResult() != null;
                    offMediaStream = new OfflineStoreMediaStream(response);
                    // The media stream now owns the native response. Clearing the local reference
                    // stops the finally block from closing it.
                    response = null;
                    break;
                default:
                    throw OfflineStoreException.createWithCode(ErrorCode.WRONG_METHOD_FOR_STREAM_READ);
            }
        } finally {
            // The response is closed only on paths where it was not handed to an
            // OfflineStoreMediaStream, such as error responses or the wrong response type.
            if (response == null || response.getResponseType() != ResponseType.MEDIA_STREAM) {
                if (response != null) {
                    response.close();
                }
            }
            readLock().unlock();
            request.fini();
        }
        return offMediaStream;
    }

    /**
     * Executes request against the local store.
     *
     * @param req
     *            request object.
     * @throws OfflineStoreException
     *             error while executing request.
     * @return response object.
     *
     */
    public Response executeRequest(final RequestSingle req) throws OfflineStoreException {
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            // The caller owns the returned Response and must close it. ERR responses are returned
            // rather than thrown; they are only logged.
            Response resp = store.executeRequest(req);
            assert resp != null;
            if (resp.getResponseType() == ResponseType.ERR) {
                OfflineStoreLogger.log(ClientLogLevel.ERROR, resp.getError().getReason());
            }
            return resp;
        } finally {
            readLock().unlock();
        }
    }

    /**
     * Closes the store if it is still open and releases the native resources.
     */
    @Override
    protected void finalize() {
        // Exceptions from closeStore are swallowed because a finalizer cannot report them. The
        // native conversation and store are released afterwards.
        if (!closed.get()) {
            try {
                closeStore();
            } catch (final OfflineStoreException e) {
            }
        }
        if (conversation != null) {
            conversation.fini();
            conversation = null;
        }
        if (store != null) {
            store.fini(null);
        }
    }

    /**
     * Method flushes queue requests against local store and conditionally
     * notifies AbstractOfflineStoreFlushListener object of progress, and
     * success or failure.
     *
     * @param flushListener
     *            flush listener object.
     * @throws OfflineStoreException
     *             error flushing queued requests.
     *
     */
    public void flushQueuedRequestsWithListener(final AbstractOfflineStoreFlushListener flushListener)
        throws OfflineStoreException {
        // The callback order is Started, progress updates, then either Succeeded or Failed, and
        // finally Finished, which always runs. The exception is rethrown after Failed.
        try {
            LODataSyncProgressListener listener = null;
            if (null != flushListener) {
                flushListener.offlineStoreFlushStarted(this);
                listener = new LODataSyncProgressListener() {
                    @Override
                    public void updateSyncProgress(final ProgressStatus progStatus) {
                        flushListener.offlineStoreProgressUpdate(OfflineStore.this, progStatus);
                    }

                };
            }
            flushQueuedRequests(listener);
            if (flushListener != null) {
                flushListener.offlineStoreFlushSucceeded(this);
            }
        } catch (final OfflineStoreException err) {
            if (flushListener != null) {
                flushListener.offlineStoreFlushFailed(this, err);
            }
            throw err;
        } finally {
            if (flushListener != null) {
                flushListener.offlineStoreFlushFinished(this);
            }
        }
    }

    /**
     * Stops an active refresh on the local Offline Store.
     *
     * This method is executed by a thread other than the thread executing
     * refresh. The result of the cancelDownload operation will be apparent
     * after the refresh method returns.
     *
     * @throws OfflineStoreException
     *             an error that occurred while canceling download.
     */
    public void cancelDownload() throws OfflineStoreException {
        LODataError err = new LODataError();
        try {
            // Only a closed store is rejected here. No read lock is taken, so the cancel can reach
            // the native store while a refresh is in progress on another thread.
            if (closed.get()) {
                throw OfflineStoreException.createWithCode(ErrorCode.STORE_NOT_OPEN);
            }
            store.cancelDownload(err);
            if (!err.isOK()) {

                throw OfflineStoreException.createWithError(err);
            }
        } finally {
            err.fini();
        }
    }

    /**
     * Stops an active flush on the local Offline Store.
     *
     * This method is executed by a thread other than the thread executing
     * flush. The result of the cancelFlush operation will be apparent after the
     * flush method returns.
     *
     * @throws OfflineStoreException
     *             an error that occurred while canceling flush.
     */
    public void cancelFlush() throws OfflineStoreException {
        LODataError err = new LODataError();

        // The read lock is shared, so this does not wait for a running flush, which also holds
        // only the read lock.
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            store.cancelFlush(err);
            if (!err.isOK()) {

                throw OfflineStoreException.createWithError(err);
            }
        } finally {
            readLock().unlock();
            err.fini();
        }
    }

    /**
     * Sends the local Offline Store to the server.
     *
     * @throws OfflineStoreException
     *             an error that occurred while sending store.
     */
    public void sendStore() throws OfflineStoreException {
        LODataError err = new LODataError();
        boolean retriedAfterAuthFailed = false;

        readLock().lock();
        try {
            while (true) {
                checkOfflineStoreStatus();
                getAuthParams(false);
                // Parameters are semicolon-terminated key=value pairs concatenated into one
                // string. The string is rebuilt on every attempt so a refreshed authStreamParms is
                // used.
                String params = getSystemProxyStreamParms() + authStreamParms + getStreamLibraryLocationParms();
                store.sendStore(params, err);
                if (err.isOK()) {
                    break;
                }

                final OfflineStoreException sendStoreException = OfflineStoreException.createWithError(err);
                // There is at most one retry, and only for an auth-retry error when a conversation
                // manager exists to supply fresh credentials. Any other failure is thrown at once.
                if (!sendStoreException.isAuthRetryException() || retriedAfterAuthFailed || (conversationManager == null)) {
                    throw sendStoreException;
                }
                // Auth parameters are refetched with forceRefresh. err is cleared because the same
                // native error object is reused by the next attempt.
                retriedAfterAuthFailed = true;
                getAuthParams(true);
                err.clear();
            }
        } finally {
            readLock().unlock();
            err.fini();
        }
    }

    /**
     * Retrieves Edm instance which encapsulates schema.
     *
     * @return Edm instance.
     * @throws OfflineStoreException
     *             an error that occurred while retrieving edm.
     */
    public Edm getEdm() throws OfflineStoreException {
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            return store.getEdm();
        } finally {
            readLock().unlock();
        }
    }

    /**
     * Retrieves metadata document.
     *
     * @return string value containing the metadata document.
     */
    public String getMetadata() {
        return metadataStr;
    }

    /**
     * Returns reference for store lock, used to synchronize read and write
     * operations.
     *
     * @return reference to store's read/write lock.
     */
    public ReadLock readLock() {
        // This is public so callers can keep the store from being opened or reconfigured across
        // several calls. The lock is reentrant.
        return rwl.readLock();
    }

    /**
     * Private method retrieves reference to write lock.
     *
     * @return reference to store's read/write lock.
     */
    private WriteLock writeLock() {
        // Only openStoreWithListener takes the write lock.
        return rwl.writeLock();
    }

    /**
     * Verifies the state of request queue indicating whether it is empty or
     * not.
     *
     * @return true if queue is empty, otherwise false.
     * @throws OfflineStoreException
     *             error verifying state of request queue.
     *
     */
    public boolean getRequestQueueIsEmpty() throws OfflineStoreException {
        LODataError err = new LODataError();
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            boolean isQueueEmpty = store.getRequestQueueIsEmpty(err);
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }
            return isQueueEmpty;
        } finally {
            readLock().unlock();
            err.fini();
        }
    }

    /**
     * Retrieves the service root of the opened store.
     *
     * @return String value containing service root parameter.
     *
     */
    public String getServiceRoot() {
        return serviceRoot;
    }

    /**
     * Opens the Offline Store and conditionally notifies
     * AbstractOfflineStoreOpenListener of progress, and success or failure.
     *
     * @param option
     *            Offline Store options.
     * @param storeListener
     *            store open listener object.
     * @throws OfflineStoreException
     *             error opening an Offline Store.
     */
    public void openStoreWithListener(OfflineStoreOptions option, AbstractOfflineStoreOpenListener storeListener)
        throws OfflineStoreException {

        boolean retriedAfterAuthFailed = false;

        LODataError err = new LODataError();
        StoreInfo info = new StoreInfo();
        Response resp = null;
        RequestSingle req = null;

        OfflineStoreLogger.log(ClientLogLevel.INFO, "Version: " + OfflineStore.libraryVersion());
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.OPENING_STORE);

        // A null options object throws before the try block, so the listener receives neither
        // offlineStoreOpenFailed nor offlineStoreOpenFinished.
        if (option == null) {
            throw OfflineStoreException.createWithCode(ErrorCode.SHIM_STORE_OPTIONS_NOT_PROVIDED);
        }

        try {
            // This holds the monitor, so the already-open and closed checks, setup and open happen
            // as one step against concurrent open attempts and credential fetches.
            synchronized (this) {
                if (open.get()) {
                    throw OfflineStoreException.createWithCode(ErrorCode.STORE_ALREADY_OPEN);
                }
                if (closed.get()) {
                    throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
                }

                setupStoreWithOptions(option, info);

                // A null conversation manager is allowed. In that case auth failures are never
                // retried.
                conversationManager = option.conversationManager;

                conversation = new OfflineStoreHttpConversation(conversationManager);

                authURL = String.format("%s://%s:%s%s%s", (option.enableHTTPS ? "https" : "http"), option.host, option.port, option.urlSuffix, "/MobiLink/ServletAsync");

                // Credentials are fetched up front only when no .udb file exists yet. An existing
                // store opens with whatever is cached and depends on the auth-retry path if the
                // server rejects it.
                if (!localStoreExists(info)) {
                    getAuthParams(false);
                }

                // There is one trace per open attempt sequence. Its headers go into the stream
                // parameters, and it is ended in the finally block.
                final OfflineStoreE2ETrace trace =
                    OfflineStoreE2ETrace.startTrace(context);
                try {
                    // The write lock keeps every read-locked operation waiting until the store is
                    // open and its metadata is loaded.
                    writeLock().lock();
                    while (true) {
                        String params = getSystemProxyStreamParms() +
                            trace.getTraceHeaders() +
                            authStreamParms +
                            getStreamLibraryLocationParms();
                        store.open(info, params,
                            new LODataRequestErrorListenerImpl(this),
                            new LODataStoreListenerImpl(this, storeListener),
                            new LODataLogListenerImpl(), err);

                        // Remember if we were closed in another thread, notify
                        // application, and return.
                        if (closed.get()) {
                            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.STORE_STATE_CLOSED);
                            if (storeListener != null) {
                                storeListener
                                    .offlineStoreStateChanged(
                                        this,
                                        AbstractOfflineStoreOpenListener.OfflineStoreState.Closed);
                                storeListener.offlineStoreOpenFinished(this);
                            }
                            return;
                        }

                        if (err.isOK()) {
                            break;
                        }

                        // The failed native store is closed before the retry decision. A retry
                        // therefore needs the fresh store created below; reopening a closed one is
                        // not attempted.
                        store.close(null);
                        final OfflineStoreException openException = OfflineStoreException.createWithError(err);
                        if (!openException.isAuthRetryException() || retriedAfterAuthFailed || (conversationManager == null)) {
                            trace.requestFailed();
                            throw openException;
                        }
                        retriedAfterAuthFailed = true;
                        // The write lock is held here, and getAuthParams takes the read lock.
                        // ReentrantReadWriteLock lets the write-lock holder also acquire the read
                        // lock, so this does not deadlock.
                        getAuthParams(true);
                        err.clear();
                        store.fini(null);
                        store = Manager.createStore();
                    }

                    try {
                        req = new RequestSingle();
                        // Metadata is fetched once, right after open, and cached for getMetadata.
                        // The request and response are released in the inner finally block.
                        req.init("/$metadata", Method.GET);
                        resp = store.executeRequest(req);
                        if (resp.getResponseType() == ResponseType.ERR) {
                            throw OfflineStoreException.createWithError(resp.getError());
                        }
                        metadataStr = resp.getMetadataDocument();
                    } finally {
                        if (resp != null) {
                            resp.close();
                        }
                        if (req != null) {
                            req.fini();
                        }
                    }
                    serviceRoot = store.getServiceRoot();
                } finally {
                    writeLock().unlock();
                    trace.endTrace("Open");
                }
                // Open is published only after metadata and service root are loaded. Until then,
                // every operation guarded by checkOfflineStoreStatus throws STORE_NOT_OPEN.
                open.set(true);

                // This rechecks closed, because closeStore needs no lock and may have run after
                // the write lock was released.
                if ((storeListener != null) && open.get()
                    && !closed.get()) {
                    storeListener
                        .offlineStoreStateChanged(
                            this,
                            AbstractOfflineStoreOpenListener.OfflineStoreState.Open);
                }
            }
        } catch (final OfflineStoreException offlineStoreException) {
            if (storeListener != null) {
                storeListener.offlineStoreOpenFailed(this, offlineStoreException);
            }
            throw offlineStoreException;

        } finally {
            err.fini();
            info.fini();
            // Pending notifications are reported on every exit path, success or failure. Bits set
            // by the native store during open are read here.
            if ((notifications & StoreNotification.PENDING_REFRESH.getValue()) != 0) {
                OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.HAS_PENDING_DOWNLOAD);
                if (storeListener != null) {
                    storeListener.offlineStoreNotification(
                        this,
                        AbstractOfflineStoreOpenListener.OfflineStoreNotification.PendingRefresh);
                }
            }
            if ((notifications & StoreNotification.PENDING_FLUSH.getValue()) != 0) {
                OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.HAS_PENDING_UPLOAD);
                if (storeListener != null) {
                    storeListener.offlineStoreNotification(
                        this,
                        AbstractOfflineStoreOpenListener.OfflineStoreNotification.PendingFlush);
                }
            }
            if (storeListener != null) {
                // A final DONE progress update and offlineStoreOpenFinished are always sent last,
                // after any failure callback.
                storeListener.offlineStoreProgressUpdate(this, new ProgressStatus(
                    ProgressState.DONE, 0, 0, 0));
                storeListener.offlineStoreOpenFinished(this);
            }
        }
    }

    /**
     * Refreshes the local store from the server and conditionally notifies
     * AbstractOfflineStoreRefreshListener of progress, and success or failure.
     *
     * @param strURL
     *            URL string passed to the store refresh.
     * @param refreshLstnr
     *            reference for listener's implementation.
     *
     * @throws OfflineStoreException
     *             error during refreshing offlinestore.
     *
     */
    public void refreshWithListener(final String strURL, final AbstractOfflineStoreRefreshListener refreshLstnr)
        throws OfflineStoreException {
        // The callback order is Started, progress updates, then either Succeeded or Failed, and
        // finally Finished, which always runs. The exception is rethrown after Failed.
        try {
            LODataSyncProgressListener listener = null;
            if (null != refreshLstnr) {
                refreshLstnr.offlineStoreRefreshStarted(this);
                listener = new LODataSyncProgressListener() {
                    @Override
                    public void updateSyncProgress(final ProgressStatus progStatus) {
                        refreshLstnr.offlineStoreProgressUpdate(OfflineStore.this, progStatus);
                    }

                };
            }
            refresh(strURL, listener);
            if (refreshLstnr != null) {
                refreshLstnr.offlineStoreRefreshSucceeded(this);
            }
        } catch (final OfflineStoreException err) {
            if (refreshLstnr != null) {
                refreshLstnr.offlineStoreRefreshFailed(this, err);
            }
            throw err;
        } finally {
            if (refreshLstnr != null) {
                refreshLstnr.offlineStoreRefreshFinished(this);
            }
        }
    }

    /**
     * Method registers stream request, which provides URL endpoint for
     * retrieving stream.
     *
     * @param eTag
     *            entity ETag used as identifier for the Media Resource. It'll
     *            be unique when combined with the key predicate.
     * @param absURI
     *            absolute path of request.
     * @throws OfflineStoreException
     *             error registering stream request.
     *
     */
    public void registerStreamRequest(String eTag, String absURI) throws OfflineStoreException {
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.REGISTERING_STREAM_REQUEST, eTag, absURI);
        LODataError err = new LODataError();
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            store.registerStreamRequest(eTag, absURI, err);
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }
        } finally {
            readLock().unlock();
            err.fini();
        }
    }

    /**
     * Sets the listener that gets notified of failed modify requests.
     *
     * @param errorListener
     *            error listener object.
     *
     */
    public void setRequestErrorListener(LODataRequestErrorListener errorListener) {
        requestErrorListener = errorListener;
    }

    /**
     * Deletes a stream request from the local store's request queue.
     *
     * @param strETag
     *            entity ETag used as identifier for the Media Resource. It'll
     *            be unique when combined with the key predicate.
     * @throws OfflineStoreException
     *             error unregistering stream request.
     *
     */
    public void unregisterStreamRequest(String strETag) throws OfflineStoreException {
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.UNREGISTERING_STREAM_REQUEST, strETag);
        LODataError err = new LODataError();
        readLock().lock();
        try {
            checkOfflineStoreStatus();
            store.unregisterStreamRequest(strETag, err);
            if (!err.isOK()) {
                throw OfflineStoreException.createWithError(err);
            }
        } finally {
            readLock().unlock();
            err.fini();
        }
    }

    /**
     * Method flushes queue requests against local store.
     *
     *
     * @param progListener
     *            progress listener object.
     * @throws OfflineStoreException
     *             error flushing queued requests.
     *
     */
    private void flushQueuedRequests(LODataSyncProgressListener progListener)
        throws OfflineStoreException {
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.UPLOADING_QUEUED_REQUESTS);
        OfflineStoreE2ETrace trace = OfflineStoreE2ETrace.startTrace(context);

        LODataError err = new LODataError();
        boolean retriedAfterAuthFailed = false;

        readLock().lock();
        try {
            while (true) {
                checkOfflineStoreStatus();
                getAuthParams(false);
                String params = getSystemProxyStreamParms() + trace.getTraceHeaders() + authStreamParms + getStreamLibraryLocationParms();
                store.flushQueuedRequests(params, err, progListener);
                if (err.isOK()) {
                    break;
                }

                final OfflineStoreException flushException = OfflineStoreException.createWithError(err);
                if (!flushException.isAuthRetryException() || retriedAfterAuthFailed || (conversationManager == null)) {
                    trace.requestFailed();
                    throw flushException;
                }
                retriedAfterAuthFailed = true;
                getAuthParams(true);
                err.clear();
            }
        } finally {
            readLock().unlock();
            // The nested try ends the trace even if the progress listener throws, and DONE is sent
            // on both success and failure.
            try {
                if (progListener != null) {
                    progListener.updateSyncProgress(new ProgressStatus(
                        ProgressState.DONE, 0, 0, 0));
                }
                err.fini();
            } finally {
                trace.endTrace("Flush");
            }
        }
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.FINISHED_UPLOAD);
    }

    /**
     * Method caches authentication parameters for HTTP communication.
     *
     * @param forceRefresh
     *            boolean identifying whether to refresh cached value.
     */
    private void getAuthParams(boolean forceRefresh) throws OfflineStoreException {
        // The monitor serializes credential fetches with openStoreWithListener, which holds it for
        // the whole open. A fetch from another thread waits until open completes.
        synchronized (this) {
            readLock().lock();
            try {
                // A close racing with a retry stops the retry here, instead of fetching
                // credentials for a closed store.
                if (closed.get()) {
                    throw OfflineStoreException.createWithCode(ErrorCode.STORE_PREVIOUSLY_CLOSED);
                }
                // Credentials are cached in authStreamParms. They are fetched only when forced or
                // when nothing has been cached yet ("" initially).
                if (forceRefresh || (authStreamParms == null) || (authStreamParms.length() == 0)) {
                    authStreamParms = conversation.getAuthStreamParams(authURL);
                }
            } finally {
                readLock().unlock();
            }
        }
    }

    /**
     * Method creates stream library location string parameter.
     *
     */
    private String getStreamLibraryLocationParms() {
        if (_stream_library_location == null) {
            return "";
        }
        // For example, "/app/lib" gives "_stream_library_location=/app/lib;".
        return "_stream_library_location=" + _stream_library_location + ";";
    }

    /**
     * Method retrieves proxy host and port string parameters.
     *
     */
    private String getSystemProxyStreamParms() {
        // The first proxy with an InetSocketAddress wins, giving for example
        // "proxy_host=H;proxy_port=8080;". NO_PROXY or an empty list yields "", which means a
        // direct connection. authURL must already be set by openStoreWithListener.
        ProxySelector proxySelector = ProxySelector.getDefault();
        List<Proxy> proxyList = proxySelector.select(URI.create(authURL));
        for (Proxy proxy : proxyList) {
            if (proxy == Proxy.NO_PROXY) {
                break;
            }
            SocketAddress socketAddress = proxy.address();
            if (socketAddress instanceof InetSocketAddress) {
                InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
                return String.format("proxy_host=%s;proxy_port=%d;", inetSocketAddress.getHostName(), inetSocketAddress.getPort());
            }
        }
        return "";
    }

    private boolean localStoreExists(StoreInfo info) {
        String fileName = info.getStorePath() + File.separator
            + info.getStoreName() + ".udb";
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * logValue lets a sensitive option be logged as masked while still showing whether it was set.
     * A null value is logged as not set.
     */
    private void logOption(final String option, final String value, final String logValue) {
        if (value != null) {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_STORE_OPTION, option, logValue);
        } else {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_STORE_OPTION_NOT_SET, option);
        }
    }

    private void logOption(final String option, final String value) {
        logOption(option, value, value);
    }

    /**
     * Method stores identified data queries locally on client device.
     *
     * @param absURI
     *            absolute path of request.
     * @param progressListener
     *            progress listener object.
     * @throws OfflineStoreException
     *             error refreshing offline store.
     *
     */
    private void refresh(final String absURI, final LODataSyncProgressListener progressListener)
        throws OfflineStoreException {
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.DOWNLOADING_STORE);
        OfflineStoreE2ETrace trace = OfflineStoreE2ETrace.startTrace(context);

        LODataError err = new LODataError();
        boolean retriedAfterAuthFailed = false;

        readLock().lock();
        try {
            while (true) {
                checkOfflineStoreStatus();
                getAuthParams(false);
                String params = getSystemProxyStreamParms() + trace.getTraceHeaders() + authStreamParms + getStreamLibraryLocationParms();
                store.refresh(absURI, params, err, progressListener);
                if (err.isOK()) {
                    break;
                }

                final OfflineStoreException refreshException = OfflineStoreException.createWithError(err);
                if (!refreshException.isAuthRetryException() || retriedAfterAuthFailed || (conversationManager == null)) {
                    trace.requestFailed();
                    throw refreshException;
                }
                retriedAfterAuthFailed = true;
                getAuthParams(true);
                err.clear();
            }
        } finally {
            readLock().unlock();
            try {
                // DONE is reported even when refresh failed, so listeners always see progress end.
                if (progressListener != null) {
                    progressListener.updateSyncProgress(new ProgressStatus(
                        ProgressState.DONE, 0, 0, 0));
                }
                err.fini();
            } finally {
                trace.endTrace("Refresh");
            }
        }
        OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.FINISHED_DOWNLOADING_STORE);
    }

    /**
     * Method initializes StoreInfo object.
     *
     * @param opt
     *            Offline Store options object.
     * @param info
     *            StoreInfo object to initialize.
     * @throws OfflineStoreException
     *             error initializing StoreInfo object.
     *
     */
    private void setupStoreWithOptions(final OfflineStoreOptions opt, final StoreInfo info) throws OfflineStoreException {
        // Conversation manager is optional.
        if (opt.conversationManager == null) {
            OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.SHIM_CONV_MANAGER_NOT_PROVIDED);
        }

        // Key is optional but encouraged.
        if ((opt.storeEncryptionKey == null) || opt.storeEncryptionKey.isEmpty()) {
            OfflineStoreLogger.log(ClientLogLevel.WARNING, MessageCode.ENCRYPT_KEY_NOT_PROVIDED);
        }

        String storeNameFromRequest = DEFAULT_STORE_NAME;
        if ((opt.storeName != null) && !opt.storeName.isEmpty()) {
            storeNameFromRequest = opt.storeName;
        }

        String storePathFromRequest = null;
        if ((opt.storePath != null) && !opt.storePath.isEmpty()) {
            storePathFromRequest = opt.storePath;
        } else {
            // there is no store path provided get it from context
            if (context == null) {
                throw OfflineStoreException.createWithCode(ErrorCode.ANDROID_CONTEXT_NOT_PROVIDED);
            }
            storePathFromRequest = context.getFilesDir().toString();
        }

        // iterate through options and log
        logOption("serviceRoot", opt.serviceRoot);
        logOption("storeName", opt.storeName);
        logOption("storePath", opt.storePath);
        // The key is never logged. Only its presence shows.
        logOption("storeEncryptionKey", opt.storeEncryptionKey, "***");
        logOption("host", opt.host);
        logOption("port", opt.port);
        logOption("urlSuffix", opt.urlSuffix);
        logOption("extraStreamParms", opt.extraStreamParms);
        logOption("enableRepeatableRequests", opt.enableRepeatableRequests ? "true" : "false");
        logOption("enableHTTPS", opt.enableHTTPS ? "true" : "false");
        logOption("pageSize", String.valueOf(opt.pageSize));
        logOption("serverSupportsBind", opt.serverSupportsBind ? "true" : "false");
        for (DefiningRequest dq : opt.getDefiningRequests()) {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_DEFINING_QUERY, dq.getName(), dq.getURL(), String.valueOf(dq.getRetrieveStreams()));
        }
        // header and cookie values may carry credentials, so they are masked
        for (String chKey : opt.customHeaders.keySet()) {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_CUSTOM_HEADER, chKey, "***");
        }
        for (String ccKey : opt.customCookies.keySet()) {
            OfflineStoreLogger.log(ClientLogLevel.INFO, MessageCode.LOG_CUSTOM_COOKIE, ccKey, "***");
        }

        if (opt.serviceRoot != null) {
            info.setServiceRoot(opt.serviceRoot);
        }
        if (opt.storeEncryptionKey != null) {
            info.setStoreEncryptionKey(opt.storeEncryptionKey);
        }

        if (opt.host != null) {
            info.setHost(opt.host);
        }
        if (opt.urlSuffix != null) {
            info.setURLSuffix(opt.urlSuffix);
        }
        if (opt.extraStreamParms != null) {
            info.setExtraStreamParms(opt.extraStreamParms);
        }

        info.setStoreName(storeNameFromRequest);
        info.setStorePath(storePathFromRequest);
        // A null or non-numeric port throws NumberFormatException. That is not an
        // OfflineStoreException, so the open listener gets no offlineStoreOpenFailed call, though
        // the outer finally still runs.
        info.setPort(Integer.parseInt(opt.port));
        info.setEnableHttps(opt.enableHTTPS);
        info.setEnableRepeatableRequests(opt.enableRepeatableRequests);
        info.setPageSize(opt.pageSize);
        info.setServerSupportsBind(opt.serverSupportsBind);

        LODataError err = new LODataError();
        try {
            // One error object serves every native call. The first failure throws, so it never
            // needs clearing.
            for (DefiningRequest dq : opt.getDefiningRequests()) {
                info.addDefiningRequest(dq.getName(), dq.getURL(), dq.getRetrieveStreams(), err);
                if (!err.isOK()) {
                    // throw offline store exception
                    throw OfflineStoreException.createWithError(err);
                }

            }
            for (String key : opt.customHeaders.keySet()) {
                info.addCustomHeader(key, opt.customHeaders.get(key), err);
                if (!err.isOK()) {
                    // throw offline store exception
                    throw OfflineStoreException.createWithError(err);
                }
            }
            for (String key : opt.customCookies.keySet()) {
                info.addCustomCookie(key, opt.customCookies.get(key), err);
                if (!err.isOK()) {
                    // throw offline store exception
                    throw OfflineStoreException.createWithError(err);
                }
            }
        } finally {
            err.fini();
        }

        // Normalize url suffix
        if ((opt.urlSuffix == null) || ("/".equals(opt.urlSuffix))) {
            opt.urlSuffix = "";
        } else if (opt.urlSuffix.length() > 0) {
            if (opt.urlSuffix.endsWith("/")) {
                opt.urlSuffix = opt.urlSuffix.substring(0, opt.urlSuffix.length() - 1);
            }
            if (!opt.urlSuffix.startsWith("/")) {
                opt.urlSuffix = "/" + opt.urlSuffix;
            }
        }
    }
}
