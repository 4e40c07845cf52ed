/*
 * Describes a complex type in metadata as a map from property name to property description, with
 * ODataMetaAnnotation objects handed to AnnotableDefaultImpl. The map is kept by reference, so its
 * iteration order and any later changes decide what getPropertyNames returns.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.util.Map;
import java.util.Set;

public class ODataMetaComplexTypeDefaultImpl extends AnnotableDefaultImpl implements ODataMetaComplexType {

    private static final long serialVersionUID = 1L;
    private final Map<String, ODataMetaProperty> properties;

    public ODataMetaComplexTypeDefaultImpl(Map<String, ODataMetaProperty> properties) {
        // Builds a type whose AnnotableDefaultImpl annotations are null.
        this(properties, null);
    }

    public ODataMetaComplexTypeDefaultImpl(Map<String, ODataMetaProperty> properties, Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
        super(v4Annotations);
        this.properties = properties;
    }

    @Override
    public Set<String> getPropertyNames() {
        return properties.keySet();
    }

    @Override
    public ODataMetaProperty getProperty(String propertyName) {
        // Returns null for a name the map does not contain.
        return properties.get(propertyName);
    }
}
