/*
 * Describes a navigation property by its name, the name of the entity type it leads to, and
 * whether it points to an entity set, with vocabulary annotations held by the base class. The name
 * and the target type are required. Equality and hash codes use only these three values.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;

import java.util.Map;

public class ODataMetaNavigationPropertyDefaultImpl extends AnnotableDefaultImpl implements ODataMetaNavigationProperty {

  private static final long serialVersionUID = -3033989551199840568L;
  private String name;
  /**
   * Holds the targetEntityType constructor argument, which getTargetEntityType returns unchanged.
   */
  private String targetEntityTypeFQName;
  private boolean isEntitySet;

  public ODataMetaNavigationPropertyDefaultImpl(String name, String targetEntityType, boolean isEntitySet) {
	  // Passes null vocabulary annotations, which the base class replaces with an empty map.
	  this(name, targetEntityType, isEntitySet, null);
  }

  public ODataMetaNavigationPropertyDefaultImpl(String name, String targetEntityType, boolean isEntitySet,
      Map<AnnotationName, ODataMetaAnnotation> v4annotations) {
    super(v4annotations);
	  
	// Both strings are required; isEntitySet is a primitive and needs no check.
	if (name == null) throw new IllegalArgumentException("name is null");
    if (targetEntityType == null) throw new IllegalArgumentException("targetEntityType is null");
    
    this.name = name;
    
    this.targetEntityTypeFQName = targetEntityType;
    this.isEntitySet = isEntitySet;
  }
  
  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getTargetEntityType() {
    return targetEntityTypeFQName;
  }

  @Override
  public boolean isEntitySet() {
    return isEntitySet;
  }

  @Override
  public int hashCode() {
	  final int prime = 31;
	    int result = 1;
	    // The flag is hashed first, then the name, then the target. With isEntitySet false, the
	    // first step gives 31*1+1237 = 1268.
	    result = prime * result + (isEntitySet ? 1231 : 1237);
	    result = prime * result + ((name == null) ? 0 : name.hashCode());
	    result = prime * result + ((targetEntityTypeFQName == null) ? 0 : targetEntityTypeFQName.hashCode());
	    return result;
  }

  @Override
  public boolean equals(Object obj) {
	  if (this == obj) return true;
	    if (obj == null) return false;
	    // Requires the exact same class, and the vocabulary annotations from the base class are
	    // not compared.
	    if (getClass() != obj.getClass()) return false;
	    ODataMetaNavigationPropertyDefaultImpl other = (ODataMetaNavigationPropertyDefaultImpl) obj;
	    if (isEntitySet != other.isEntitySet) return false;
	    if (name == null) {
	      if (other.name != null) return false;
	    } else if (!name.equals(other.name)) return false;
	    if (targetEntityTypeFQName == null) {
	      if (other.targetEntityTypeFQName != null) return false;
	    } else if (!targetEntityTypeFQName.equals(other.targetEntityTypeFQName)) return false;
	    return true;
  }
}
