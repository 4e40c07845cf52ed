/*
 * Names an annotation by namespace and name and serves as the map key for annotation lookups in
 * the entity and metadata classes.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;

/**
 * Equal by namespace and name, so a name built for a lookup finds the stored key.
 */
public class AnnotationNameDefaultImpl implements AnnotationName {

    private static final long serialVersionUID = 1L;
    private final String namespace;
    private final String name;

    public AnnotationNameDefaultImpl(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts any AnnotationName, comparing through its getters, and treats two null parts as
        // equal.
        if (!(obj instanceof AnnotationName)) return false;
        AnnotationName other = (AnnotationName) obj;
        return (namespace == null ? other.getNamespace() == null : namespace.equals(other.getNamespace()))
                && (name == null ? other.getName() == null : name.equals(other.getName()));
    }

    @Override
    public int hashCode() {
        // Combines both parts so equal names get equal hashes; e.g. a name with both parts null
        // hashes to 31 * 0 + 0 = 0.
        return 31 * (namespace == null ? 0 : namespace.hashCode()) + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        // String concatenation prints a null part as "null".
        return namespace + ":" + name;
    }
}
