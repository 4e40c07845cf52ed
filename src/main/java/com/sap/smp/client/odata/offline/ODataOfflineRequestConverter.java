/*
 * Translates requests from the client's OData API into requests for the local store, and
 * translates the store's responses back into client response objects. The request converters take
 * a mode and payload from an ODataRequestParamSingle and fill a RequestSingle. Each one calls init
 * with the resource path and a method mapped from the mode before it attaches a payload, tag or
 * header. convertResponse and convertStreamResponse switch on the store's response type to build a
 * payload. They then wrap it with the status code, Location, ETag and custom tag. Entity, property
 * and link conversion is delegated to ODataOfflineShimConverter.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataErrorDefaultImpl;
import com.sap.smp.client.odata.impl.ODataLinkListDefaultImpl;
import com.sap.smp.client.odata.impl.ODataRawValueDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeResult;
import com.sap.smp.client.odata.offline.lodata.EdmType;
import com.sap.smp.client.odata.offline.lodata.EntityContainer;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntitySetResult;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.EntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.EntityTypeResult;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.Link;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.PropertyResult;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.Store;
import com.sap.smp.client.odata.offline.lodata.StreamWriter;
import com.sap.smp.client.odata.offline.lodata.Value;
import com.sap.smp.client.odata.offline.lodata.ValueType;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.impl.ODataDownloadMediaResultDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds no state; every member is static, so callers can use it from any thread without creating
 * an instance.
 */
class ODataOfflineRequestConverter{
	
	/**
	 * Builds a GET on the same resource path and copies the custom tag only when one is set, so
	 * the target otherwise keeps whatever tag init leaves.
	 */
	public static void convertReadRequest(final ODataRequestParamSingle srcRequest, RequestSingle targetRequest){
		targetRequest.init(srcRequest.getResourcePath(), Method.GET);
		if(srcRequest.getCustomTag() != null)
			targetRequest.setCustomTag(srcRequest.getCustomTag());
	}
	
	/**
	 * Any mode not listed, including a null-free unknown constant, maps to NOT_SET; the link and
	 * media converters assert against that value and against GET.
	 */
	public static Method convertModeToMethod(ODataRequestParamSingle.Mode mode){
		switch(mode){
		case Create:	return Method.POST;
		case Read:		return Method.GET;
		case Update:	return Method.PUT;
		case Patch:		return Method.PATCH;
		case Delete:	return Method.DEL;
		default:		return Method.NOT_SET;
		}
	}
	
	/**
	 * The payload must be an ODataEntity, or the cast fails before the store is touched. The
	 * entity type is looked up by the payload's type name, and the converted instance is allocated
	 * from the target request's allocator.
	 */
	public static void convertModifyEntityRequest(final ODataRequestParamSingle srcRequest, RequestSingle targetRequest, Store store) throws ODataException{
		ODataEntity entity = (ODataEntity)srcRequest.getPayload();
		String resourcePath = null;
		Method method = Method.POST;
				
		LODataError error = new LODataError();
		try {
			EntityType entityType = store.getEntityTypeByName(entity.getEntityType(), error);
			// A failed lookup throws before init, so the target request is left uninitialised.
			if(! error.isOK())	throw ODataOfflineException.createWithError(error); 
			
			method = convertModeToMethod(srcRequest.getMode());
			
			ModifiedEntityTypeInstance entityInstance = new ModifiedEntityTypeInstance(entityType, targetRequest.getAllocator());
			ODataOfflineShimConverter.convertToLODataEntity(entity, entityInstance, targetRequest.getAllocator());
			resourcePath = srcRequest.getResourcePath();
			
			// init runs only after the entity conversion has succeeded, so a conversion failure
			// also leaves the target untouched.
			targetRequest.init(resourcePath, method);
			targetRequest.setEntityPayload(entityInstance);
		} finally {
			// The error object is released on every path, including after the throw above.
			error.fini();
		}
	}
	
	/**
	 * The payload must be an ODataLink. Its resource path becomes the link payload.
	 */
	public static void convertModifyRelationshipRequest(final ODataRequestParamSingle srcRequest, RequestSingle targetRequest) throws ODataException{
		ODataLink link = (ODataLink)srcRequest.getPayload();
		Method method = Method.POST;
		
		method = convertModeToMethod(srcRequest.getMode());
		assert (method != Method.GET) && (method != Method.NOT_SET);
		
		// Create, Update and Patch need a target link, so a null path is rejected there. For
		// Delete a null path is passed through to setLinkPayload.
		switch(srcRequest.getMode()){
		case Create:
		case Update:
		case Patch:
			if(link.getResourcePath() == null)
				throw ODataOfflineException.createWithCode(MessageCode.INVALID_LINK_ADDRESS, "null");
			break;
		default:		
			break;
		}

		targetRequest.init(srcRequest.getResourcePath(), method);
		targetRequest.setLinkPayload(link.getResourcePath());
	}
	
	/**
	 * Uploads or deletes a media resource. The payload must be an ODataUploadMedia, and the stream
	 * is copied into a store stream writer in 1024-byte chunks.
	 */
	public static void convertModifyMediaStream(final ODataRequestParamSingle srcRequest, RequestSingle targetRequest, Store store) throws ODataException{
		ODataUploadMedia media = (ODataUploadMedia)srcRequest.getPayload();
		Method method = Method.POST;
		InputStream stream = null;
		StreamWriter writer = null;
		byte[] buffer = new byte[1024];
		int bytes_read = 0;
		
		method = convertModeToMethod(srcRequest.getMode());
		assert (method != Method.GET) && (method != Method.NOT_SET);
		
		// Only writing modes need a stream and a content type; Delete skips both checks.
		switch(srcRequest.getMode()){
		case Create:
		case Update:
		case Patch:
			if(media.getInputStream() == null)
				throw ODataOfflineException.createWithCode(MessageCode.NO_INPUTSTREAM_IN_MEDIA_RESOURCE);
				
			if(media.getContentType() == null)
				throw ODataOfflineException.createWithCode(MessageCode.NO_CONTENT_TYPE_IN_MEDIA_RESOURCE);
			break;
			
		default:		
			break;
		}
		
		targetRequest.init(srcRequest.getResourcePath(), method);
		// For Delete the content type may be null and is still passed to setHeader.
		targetRequest.setHeader("Content-Type", media.getContentType(), null);
		
		// The writer is created from the already initialised request, so init and the Content-Type
		// header come first. Delete writes no body.
		if(srcRequest.getMode() != ODataRequestParamSingle.Mode.Delete){
			LODataError error = new LODataError();
			try {
				writer = store.createStreamWriter(targetRequest, error);
				if(!error.isOK())
					throw ODataOfflineException.createWithError(error);
				
				stream = media.getInputStream();
				// The loop ends when read returns 0 or -1. For example, a 2500-byte stream is
				// written as chunks of 1024, 1024 and 452 bytes. The stream is not closed here.
				while((bytes_read = stream.read(buffer, 0, buffer.length)) > 0)
					writer.writeNextChunk(buffer, bytes_read);
			} catch (IOException ex) {
				// Read failures are rethrown with the I/O message, and the finally block still
				// releases the error object.
				throw ODataOfflineException.createWithCode(MessageCode.ERROR_READING_FROM_INPUTSTREAM, ex.getMessage());
			}	
			finally {
				error.fini();
			}
		}		
	}
	
	/**
	 * Reads the tag, ETag and Location once, then picks the payload and payload type from the
	 * store response type. Response types without a case, and entity or link responses with no
	 * result, return a payload of null with type None but keep the real status code.
	 */
	public static ODataResponseSingle convertResponse(Response srcResponse, ODataMetadata metadata, final String name)throws ODataException{		
		ODataPayload shimEntityOrEntitySet = null;
		EntitySetResult entitySetResult = null;
		EntityType entitySetType ;
		EntitySet entitySet ;
		EntityTypeResult entityTypeResult = null;
		EntityTypeInstance entityInstance = null;
		EntityType entityType = null;
		PropertyResult propResult = null;
		ComplexTypeResult complexTypeResult = null;
		
		List<Link> links;
		Link link;
		List<ODataEntity> entities;
		ODataEntitySetDefaultImpl entitySetShim;
		ODataRawValueDefaultImpl rawShim;
		ODataLinkListDefaultImpl linkListShim;
		ODataPayload.Type resultType = ODataPayload.Type.None;
		String tag = null, location = null, eTag = null;
		
		Value value = null;
		String valueString = null;
		long countValue = 0;
				
		tag = srcResponse.getCustomTag();
		eTag = srcResponse.getHeader("ETag");
		location = srcResponse.getHeader("Location");
		
		// The default entity container is passed to every entity conversion below.
		EntityContainer container = srcResponse.getEdm().getDefaultEntityContainer();
		switch(srcResponse.getResponseType()){
		case NOT_SET:
			assert(srcResponse.getStatusCode() == 204); //then we get NOT_SET as response type
			//OData 2.0 only requires header
			break;

		case ENTITY_SET:{
			
			assert (srcResponse.getEntitySetResult() != null);
			
			entitySetResult = srcResponse.getEntitySetResult();
			entities = new LinkedList<ODataEntity>();
			
			//convert to OData shim classes
			entitySet = entitySetResult.getEntitySet();
			entitySetType = entitySetResult.getEntityType();
			
			// The inline count from the result is passed through. The next link lets the caller
			// page through large sets.
			entitySetShim = new ODataEntitySetDefaultImpl(entitySetResult.getInlinecount(), null, Collections.<String>emptySet()); 
			
			entitySetShim.setNextResourcePath(entitySetResult.getNextLink());
			entitySetShim.setEntities(entities);
			entitySetShim.setResourcePath(entitySet.getName());
			
			//precompute the properties of the entity type once for all instances
			List entityTypeProperties = entitySetType.getProperties();
			List complexTypeProperties = entitySetType.getComplexTypeProperties(); 
			List navProperties = entitySetType.getNavigationProperties();
			
			// Entities keep the order in which the store returns the instances.
			for(EntityTypeInstance instance: entitySetResult.getEntityTypeInstances()){
				entities.add(ODataOfflineShimConverter.convertToShimEntity(instance, container,
						entitySetType, entitySet, entityTypeProperties, complexTypeProperties, navProperties, name));
			}
			shimEntityOrEntitySet = entitySetShim;
			resultType = ODataPayload.Type.EntitySet;
			break;
		}

		case ENTITY_TYPE:{
		
			assert (srcResponse.getEntityTypeResult() != null);
	
			entityTypeResult = srcResponse.getEntityTypeResult();
			
			entityInstance = entityTypeResult.getEntityTypeInstance();
			entityType = entityTypeResult.getEntityType();
			// A missing instance leaves type None and a null payload instead of failing.
			if(entityInstance != null){
				resultType = ODataPayload.Type.Entity;
				
				shimEntityOrEntitySet = ODataOfflineShimConverter.convertToShimEntity(entityInstance, container,
						entityType, 
						entityTypeResult.getEntitySet(), 
						entityType.getProperties(), 
						entityType.getComplexTypeProperties(),
						entityType.getNavigationProperties(), 
						name);
			}
			break;
		}

		case ENTITY_TYPE_PROPERTY:
		case COMPLEX_TYPE_PROPERTY:		
			assert (srcResponse.getPropertyResult() != null);
			
			propResult = srcResponse.getPropertyResult();
			
			resultType = ODataPayload.Type.Property;			
			
			shimEntityOrEntitySet = ODataOfflineShimConverter.convertToShimSimpleProperty(propResult.getProperty(), propResult.getValue());
			assert (shimEntityOrEntitySet != null);
			break;

		case COMPLEX_TYPE:
			
			assert (srcResponse.getComplexTypeResult() != null);
			
			complexTypeResult = srcResponse.getComplexTypeResult(); 
			
			resultType = ODataPayload.Type.Property;			
			shimEntityOrEntitySet = ODataOfflineShimConverter.convertToShimComplexProperty(complexTypeResult.getComplexTypeProperty(), complexTypeResult.getComplexTypeInstance());
			assert (shimEntityOrEntitySet != null);
			break;
			
		case VALUE:
			assert (srcResponse.getValue() != null);
			
			value = srcResponse.getValue();
			
			// Binary values become their Edm literal form; every other type uses the value's plain
			// string.
			valueString = convertToShimRawValue(value);
			
			assert(valueString != null);
			
			resultType = ODataPayload.Type.Raw;
			rawShim = new ODataRawValueDefaultImpl(valueString);							
			shimEntityOrEntitySet = rawShim;
			
			break;
			
		case COUNT:
			// The count is returned as raw text, for example a count of 42 becomes the raw value
			// "42".
			countValue = srcResponse.getCount();

			resultType = ODataPayload.Type.Raw;
			rawShim = new ODataRawValueDefaultImpl(String.valueOf(countValue));
			shimEntityOrEntitySet = rawShim;
			break;
			
		case LINK:
			link = srcResponse.getLink();
			if(link != null){
				resultType = ODataPayload.Type.Link;
				shimEntityOrEntitySet = ODataOfflineShimConverter.convertToShimLink(link);
			}
			break;
			
		case LINKS:
			assert (srcResponse.getLinksResult() != null);
			
			links = srcResponse.getLinksResult().getLinks();

			List<ODataLink> shimLinks = new LinkedList<ODataLink>();
			for(Link aLink: links){
				// Null links are skipped, so the list can be shorter than the store's result.
				if(aLink != null){
					shimLinks.add(ODataOfflineShimConverter.convertToShimLink(aLink));
				}
			}
			linkListShim = new ODataLinkListDefaultImpl(shimLinks);
			shimEntityOrEntitySet = linkListShim;
			resultType = ODataPayload.Type.LinkList;
			break;
			
		case METADATA_DOCUMENT:
		case SERVICE_DOCUMENT:
			resultType = ODataPayload.Type.Metadata;
			// Both document types return the metadata object passed in by the caller; the store
			// response's content is not used.
			shimEntityOrEntitySet = metadata;
			break;
			
		case MEDIA_STREAM:
			// Media streams are only returned by convertStreamResponse, so reaching this case
			// through convertResponse is an error.
			throw ODataOfflineException.createWithCode(MessageCode.WRONG_METHOD_FOR_STREAM_READ);
							
		case ERR:
			assert (srcResponse.getError() != null);
			
			LODataError error = srcResponse.getError();
			
			resultType = ODataPayload.Type.Error;
			// The numeric store error code is carried as a string, together with the reason.
			shimEntityOrEntitySet = new ODataErrorDefaultImpl(String.valueOf(error.getCode()), error.getReason());
			break;

		default:
			break;
		}

		return createResponseWithCode(srcResponse.getStatusCode(), shimEntityOrEntitySet, resultType, tag, location, eTag);
	}
	
	/**
	 * The Code header is always set; Location and ETag are added only when non-null. For example,
	 * status 201 with a Location and no ETag yields two entries.
	 */
	static ODataResponseSingle createResponseWithCode(int statusCode, ODataPayload entityOrFeedShim, ODataPayload.Type result, 
				String tag, String location, String eTag){
		HashMap <ODataResponse.Headers, String> headers = new HashMap<ODataResponse.Headers, String>();
		
		headers.put(ODataResponse.Headers.Code, String.valueOf(statusCode));
		if(location != null)
			headers.put(ODataResponse.Headers.Location, location);
		if(eTag != null)
			headers.put(ODataResponse.Headers.ETag, eTag);
		
		return new ODataResponseSingleDefaultImpl(result, entityOrFeedShim, headers, tag);
	}
	
	/**
	 * A BINARY_TYPE value is rendered through Value.toEdmLiteralForm with EdmType.BINARY; every
	 * other value uses getString.
	 */
	public static String convertToShimRawValue(Value valueStruct){
		String value;
		if(valueStruct.getType() == ValueType.BINARY_TYPE)
			value = Value.toEdmLiteralForm(valueStruct, EdmType.BINARY);
		else 
			value = valueStruct.getString();
		return value;
	}
	
	/**
	 * Accepts only MEDIA_STREAM responses and throws for any other type. The returned stream wraps
	 * both the stream result and the response.
	 */
	public static ODataDownloadMediaResult convertStreamResponse(Response response) throws ODataException{
		ODataDownloadMediaResultDefaultImpl shimMediaResult = null;
		ODataOfflineMediaStream mediaStream = null;
		String contentType = null;
		long contentLength = -1;
		String contentLengthStr = null;
		
		assert(response != null);
		assert(response.getStatusCode() >= 100);		
		
		switch(response.getResponseType()){
		case MEDIA_STREAM:
			assert(response.getStreamResult() != null);		
			
			contentType = response.getHeader("Content-Type");
			
			contentLengthStr = response.getHeader("Content-Length");
			// The content length stays -1 when the header is missing or does not parse, for
			// example for "abc".
			if(contentLengthStr != null){
				try{
					contentLength = Long.parseLong(contentLengthStr);
				}
				catch(NumberFormatException ex){}
			}

			mediaStream = new ODataOfflineMediaStream(response.getStreamResult(), response);
			// The result's headers are keyed in lower case, as getETag looks them up.
			HashMap<String, List<String>> mediaHeaders = new HashMap<String, List<String>>();
			// Headers the response does not carry are left out of the map.
			for (String name : new String[] {"Content-Type", "Content-Length", "ETag"}) {
				if (response.getHeaders(name) != null)
					mediaHeaders.put(name.toLowerCase(java.util.Locale.ROOT), response.getHeaders(name));
			}
			shimMediaResult = new ODataDownloadMediaResultDefaultImpl(mediaStream, contentType, contentLength, mediaHeaders);				
			return shimMediaResult;
			
		default:
			throw ODataOfflineException.createWithCode(MessageCode.WRONG_METHOD_FOR_STREAM_READ);
		}
	}

}
