/*
 * Describes an annotation term by its names, its EDM type and type name, a base term, a default
 * value, the targets it applies to and its facets. Because it extends the annotable interface, a
 * term can also carry vocabulary annotations of its own.
 */
package com.sap.smp.client.odata.metadata;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ODataMetaAnnotationTerm extends ODataMetaAnnotable{
	/**
	 * Supplies every attribute in one call, each parameter matching one of the getters below,
	 * including the vocabulary annotations the term itself carries.
	 */
	public void init(String name, String localName, String qualifiedName, ODataMetaProperty.EDMType type, String typeName,
			ODataMetaAnnotationTerm baseTerm, Object defaultValue, List<String> appliesTo, Map<String, String> facets,
			Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations);
	
	public String getName();
	
	public String getLocalName();
	
	public String getQualifiedName();
	
	public ODataMetaProperty.EDMType getType();
	
	public String getTypeName();
	
	public ODataMetaAnnotationTerm getBaseTerm();
	
	public Object getDefaultValue();
	
	public List<String> getAppliesTo();
	
	public Set<String> getFacetNames();

	public Map<String, String> getFacets();

}
