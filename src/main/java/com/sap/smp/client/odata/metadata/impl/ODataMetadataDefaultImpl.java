/*
 * Holds an OData metadata model that is fixed at construction: namespaces, entity types, complex
 * types and entity containers, plus the source text. Each name getter returns its map's key set,
 * which is a live view of that map. Each lookup is a plain get on the same map, so a name the map
 * doesn't hold yields null under the Map contract. Nothing is computed or validated here: whatever
 * the builder passed in is what callers see.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetadata;

import java.util.Map;
import java.util.Set;

public class ODataMetadataDefaultImpl implements ODataMetadata {

    private static final long serialVersionUID = 1L;
    private final Set<String> namespaces;
    private final Map<String, ODataMetaEntityType> entityTypes;
    private final Map<String, ODataMetaComplexType> complexTypes;
    private final Map<String, ODataMetaEntityContainer> entityContainers;
    private final String xml;

    /**
     * The maps are keyed by namespace-qualified type names and by container name. xml is the text
     * the model was built from (see getXml).
     */
    public ODataMetadataDefaultImpl(Set<String> namespaces, Map<String, ODataMetaEntityType> entityTypes,
            Map<String, ODataMetaComplexType> complexTypes, Map<String, ODataMetaEntityContainer> entityContainers, String xml) {
        // The collections are kept, not copied, so later changes the caller makes to them show
        // through every getter.
        this.namespaces = namespaces;
        this.entityTypes = entityTypes;
        this.complexTypes = complexTypes;
        this.entityContainers = entityContainers;
        this.xml = xml;
    }

    @Override
    public Set<String> getNamespaces() {
        return namespaces;
    }

    @Override
    public Set<String> getMetaEntityNames() {
        // A live key-set view: removing a name from the returned set also removes that entity type
        // from the model.
        return entityTypes.keySet();
    }

    @Override
    public ODataMetaEntityType getMetaEntity(String entityTypeName) {
        return entityTypes.get(entityTypeName);
    }

    @Override
    public Set<String> getMetaComplexTypeNames() {
        return complexTypes.keySet();
    }

    @Override
    public ODataMetaComplexType getMetaComplexType(String complexTypeName) {
        return complexTypes.get(complexTypeName);
    }

    @Override
    public Set<String> getMetaEntityContainerNames() {
        return entityContainers.keySet();
    }

    @Override
    public ODataMetaEntityContainer getMetaEntityContainer(String containerName) {
        return entityContainers.get(containerName);
    }

    @Override
    public String getXml() {
        return xml;
    }
}
