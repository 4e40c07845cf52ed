package com.sap.smp.client.odata;

import com.sap.smp.client.odata.metadata.ODataMetadata;

import java.io.Serializable;

/**
 * Anything a request carries or a response hands back. The stores keep payloads by Java
 * serialization, so every implementation and what it holds must be serializable.
 */
public interface ODataPayload extends Serializable {

	public enum Type {
		None, Entity, EntitySet, Property, Link, LinkList, Raw, Metadata, Error, MediaResource;

		/**
		 * The type of the given payload, found from the interface it implements; null gives None.
		 */
		public static Type getTypeForPayload(ODataPayload payload) {
			if (payload instanceof ODataEntity) return Entity;
			if (payload instanceof ODataEntitySet) return EntitySet;
			if (payload instanceof ODataProperty) return Property;
			if (payload instanceof ODataLink) return Link;
			if (payload instanceof ODataLinkList) return LinkList;
			if (payload instanceof ODataRawValue) return Raw;
			if (payload instanceof ODataMetadata) return Metadata;
			if (payload instanceof ODataError) return Error;
			if (payload instanceof ODataUploadMedia) return MediaResource;
			return None;
		}
	}
}
