/*
 * Holds one function import parameter from metadata: its name, type name, collection flag, mode,
 * annotations and facets, all fixed at construction. Both maps are kept by reference and returned
 * as they are, so changes made to them through the caller's reference show through the getters.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionParameter;

import java.util.Map;
import java.util.Set;

public class ODataMetaFunctionParameterDefaultImpl implements ODataMetaFunctionParameter {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final String typeName;
    private final boolean isCollection;
    private final ParameterMode mode;
    /**
     * Must be non-null: each annotation method reads it without a check.
     */
    private final Map<AnnotationName, String> annotations;
    private final Map<String, String> facets;

    public ODataMetaFunctionParameterDefaultImpl(String name, String typeName, boolean isCollection, ParameterMode mode,
            Map<AnnotationName, String> annotations, Map<String, String> facets) {
        this.name = name;
        this.typeName = typeName;
        this.isCollection = isCollection;
        this.mode = mode;
        this.annotations = annotations;
        this.facets = facets;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public boolean isCollection() {
        return isCollection;
    }

    @Override
    public ParameterMode getMode() {
        return mode;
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
        // Wraps the two strings in an AnnotationNameDefaultImpl, whose equality on namespace and
        // name lets it match a stored key.
        return getAnnotation(new AnnotationNameDefaultImpl(namespace, name));
    }

    @Override
    public Map<String, String> getFacets() {
        // Returns the same map passed to the constructor.
        return facets;
    }
}
