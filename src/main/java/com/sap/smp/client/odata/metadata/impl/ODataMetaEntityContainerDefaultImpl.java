/*
 * Holds an entity container's metadata in three caller-supplied maps: function imports and entity
 * sets keyed by name, and string annotations keyed by AnnotationName. Vocabulary annotations go to
 * the AnnotableDefaultImpl base class. The maps are stored as given and the name getters return
 * their key set views, so later changes to those maps show through. Equality and hash codes use
 * only the three maps and ignore the vocabulary annotations.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionImport;

import java.util.Map;
import java.util.Set;

public class ODataMetaEntityContainerDefaultImpl extends AnnotableDefaultImpl implements
    ODataMetaEntityContainer {

  private static final long serialVersionUID = -8046931790255014235L;
  private Map<String, ODataMetaFunctionImport> functionImports;
  private Map<String, ODataMetaEntitySet> metaEntitySets;
  private Map<AnnotationName, String> annotations;

  public ODataMetaEntityContainerDefaultImpl(
      Map<String, ODataMetaFunctionImport> functionImports,
      Map<String, ODataMetaEntitySet> metaEntitySets, Map<AnnotationName, String> annotations) {
    // Delegates with no vocabulary annotations, which the base class turns into an empty map.
    this(functionImports,metaEntitySets,annotations,null);  
  }
  
  public ODataMetaEntityContainerDefaultImpl(
      Map<String, ODataMetaFunctionImport> functionImports,
      Map<String, ODataMetaEntitySet> metaEntitySets, Map<AnnotationName, String> annotations,
      Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
	  
	// The super call must come first; of the four maps, only the vocabulary annotation map may be
	// null.
	super(v4Annotations);
	
    // These three maps are required, so a null one fails here at construction rather than as a
    // NullPointerException in a later getter.
    if (functionImports == null) throw new IllegalArgumentException("functionImports is null");
    if (metaEntitySets == null) throw new IllegalArgumentException("metaEntitySets is null");
    if (annotations == null) throw new IllegalArgumentException("annotations is null");
    
    this.functionImports = functionImports;
    this.metaEntitySets = metaEntitySets;
    this.annotations = annotations;
  }

  @Override
  public Set<String> getFunctionImportNames() {
    return functionImports.keySet();
  }

  @Override
  public ODataMetaFunctionImport getFunctionImport(String name) {
    // A null name is rejected, while a name that is not in the map returns null.
    if (name == null) throw new IllegalArgumentException("name is null");
    return functionImports.get(name);
  }

  @Override 
  public Set<String> getEntitySetNames() {
    return metaEntitySets.keySet();
  }

  @Override
  public ODataMetaEntitySet getMetaEntitySet(String name) {    
    if (name == null) throw new IllegalArgumentException("name is null");
    return metaEntitySets.get(name);
  }

  @Override
  public Set<AnnotationName> getAnnotationNames() {
    return annotations.keySet();
  }

  @Override
  public String getAnnotation(AnnotationName name) {
    if (name == null) throw new IllegalArgumentException("name is null");
    return annotations.get(name);
  }

  @Override
  public String getAnnotation(String namespace, String name) {
    // Builds a key from the two strings and reuses the single-key lookup, so the same map and the
    // same null check apply.
    AnnotationName annotationName = new AnnotationNameDefaultImpl(namespace, name);
    return getAnnotation(annotationName);
  }
  
  @Override
  public int hashCode() {
    // Combines the three map hashes with the usual multiplier of 31. With three empty maps, each
    // hashing to 0, the result is ((31*1+0)*31+0)*31+0 = 29791.
    final int prime = 31;   
    int result = 1;
    result = prime * result + ((annotations == null) ? 0 : annotations.hashCode());
    result = prime * result + ((functionImports == null) ? 0 : functionImports.hashCode());
    result = prime * result + ((metaEntitySets == null) ? 0 : metaEntitySets.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Requires the exact same class, so an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass()) return false;
    ODataMetaEntityContainerDefaultImpl other = (ODataMetaEntityContainerDefaultImpl) obj;
    if (annotations == null) {
      if (other.annotations != null) return false;
    } else if (!annotations.equals(other.annotations)) return false;     
    if (functionImports == null) {
      if (other.functionImports != null) return false;     
    } else if (!functionImports.equals(other.functionImports)) return false;   
    if (metaEntitySets == null) {
      if (other.metaEntitySets != null) return false;
    } else if (!metaEntitySets.equals(other.metaEntitySets)) return false;
    return true;
  }
}
