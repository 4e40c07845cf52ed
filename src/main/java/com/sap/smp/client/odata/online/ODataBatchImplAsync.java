/*
 * Runs an OData batch request asynchronously. If a cache is configured, it first answers what it
 * can from the cache, then posts one multipart body to the server. scheduleRequest checks the
 * batch and the URL and records cached responses, delta paths and conditional-GET data on a shared
 * ODataRequestExecutionImpl. It then attaches three listeners to a single POST conversation and
 * starts it. BatchRequestListener walks the batch items to write each part's headers and body.
 * BatchResponseListener walks the same items in arrival order, builds single or changeset
 * responses and updates the cache, while BatchFlowListener turns cancellations and transport
 * failures into error callbacks.
 */
package com.sap.smp.client.odata.online;

import android.content.Context;

import com.sap.smp.client.httpc.CompositeTextBasedResponseDetector;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.utils.BoundedBufferedReader;
import com.sap.smp.client.httpc.utils.MultipartRequestFacade;
import com.sap.smp.client.httpc.utils.MultipartResponseFacade;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;
import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.impl.ODataResponseBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.xscript.csdl.CsdlDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Batch strategy of the asynchronous online store. Members used here but not declared here are
 * inherited from the superclass: cache, csdl, baseURL, conversationManager, DELTATOKEN, the
 * header-name constants, serializeBody, createErrorPayload, processResult, mergeDeltaToCache and
 * doErrorCallback.
 */
class ODataBatchImplAsync extends ODataOnlineStrategyAsync {


	/**
	 * Chooses the header name that carries each request's Content-ID in
	 * onSettingSimpleRequestParameters. ContentIdLocationMultipart selects Content-IDToMIME, and
	 * any other value selects Content-ID.
	 */
	private final OnlineODataStore.ODataContentIdLocationsEnum contentIdLocation;

	/**
	 * Class constructor parameterized with the context, the connection manager and the service CSDL.
	 * @param context The Android context. 
	 * @param manager The connection manager to be used
	 * @param csdl The service CSDL for the service document
	 * @param baseURL The base URL
	 * @param cache The Cache.
	 * @param contentIdLocation The location of the Content-ID header.
	 */
	public ODataBatchImplAsync(Context context, HttpConversationManager manager, CsdlDocument csdl, URL baseURL, Cache cache,
			OnlineODataStore.ODataContentIdLocationsEnum contentIdLocation) {
		super(context, manager, csdl, baseURL, cache);
		this.contentIdLocation = contentIdLocation;
	}

	/**
	 * Returns the execution handle at once; results reach the listener later through the
	 * conversation's listeners. An empty batch throws, and so does passive cache mode when the
	 * cache is closed or yields no single response. A malformed URL is reported through the error
	 * callback instead, and the handle comes back without a conversation being started.
	 */
	@Override
	public ODataRequestExecution scheduleRequest(final ODataRequestParamBatch requestParam, 
			ODataRequestListener listener, String urlString, OnlineODataStore.PayloadFormatEnum requestFormat) throws ODataContractViolationException{

		// The execution is created before any check so that the malformed-URL path below has a
		// handle to report through and return.
		final ODataRequestExecutionImpl requestExecution = new ODataRequestExecutionImpl(requestParam);
		// An empty batch is rejected before requestStarted, so the listener receives no callback
		// at all in this case.
		if(requestParam.size() == 0){
			ODataContractViolationException ex = new ODataContractViolationException(ODataContractViolationException.ErrorCode.MissingBatchItems);
			
			// The exception is raised immediately, no http request is sent.
			throw ex;
		}
		final URL url;

		try {
			url = new URL(urlString);
		} 
		catch(MalformedURLException e) {

			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError("ODataBatchImplAsync.scheduleRequest failed because of MalformedURLException. URL:" + urlString, e);
			}
			// The listener gets this error without ever having received requestStarted, because
			// the URL is parsed before the start notification.
			this.doErrorCallback(requestExecution, listener, new ODataContractViolationException(ODataContractViolationException.ErrorCode.InvalidResourcePath, e));
			return requestExecution;
		}

		// With no cache the mode is active and the cache block below is skipped, so the request
		// always goes to the server.
		requestExecution.setCacheModePassive(cache == null ? false : cache.isPassive());
		// requestStarted is sent before the cache checks, so the passive-mode exceptions below
		// reach the caller after the listener has already seen the start.
		listener.requestStarted(requestExecution);
		requestExecution.setStatus(ODataRequestExecution.Status.InProgress);
		
		// If cache mode is passive and the cache is closed, throw an exception.
		if(cache != null) {
			if(requestExecution.isCacheModePassive() && cache.isClosed()) {
				ODataContractViolationException ex = new ODataContractViolationException(ODataContractViolationException.ErrorCode.CachePassiveMode);
				// The exception is raised immediately, no http request is sent.
				throw ex;
			}

			// Holds one entry per batch item, in batch order, so index i matches index i of the
			// request. Each entry is a cached single response, a changeset placeholder, or null
			// when the cache could not be read.
			ArrayList<ODataResponseBatchItem> cacheResponseList  = new ArrayList<ODataResponseBatchItem>();
			for(int i = 0; i < requestParam.size(); i++) {

				ODataRequestBatchItem item = requestParam.get(i);
				if(item instanceof ODataRequestParamSingle) {
					ODataRequestParamSingle requestParamSingle = (ODataRequestParamSingle) item;
					ODataPayload cachedPayload = null;
					CacheData cacheData = null;
					String resourcePath = requestParamSingle.getResourcePath();

					// Only requests accepted by InternalUtils.useCacheForRequest are looked up.
					// Paths containing the delta token are skipped, which matches updateCache,
					// since it never stores such paths.
					if(InternalUtils.useCacheForRequest(requestParamSingle) && !resourcePath.contains(DELTATOKEN)){
						// check if there is a value in cache for the current request
						try {
							cacheData = cache.getCacheData(resourcePath);
							if(cacheData != null) {
								cachedPayload = cacheData.getPayload();
							}
						}
						catch (IOException e) {
							// If the cache is closed we do not need to do any further processing
							if(ClientLogLevel.WARNING.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
								OnlineODataStore.getLogger().logWarning("Can not read the cache, since it is closed", e);
							}
							// The null entry keeps the list aligned with the batch indexes, and
							// containsResponseSingle ignores it. The continue also skips recording
							// delta and conditional-GET data for this index.
							cacheResponseList.add(null);
							continue;
						}
					}
					// create a dummy response with the cached payload and set it in the response list for the request
					ODataResponseSingle cachedResponse = new ODataResponseSingleDefaultImpl(
							null, cachedPayload, new HashMap<ODataResponse.Headers, String>(), null);
					// The response is added even when nothing was cached, with a null payload. Any
					// readable single item therefore counts for containsResponseSingle.
					cacheResponseList.add(cachedResponse);
					ODataPayload.Type payloadType = ODataPayload.Type.getTypeForPayload(cachedPayload);
					String deltaPath = null;
					// Only a cached entity set provides a delta path.
					// onSettingSimpleRequestParameters later sends that path instead of the
					// resource path, and createSingleResponse merges the delta result into this
					// cached payload.
					if(cachedPayload != null && payloadType == ODataPayload.Type.EntitySet) {
						ODataEntitySet entitySet = (ODataEntitySet)cachedPayload;

						deltaPath = entitySet.getDeltaPath();
					}
					// Recorded for every single item whose cache read did not fail. The delta path
					// is null unless the cached payload is an entity set, and the payload may be
					// null too.
					requestExecution.addDeltaTokenInfo(i, deltaPath, cachedPayload);
					// Conditional-GET data is stored only when the cached entry has a
					// Cache-Control value. Its Last-Modified is later sent as If-Modified-Since,
					// and a 304 answer then reuses the payload kept here.
					if(cacheData != null && cacheData.getCacheControl() != null){
						requestExecution.addConditionalGetInfo(i, cacheData.getLastModified(), cacheData.getPayload());
					}
				}
				else {
					// Any item that is not a single request is treated as a changeset. It gets a
					// changeset response with an empty list, which fills its slot but does not
					// count as a cached answer.
					ODataRequestChangeSet requestChangeSet = (ODataRequestChangeSet)item;
					List<ODataResponseSingle> dummyResponseChangeSetList = new ArrayList<ODataResponseSingle>();
					for(int j = 0; j < requestChangeSet.size(); j++) {
					}
					cacheResponseList.add(new ODataResponseChangeSetDefaultImpl(dummyResponseChangeSetList));
				}

			}

			// Passive mode needs at least one single response from the cache, otherwise it throws.
			// In active mode with none, nothing is published from the cache and only the server
			// answers.
			if(requestExecution.isCacheModePassive() && !containsResponseSingle(cacheResponseList)) {
				// The exception is raised immediately, no http request is sent.
				ODataContractViolationException ex = 
						new ODataContractViolationException(ODataContractViolationException.ErrorCode.CachePassiveMode);
				throw ex;
			}
			else if (containsResponseSingle(cacheResponseList)){
				// Cached answers are published first through requestCacheResponse. In active mode
				// the request then goes on to the server, and onResponseHandlingFinished later
				// replaces this response with the server's.
				requestExecution.setResponse(new ODataResponseBatchDefaultImpl(cacheResponseList, new HashMap<ODataResponse.Headers, String>(),requestParam.getCustomTag()));
				listener.requestCacheResponse(requestExecution);

				// Passive mode ends here: the execution completes with the cached batch and no
				// HTTP request is made.
				if(requestExecution.isCacheModePassive()) {
					requestExecution.setStatus(ODataRequestExecution.Status.Complete);
					listener.requestFinished(requestExecution);
					return requestExecution;
				}
			}

		}

		// The whole batch travels in one POST. All three listeners share the same execution and
		// listener objects, which is how status and responses pass between them.
		final IHttpConversation conversation = conversationManager.create(url);
		conversation.setMethod(HttpMethod.POST);

		conversation.setFlowListener(new BatchFlowListener(requestExecution, listener));
		conversation.setRequestListener(new BatchRequestListener(requestParam, requestExecution, listener, requestFormat));		
		conversation.setResponseListener(new BatchResponseListener(requestParam, requestExecution, listener));

		CompositeTextBasedResponseDetector.appendDetector(conversation, OpenExecution.ODATA_TBR_DETECTOR);

		// The conversation is attached before start, so it is already set on the execution when
		// the first callback runs.
		requestExecution.setConversation(conversation);
		conversation.start();

		return requestExecution;


	}

	/**
	 * True when the list holds at least one non-null single response. Changeset placeholders and
	 * null entries do not count, and an empty list gives false.
	 */
	private static boolean containsResponseSingle(ArrayList<ODataResponseBatchItem> list) {

		for(ODataResponseBatchItem responseBatchItem: list) {
			if(responseBatchItem != null && responseBatchItem instanceof ODataResponseSingle) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Maps every failure or cancellation of the conversation to an ODataNetworkException with code
	 * NetworkError and passes it to doErrorCallback. Each handler takes the status code from the
	 * Code header of the execution's current response, if one is set. In active mode that response
	 * can be the cached batch from scheduleRequest, so the code may be null or may not come from
	 * the server.
	 */
	private class BatchFlowListener implements IConversationFlowListener {

		private final ODataRequestExecutionImpl requestExecution;
		private final ODataRequestListener requestListener;

		public BatchFlowListener(ODataRequestExecutionImpl requestExecution, ODataRequestListener listener) {
			this.requestExecution = requestExecution;
			this.requestListener = listener;
		}

		@Override
		public void onCancellationByRequestFilter(ICancellationEvent evt) {
			// A null response or header map leaves statusCode null; the response itself is still
			// passed into the exception info.
			ODataResponse response = this.requestExecution.getResponse();
			String statusCode = null;
			if(response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if(headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Cancellation by request filter.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError("BatchFlowListener.onCancellationByRequestFilter was called.", e);
			}
			ODataBatchImplAsync.this.doErrorCallback(this.requestExecution, this.requestListener, e);
		}

		@Override
		public void onCancellationByRequestListener(ICancellationEvent evt) {
			// Same reporting as the filter cancellation, with a message naming the request
			// listener as the cause.
			ODataResponse response = this.requestExecution.getResponse();
			String statusCode = null;
			if(response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if(headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Cancellation by request listener.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError("BatchFlowListener.onCancellationByRequestListener was called.", e);
			}
			ODataBatchImplAsync.this.doErrorCallback(this.requestExecution, this.requestListener, e);
		}

		@Override
		public void onCancellationByResponseFilter(ICancellationEvent evt) {
			// Same reporting for a cancellation raised by a response filter.
			ODataResponse response = this.requestExecution.getResponse();
			String statusCode = null;
			if(response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if(headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Cancellation by response filter.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError("BatchFlowListener.onCancellationByResponseFilter was called.", e);
			}
			ODataBatchImplAsync.this.doErrorCallback(this.requestExecution, this.requestListener, e);
		}

		@Override
		public void onCommunicationError(IOException e) {
			// Unlike the cancellation handlers, this one keeps the IOException as the cause of the
			// network exception.
			ODataResponse response = this.requestExecution.getResponse();
			String statusCode = null;
			if(response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if(headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			ODataNetworkException oDataException = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, e, 
					new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Comminication error.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError("BatchFlowListener.onCommunicationError was called.", oDataException);
			}
			ODataBatchImplAsync.this.doErrorCallback(this.requestExecution, this.requestListener, oDataException);
		}

		@Override
		public void onCompletion() {
			// Nothing to do.
		}

		@Override
		public void onExternalCancellation(ICancellationEvent evt) {
			// A cancellation from outside the conversation is reported as a network error like the
			// others.
			ODataResponse response = this.requestExecution.getResponse();
			String statusCode = null;
			if(response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if(headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "External cancellation.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError("BatchFlowListener.onExternalCancellation was called.", e);
			}
			ODataBatchImplAsync.this.doErrorCallback(this.requestExecution, this.requestListener, e);
		}

		@Override
		public void onMaximumRestartsReached(ICancellationEvent evt) {
			// Once the conversation has used up its restarts, the batch is reported as a network
			// error.
			ODataResponse response = this.requestExecution.getResponse();
			String statusCode = null;
			if(response != null) {
				Map<ODataResponse.Headers, String> headers = response.getHeaders();
				if(headers != null) {
					statusCode = headers.get(ODataResponse.Headers.Code);
				}
			}
			ODataNetworkException e = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "Maximum restarts reached.", response));
			if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
				OnlineODataStore.getLogger().logError("BatchFlowListener.onMaximumRestartsReached was called.", e);
			}
			ODataBatchImplAsync.this.doErrorCallback(this.requestExecution, this.requestListener, e);
		}
	}

	
	/**
	 * Writes the multipart request one part at a time. nextPart moves the cursor and selects
	 * requestSingle, which onSettingSimpleRequestParameters and onSendingBody then read. Those two
	 * therefore act on the request chosen by the most recent nextPart call.
	 */
	private class BatchRequestListener extends MultipartRequestFacade {

		private final ODataRequestParamBatch requestParam;
		private final ODataRequestExecutionImpl requestExecution;
		private final ODataRequestListener requestListener;
		private final OnlineODataStore.PayloadFormatEnum requestFormat;
		/**
		 * Index of the current top-level batch item, or -1 before the first part.
		 */
		private int batchPosition;
		/**
		 * Index of the current request inside changeSet, or -1 until its first request has been
		 * taken.
		 */
		private int changeSetPosition;
		/**
		 * True between a changeset's StartMultipart and FinishMultipart parts. While it is set,
		 * nextPart advances changeSetPosition instead of batchPosition.
		 */
		private boolean inChangeSet;
		/**
		 * The single request whose headers and body belong to the part being written.
		 */
		private ODataRequestParamSingle requestSingle;
		private ODataRequestChangeSet changeSet;

		private BatchRequestListener(final ODataRequestParamBatch requestParam, ODataRequestExecutionImpl requestExecution, ODataRequestListener requestListener, OnlineODataStore.PayloadFormatEnum requestFormat) {
			super(MultipartRequestFacade.TypeSelector.HttpRequests);
			this.requestParam = requestParam;
			this.requestExecution = requestExecution;
			this.requestListener = requestListener;
			this.requestFormat = requestFormat;
		}

		/**
		 * Resets all cursors so that nextPart starts again at item 0 whenever a sending is
		 * prepared.
		 */
		protected void onPrepareSending(ITransmitEvent evt) throws IOException {

			batchPosition = -1;
			changeSetPosition = -1;
			inChangeSet = false;
			
			@SuppressWarnings("unused")
			Map<String, String> requestHeaders = evt.getRequestHeaders();
		}

		@Override
		public Object onRequestHeaderSending(ISendEvent evt) {

			// Batch-level custom headers go on the outer POST and overwrite any header of the same
			// name. Per-request headers are set on each part in onSettingSimpleRequestParameters.
			Map<String, String> customHeaders = this.requestParam.getCustomHeaders();
			if(customHeaders.size() > 0) {
				Map<String, String> headers = evt.getRequestHeaders();
				for(String key: customHeaders.keySet()) {
					headers.put(key, customHeaders.get(key));
				}
			}

			return super.onRequestHeaderSending(evt);
		}

		/**
		 * For items [single, changeset of 2, single] it returns SimpleRequest, StartMultipart,
		 * SimpleRequest, SimpleRequest, FinishMultipart, SimpleRequest and then null. An empty
		 * changeset gives StartMultipart followed directly by FinishMultipart.
		 */
		protected MultipartRequestFacade.PartType nextPart() {

			// if its next part and we are in changeset - grab next request.
			if(!inChangeSet) {
				batchPosition++;
				// Once past the last item, null tells the facade that the body has no more parts.
				if(batchPosition < requestParam.size()) {

					ODataRequestBatchItem item = requestParam.get(batchPosition);
					if(item instanceof ODataRequestParamSingle) {
						requestSingle = (ODataRequestParamSingle)item;
						return MultipartRequestFacade.PartType.SimpleRequest;
					} 
					else if(item instanceof ODataRequestChangeSet) {
						changeSet = (ODataRequestChangeSet)item;
						// The inner cursor restarts for each changeset, so the next call takes its
						// first request.
						changeSetPosition = -1;
						inChangeSet = true;
						return MultipartRequestFacade.PartType.StartMultipart;
					}
				}
				else {
					// When there are no more parts, return null
					return null;
				}
			} 
			else {
				changeSetPosition++;
				if(changeSetPosition < changeSet.size()) {
					requestSingle = changeSet.get(changeSetPosition); 

					return MultipartRequestFacade.PartType.SimpleRequest;

				} 
				else {
					// Clearing the flag makes the following call advance batchPosition to the item
					// after the changeset.
					inChangeSet = false;
					return MultipartRequestFacade.PartType.FinishMultipart;	
				}

			}
			return null;

		}

		protected void onSettingSimpleRequestParameters(MultipartRequestFacade.HttpRequestParameters header) {

			// The mode's HTTP method name must match a HttpMethod constant name; otherwise valueOf
			// throws IllegalArgumentException.
			HttpMethod httpMethod = HttpMethod.valueOf(requestSingle.getMode().getHttpMethod());
			header.method = httpMethod;

			// Adding a trailing slash makes the resource path join the base URL as a child segment
			// rather than replacing its last segment.
			String url = baseURL.toString();
			if(!url.endsWith("/")){
				url = url + "/";
			}
			try {
				// A delta path recorded by scheduleRequest for this batch index replaces the
				// resource path, so a cached entity set is fetched as a delta query.
				String deltaPath = this.requestExecution.getDeltaPath(batchPosition);
				String resourcePath;
				if(deltaPath != null) {
					resourcePath = deltaPath;
				}
				else {
					resourcePath = requestSingle.getResourcePath();
				}
				// A MalformedURLException from building the part URL is only logged, and
				// header.url keeps whatever value it had.
				header.url = new URL(url + resourcePath);
				header.url = new URL(header.url.getProtocol() + "://" + header.url.getHost() + "/" + resourcePath);
			} catch (MalformedURLException e) {
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
					OnlineODataStore.getLogger().logError("ODataBatchImplAsync.onSettingSimpleRequestParameters failed because of MalformedURLException. URL:" + url, e);
				}
			}
			// Only GETs become conditional. A Last-Modified value saved with the cached entry is
			// sent as If-Modified-Since, so the server may answer 304 and createSingleResponse can
			// reuse the cached payload.
			if(httpMethod.equals(HttpMethod.GET)) {
				ODataRequestExecutionImpl.CacheInfo cacheInfo = this.requestExecution.getCacheInfo(this.batchPosition);
				if(cacheInfo != null) {
					String lastModified = cacheInfo.getLastModified();
					if(lastModified != null){
						header.headers.put("If-Modified-Since", lastModified);
					}
				}
			}

			// The Content-ID lets later requests in the batch refer to this one with a $
			// reference, which resolveContentId expands when the answers arrive.
			String contentID = requestSingle.getContentID();
			if(contentID != null) {
				if(contentIdLocation == OnlineODataStore.ODataContentIdLocationsEnum.ContentIdLocationMultipart) {
					header.headers.put("Content-IDToMIME", contentID);
				} 
				else {
					header.headers.put("Content-ID", contentID);
				}
			}

			// An ETag makes the part conditional through If-Match.
			String etag = requestSingle.getEtag();
			if(etag != null){
				header.headers.put("If-Match", etag);
			}

			// Content-Type is set only when a payload will be sent, and only for the XML and JSON
			// formats; any other format leaves it unset.
			if(requestSingle.getPayload() != null) {
				if(this.requestFormat == OnlineODataStore.PayloadFormatEnum.XML) {
					header.headers.put("Content-Type", "application/atom+xml");
				} 
				else if(this.requestFormat == OnlineODataStore.PayloadFormatEnum.JSON){

					header.headers.put("Content-Type", "application/json");
				}
			}
			
			// Per-request custom headers are applied last, so they override any header of the same
			// name set above.
			Map<String, String> customHeaders = requestSingle.getCustomHeaders();
			if(customHeaders.size() > 0) {
				for(String key: customHeaders.keySet()) {
					header.headers.put(key, customHeaders.get(key));
				}
			}


		}

		/**
		 * Writes the serialized payload of requestSingle, and a null result writes nothing. A
		 * serialization failure goes to doErrorCallback instead of being thrown, so this method
		 * returns normally.
		 */
		protected void onSendingBody(ITransmitEvent evt) throws IOException {

			try {
				byte[] requestBody = serializeBody(requestSingle.getPayload(), this.requestFormat, requestSingle.getResourcePath());
				if(requestBody != null) {
					evt.getStream().write(requestBody);
				}

			} catch (ODataParserException e) {
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
					OnlineODataStore.getLogger().logError("ODataBatchImplAsync.onSendingBody was unable to parse request body", e);
				}
				ODataBatchImplAsync.this.doErrorCallback(this.requestExecution, this.requestListener, e);
			}

		}

	}

	/**
	 * Builds the batch result as parts arrive. Parts are matched to requests by arrival order:
	 * messagePointer indexes the current top-level item, and changeSetPointer indexes the request
	 * inside an open changeset, or is -1 when none is open. Results build up in
	 * responseResultList, which onResponseHandlingFinished wraps into the final batch response.
	 */
	private class BatchResponseListener extends MultipartResponseFacade {

		private final ODataRequestExecutionImpl requestExecution;
		private final ODataRequestListener requestListener;

		private final ODataRequestParamBatch batchRequest;
		/**
		 * Every single request in batch order, with changeset members flattened in. It is used to
		 * collect content IDs and the custom tags for error parts.
		 */
		private final List<ODataRequestParamSingle> requests;
		private final List<ODataResponseBatchItem> responseResultList;
		private int messagePointer;
		private int changeSetPointer;

		public BatchResponseListener(ODataRequestParamBatch requestParam, ODataRequestExecutionImpl requestExecution, ODataRequestListener listener) {
			requests = new ArrayList<ODataRequestParamSingle>();
			responseResultList = new ArrayList<ODataResponseBatchItem>();
			this.messagePointer = 0;
			this.changeSetPointer = -1;
			this.requestExecution = requestExecution;
			this.requestListener = listener;
			this.batchRequest = (ODataRequestParamBatch)this.requestExecution.getRequest();

			for(int i = 0; i < this.batchRequest.size(); i++){

				ODataRequestBatchItem item = this.batchRequest.get(i);

				if(item instanceof ODataRequestParamSingle) {

					requests.add((ODataRequestParamSingle)item);
				} 
				else if(item instanceof ODataRequestChangeSet){
					ODataRequestChangeSet cs = (ODataRequestChangeSet)item;
					for(int j = 0; j < cs.size(); j++) {
						requests.add(cs.get(j));
					}
				}
			}
		}

		protected void onPartReceived(int statusCode, String contentType,
				Map<String, List<String>> responseHeaders, String responseBody) {

			// Once the execution is canceled, parts are no longer recorded and requestFinished is
			// called instead.
			if(requestExecution.getStatus().equals(ODataRequestExecution.Status.Canceled)) {
				requestListener.requestFinished(requestExecution);
				return;
			}

			ODataRequestBatchItem requestBatchItem = this.batchRequest.get(this.messagePointer);
			if(requestBatchItem instanceof ODataRequestChangeSet) {
				// The first part of a changeset opens a new changeset response at the end of the
				// result list. Later parts of the same changeset are appended to that last entry.
				if(this.changeSetPointer == -1) {
					ODataResponseChangeSetDefaultImpl impl = 
							new ODataResponseChangeSetDefaultImpl(new ArrayList<ODataResponseSingle>());
					responseResultList.add(impl);
				}

				ODataRequestParamSingle request = ((ODataRequestChangeSet)requestBatchItem).get(++this.changeSetPointer);
				ODataResponseChangeSet responseChangeSet = (ODataResponseChangeSet) responseResultList.get(responseResultList.size() - 1);
				ODataResponseSingle singleResponse = createSingleResponse(statusCode, responseBody, request, responseHeaders, contentType);

				// A null response means an error has already been reported through
				// doErrorCallback, so the part is left out of the changeset.
				if(singleResponse != null) {
					responseChangeSet.getResponses().add(singleResponse);
				}

				// After the last child, or an error part (the server answers a failed changeset with one),
				// the changeset is closed and the batch pointer advances. For a changeset of 3,
				// changeSetPointer runs 0, 1, 2, then resets to -1.
				if(statusCode >= 400 || this.changeSetPointer == ((ODataRequestChangeSet) requestBatchItem).size()-1) {
					this.changeSetPointer = -1;
					messagePointer++;
				}
			} 
			else {
				ODataRequestParamSingle request = (ODataRequestParamSingle)requestBatchItem;
				ODataResponseSingle singleResponse = createSingleResponse(statusCode, responseBody, request, responseHeaders, contentType);
				// The pointer advances before the null check, so a part that failed to parse still
				// moves matching on to the next batch item.
				messagePointer++;
				if(singleResponse != null) {
					responseResultList.add(singleResponse);
				}
			}
		}

		/**
		 * Stores a successful read under its resource path together with the first Last-Modified
		 * and Cache-Control values. scheduleRequest reads these back, and only entries with
		 * Cache-Control lead to a conditional GET.
		 */
		private void updateCache(ODataRequestParamSingle request, Map<String, List<String>> responseHeaders, ODataPayload payload) {

			String resourcePath = request.getResourcePath();
			if(cache != null && request.getMode() == ODataRequestParamSingle.Mode.Read) {

				// do not cache error bodies
				if(payload != null){

					// Do not store requests for paths containing the delta token.
					if(!resourcePath.contains(DELTATOKEN)){
						try {
							String lastModified = null;
							String cacheControl = null;
							List<String> headers = responseHeaders.get(LAST_MODIFIED_HEADER);
							if(headers != null){
								// Only the first value of a repeated header is kept.
								lastModified = headers.get(0);
							}
							headers = responseHeaders.get(CACHE_CONTROL_HEADER);
							if(headers != null){
								cacheControl = headers.get(0);
							}
							CacheData cacheData = new CacheData(payload,lastModified,cacheControl);
							cache.putCacheData(resourcePath, cacheData);

						} catch (IOException e2) {
							if (ClientLogLevel.WARNING.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
								OnlineODataStore.getLogger().logWarning("Update cache failed, since the cache is closed.", e2);
							}
						}
					}
				}
			}
		}

		/**
		 * Called by createSingleResponse only for non-success statuses. Writing null under the
		 * resource path is how this code clears a cached entry.
		 */
		private void removeDeletedEntityFromCache(ODataRequestParamSingle request, int statusCode) {

			// Reset cache data of the resource when 404 or 400 response received.
			if(cache != null && request.getMode() == ODataRequestParamSingle.Mode.Read && 
					(statusCode == 404 || statusCode == 400)) {

				try {
					ODataBatchImplAsync.this.cache.putCacheData(request.getResourcePath(), null);

				} catch (IOException e) {

					if (ClientLogLevel.WARNING.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
						OnlineODataStore.getLogger().logWarning("Remove from cache failed, since the cache is closed.", e);
					}
				}
			}
		}

		/**
		 * Turns one part into a single response according to its status. 200, 201, 202 and 204
		 * parse the body against the CSDL, 304 reuses the cached payload for the current batch
		 * index, and any other status becomes an error payload. A success with a null body gives a
		 * null payload of type None. It returns null only after reporting a failure through
		 * doErrorCallback.
		 */
		private ODataResponseSingle createSingleResponse(int statusCode, String responseBody, ODataRequestParamSingle request, 
				Map<String, List<String>> responseHeaders, String contentType) {

			ODataPayload payload = null;
			ODataPayload.Type payloadType = ODataPayload.Type.None;
			if(statusCode == 200 || statusCode == 201  || statusCode == 202 || statusCode == 204){
				if(responseBody != null) {
					URLParser.URLParserResult parserResult;
					try {
						String resourcePath = request.getResourcePath();
						// A path starting with $ refers to an earlier request's Content-ID and
						// must be expanded before it can be parsed against the CSDL.
						if(resourcePath.startsWith("$")) {
							// There is a contentId in the URL.
							// Collect the content Ids of the batch request and replace the reference

							HashMap<String, String> contentIds = new HashMap<String, String>();
							for(ODataRequestParamSingle req: this.requests) {
								if(req.getContentID() != null) {
									contentIds.put(req.getContentID(), req.getResourcePath());
								}
							}
							resourcePath = resolveContentId(resourcePath, contentIds);
						}

						// The resolved path is written back onto the request object, so
						// updateCache and removeDeletedEntityFromCache later use the expanded
						// path.
						request.setResourcePath(resourcePath);
						parserResult = URLParser.parseURL(csdl, resourcePath, request.getMode());
						payload = processResult(parserResult, request, responseBody, statusCode, contentType);
						payloadType = parserResult.getType();
						// messagePointer still indexes the item this part answers, because both
						// callers advance it only after this method returns.
						String deltaPath = this.requestExecution.getDeltaPath(this.messagePointer);
						if(deltaPath != null) {
							// now merge delta result with what we have in cache
							ODataPayload mergedPayload = mergeDeltaToCache(this.messagePointer, requestExecution, payload);
							payload = mergedPayload;
						}
						// The cache receives the merged payload, so after a delta query the next
						// read starts from the full, updated set.
						updateCache(request, responseHeaders, payload);

					} catch (ODataException e) {

						if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
							OnlineODataStore.getLogger().logError("ODataBatchImplAsync.onPartReceived failed.", e);
						}
						ODataBatchImplAsync.this.doErrorCallback(requestExecution, requestListener, e);
						return null;
					}
				}
			} 
			else if(statusCode == 304){
				// A 304 marks the execution as not updated and answers with the payload that
				// scheduleRequest saved for this index.
				this.requestExecution.setUpdated(false);
				payload = this.requestExecution.getCachedPayload(this.messagePointer);
				payloadType = ODataPayload.Type.getTypeForPayload(payload);

			}
			else {

				// create error payload
				try {
					// Error parts also clear a cached read on 404 or 400, so a copy the server no
					// longer returns is not served from the cache again.
					payload = createErrorPayload(responseBody, statusCode, contentType);
					payloadType = ODataPayload.Type.Error;
					removeDeletedEntityFromCache(request, statusCode);

				} catch (ODataParserException e) {

					if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
						OnlineODataStore.getLogger().logError("ODataBatchImplAsync.onPartReceived was unable to parse error body", e);
					}
					ODataBatchImplAsync.this.doErrorCallback(this.requestExecution, this.requestListener, e);
					return null;
				}

			}
			
			// The response headers are converted together with the part's status code, and the
			// request's custom tag is carried over to the response.
			return new ODataResponseSingleDefaultImpl(payloadType, payload, InternalUtils.convertResponseHeaderMap(responseHeaders, statusCode),request.getCustomTag());

		}

		/**
		 * Repeats while the path starts with $, so a content ID that maps to another $ reference
		 * is expanded in turn. Example: with content ID 1 mapped to Orders, $1/Items becomes
		 * Orders(0)/Items, and $1 alone becomes Orders. A null path or an unknown ID throws
		 * InvalidResourcePath.
		 */
		private String resolveContentId(String resourcePath, HashMap<String, String> contentIds) throws ODataContractViolationException {
			String div = "/";

			if(resourcePath == null) {

				ODataContractViolationException e = new ODataContractViolationException(ODataContractViolationException.ErrorCode.InvalidResourcePath);
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
					OnlineODataStore.getLogger().logError("ODataBatchImplAsync.resolveContentId was unable to resolve Resource path:" + resourcePath, e);
				}
				throw e;
			}

			while(resourcePath.startsWith("$")){
				int endOfContentId = resourcePath.indexOf(div);
				String idName;
				if(endOfContentId>0){
					idName = resourcePath.substring(1, endOfContentId);
				} 
				else {
					idName = resourcePath.substring(1);
				}

				String idResourcePath = contentIds.get(idName);
				if(idResourcePath != null) {
					String newResourcePath = idResourcePath;
					if(endOfContentId>0) {
						newResourcePath += "(0)" + resourcePath.substring(endOfContentId);
					}
					resourcePath = newResourcePath;
				}
				else {
					ODataContractViolationException e = new ODataContractViolationException(ODataContractViolationException.ErrorCode.InvalidResourcePath);
					if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
						OnlineODataStore.getLogger().logError("ODataBatchImplAsync.resolveContentId was unable to resolve Resource path:" + resourcePath, e);
					}
					throw e;
				}

			}
			return resourcePath;
		}

		@Override
		protected void onResponseHandlingFinished(IReceiveEvent evt) {

			if(requestExecution.getStatus().equals(ODataRequestExecution.Status.Canceled)) {
				requestListener.requestFinished(requestExecution);
				return;
			}
			// A failure already reported to the listener is not followed by a server response.
			if(requestExecution.getStatus().equals(ODataRequestExecution.Status.Error)) {
				return;
			}

			Map<ODataResponse.Headers, String> headers = InternalUtils.convertResponseHeaderMap(evt.getResponseHeaders(), evt.getResponseStatusCode());

			requestExecution.setResponse(new ODataResponseBatchDefaultImpl(responseResultList, headers, evt.getResponseHeaders(), requestExecution.getRequest().getCustomTag()));

			requestExecution.setStatus(ODataRequestExecution.Status.Complete);	
			requestListener.requestServerResponse(requestExecution);
			requestListener.requestFinished(requestExecution);

		}

		@Override		
		protected void onEmptyBody(IReceiveEvent evt) {

		}

		@Override
		protected void onErrorReceived(IReceiveEvent evt) throws IOException {

			int statusCode = evt.getResponseStatusCode();
			String contentType = evt.getContentType();
			Map<String, List<String>> responseHeaders  = evt.getResponseHeaders();

			InputStream stream = evt.getStream();

			BoundedBufferedReader reader = new BoundedBufferedReader(new InputStreamReader(stream, "UTF-8"));

			StringBuilder responseBody = new StringBuilder();

			// The body's lines are joined without separators.
			String responseLine ;        

			while ((responseLine = reader.readLine()) != null) {
				responseBody.append(responseLine);
			};


			ODataPayload payload = null;
			ODataPayload.Type payloadType = ODataPayload.Type.None;
			try {
				payload = createErrorPayload(responseBody.toString(), statusCode, contentType);
				payloadType = ODataPayload.Type.Error;

				ODataResponseSingle responseSingle = new ODataResponseSingleDefaultImpl(payloadType, payload, 
						InternalUtils.convertResponseHeaderMap(responseHeaders,statusCode),requests.get(messagePointer++).getCustomTag());
				responseResultList.add(responseSingle);

			} catch (ODataParserException e) {

				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
					OnlineODataStore.getLogger().logError("ODataBatchImplAsync.onPartReceived was unable to parse error body", e);
				}
				ODataBatchImplAsync.this.doErrorCallback(this.requestExecution, this.requestListener, e);
			}

		}


	}
}
