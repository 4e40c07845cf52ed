package com.sap.smp.client.odata.metadata;

import com.sap.smp.client.odata.ODataPayload;

import java.util.Set;

/**
 * The metadata model of a service: namespaces, entity types, complex types and entity containers,
 * each by its name.
 */
public interface ODataMetadata extends ODataPayload {

	public Set<String> getNamespaces();

	public Set<String> getMetaEntityNames();

	public ODataMetaEntityType getMetaEntity(String entityTypeName);

	public Set<String> getMetaComplexTypeNames();

	public ODataMetaComplexType getMetaComplexType(String complexTypeName);

	public Set<String> getMetaEntityContainerNames();

	public ODataMetaEntityContainer getMetaEntityContainer(String containerName);

	/**
	 * The text the metadata was built from: the $metadata document for the online store, the
	 * service root for the offline store.
	 */
	public String getXml();
}
