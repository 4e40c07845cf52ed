/*
 * Stores a function import's metadata: plain values given to the constructor, plus a parameter map
 * and an annotation map that are kept by reference. Only the name and the two maps are required.
 * The return type name, return entity set name and call method may be null, and their getters then
 * return null. Lookups reject null names and yield null for unknown ones. Equality and hash codes
 * cover every field except the vocabulary annotations held by the base class.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionImport;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionParameter;

import java.util.Map;
import java.util.Set;

public class ODataMetaFunctionImportDefaultImpl extends AnnotableDefaultImpl implements ODataMetaFunctionImport {

  private static final long serialVersionUID = 4618346446624218621L;
  private String name;
  private String returnTypeName;
  private boolean isReturnCollection;
  private String returnEntitySetName;
  private String callMethod;
  private Map<String, ODataMetaFunctionParameter> parameters;
  private Map<AnnotationName, String> annotations;

  public ODataMetaFunctionImportDefaultImpl(String name, String returnTypeName,
      boolean isReturnCollection, String returnEntitySetName, String callMethod,
      Map<String, ODataMetaFunctionParameter> parameters, Map<AnnotationName, String> annotations) {
    // Delegates with no vocabulary annotations, which the base class replaces with an empty map.
    this(name, returnTypeName,
        isReturnCollection, returnEntitySetName, callMethod,
        parameters, annotations, null);
  }

  public ODataMetaFunctionImportDefaultImpl(String name, String returnTypeName,
      boolean isReturnCollection, String returnEntitySetName, String callMethod,
      Map<String, ODataMetaFunctionParameter> parameters, Map<AnnotationName, String> annotations,
      Map<AnnotationName, ODataMetaAnnotation> v4annotations) {
    
	super(v4annotations);
    // The checks run in order, so when both the name and the parameters are null the message names
    // only name.
    if (name == null) throw new IllegalArgumentException("name is null");  
    if (parameters == null) throw new IllegalArgumentException("parameters is null");
    if (annotations == null) throw new IllegalArgumentException("annotations is null");
    
    this.name = name;
    this.returnTypeName = returnTypeName;
    this.isReturnCollection = isReturnCollection;
    this.returnEntitySetName = returnEntitySetName;
    this.callMethod = callMethod;
    this.parameters = parameters;     
    this.annotations = annotations;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public String getReturnTypeName() {
    return returnTypeName;
  }

  @Override
  public boolean isReturnCollection() {
    return isReturnCollection;
  }

  @Override
  public String getReturnEntitySetName() {    
    return returnEntitySetName;
  }

  @Override
  public String getCallMethod() {
    return callMethod;
  }

  @Override
  public Set<String> getParameterNames() {
    // Returns the live key set view of the caller's parameter map.
    return parameters.keySet();
  }

  @Override
  public ODataMetaFunctionParameter getParameter(String name) {
    // A null name throws, while an unknown name returns null.
    if (name == null) throw new IllegalArgumentException("name is null");
    return parameters.get(name);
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
    // Builds a key from the two strings and reuses the checked single-key lookup.
    AnnotationName annotationName = new AnnotationNameDefaultImpl(namespace, name);
    return getAnnotation(annotationName);
  }

  @Override
  public int hashCode() {
    // Combines all seven fields with a multiplier of 31. Two imports that differ only in
    // isReturnCollection get 1231 or 1237 at that step, a difference of 6, which the four later
    // steps multiply by 31 each, giving 6*31^4 = 5541126 between the two hashes.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((annotations == null) ? 0 : annotations.hashCode());
    result = prime * result + ((callMethod == null) ? 0 : callMethod.hashCode());
    result = prime * result + (isReturnCollection ? 1231 : 1237);
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
    result = prime * result + ((returnEntitySetName == null) ? 0 : returnEntitySetName.hashCode());
    result = prime * result + ((returnTypeName == null) ? 0 : returnTypeName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Requires the exact same class, so an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass()) return false;
    ODataMetaFunctionImportDefaultImpl other = (ODataMetaFunctionImportDefaultImpl) obj;
    if (annotations == null) {
      if (other.annotations != null) return false;
    } else if (!annotations.equals(other.annotations)) return false;
    if (callMethod == null) {
      if (other.callMethod != null) return false;
    } else if (!callMethod.equals(other.callMethod)) return false;
    if (isReturnCollection != other.isReturnCollection) return false;
    if (name == null) {
      if (other.name != null) return false;
    } else if (!name.equals(other.name)) return false;
    if (parameters == null) {
      if (other.parameters != null) return false;
    } else if (!parameters.equals(other.parameters)) return false;
    // The nullable strings are compared null-safely: two nulls are equal, but null and a value are
    // not.
    if (returnEntitySetName == null) {
      if (other.returnEntitySetName != null) return false;
    } else if (!returnEntitySetName.equals(other.returnEntitySetName)) return false;
    if (returnTypeName == null) {
      if (other.returnTypeName != null) return false;
    } else if (!returnTypeName.equals(other.returnTypeName)) return false;
    return true;
  }
}
