package com.sap.smp.client.odata;

import com.sap.smp.client.odata.metadata.AnnotationName;

import java.net.URL;
import java.util.Set;

/**
 * One entity: its type, links, etag, properties, navigation properties and media links.
 */
public interface ODataEntity extends ODataPayload {

	/**
	 * Namespace-qualified name of the entity type.
	 */
	public String getEntityType();

	public String getResourcePath();

	public String getEditResourcePath();

	public void setResourcePath(String resourcePath, String editResourcePath);

	public String getEtag();

	public void setEtag(String etag);

	/**
	 * The live map of properties, so callers add or change properties through it.
	 */
	public ODataPropMap getProperties();

	public Set<String> getNavigationPropertyNames();

	/**
	 * Null when no navigation property of this name was set.
	 */
	public ODataNavigationProperty getNavigationProperty(String name);

	public void setNavigationProperty(String name, ODataNavigationProperty navigationProperty);

	public String getMediaContentType();

	public URL getMediaLink();

	public URL getEditMediaLink();

	public void setMediaLink(String contentType, URL mediaLink, URL editMediaLink);

	public String getMediaEtag();

	public void setMediaEtag(String mediaEtag);

	/**
	 * String annotations the store put on the entity (the offline store marks local or failed
	 * entities this way).
	 */
	public Set<AnnotationName> getAnnotationNames();

	public String getAnnotation(AnnotationName name);

	public String getAnnotation(String namespace, String name);
}
