package com.sap.smp.client.odata.online;

import android.content.Context;

import com.sap.smp.client.etm.ElapsedTimeMeter;
import com.sap.smp.client.httpc.CompositeTextBasedResponseDetector;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.ITextBasedResponseDetector;
import com.sap.smp.client.httpc.JsonContentResponseDetector;
import com.sap.smp.client.httpc.XmlContentResponseDetector;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.SAPLoggerUtils;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.csdl.CsdlException;
import com.sap.xscript.csdl.CsdlFetcher;
import com.sap.xscript.csdl.CsdlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import net.sqlcipher.database.SQLiteException;

/**
 * Internal class to implement opening an OnlineODataStore.
 * <p>
 * This class is responsible for all work related to downloading and
 * parsing the metadata.
 */
class OpenExecution implements OnlineODataStore.ODataStoreOpenExecution, Runnable {

    /**
     * The shared config element which controls which content-types we'll
     * accept as being OData metadata. Note it's common to see
     * {@code "application/xml"} content-type from an OData service even
     * though the {@code "application/atom+xml"} content-type is more correct.
     */
    public static final ITextBasedResponseDetector ODATA_TBR_DETECTOR = new CompositeTextBasedResponseDetector(
            new ITextBasedResponseDetector[] {
                    // The first detector to match decides if the content-type is text based
                    new XmlContentResponseDetector( new String[] {
                            "application/xml",         // more common
                            "application/atom+xml",    // but this is more correct
                    } ),
                    new JsonContentResponseDetector()  // we also support JSON text
                    });

    private static final String IID_PARSEMETA = "__odata_parseMetadata";
    private static final String IID_DOWNLOADMETA = "__odata_downloadMetadata";
    private static final String IID_OPENSTORE = "__odata_openStore";

    private final Context context;

    private final URL url;
    private final HttpConversationManager conversationManager;
    private final OnlineODataStore.OpenListener openListener;
    private final OnlineODataStore.OnlineStoreOptions options;

    /**
     * cancel() may be called from a thread other than the one running run(). volatile makes the
     * flag visible there without locking.
     */
    private volatile boolean cancelled = false;
    private CsdlDocument csdl;

    /**
     * If we downloaded metadata, this method may return it.
     */
    private class MetadataResponseListener implements IResponseListener {

        /**
         * This stays null on every error path, and each of those paths has already called
         * storeOpenError. The caller treats null as a failed download.
         */
        private String metadataXml = null;

        @Override
        public void onResponseReceived(IReceiveEvent event) throws IOException {
            boolean alreadyDumpedResponse = false;

            if( ClientLogLevel.DEBUG.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                OnlineODataStore.getLogger().logDebug( "Received response to metadata request. Details:" );

                //Concerns: there can be sensitive data (credentials, tokens) in the log
                SAPLoggerUtils.logResponseDetails( event, OnlineODataStore.getLogger(), ClientLogLevel.DEBUG, true, true );
                // This flag stops the response from being dumped a second time at ERROR level when
                // the reader turns out to be null.
                alreadyDumpedResponse = true;
            }

            // Every status below 400 counts as success and its body is taken as metadata.
            if( event.getResponseStatusCode() < 400 ) {
                InputStreamReader reader = event.getReader();

                // A null reader means the content type matched neither detector in
                // ODATA_TBR_DETECTOR, so the body was not turned into text.
                if( reader == null ) {
                    //This should not happen as the conversation is set up to convert the response to a text based response
                    //However, there is this potential case that the content type is not text based, so handle it here
                    if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                        OnlineODataStore.getLogger().logError( "The response to the metadata request was not text. Details:" );
                        if( !alreadyDumpedResponse ) {
                            //Concerns: there can be sensitive data (credentials, tokens) in the log
                            SAPLoggerUtils.logResponseDetails( event, OnlineODataStore.getLogger(), ClientLogLevel.ERROR, true, true );
                        }

                    }

                    openListener.storeOpenError(new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError));
                    return;
                }

                try {
                    metadataXml = IReceiveEvent.Util.getResponseBody(reader);
                } catch (Exception e) {
                    if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                        OnlineODataStore.getLogger().logError( "Error occured during reading raw metadata XML when opening new OnlineODataStore", e );
                    }
                    openListener.storeOpenError(new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, e));
                    return;
                }

            } else {
                // In the "store open" case.. either:
                // - we're not yet correctly logged in
                // - the server doesn't offer metadata
                // We can't differentiate easily so provide the status code as
                // infomation for the developer.

                if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                    OnlineODataStore.getLogger().logError( "Failed to get metadata. Status code: " + event.getResponseStatusCode() );
                }

                // The numeric status goes to the caller as text, for example 401 becomes "401",
                // because a login problem and a missing $metadata endpoint cannot be told apart
                // here.
                openListener.storeOpenError(new ODataNetworkException(
                        ODataNetworkException.ErrorCode.NetworkError,
                        new ODataNetworkException.AdditionalNetworkExceptionInfo(
                                Integer.toString( event.getResponseStatusCode() ), null, null) ) );
            }
        }

        public String getMetadata() {
            return metadataXml;
        }
    }

    private String downloadMetadata() {
        try {
            if( ClientLogLevel.DEBUG.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                OnlineODataStore.getLogger().logDebug( "Downloading metadata during the creation of new OnlineODataStore: url = '" + url + "', options.format = '" + (options != null ? options.format : "<option argument is null>") +"'");
            }

            // Request $metadata from the server. If url is a directory, add
            // the extra path element for $metadata.
            String metadataUrl = url.toExternalForm();
            // For example, ".../svc" and ".../svc/" both become ".../svc/$metadata", never
            // ".../svc//$metadata".
            metadataUrl += (metadataUrl.endsWith("/") ? "$metadata" : "/$metadata");

            // Make a request for metadata and wait for the response. This part of the open method is
            // a synchronous operation and won't return until the response to the metadata is received.
            CountDownLatch doneSignal = new CountDownLatch(1);
            // The latch is handed to the listener, and the wait loop below blocks on it. A fresh
            // latch is needed per request because a CountDownLatch cannot be reset.
            SyncConversationListener conversationListener = new SyncConversationListener(doneSignal);

            IHttpConversation conversation = null;
            try {
                conversation = conversationManager.create(new URL(metadataUrl));
            } catch (MalformedURLException e) {
                if(ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                    OnlineODataStore.getLogger().logError( "Malformed metadata url when opening new OnlineODataStore", e);
                }
                // A URL built from an existing URL plus "$metadata" is not expected to be
                // malformed, so this is reported as InternalError rather than NetworkError.
                openListener.storeOpenError(new ODataNetworkException(ODataNetworkException.ErrorCode.InternalError, e));
                return null;
            }
            conversation.setMethod(HttpMethod.GET);
            conversation.setFlowListener(conversationListener);

            // Accept the XML and JSON content-types of the detector as text based responses.
            CompositeTextBasedResponseDetector.appendDetector(conversation, OpenExecution.ODATA_TBR_DETECTOR );

            // also set our internal listener to receive the response
            MetadataResponseListener metadataResponseListener = new MetadataResponseListener();
            conversation.setResponseListener(metadataResponseListener);

            if( ClientLogLevel.DEBUG.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                OnlineODataStore.getLogger().logDebug( "Firing HTTP conversation to download metadata" );
            }

            conversation.start();

            // Wait for the conversation to become completed.
            while (conversationListener.isCompleted()==false && conversationListener.getException() == null) {
                // The loop ends only when the conversation completes or records an exception. An
                // interrupt is logged and the wait resumes, so this thread keeps blocking until
                // the conversation ends.
                try {
                    if( ClientLogLevel.DEBUG.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                        OnlineODataStore.getLogger().logDebug( "Awaiting for completion of metadata request" );
                    }
                    doneSignal.await();
                } catch (InterruptedException e) {
                    //RUN into this exception if call thread of store open is interrupted (this should not occur for the interactive flows)
                    if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                        OnlineODataStore.getLogger().logError( "Waiting for metadata request was interrupted", e );
                    }
                }
            }

            // A transport exception is reported here, but the method still returns whatever the
            // response listener captured. That is null unless a body with status below 400 was
            // read.
            if (conversationListener.getException() != null) {
                if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                    OnlineODataStore.getLogger().logError( "Conversation listener has a valid exception caught during metadata download", conversationListener.getException() );
                }
                openListener.storeOpenError(new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, conversationListener.getException()));
            }

            // Null means the listener saw a status of 400 or more, a non-text body, or a read
            // failure, and has already called storeOpenError.
            return metadataResponseListener.getMetadata();
        } finally {
           if( ClientLogLevel.DEBUG.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                OnlineODataStore.getLogger().logDebug( "Finished downloading metadata during the creation of new OnlineODataStore: url = '" + url + "', options.format = '" + (options != null ? options.format : "<option argument is null>") +"'");
            }
        }
    }

    OpenExecution(Context context, URL url, HttpConversationManager conversationManager,
                  OnlineODataStore.OpenListener openListener, OnlineODataStore.OnlineStoreOptions options) {
        this.context = context;
        this.url = url;
        this.conversationManager = conversationManager;
        this.openListener = openListener;
        this.options = options;
    }

    /**
     * Cancelling the execution after the metadata has been downloaded prevents
     * storeOpened of the openListener from being called and aborts opening the store.
     */
    @Override
    public void cancel() {
        // Setting the flag has an effect only if run() has not yet reached its final cancelled
        // check.
        this.cancelled = true;
    }

    /**
     * Fetch csdl from an external entities csdl url.
     */
    private class CsdlResponseListener implements IResponseListener {

        /**
         * This stays null unless the status is below 400 and the body was read as text. getCsdl is
         * read only after the conversation has finished.
         */
        private String csdl = null;

        @Override
        public void onResponseReceived(IReceiveEvent event) throws IOException {
            if( event.getResponseStatusCode() < 400 ) {
                InputStreamReader reader = event.getReader();
                if(reader != null) {
                    try {
                        csdl = IReceiveEvent.Util.getResponseBody(reader);
                    } catch (Exception e) {
                        if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                            OnlineODataStore.getLogger().logError( "Error occured during reading csdl" , e );
                        }
                    }
                }
            } else {
                if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                    OnlineODataStore.getLogger().logError( "Failed to get csdl. Status code: " + event.getResponseStatusCode() );
                }
            }
        }

        public String getCsdl() {
            return csdl;
        }
    }

    /**
     * Implementation of {@code CsdlFetcher} which is used to fetch a csdl document
     * from an url during csdl parsing.
     */
    private class OnlineStoreCsdlFetcher extends CsdlFetcher {

        private HttpConversationManager conversationManager;

        public OnlineStoreCsdlFetcher(HttpConversationManager conversationManager) {
            this.conversationManager = conversationManager;
        }

        /**
         * This returns null on a malformed URL, an interrupt, a conversation exception, a status
         * of 400 or more, or an unreadable body. None of these reach openListener; they are only
         * logged.
         */
        @Override
        public String fetch(String url) {
            if( ClientLogLevel.DEBUG.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                OnlineODataStore.getLogger().logDebug( "Downloading Csdl. url = '" + url + "'");
            }
            CountDownLatch doneSignal = new CountDownLatch(1);
            SyncConversationListener conversationListener = new SyncConversationListener(doneSignal);

            IHttpConversation conversation = null;
            try {
                conversation = conversationManager.create(new URL(url));
            } catch (MalformedURLException e) {
                if(ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                    OnlineODataStore.getLogger().logError( "Malformed csdl url in metadata", e);
                }
                return null;
            }
            conversation.setMethod(HttpMethod.GET);
            conversation.setFlowListener(conversationListener);
            CsdlResponseListener csdlResponseListener = new CsdlResponseListener();
            conversation.setResponseListener(csdlResponseListener);

            conversation.start();

            // Wait for the conversation to become completed.
            while (conversationListener.isCompleted()==false && conversationListener.getException() == null) {
                try {
                    // Unlike the metadata wait, an interrupt here gives up at once and returns
                    // null to the parser.
                    doneSignal.await();
                } catch (InterruptedException e) {
                    //RUN into this exception if call thread of store open is interrupted (this should not occur for the interactive flows)
                    if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                        OnlineODataStore.getLogger().logError( "Waiting for csdl download request was interrupted", e );
                    }
                    return null;
                }
            }

            if (conversationListener.getException() != null) {
                if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                    OnlineODataStore.getLogger().logError( "Conversation listener has a valid exception caught during csdl download", conversationListener.getException() );
                }
                return null;
            }
            return csdlResponseListener.getCsdl();
        }
    }

    @Override
    public void run() {
        if (ETMChecker.isETMPresent()) {
            ElapsedTimeMeter.getInstance().start(IID_OPENSTORE, "Opening online store", false);
        }

        Persistency storePersistency = null;
        try {
            if( ClientLogLevel.INFO.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                OnlineODataStore.getLogger().logInfo( "Opening new OnlineODataStore: url = '" + url + "', options.format = '" + (options != null ? options.format : "<option argument is null>") +"'");
            }
            if (ETMChecker.isETMPresent()) {
                ElapsedTimeMeter.getInstance().start(IID_DOWNLOADMETA, "Downloading metadata", false);
            }

            // Create a metadata database if needed and check if it holds metadata for the current url
            String storeDBName = "odata_" + url.toString().hashCode() + "_store" + ".db";
            // The database file name comes from the hash of the URL's text, so URLs with equal
            // hash codes share one file. Rows inside it are keyed by url.toString().
            storePersistency = UnsecuredPersistencyImpl.newInstance(this.context, storeDBName, "storeTable");
            ODataMetadata metadata = (ODataMetadata) storePersistency.get(url.toString());
            String metadataXml = null;
            // Cached metadata is used only when the table has an entry for url.toString() and
            // forceMetadataDownload is false. Otherwise it is downloaded again, and the entry is
            // rewritten after a successful parse.
            if(metadata != null && options.forceMetadataDownload == false) {
                // Get metadata from store if it can be found in store
                metadataXml = metadata.getXml();
            } else {
                // Download metadata from url and save into store if necessary
                metadataXml = downloadMetadata();
                // downloadMetadata has already reported the failure through storeOpenError.
                if(metadataXml == null)  {
                    return;
                }
            }

            if (ETMChecker.isETMPresent()) {
                ElapsedTimeMeter.getInstance().next(IID_PARSEMETA, "Parsing metadata");
            }

            // interpret csdl
            try {
                CsdlParser csdlParser = new CsdlParser();
                csdlParser.setCsdlFetcher( new OnlineStoreCsdlFetcher(conversationManager) );
                csdlParser.setCsdlOptions(257);
                // Documents referenced from the metadata are downloaded through
                // OnlineStoreCsdlFetcher, on conversations created by the same manager as the
                // metadata request.
                csdl = csdlParser.parse(metadataXml, "");
            } catch (CsdlException e) {
                if( ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()) ) {
                    OnlineODataStore.getLogger().logError( "Metadata parsing error", e );
                }
                ODataParserException ex = new ODataParserException( ODataParserException.ErrorCode.MetadataDeserializationError, e );
                openListener.storeOpenError(ex);
                return;
            }

            // Update metadata in store if necessary
            if(metadata == null || options.forceMetadataDownload == true) {
                // Metadata is written only when it was freshly downloaded, and only after parsing
                // succeeded. Unparsable XML is therefore never cached.
                metadata = ODataAPIBridge.inst.createMetadata(csdl, metadataXml);
                storePersistency.put(url.toString(), metadata);
            }

            // Create an OnlineODataStore instance and fire the callback success method.
            if(!this.cancelled)
            {
                // The cancelled flag is checked only here, after download, parsing and persisting.
                // Cancelling earlier does not stop the metadata request, and a cancelled open
                // calls neither storeOpened nor storeOpenError.
                OnlineODataStore store = new OnlineODataStore(
                        this.context, conversationManager, url, metadata, csdl, options, storePersistency);
                openListener.storeOpened(store);
            }
        } catch(Exception e) {
            // Ignore the error if user tries to close the currently opened persistency database. This situation may happen
            // if the store open is cancelled at the time at the metadata xml parsing state is reached. In this scenario the
            // parsing of the metadata is finished, but we are in the middle of persisting metadata to database.
            if((e instanceof SQLiteException) && "not an error".equals(e.getMessage())) {
                return;
            }
            if( ClientLogLevel.ERROR.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                OnlineODataStore.getLogger().logError("Error opening new OnlineODataStore: url = '" + url + "', options.format = '" + (options != null ? options.format : "<option argument is null>") +"'", e);
            }
            // Any other failure, including persistency errors and store construction, is reported
            // as MetadataDeserializationError.
            openListener.storeOpenError(new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e));
            return;
        } finally {
            // The finally block runs on every exit, including the early returns after a download
            // or parse error, so the database is always closed when it was opened.
            if (storePersistency != null) {
                try {
                    // Close the metadata persistency DB, so other stores can open it for persisting their own metadata document.
                    storePersistency.close();
                } catch(IOException e) {
                    if( ClientLogLevel.ERROR.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                        OnlineODataStore.getLogger().logError("Cant close the metadata persistency DB, since it is already closed.", e);
                    }
                }

                storePersistency = null;
            }

            if( ClientLogLevel.INFO.isEnabled( OnlineODataStore.getLogger().getLogLevel() ) ) {
                OnlineODataStore.getLogger().logInfo( "Finished opening new OnlineODataStore: url = '" + url + "', options.format = '" + (options != null ? options.format : "<option argument is null>") +"'");
            }

            if (ETMChecker.isETMPresent()) {
                // IID_OPENSTORE is stopped here so that the measurement ends on every path,
                // successful or not.
                ElapsedTimeMeter.getInstance().stop(IID_OPENSTORE);
            }
        }
    }

}
