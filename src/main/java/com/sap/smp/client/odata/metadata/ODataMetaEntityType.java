/*
 * Describes an entity type in service metadata: its name, whether it is a media entity, its key
 * and other properties, its navigation properties and its annotations. Properties, navigation
 * properties and annotations are each looked up by name.
 */
package com.sap.smp.client.odata.metadata;

import java.util.Set;

public interface ODataMetaEntityType extends ODataMetaAnnotable {

	public String getName();

	public boolean isMediaEntity();

	public Set<String> getKeyPropertyNames();

	public Set<String> getPropertyNames();

	public ODataMetaProperty getProperty(String propertyName);

	public Set<String> getNavigationPropertyNames();

	public ODataMetaNavigationProperty getNavigationProperty(String propertyName);

	public Set<AnnotationName> getAnnotationNames();

	public String getAnnotation(AnnotationName annotationName);

	public String getAnnotation(String namespace, String name);
}
