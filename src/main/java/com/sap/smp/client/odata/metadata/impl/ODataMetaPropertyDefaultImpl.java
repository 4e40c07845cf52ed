/*
 * Describes one property of an entity or complex type in metadata: its name, EDM type, type name,
 * key flag, string annotations and facets. ODataMetaAnnotation objects are kept apart in
 * AnnotableDefaultImpl, and the six-argument constructor leaves them null. All fields are final,
 * and both maps are held by reference, so the caller can still change their contents.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.util.Map;
import java.util.Set;

public class ODataMetaPropertyDefaultImpl extends AnnotableDefaultImpl implements ODataMetaProperty {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final EDMType type;
    /**
     * Needed besides type because the enum value Complex alone does not say which complex type is
     * meant.
     */
    private final String typeName;
    /**
     * Recorded per property; nothing here checks it against any key list of an owning type.
     */
    private final boolean isKey;
    /**
     * Must be non-null: the three annotation methods read it without a check.
     */
    private final Map<AnnotationName, String> annotations;
    private final Map<String, String> facets;

    public ODataMetaPropertyDefaultImpl(String name, EDMType type, String typeName, boolean isKey,
            Map<AnnotationName, String> annotations, Map<String, String> facets) {
        this(name, type, typeName, isKey, annotations, facets, null);
    }

    public ODataMetaPropertyDefaultImpl(String name, EDMType type, String typeName, boolean isKey,
            Map<AnnotationName, String> annotations, Map<String, String> facets, Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
        super(v4Annotations);
        this.name = name;
        this.type = type;
        this.typeName = typeName;
        this.isKey = isKey;
        this.annotations = annotations;
        this.facets = facets;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EDMType getType() {
        return type;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public boolean isKey() {
        return isKey;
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
        // Finds a stored key only if it is equal by namespace and name, as
        // AnnotationNameDefaultImpl defines equality.
        return getAnnotation(new AnnotationNameDefaultImpl(namespace, name));
    }

    @Override
    public Map<String, String> getFacets() {
        return facets;
    }
}
