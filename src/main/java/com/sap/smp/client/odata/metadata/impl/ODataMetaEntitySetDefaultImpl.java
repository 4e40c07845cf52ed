/*
 * Describes an entity set in metadata: its name, the name of the entity type it holds, and two
 * separate annotation stores. String annotations are read through the lookup methods here.
 * ODataMetaAnnotation objects go to AnnotableDefaultImpl and are null when the three-argument
 * constructor is used.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;

import java.util.Map;
import java.util.Set;

public class ODataMetaEntitySetDefaultImpl extends AnnotableDefaultImpl implements ODataMetaEntitySet {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final String entityType;
    /**
     * Must be non-null, since every annotation method here dereferences it without a check; it is
     * kept by reference.
     */
    private final Map<AnnotationName, String> annotations;

    public ODataMetaEntitySetDefaultImpl(String name, String entityType, Map<AnnotationName, String> annotations) {
        this(name, entityType, annotations, null);
    }

    public ODataMetaEntitySetDefaultImpl(String name, String entityType, Map<AnnotationName, String> annotations,
            Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
        super(v4Annotations);
        this.name = name;
        this.entityType = entityType;
        this.annotations = annotations;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEntityType() {
        return entityType;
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
        // Builds a fresh key per call; it matches a stored key because AnnotationNameDefaultImpl
        // compares by namespace and name.
        return getAnnotation(new AnnotationNameDefaultImpl(namespace, name));
    }
}
