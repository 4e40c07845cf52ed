/*
 * Declares the blocking OData operations a store offers on top of ODataStore. One generic entry
 * point takes a full ODataRequestParam and returns a general ODataResponse. Typed shortcuts cover
 * entity, property, link and function calls, and each returns an ODataResponseSingle. Every method
 * reports failure by throwing ODataException.
 */
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.exception.ODataException;

import java.net.URL;
import java.util.Map;

/**
 * Requests that block until the response is there. The map argument is as in ODataStoreAsync.
 */
public interface ODataStoreSync extends ODataStore {

	/**
	 * The generic form: what to do is carried by the request object, while the methods below fix
	 * the operation and take only a path or entity.
	 */
	public ODataResponse executeRequest(ODataRequestParam request) throws ODataException;

	public ODataResponseSingle executeReadEntitySet(String resourcePath, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeReadEntity(String resourcePath, Map<String, String> options) throws ODataException;

	/**
	 * Same read as the path overload, but it identifies the target by the entity object instead of
	 * a resource path.
	 */
	public ODataResponseSingle executeReadEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeCreateEntity(ODataEntity entity, String collectionPath, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeUpdateEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executePatchEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeDeleteEntity(ODataEntity entity, Map<String, String> options) throws ODataException;

	/**
	 * Path-based delete; the eTag is a separate argument here, while the entity overload takes
	 * none.
	 */
	public ODataResponseSingle executeDeleteEntity(String resourcePath, String eTag, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeReadPropertyPrimitive(String resourcePath, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeReadPropertyComplex(String resourcePath, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeReadPropertyRaw(String resourcePath, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeReadLink(String resourcePath, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeReadLinkSet(String resourcePath, Map<String, String> options) throws ODataException;

	public ODataResponseSingle executeFunction(String resourcePath, Map<String, String> options) throws ODataException;

	/**
	 * Unlike the others it returns nothing, so the downloaded data reaches the caller only through
	 * the listener.
	 */
	public void executeMediaDownload(URL url, ODataDownloadMediaSyncListener listener) throws ODataException;
}
