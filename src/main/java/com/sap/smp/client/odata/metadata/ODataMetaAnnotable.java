/*
 * Lets a metadata element expose its vocabulary annotations, found either by an AnnotationName key
 * or by a namespace and name pair naming the same entry.
 */
package com.sap.smp.client.odata.metadata;

import java.io.Serializable;
import java.util.Set;

public interface ODataMetaAnnotable extends Serializable {
  
  
  public Set<AnnotationName> getVocabularyAnnotationNames();
  
  public ODataMetaAnnotation getVocabularyAnnotation(AnnotationName name);

  public ODataMetaAnnotation getVocabularyAnnotation(String vocabularyNamespace, String vocabularyName);
  
}
