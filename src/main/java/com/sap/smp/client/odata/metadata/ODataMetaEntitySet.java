/*
 * Entity set metadata giving its name, the name of its entity type, and string annotations keyed
 * by namespace and name.
 */
package com.sap.smp.client.odata.metadata;

import java.util.Set;

public interface ODataMetaEntitySet extends ODataMetaAnnotable {

  public String getName();
  
  public String getEntityType();
  
  public Set<AnnotationName> getAnnotationNames();
  
  public String getAnnotation(AnnotationName name);
  public String getAnnotation(String namespace, String name);
}
