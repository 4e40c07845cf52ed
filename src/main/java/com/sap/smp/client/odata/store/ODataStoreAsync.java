/*
 * Every request method hands back an ODataRequestExecution for tracking status, the response and
 * cancelling. The listener given with the request receives requestStarted, then cache or server
 * responses, then requestFailed or requestFinished. The request methods declare only
 * ODataContractViolationException, and an ODataException tied to a request is delivered through
 * the listener's requestFailed. The media download is the exception to this pattern.
 */
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;

import java.net.URL;
import java.util.Map;

/**
 * Requests that return at once and report to a listener. The map argument holds request options
 * (the online store reads "UseCache") or custom headers (offline store).
 */
public interface ODataStoreAsync extends ODataStore {

	/**
	 * Takes a prepared request, either an ODataRequestParamSingle or an ODataRequestParamBatch.
	 * The methods below take only a path or an entity plus options.
	 */
	public ODataRequestExecution scheduleRequest(ODataRequestParam request, ODataRequestListener listener) throws ODataContractViolationException;

	public ODataRequestExecution scheduleReadEntitySet(String resourcePath, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	public ODataRequestExecution scheduleReadEntity(String resourcePath, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	public ODataRequestExecution scheduleReadEntity(ODataEntity entity, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	/**
	 * collectionPath is the entity set the entity is created in, since the entity alone doesn't
	 * name one. This corresponds to Mode.Create, sent as POST.
	 */
	public ODataRequestExecution scheduleCreateEntity(ODataEntity entity, String collectionPath, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	/**
	 * Corresponds to Mode.Update, sent as PUT, which replaces the whole entity.
	 * schedulePatchEntity corresponds to Mode.Patch, sent as PATCH.
	 */
	public ODataRequestExecution scheduleUpdateEntity(ODataEntity entity, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	public ODataRequestExecution schedulePatchEntity(ODataEntity entity, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	public ODataRequestExecution scheduleDeleteEntity(ODataEntity entity, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	/**
	 * For deleting by path when no entity object is at hand; eTag then supplies the If-Match value
	 * that an entity would otherwise carry.
	 */
	public ODataRequestExecution scheduleDeleteEntity(String resourcePath, String eTag, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	/**
	 * The three property reads differ in the kind of result expected: a primitive property, a
	 * complex property, or the property's raw value.
	 */
	public ODataRequestExecution scheduleReadPropertyPrimitive(String resourcePath, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	public ODataRequestExecution scheduleReadPropertyComplex(String resourcePath, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	public ODataRequestExecution scheduleReadPropertyRaw(String resourcePath, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	public ODataRequestExecution scheduleReadLink(String resourcePath, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	/**
	 * Reads a set of links, where scheduleReadLink reads a single link.
	 */
	public ODataRequestExecution scheduleReadLinkSet(String resourcePath, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	public ODataRequestExecution scheduleFunction(String resourcePath, ODataRequestListener listener, Map<String, String> options) throws ODataContractViolationException;

	/**
	 * Unlike the other methods, it takes a full URL rather than a resource path and has no option
	 * map. It reports through ODataDownloadMediaListener and throws the general ODataException.
	 */
	public ODataDownloadMediaExecution scheduleMediaDownload(URL url, ODataDownloadMediaListener listener) throws ODataException;
}
