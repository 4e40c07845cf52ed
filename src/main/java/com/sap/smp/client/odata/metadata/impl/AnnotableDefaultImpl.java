/*
 * Base class for metadata elements that keep their vocabulary annotations in a map keyed by
 * AnnotationName. The namespace-and-name lookup builds a key object and delegates to the key
 * lookup, so whether an entry matches depends on how the key class implements equals and hashCode.
 */
package com.sap.smp.client.odata.metadata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotable;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AnnotableDefaultImpl implements ODataMetaAnnotable {

  private static final long serialVersionUID = 1L;
  /**
   * The caller's map is kept, not copied, so later changes to it show through the getters.
   */
  private Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations; 

  public AnnotableDefaultImpl(Map<AnnotationName, ODataMetaAnnotation> v4Annotations)
  {
    // A null argument becomes an empty map, so lookups on an element built without annotations
    // return null instead of throwing.
    if (v4Annotations == null) {
      vocabularyAnnotations = new HashMap<AnnotationName, ODataMetaAnnotation>();
    } else
      vocabularyAnnotations = v4Annotations;
  }

  @Override
  public Set<AnnotationName> getVocabularyAnnotationNames() {
    // Returns the map's live key set view, not a snapshot.
    return vocabularyAnnotations.keySet();
  }

  @Override
  public ODataMetaAnnotation getVocabularyAnnotation(AnnotationName name) {
    return vocabularyAnnotations.get(name);
  }

  @Override
  public ODataMetaAnnotation getVocabularyAnnotation(String namespace, String name) {
    AnnotationName annotationName = new AnnotationNameDefaultImpl(namespace, name);
    return getVocabularyAnnotation(annotationName);
  }
  
  /**
   * Replaces the whole map by reference; nothing is merged with earlier entries.
   */
  public void setVocabularyAnnotations(Map<AnnotationName, ODataMetaAnnotation> v4Annotations) {
	  vocabularyAnnotations = v4Annotations;
  }
}
