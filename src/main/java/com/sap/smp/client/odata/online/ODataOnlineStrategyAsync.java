/*
 * Sends one OData request asynchronously over an HTTP conversation and, when a cache is supplied,
 * serves, revalidates and updates cached results. scheduleRequest checks the request, reports
 * status changes to the caller's listener and looks up the cache. Any cached entry is stored on
 * the ODataRequestExecutionImpl at position 0, as conditional-GET data and a delta path.
 * createConversation then builds the URL, headers and body and attaches a CommunicationListener
 * before the conversation starts. That listener streams the body, turns the response into a
 * payload by status code, merges delta results into the cached entity set, writes the cache and
 * reports back; every failure path ends in doErrorCallback. The execution object is the only state
 * shared between scheduling and the later callbacks.
 */
package com.sap.smp.client.odata.online;

import android.content.Context;

import com.sap.smp.client.etm.ElapsedTimeMeter;
import com.sap.smp.client.httpc.CompositeTextBasedResponseDetector;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.SAPLoggerUtils;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataError;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.xscript.atom.AtomValue;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.json.JsonObject;
import com.sap.xscript.json.JsonReader;
import com.sap.xscript.json.JsonValue;
import com.sap.xscript.xml.XmlDocument;
import com.sap.xscript.xml.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements the asynchronous online strategy to communicate with a backend server.
 */
class ODataOnlineStrategyAsync {

    /**
     * Elapsed-time-meter id for the serialization timer; createConversation starts and stops it
     * around serializeBody.
     */
    private static final String IID_PAYLOAD_SERIALIZATION = "__odata_serialize";
    /**
     * A resource path containing this text skips the cache lookup in scheduleRequest, so a request
     * that already carries a delta token always goes to the server.
     */
    protected static final CharSequence DELTATOKEN = "deltatoken";
    /**
     * These header names are lowercase because the response header map is looked up with exactly
     * these keys; a key in any other case is not found and the header is treated as absent.
     */
    protected static final CharSequence LAST_MODIFIED_HEADER = "last-modified";
    protected static final CharSequence CACHE_CONTROL_HEADER = "cache-control";
    protected static final CharSequence CONTENT_TYPE = "content-type";
    protected static final CharSequence CONTENT_LENGTH = "content-length";

    protected final Context context;
    protected final HttpConversationManager conversationManager;
    protected final CsdlDocument csdl;
    protected final URL baseURL;
    /**
     * May be null; every cache access in this class checks for null first, and without a cache the
     * request always goes to the network.
     */
    protected final Cache cache;

    /**
     * Response content types are lowercased and matched with contains(), so a value with
     * parameters such as a charset suffix still matches these constants.
     */
    public static final String CONTENT_TYPE_ATOM_XML = "application/atom+xml";
    public static final String CONTENT_TYPE_XML = "application/xml";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_RAW_VALUE = "text/plain";

    /**
     * Constructs a strategy implementation.
     *
     * @param context             The current {@link Context}.
     * @param conversationManager The {@link HttpConversationManager} to use.
     * @param csdl                The {@link CsdlDocument} to use.
     * @param baseURL             The back-end {@link URL}.
     * @param cache               The {@link Cache}.
     */
    public ODataOnlineStrategyAsync(Context context, HttpConversationManager conversationManager, CsdlDocument csdl, URL baseURL, Cache cache) {
        this.context = context;
        this.conversationManager = conversationManager;
        this.csdl = csdl;
        this.baseURL = baseURL;
        this.cache = cache;
    }


    /**
     * Moves the execution from Initialized to InProgress and notifies the listener, then consults
     * the cache. In passive cache mode it answers only from the cache. Otherwise it records
     * revalidation and delta data and sends the request, returning the execution at once while
     * results arrive through the listener.
     */
    public ODataRequestExecution scheduleRequest(ODataRequestParamSingle requestParam, ODataRequestListener listener, OnlineODataStore.PayloadFormatEnum requestFormat) throws ODataContractViolationException {
        String resourcePath = requestParam.getResourcePath();
        if (resourcePath == null) {
            throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.MissingResourcePath);
        }

        final ODataRequestExecutionImpl requestExecution = new ODataRequestExecutionImpl(requestParam);
        requestExecution.setStatus(ODataRequestExecution.Status.Initialized);
        listener.requestStarted(requestExecution);

        requestExecution.setStatus(ODataRequestExecution.Status.InProgress);
        // Passive mode can only be on when there is a cache; with no cache the flag is false and
        // both passive checks below are skipped.
        requestExecution.setCacheModePassive((cache == null) ? false : cache.isPassive());
        // These contract exceptions are thrown after requestStarted has already been sent, so the
        // listener sees a start with no matching finish for this execution.
        if ((cache != null) && (requestExecution.isCacheModePassive()) && (cache.isClosed())) {
            throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.CachePassiveMode);
        }
        if (cache != null && (requestExecution.isCacheModePassive())
                && (!InternalUtils.useCacheForRequest(requestParam))) {
            throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.CachePassiveMode);
        }
        // The lookup runs even in non-passive mode, so the caller gets the cached result first and
        // the server result later in requestServerResponse.
        if (cache != null && InternalUtils.useCacheForRequest(requestParam) && !resourcePath.contains(DELTATOKEN)) {
            try {
                CacheData cacheData = cache.getCacheData(requestParam.getResourcePath());
                ODataPayload cachedPayload = null;
                if (cacheData != null) {
                    cachedPayload = cacheData.getPayload();
                }
                // With no cache entry, cachedPayload stays null and the listener still receives a
                // cache response built from it with empty headers.
                final ODataPayload.Type payloadType = ODataPayload.Type.getTypeForPayload(cachedPayload);
                ODataResponseSingleDefaultImpl response = new ODataResponseSingleDefaultImpl(payloadType, cachedPayload, new HashMap<ODataResponse.Headers, String>(), null);
                requestExecution.setResponse(response);
                listener.requestCacheResponse(requestExecution);
                // Passive mode ends here with Complete and requestFinished, and no HTTP
                // conversation is created.
                if (requestExecution.isCacheModePassive()) {
                    requestExecution.setStatus(ODataRequestExecution.Status.Complete);
                    listener.requestFinished(requestExecution);
                    return requestExecution;
                }
                // The last-modified value is stored only when the cached entry has a cache-control
                // value; createConversation later sends it as If-Modified-Since on a GET.
                if (cacheData != null && cacheData.getCacheControl() != null) {
                    requestExecution.addConditionalGetInfo(0, cacheData.getLastModified(), cacheData.getPayload());

                }
                ODataEntitySet deltaEntitySet = null;
                String deltaPath = null;
                // For a cached entity set, its delta path replaces the resource path in the
                // request URL, and onResponseReceived merges the delta answer into this set.
                if (payloadType == ODataPayload.Type.EntitySet) {
                    deltaEntitySet = (ODataEntitySet) cachedPayload;
                    deltaPath = deltaEntitySet.getDeltaPath();
                    requestExecution.addDeltaTokenInfo(0, deltaPath, deltaEntitySet);
                }
            } catch (IOException e) {
                if (ClientLogLevel.WARNING.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                    OnlineODataStore.getLogger().logWarning("Cant read the cache, since the cache is closed", e);
                }
            }
        }

        IHttpConversation conversation;
        try {
            // Build failures are reported through the listener with Error status rather than
            // thrown, and the returned execution then has no conversation.
            conversation = createConversation(requestParam, requestExecution, listener, requestFormat);
        } catch (ODataException e) {
            doErrorCallback(requestExecution, listener, e);
            return requestExecution;
        }
        conversation.start();
        requestExecution.setConversation(conversation);
        return requestExecution;
    }

    /**
     * Batch requests are not handled by this class; the call always throws IllegalStateException.
     */
    public ODataRequestExecution scheduleRequest(ODataRequestParamBatch requestParam, ODataRequestListener listener, String url, OnlineODataStore.PayloadFormatEnum requestFormat) throws ODataContractViolationException {
        throw new IllegalStateException("Starting a batch request on a single request");
    }

    /**
     * Builds, but does not start, the conversation: it joins the URL, sets the method and the
     * conditional, content-id, etag and custom headers, and serializes the body. It then registers
     * one CommunicationListener as flow, request and response listener.
     */
    private IHttpConversation createConversation(final ODataRequestParamSingle requestParam, final ODataRequestExecutionImpl requestExecution, final ODataRequestListener requestListener, OnlineODataStore.PayloadFormatEnum requestFormat) throws ODataParserException, ODataNetworkException, ODataContractViolationException {
        IHttpConversation conversation = null;

        // prepare URL
        final String base = baseURL.toString();
        // A delta path recorded by scheduleRequest takes priority over the requested resource
        // path.
        String resourcePath = requestExecution.getDeltaPath(0);
        if (resourcePath == null) {
            resourcePath = requestParam.getResourcePath();
        }
        if (resourcePath == null) {
            throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.MissingResourcePath);
        }
        // Adds a slash only when the base lacks one; for example, base ".../svc" and path
        // "Products" give ".../svc/Products", and base ".../svc/" gives the same result.
        final String actualBase = base.endsWith("/") ? base : base + "/";
        try {
            conversation = conversationManager.create(new URL(actualBase + resourcePath));
        } catch (final MalformedURLException e) {
            // A URL that cannot be formed is reported as a network error with code InternalError.
            throw new ODataNetworkException(ODataNetworkException.ErrorCode.InternalError, e);
        }

        // Method (GET, POST, etc.)
        HttpMethod httpMethod = HttpMethod.valueOf(requestParam.getMode().getHttpMethod());
        // The mode's HTTP method name must match an HttpMethod constant, because it is resolved
        // with valueOf.
        conversation.setMethod(httpMethod);

        // If-Modified-Since header, update scenario
        if (httpMethod.equals(HttpMethod.GET)) {
            // Conditional revalidation applies only to GET, and only when scheduleRequest stored
            // last-modified data at position 0.
            ODataRequestExecutionImpl.CacheInfo cacheInfo = requestExecution.getCacheInfo(0);
            if (cacheInfo != null) {
                String lastModified = cacheInfo.getLastModified();
                if (lastModified != null) {
                    conversation.addHeader("If-Modified-Since", lastModified);
                }
            }
        }


        // Content-ID header
        String contentID = requestParam.getContentID();
        if (contentID != null) {
            conversation.addHeader("Content-ID", contentID);
        }


        // If-Match header
        String etag = requestParam.getEtag();
        if (etag != null) {
            conversation.addHeader("If-Match", etag);
        }

        // Custom headers
        Map<String, String> customHeaders = requestParam.getCustomHeaders();
        // Custom headers are added after Content-ID and If-Match, and before Content-Type.
        if (customHeaders != null && customHeaders.size() > 0) {
            for (String key : customHeaders.keySet()) {
                conversation.addHeader(key, customHeaders.get(key));
            }
        }

        // Request body and Content-Type header
        byte[] requestBody = null;
        ODataPayload payload = requestParam.getPayload();
        ODataUploadMedia mediaResource = null;
        // A media upload has no serialized body: its bytes are streamed later by
        // onRequestBodySending, and no content length is set here.
        if (ODataPayload.Type.getTypeForPayload(payload) == ODataPayload.Type.MediaResource) {
            mediaResource = (ODataUploadMedia) payload;
            conversation.addHeader("Content-Type", mediaResource.getContentType());
        } else {
           /*Start the ETM for measuring the Serialization*/
            if (ETMChecker.isETMPresent()) {
                // The timer is used only when the elapsed-time meter is present; the stop call
                // below uses the same id and check.
                ElapsedTimeMeter.getInstance().start(IID_PAYLOAD_SERIALIZATION, "Payload serialization", false);
            }
            // Serialization of the payload to the request body.
            requestBody = serializeBody(payload, requestFormat, resourcePath);
            // With no payload, serializeBody returns null, so neither a content length nor a
            // Content-Type is sent.
            if (requestBody != null) {
                conversation.setContentLength(requestBody.length);
                if (requestFormat == OnlineODataStore.PayloadFormatEnum.XML) {
                    // Link payloads are sent as plain XML, while entity payloads use the Atom XML
                    // type.
                    if (payload instanceof ODataLink) {
                        conversation.addHeader("Content-Type", CONTENT_TYPE_XML);
                    } else {
                        conversation.addHeader("Content-Type", CONTENT_TYPE_ATOM_XML);
                    }
                } else if (requestFormat == OnlineODataStore.PayloadFormatEnum.JSON) {
                    conversation.addHeader("Content-Type", CONTENT_TYPE_JSON);
                }
            }
            if (ETMChecker.isETMPresent())
            /*  Stop ETM after Serialization*/ {
                ElapsedTimeMeter.getInstance().stop(IID_PAYLOAD_SERIALIZATION);
            }
        }

        // Set run-time objects
        final CommunicationListener listener = new CommunicationListener(requestBody, mediaResource, requestExecution, requestListener);
        conversation.setFlowListener(listener);
        conversation.setRequestListener(listener);
        conversation.setResponseListener(listener);

        // append the text-based response detector
        CompositeTextBasedResponseDetector.appendDetector(conversation, OpenExecution.ODATA_TBR_DETECTOR);

        return conversation;
    }

    /**
     * Serialize the OData payload in XML and JSON formats.
     *
     * @param payload       the entity or link payload to serialize, may be null
     * @param requestFormat the format of the serialized payload
     * @param resourcePath  the resource path of the request
     * @return the UTF-8 encoded request body or null if there is no payload
     */
    protected byte[] serializeBody(ODataPayload payload, OnlineODataStore.PayloadFormatEnum requestFormat, String resourcePath) throws ODataParserException {
        // Each branch below builds a fresh DataContext from the CSDL document, so no serialization
        // state carries over between calls.
        String requestText = null;
        // Serialization of the payload to the request body.
        if (payload != null) {
            // Entities are converted into XScript entity values using the resource path, then
            // written as an Atom entry document or a JSON object.
            if (payload instanceof ODataEntity) {
                if (requestFormat == OnlineODataStore.PayloadFormatEnum.XML) {
                    // Serialize the payload in XML format.
                    DataContext dataContext = new DataContext(csdl);
                    EntityValue entityValue = ODataAPIBridge.inst.createXScriptEntity((ODataEntity) payload, resourcePath, csdl, dataContext);
                    XmlDocument entryDocument = AtomValue.entryDocument(entityValue, dataContext);
                    requestText = entryDocument.toString();
                } else if (requestFormat == OnlineODataStore.PayloadFormatEnum.JSON) {
                    // serialize the payload in JSON format.
                    DataContext dataContext = new DataContext(csdl);
                    EntityValue entityValue = ODataAPIBridge.inst.createXScriptEntity((ODataEntity) payload, resourcePath, csdl, dataContext);
                    Object entryJson = JsonValue.fromEntity(entityValue, dataContext);
                    requestText = entryJson.toString();
                } else {
                    // Entity payloads can only be serialized as XML or JSON; any other format
                    // fails with an unchecked exception.
                    throw new IllegalStateException("requestFormat is not PayloadFormatEnum.XML or PayloadFormatEnum.JSON");
                }
            } else if (payload instanceof ODataLink) {
                // process Links payload
                final EntityType entityType = new EntityType();
                entityType.setPropertyList(new PropertyInfoList());
                entityType.setStreamProperties(new PropertyInfoList());
                EntityValue entityValue = EntityValue.ofType(entityType);

                // The id is the base URL followed by the link's resource path, with a slash between
                // them only if the base lacks one.
                final String linkBase = this.baseURL.toString();
                String resourcePathForLink = (linkBase.endsWith("/") ? linkBase : linkBase + "/") + ((ODataLink) payload).getResourcePath();
                entityValue.setEntityId(resourcePathForLink);

                // The XML link form is produced by AtomValue.formatLink, and the JSON form by
                // JsonValue.formatLink, whose result is cast to JsonObject.
                if (requestFormat == OnlineODataStore.PayloadFormatEnum.XML) {
                    // Serialize the payload in XML format.
                    DataContext dataContext = new DataContext(csdl);
                    XmlDocument atomContent = AtomValue.formatLink(entityValue, dataContext);
                    requestText = atomContent.toString();
                } else if (requestFormat == OnlineODataStore.PayloadFormatEnum.JSON) {
                    // serialize the payload in JSON format.
                    DataContext dataContext = new DataContext(csdl);

                    JsonObject entryJson = (JsonObject) JsonValue.formatLink(entityValue, dataContext);
                    requestText = entryJson.toString();
                } else {
                    // Reached when a link payload arrives with a format other than XML or JSON.
                    throw new IllegalStateException("Invalid payload. Payload should be ODataLink or ODataEntity");
                }
            } else {
                // Payloads that are neither entities nor links, such as media resources, must not
                // reach this method; createConversation sends those another way.
                throw new IllegalStateException("Illegal Payload. Payload should be ODataLink or ODataEntity");
            }
        }
        byte[] requestBody = null;
        // requestText is null only when there was no payload, so a null return always means "no
        // body".
        if (requestText != null) {
            try {
                requestBody = requestText.getBytes("UTF-8");
            } catch (final UnsupportedEncodingException e) {
                throw new IllegalStateException("UTF-8 is not supported", e);
            }
        }
        return requestBody;
    }

    /**
     * Create the error payload for the OData error.
     *
     * @param responseBody response body to construct the error payload.
     * @param statusCode   StatusCode of the error response.
     * @param contentType  Content type of the error response.
     * @throws ODataParserException if the response body can't be parsed as an OData error
     * @return one ODataError object or null if the response body or the content type is missing.
     */
    ODataError createErrorPayload(String responseBody, int statusCode, String contentType) throws ODataParserException {
        // Returns null for an empty or null body, or when the content type is null, and the caller
        // still marks such a response as an Error payload.
        ODataError errorPayload = null;
        if (responseBody != null && responseBody.length() != 0) {
            if (contentType != null) {
                try {
                    ErrorResponse errorResponse = null;
                    // Lowercasing makes the matching case-insensitive; an Atom or plain XML type
                    // takes the XML branch, and a JSON type takes the JSON branch.
                    String uContentType = contentType.toLowerCase();
                    if (uContentType.contains(CONTENT_TYPE_ATOM_XML) || uContentType.contains(CONTENT_TYPE_XML)) {
                        XmlDocument atomDocument = XmlDocument.parseMixed(responseBody, true);
                        XmlElement rootElement = atomDocument.getRootElement();

                        DataContext dataContext = new DataContext(csdl);
                        errorResponse = AtomValue.errorResponse(rootElement, dataContext);

                    } else if (uContentType.contains(CONTENT_TYPE_JSON)) {
                        // A JSON body whose top-level value is not an object fails this cast, and
                        // the catch below turns that into a parser exception.
                        JsonObject jsonDocument = (JsonObject) JsonReader.read(responseBody);

                        DataContext dataContext = new DataContext(csdl);
                        errorResponse = JsonValue.errorResponse(jsonDocument, dataContext);
                    } else {
                        // A content type that is neither XML nor JSON is rejected with the body
                        // text appended to the message.
                        String msg = "The response is not a standard OData error";
                        if (responseBody != null)
                            msg += ":" + responseBody;
                        ODataParserException e = new ODataParserException(ODataParserException.ErrorCode.ODataErrorDeserializationError, msg);
                        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                            OnlineODataStore.getLogger().logError("ODataOnlineStrategyAsync.createErrorPayload couldn't parse error. " + msg, e);
                        }
                        throw e;
                    }
                    errorPayload = ODataAPIBridge.inst.createODataError(errorResponse);
                } catch (RuntimeException e) {
                    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                        OnlineODataStore.getLogger().logError("ODataOnlineStrategyAsync.createErrorPayload failed.", e);
                    }

                    throw new ODataParserException(ODataParserException.ErrorCode.ODataErrorDeserializationError, e);
                }
            }
        }
        return errorPayload;
    }

    /**
     * Status is set before the callbacks so listeners see Error, and requestFinished always
     * follows requestFailed.
     */
    protected void doErrorCallback(ODataRequestExecutionImpl requestExecution, ODataRequestListener listener, ODataException exception) {
        requestExecution.setStatus(ODataRequestExecution.Status.Error);
        listener.requestFailed(requestExecution, exception);
        listener.requestFinished(requestExecution);
    }

    /**
     * A 204 never reaches a payload handler. Every other status is handed to a handler chosen from
     * the URL parse result, resource path, base URL, content type, CSDL and request mode, and that
     * handler parses the body.
     */
    protected ODataPayload processResult(URLParser.URLParserResult parserResult, ODataRequestParamSingle request, String responseBody, int statusCode, String contentType) throws ODataException {
        if (statusCode == 204) {
            // No content
            return null;
        }
        PayloadHandler.HandlerBase handler = PayloadHandler.getHandler(parserResult, request.getResourcePath(), this.baseURL, contentType, this.csdl, request.getMode());
        ODataPayload payload = handler.handle(responseBody);
        return payload;
    }

    /**
     * Merges a delta response into the entity set cached at the given position: deleted entries
     * are removed, changed ones are replaced in place, and new ones are appended. For example,
     * cached [A,B,C,D], deleted {B} and delta {C', E} give [A,C',D,E]. A null payload means
     * nothing changed, so the cached set is returned unchanged.
     */
    static ODataPayload mergeDeltaToCache(int position, ODataRequestExecutionImpl execution, ODataPayload payload) {
        ODataEntitySet originalSet = (ODataEntitySet) execution.getCachedPayload(position);
        if (payload == null) {
            return originalSet;
        }
        List<ODataEntity> originalList = originalSet.getEntities();
        ODataEntitySet deltaEntitySet = (ODataEntitySet) payload;
        // Keyed by resource path, so an entity in the delta replaces the cached entity with the
        // same path; two delta entities with one path keep only the last.
        HashMap<String, ODataEntity> deltaHash = new HashMap<String, ODataEntity>();
        for (ODataEntity entity : deltaEntitySet.getEntities()) {
            deltaHash.put(entity.getResourcePath(), entity);
        }

        Set<String> deletedSet = deltaEntitySet.getDeletedEntities();
        for (int i = 0; i < originalList.size(); ++i) {
            String originalResourcePath = originalList.get(i).getResourcePath();
            // A while loop rather than an if, so a run of consecutive deleted entries is removed
            // before index i moves on; each path is taken out of the deleted set once it has been
            // consumed.
            while (deletedSet.contains(originalResourcePath)) {
                originalList.remove(i);
                deletedSet.remove(originalResourcePath);
                if (i < originalList.size())
                    originalResourcePath = originalList.get(i).getResourcePath();
            }

            // Matched entities are removed from the hash, so only entities that are new to the set
            // remain for the append below.
            ODataEntity updatedEntity = deltaHash.get(originalResourcePath);
            if (updatedEntity != null) {
                originalList.set(i, updatedEntity);
                deltaHash.remove(originalResourcePath);
            }
        }

        // The leftover entities come from a HashMap, so new entities are appended in no defined
        // order.
        for (ODataEntity entity : deltaHash.values()) {
            originalList.add(entity);
        }

        // The count comes from the cached set, but the delta path comes from the new response, so
        // the next request continues from the newest delta link.
        ODataEntitySetDefaultImpl mergedSet = new ODataEntitySetDefaultImpl(originalSet.getCount(), deltaEntitySet.getDeltaPath(), deltaEntitySet.getDeletedEntities());
        mergedSet.getEntities().addAll(originalList);
        return mergedSet;
    }

    /**
     * Receives the conversation's callbacks for one execution. It writes the request body,
     * converts the response into an ODataResponseSingle and updates the cache. Every outcome is
     * then reported to the caller's listener, which always gets requestFinished, except when an
     * exception escapes onResponseReceived before a callback is made.
     */
    private class CommunicationListener implements IConversationFlowListener, IRequestListener, IResponseListener {

        private static final String IID_PAYLOAD_PARSE = "__odata_parse";
        private final ODataRequestExecutionImpl requestExecution;
        private final ODataRequestListener requestListener;
        private final byte[] requestBody;
        /**
         * Not final, unlike the other fields, although it is assigned only in the constructor.
         */
        private ODataUploadMedia mediaResource;


        /**
         * Constructs {@link CommunicationListener}.
         * @param requestBody      The byte array containing an http request body
         * @param mediaResource    The media resource to upload if there is no request body
         * @param requestExecution an {@link ODataRequestExecutionImpl} used by the callbacks to do a full-depth
         *                         communication regardless of any asynchronous calls
         * @param listener         an {@link ODataRequestListener} implementation provided by the caller
         */
        public CommunicationListener(final byte[] requestBody,
                                     final ODataUploadMedia mediaResource,
                                     final ODataRequestExecutionImpl requestExecution,
                                     final ODataRequestListener listener) {
            this.requestExecution = requestExecution;
            this.requestListener = listener;
            this.requestBody = requestBody;
            this.mediaResource = mediaResource;
        }

        @Override
        public Object onRequestHeaderSending(final ISendEvent event) {
            return null;
        }

        @Override
        public Object onRequestBodySending(final ITransmitEvent event) throws IOException {
            // Serialized bytes take precedence; otherwise the media input stream is copied in
            // 1024-byte chunks until read returns -1.
            if (requestBody != null) {
                event.getStream().write(requestBody);
            } else if (mediaResource != null) {
                InputStream is = mediaResource.getInputStream();
                if (is != null) {
                    byte[] buffer = new byte[1024];
                    try{
                        OutputStream os = event.getStream();
                        if(os == null)
                            return null;
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    }finally {
                        // The media input stream is closed even when writing fails, or when the
                        // conversation provides no output stream and the method returns early.
                        if (is != null) {
                            is.close();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onResponseReceived(final IReceiveEvent event) throws IOException {
            // A canceled execution gets only requestFinished: no response is parsed and no failure
            // is reported.
            if (requestExecution.getStatus().equals(ODataRequestExecution.Status.Canceled)) {
                requestListener.requestFinished(requestExecution);
                return;
            }
            if(ETMChecker.isETMPresent()){
                ElapsedTimeMeter.getInstance().start(IID_PAYLOAD_PARSE, "Parsing", false);
            }
            final InputStreamReader reader = event.getReader();
            final int statusCode = event.getResponseStatusCode();
            final Map<String, List<String>> responseHeaders = event.getResponseHeaders();

            ODataPayload payload = null;
            ODataRequestParamSingle request = (ODataRequestParamSingle) requestExecution.getRequest();
            ODataPayload.Type payloadType = ODataPayload.Type.None;

            if (ClientLogLevel.DEBUG.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                 // log the response details
                 SAPLoggerUtils.logResponseDetails(event, OnlineODataStore.getLogger(), ClientLogLevel.DEBUG, true, true);
            }
            // A 204 skips all parsing, leaving payload null and type None, and falls through to
            // the success path with Complete status.
            if (statusCode != HttpsURLConnection.HTTP_NO_CONTENT) {
                if (statusCode == HttpsURLConnection.HTTP_OK
                        || statusCode == HttpsURLConnection.HTTP_CREATED
                        || statusCode == HttpsURLConnection.HTTP_ACCEPTED) {
                    String contentType = null;
                    List<String> headers = responseHeaders.get(ODataOnlineStrategyAsync.CONTENT_TYPE);
                    if (headers != null) {
                        // Only the first Content-Type value is used, lowercased so that the
                        // contains() checks below work.
                        contentType = headers.get(0).toLowerCase();
                    }

                    // Only text-based types are parsed here; any other type, or no type at all,
                    // fails with DataDeserializationError and a hint to use the media API.
                    if (contentType != null && (contentType.contains(CONTENT_TYPE_ATOM_XML) ||
                            contentType.contains(CONTENT_TYPE_XML) ||
                            contentType.contains(CONTENT_TYPE_JSON) ||
                            contentType.contains(CONTENT_TYPE_RAW_VALUE)) ) {
                        String responseBody = null;
                        if (reader != null) {
                            responseBody = IReceiveEvent.Util.getResponseBody(reader);
                        }
                        // Without a reader or body, the payload stays null with type None and the
                        // request still completes as a success.
                        if (responseBody != null) {
                            try {
                                URLParser.URLParserResult urlParserResult = URLParser.parseURL(ODataOnlineStrategyAsync.this.csdl, request.getResourcePath(), request.getMode());
                                payload = processResult(urlParserResult, (ODataRequestParamSingle) requestExecution.getRequest(), responseBody, statusCode, event.getContentType());
                                // The payload type comes from the parsed URL, not from the payload
                                // object itself.
                                payloadType = urlParserResult.getType();
                            } catch (ODataException e) {
                                // Parser exception might be thrown by processResults
                                doErrorCallback(requestExecution, requestListener, e);
                                return;
                            }
                        }
                    } else {
                        final String msg;
                        if (contentType == null) {
                            msg = "Response without Content-Type.";
                        } else {
                            msg = "Unknown Content-Type:" + contentType + " In case of media contents, try to use ODataStore ReadMediaResource API.";
                        }
                        ODataParserException e = new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, msg);
                        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                            OnlineODataStore.getLogger().logError("ODataOnlineStrategyAsync.createErrorPayload couldn't parse content. " + msg, e);
                        }

                        doErrorCallback(requestExecution, requestListener, e);
                        return;
                    }
                } else if (statusCode == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                    // A 304 marks the execution as not updated and answers with the payload cached
                    // at position 0, whose type is derived from that payload.
                    requestExecution.setUpdated(false);
                    payload = requestExecution.getCachedPayload(0);
                    payloadType = ODataPayload.Type.getTypeForPayload(payload);
                } else {
                    // Any other status, such as 4xx or 5xx, is read as an OData error body; a body
                    // that cannot be parsed ends the request through doErrorCallback instead.
                    String responseBody = null;
                    if (reader != null) {
                        responseBody = IReceiveEvent.Util.getResponseBody(reader);
                    }
                    try {
                        payload = createErrorPayload(responseBody, statusCode, event.getContentType());
                        payloadType = ODataPayload.Type.Error;
                    } catch (ODataParserException e) {
                        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                            OnlineODataStore.getLogger().logError("ODataBatchImplAsync.onPartReceived was unable to parse error body", e);
                        }
                        doErrorCallback(requestExecution, requestListener, e);
                        return;
                    }
                }
            }
            if(ETMChecker.isETMPresent()){
                ElapsedTimeMeter.getInstance().stop(IID_PAYLOAD_PARSE);
            }
            // Set response
            requestExecution.setResponse(new ODataResponseSingleDefaultImpl(payloadType, payload, InternalUtils.convertResponseHeaderMap(responseHeaders, statusCode), responseHeaders, request.getCustomTag()));

            // Update cache
            if (payloadType == ODataPayload.Type.Error) {
                // Error responses are reported with a network exception that carries the status
                // code and the response already stored on the execution.
                requestExecution.setStatus(ODataRequestExecution.Status.Error);
                ODataNetworkException networkExeption = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError, new ODataNetworkException.AdditionalNetworkExceptionInfo(String.valueOf(statusCode), "Payload type is error", requestExecution.getResponse()));

                // For a cacheable request, a 404 or 400 clears the cache entry by storing null
                // under its resource path; other error codes leave the cache unchanged.
                if ((cache != null) && (InternalUtils.useCacheForRequest((ODataRequestParamSingle) requestExecution.getRequest())) && (statusCode == 404 || statusCode == 400)) {
                    try {
                        ODataOnlineStrategyAsync.this.cache.putCacheData(((ODataRequestParamSingle) requestExecution.getRequest()).getResourcePath(), null);
                    } catch (IOException e) {
                        if (ClientLogLevel.WARNING.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                            OnlineODataStore.getLogger().logWarning("Remove from cache failed, since the cache is closed.", e);
                        }
                    }
                }
                // requestFinished follows after the branch, so both error and success outcomes end
                // with it.
                requestListener.requestFailed(requestExecution, networkExeption);
            } else {
                ODataPayload mergedPayload = null;
                // With a delta path, the stored response is rebuilt around the merged set, keeping
                // its type, headers and custom tag but using the constructor that takes no raw
                // header map.
                if (requestExecution.getDeltaPath(0) != null) {
                    mergedPayload = mergeDeltaToCache(0, requestExecution, payload);
                    ODataResponseSingle oldResponse = (ODataResponseSingle) requestExecution.getResponse();
                    requestExecution.setResponse(new ODataResponseSingleDefaultImpl(oldResponse.getPayloadType(), mergedPayload, oldResponse.getHeaders(), oldResponse.getCustomTag()));
                }
                if (mergedPayload == null) {
                    mergedPayload = payload;
                }
                // A 304 leaves the stored entry as it is. Other successes store the merged payload
                // together with the first last-modified and cache-control values, which the next
                // scheduleRequest uses for revalidation.
                if ((cache != null) && (statusCode != HttpsURLConnection.HTTP_NOT_MODIFIED) &&
                        (InternalUtils.useCacheForRequest((ODataRequestParamSingle) requestExecution.getRequest()))) {
                    try {
                        String lastModified = null;
                        String cacheControl = null;
                        List<String> headers = responseHeaders.get(ODataOnlineStrategyAsync.LAST_MODIFIED_HEADER);
                        if (headers != null) {
                            lastModified = headers.get(0);
                        }
                        headers = responseHeaders.get(ODataOnlineStrategyAsync.CACHE_CONTROL_HEADER);
                        if (headers != null) {
                            cacheControl = headers.get(0);
                        }
                        String resourcePath = ((ODataRequestParamSingle) requestExecution.getRequest()).getResourcePath();
                        ODataOnlineStrategyAsync.this.cache.putCacheData(resourcePath, new CacheData(mergedPayload, lastModified, cacheControl));
                    } catch (IOException e) {
                        if (ClientLogLevel.WARNING.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                            OnlineODataStore.getLogger().logWarning("Update cache failed, since the cache is closed.", e);
                        }
                    }
                }

                // Send response to listeners
                requestExecution.setStatus(ODataRequestExecution.Status.Complete);
                // The server response is delivered after the cache write, so a listener reading
                // the cache at this point sees the new data.
                requestListener.requestServerResponse(requestExecution);
            }
            requestListener.requestFinished(requestExecution);
        }

        /**
         * @see IConversationFlowListener#onCancellationByRequestFilter(ICancellationEvent)
         */
        @Override
        public void onCancellationByRequestFilter(final ICancellationEvent event) {
            // Any stored response, and its status code, come from an earlier step such as the
            // cache response; otherwise both stay null in the exception info.
            ODataResponse response = requestExecution.getResponse();
            String statusCode = null;
            if (response != null) {
                Map<ODataResponse.Headers, String> headers = response.getHeaders();
                if (headers != null) {
                    statusCode = headers.get(ODataResponse.Headers.Code);
                }
            }
            ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
                    new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Cancellation by request filter.", response));
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                OnlineODataStore.getLogger().logError("CommunicationListener.onCancellationByRequestFilter was called.", e);
            }
            doErrorCallback(requestExecution, requestListener, e);
        }

        /**
         * @see IConversationFlowListener#onCancellationByRequestListener(ICancellationEvent)
         */
        @Override
        public void onCancellationByRequestListener(final ICancellationEvent event) {
            // Built in the same way as the filter cancellation, with only the message changed, and
            // finished through doErrorCallback.
            ODataResponse response = requestExecution.getResponse();
            String statusCode = null;
            if (response != null) {
                Map<ODataResponse.Headers, String> headers = response.getHeaders();
                if (headers != null) {
                    statusCode = headers.get(ODataResponse.Headers.Code);
                }
            }
            ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
                    new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Cancellation by request listener.", response));
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                OnlineODataStore.getLogger().logError("CommunicationListener.onCancellationByRequestListener was called.", e);
            }
            doErrorCallback(requestExecution, requestListener, e);
        }

        /**
         * @see IConversationFlowListener#onCancellationByResponseFilter(ICancellationEvent)
         */
        @Override
        public void onCancellationByResponseFilter(final ICancellationEvent event) {
            // A response filter cancellation is reported the same way, so the listener gets
            // requestFailed and then requestFinished with Error status.
            ODataResponse response = requestExecution.getResponse();
            String statusCode = null;
            if (response != null) {
                Map<ODataResponse.Headers, String> headers = response.getHeaders();
                if (headers != null) {
                    statusCode = headers.get(ODataResponse.Headers.Code);
                }
            }
            ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
                    new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Cancellation by response filter.", response));
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                OnlineODataStore.getLogger().logError("CommunicationListener.onCancellationByResponseFilter was called.", e);
            }
            doErrorCallback(requestExecution, requestListener, e);
        }

        /**
         * @see IConversationFlowListener#onExternalCancellation(ICancellationEvent)
         */
        @Override
        public void onExternalCancellation(final ICancellationEvent event) {
            // External cancellation is reported as a failure here, while onResponseReceived, on
            // seeing Canceled status, sends only requestFinished.
            ODataResponse response = requestExecution.getResponse();
            String statusCode = null;
            if (response != null) {
                Map<ODataResponse.Headers, String> headers = response.getHeaders();
                if (headers != null) {
                    statusCode = headers.get(ODataResponse.Headers.Code);
                }
            }
            ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
                    new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "External cancellation.", response));
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                OnlineODataStore.getLogger().logError("CommunicationListener.onExternalCancellation was called.", e);
            }
            doErrorCallback(requestExecution, requestListener, e);
        }

        /**
         * @see IConversationFlowListener#onMaximumRestartsReached(ICancellationEvent)
         */
        @Override
        public void onMaximumRestartsReached(final ICancellationEvent event) {
            // Raised once the conversation stops restarting; the failure carries whatever response
            // the execution already holds.
            ODataResponse response = requestExecution.getResponse();
            String statusCode = null;
            if (response != null) {
                Map<ODataResponse.Headers, String> headers = response.getHeaders();
                if (headers != null) {
                    statusCode = headers.get(ODataResponse.Headers.Code);
                }
            }
            ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError,
                    new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Maximum restarts reached.", response));
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                OnlineODataStore.getLogger().logError("CommunicationListener.onMaximumRestartsReached was called.", e);
            }
            doErrorCallback(requestExecution, requestListener, e);
        }

        @Override
        public void onCommunicationError(final IOException e) {
            ODataResponse response = requestExecution.getResponse();
            String statusCode = null;
            if (response != null) {
                Map<ODataResponse.Headers, String> headers = response.getHeaders();
                if (headers != null) {
                    statusCode = headers.get(ODataResponse.Headers.Code);
                }
            }
            // The original IOException is kept as the cause, so the transport error stays
            // available to the listener.
            ODataNetworkException ex = new ODataNetworkException(ODataNetworkException.ErrorCode.ResponseError, e,
                    new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Communication error.", response));
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                OnlineODataStore.getLogger().logError("CommunicationListener.onCommunicationError was called.", ex);
            }
            doErrorCallback(requestExecution, requestListener, ex);
        }

        @Override
        public void onCompletion() {
            // Stops a timer whose id differs from the serialization and parsing ids used in this
            // class; it runs only when the elapsed-time meter is present.
            if(ETMChecker.isETMPresent()){
                ElapsedTimeMeter.getInstance().stop("__odata_odataRequest");
            }
        }
    }
}
