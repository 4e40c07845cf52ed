/*
 * Holds an entity type's metadata: its name, a media flag, properties and navigation properties
 * keyed by name, and string annotations keyed by AnnotationName, with vocabulary annotations
 * passed to the base class. The constructor works out the key property names once from the
 * properties map. Later changes to that map therefore show in getPropertyNames, which returns a
 * live key set view, but not in getKeyPropertyNames. Lookups reject null names and return null for
 * unknown ones. Equality and hash codes cover every field except the vocabulary annotations.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ODataMetaEntityTypeDefaultImpl extends AnnotableDefaultImpl implements ODataMetaEntityType {

  private static final long serialVersionUID = -6999821046420611354L;
  /**
   * Filled only in the constructor from properties whose isKey() is true; getKeyPropertyNames
   * returns this set itself, so callers share it with this object.
   */
  private Set<String> keyPropertyNames;
  private Map<String, ODataMetaProperty> properties;
  private Map<String, ODataMetaNavigationProperty> navigationProperties;
  private String name;
  private boolean isMedia;
  private Map<AnnotationName, String> annotations;

  public ODataMetaEntityTypeDefaultImpl(Map<String, ODataMetaProperty> properties, String name, boolean isMedia, 
      Map<String, ODataMetaNavigationProperty> navigationProperties, Map<AnnotationName, String> annotations) {
   // Delegates with no vocabulary annotations, which the base class replaces with an empty map.
   this(properties, name, isMedia, navigationProperties, annotations, null); 
  }

  public ODataMetaEntityTypeDefaultImpl(Map<String, ODataMetaProperty> properties, String name, boolean isMedia, 
      Map<String, ODataMetaNavigationProperty> navigationProperties, Map<AnnotationName, String> annotations,
      Map<AnnotationName, ODataMetaAnnotation> v4annotations) {
    
	super(v4annotations);
	
    keyPropertyNames = new HashSet<String>();
    
    // The name and the three maps are required; isMedia is a primitive and needs no check.
    if (properties == null) throw new IllegalArgumentException("properties parameter is null");
    if (name == null) throw new IllegalArgumentException("name parameter is null");
    if (navigationProperties == null) throw new IllegalArgumentException("navigationProperties parameter is null");
    if (annotations == null) throw new IllegalArgumentException("annotations parameter is null");
    
    this.properties = properties;
    this.navigationProperties = navigationProperties;
    this.isMedia = isMedia;
    this.name = name;
    this.annotations = annotations;
    
    // collect the names of all key properties
    for (String propertyName : properties.keySet()) {
      // Every value in the map must be non-null, or isKey() throws a NullPointerException. For
      // properties {ID: key, Name: not key}, the set becomes {ID}.
      ODataMetaProperty property = properties.get(propertyName);
      if (property.isKey()) keyPropertyNames.add(propertyName);
    }
  }

  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public boolean isMediaEntity() {
    return isMedia;
  }

  @Override
  public Set<String> getKeyPropertyNames() {
    return keyPropertyNames;
  }
  
  @Override
  public  Set<String> getPropertyNames() {
    return properties.keySet();
  }
  
  @Override
  public ODataMetaProperty getProperty(String propertyName) {
    // A null name is rejected, while a name that is not in the map returns null.
    if (propertyName == null) throw new IllegalArgumentException("propertyName is null");
    return properties.get(propertyName);
  }

  @Override
  public Set<String> getNavigationPropertyNames() {
    return navigationProperties.keySet();
  }

  @Override
  public ODataMetaNavigationProperty getNavigationProperty(String propertyName) {
    if (propertyName == null) throw new IllegalArgumentException("propertyName is null");   
    return navigationProperties.get(propertyName);
  }

  @Override
  public Set<AnnotationName> getAnnotationNames() {
    return annotations.keySet();
  }

  @Override
  public String getAnnotation(AnnotationName annotationName) {
    // Same rule as the property lookups: a null key throws, and an unknown key yields null.
    if (annotationName == null) throw new IllegalArgumentException("annotationName is null");
    return annotations.get(annotationName);
  }

  @Override
  public String getAnnotation(String namespace, String name) {
    // Builds a key from the two strings and reuses the checked single-key lookup.
    AnnotationName annotationName = new AnnotationNameDefaultImpl(namespace, name);
    return getAnnotation(annotationName);
  }

  @Override
  public int hashCode() {
    // Uses a 31-multiplier chain over all fields except the vocabulary annotations, matching the
    // fields that equals compares.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((annotations == null) ? 0 : annotations.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the media flag
    // always shifts the hash.
    result = prime * result + (isMedia ? 1231 : 1237);
    result = prime * result + ((keyPropertyNames == null) ? 0 : keyPropertyNames.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((navigationProperties == null) ? 0 : navigationProperties.hashCode());
    result = prime * result + ((properties == null) ? 0 : properties.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Requires the exact same class, so an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass()) return false;
    ODataMetaEntityTypeDefaultImpl other = (ODataMetaEntityTypeDefaultImpl) obj;
    if (annotations == null) {
      if (other.annotations != null) return false;
    } else if (!annotations.equals(other.annotations)) return false;
    // The primitive flag is compared directly; the reference fields below are compared
    // null-safely, so two nulls count as equal.
    if (isMedia != other.isMedia) return false;
    if (keyPropertyNames == null) {
      if (other.keyPropertyNames != null) return false;
    } else if (!keyPropertyNames.equals(other.keyPropertyNames)) return false;
    if (name == null) {
      if (other.name != null) return false;
    } else if (!name.equals(other.name)) return false;
    if (navigationProperties == null) {
      if (other.navigationProperties != null) return false;
    } else if (!navigationProperties.equals(other.navigationProperties)) return false;
    if (properties == null) {
      if (other.properties != null) return false;
    } else if (!properties.equals(other.properties)) return false;
    return true;
  }


}
