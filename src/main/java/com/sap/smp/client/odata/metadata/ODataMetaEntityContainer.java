/*
 * Describes an entity container. Function imports and entity sets are each listed by name and
 * fetched by name. Plain string annotations sit beside the vocabulary annotations inherited from
 * the annotable interface.
 */
package com.sap.smp.client.odata.metadata;

import java.util.Set;

public interface ODataMetaEntityContainer extends ODataMetaAnnotable {

  public Set<String> getFunctionImportNames();
  
  public ODataMetaFunctionImport getFunctionImport(String functionImportNames);
      
  public Set<String> getEntitySetNames();
  
  public ODataMetaEntitySet getMetaEntitySet(String entitySetName);
  
  public Set<AnnotationName> getAnnotationNames();
  
  /**
   * Two ways to reach the same string annotations: by an AnnotationName key, or by a namespace and
   * name pair.
   */
  public String getAnnotation(AnnotationName name);
  public String getAnnotation(String namespace, String name);
}
