/*
 * Holds one entity: its type name, resource and edit paths, ETags, media links, properties,
 * navigation properties and annotations. Properties and navigation properties live in maps created
 * here and returned directly, so callers change them in place. Annotations are looked up in a map
 * that may be shared with the caller. The namespace-and-name lookup builds an
 * AnnotationNameDefaultImpl key that equals stored names with the same two parts.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.impl.AnnotationNameDefaultImpl;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ODataEntityDefaultImpl implements ODataEntity {

	private static final long serialVersionUID = 1L;
	private final String entityType;
	private final Map<AnnotationName, String> annotations;
	/**
	 * Never reassigned; callers add or change properties through getProperties, which returns this
	 * live map.
	 */
	private final ODataPropMap properties = new ODataPropMapDefaultImpl();
	/**
	 * LinkedHashMap, so getNavigationPropertyNames lists names in the order they were first set;
	 * setting a name again replaces its value without moving it.
	 */
	private final Map<String, ODataNavigationProperty> navigationProperties = new LinkedHashMap<String, ODataNavigationProperty>();
	private String resourcePath;
	private String editResourcePath;
	private String etag;
	private String mediaContentType;
	private URL mediaLink;
	private URL editMediaLink;
	private String mediaEtag;

	public ODataEntityDefaultImpl(String entityType) {
		// Each entity built this way gets its own empty HashMap, so no annotation map is shared.
		this(entityType, new HashMap<AnnotationName, String>());
	}

	/**
	 * Keeps the annotation map by reference, so entries the caller adds later show through.
	 */
	public ODataEntityDefaultImpl(String entityType, Map<AnnotationName, String> annotations) {
		this.entityType = entityType;
		this.annotations = annotations;
	}

	@Override
	public String getEntityType() {
		return entityType;
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}

	/**
	 * Leaves editResourcePath unchanged, unlike the two-argument form below.
	 */
	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	@Override
	public String getEditResourcePath() {
		return editResourcePath;
	}

	public void setEditResourcePath(String editResourcePath) {
		this.editResourcePath = editResourcePath;
	}

	@Override
	public void setResourcePath(String resourcePath, String editResourcePath) {
		this.resourcePath = resourcePath;
		this.editResourcePath = editResourcePath;
	}

	@Override
	public String getEtag() {
		return etag;
	}

	@Override
	public void setEtag(String etag) {
		this.etag = etag;
	}

	@Override
	public ODataPropMap getProperties() {
		return properties;
	}

	@Override
	public Set<String> getNavigationPropertyNames() {
		// Live key view: removing a name from it also removes that navigation property.
		return navigationProperties.keySet();
	}

	@Override
	public ODataNavigationProperty getNavigationProperty(String name) {
		return navigationProperties.get(name);
	}

	@Override
	public void setNavigationProperty(String name, ODataNavigationProperty navigationProperty) {
		navigationProperties.put(name, navigationProperty);
	}

	@Override
	public String getMediaContentType() {
		return mediaContentType;
	}

	@Override
	public URL getMediaLink() {
		return mediaLink;
	}

	@Override
	public URL getEditMediaLink() {
		return editMediaLink;
	}

	@Override
	public void setMediaLink(String contentType, URL mediaLink, URL editMediaLink) {
		// All three media fields are replaced together, so passing null for one clears it.
		this.mediaContentType = contentType;
		this.mediaLink = mediaLink;
		this.editMediaLink = editMediaLink;
	}

	@Override
	public String getMediaEtag() {
		return mediaEtag;
	}

	@Override
	public void setMediaEtag(String mediaEtag) {
		this.mediaEtag = mediaEtag;
	}

	@Override
	public Set<AnnotationName> getAnnotationNames() {
		return annotations.keySet();
	}

	@Override
	public String getAnnotation(AnnotationName name) {
		return annotations.get(name);
	}

	@Override
	public String getAnnotation(String namespace, String name) {
		// Builds a throwaway key per call; it finds a stored AnnotationNameDefaultImpl key because
		// equality and hash use namespace and name, not identity.
		return getAnnotation(new AnnotationNameDefaultImpl(namespace, name));
	}
}
