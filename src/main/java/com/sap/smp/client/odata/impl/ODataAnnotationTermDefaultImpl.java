/*
 * Describes an annotation term of a vocabulary: its names, EDM type, base term, default value,
 * where it may be applied, its facets, and annotations on the term itself. The no-argument
 * constructor passes null annotations to AnnotableDefaultImpl and leaves every field null. The
 * fields are filled only when init is called, so init must run before the getters are relied on.
 * getFacetNames dereferences facets directly.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotationTerm;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.impl.AnnotableDefaultImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Created empty and filled by init, so a term can be registered before its base term (which may
 * lead back to it) is built.
 */
public class ODataAnnotationTermDefaultImpl extends AnnotableDefaultImpl implements ODataMetaAnnotationTerm {

	private static final long serialVersionUID = 1L;
	private String name;
	private String localName;
	private String qualifiedName;
	private ODataMetaProperty.EDMType type;
	private String typeName;
	private ODataMetaAnnotationTerm baseTerm;
	private Object defaultValue;
	private List<String> appliesTo;
	private Map<String, String> facets;

	public ODataAnnotationTermDefaultImpl() {
		super(null);
	}

	/**
	 * Sets every field in one call, so a term object can already be referenced elsewhere before
	 * its contents exist; calling init again overwrites all values.
	 */
	@Override
	public void init(String name, String localName, String qualifiedName, ODataMetaProperty.EDMType type, String typeName,
			ODataMetaAnnotationTerm baseTerm, Object defaultValue, List<String> appliesTo, Map<String, String> facets,
			Map<AnnotationName, ODataMetaAnnotation> vocabularyAnnotations) {
		this.name = name;
		this.localName = localName;
		this.qualifiedName = qualifiedName;
		this.type = type;
		this.typeName = typeName;
		this.baseTerm = baseTerm;
		this.defaultValue = defaultValue;
		this.appliesTo = appliesTo;
		this.facets = facets;
		// Hands the term's own annotations to the superclass setter, so they live in
		// AnnotableDefaultImpl's state rather than in a field of this class.
		setVocabularyAnnotations(vocabularyAnnotations);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public ODataMetaProperty.EDMType getType() {
		return type;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public ODataMetaAnnotationTerm getBaseTerm() {
		return baseTerm;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public List<String> getAppliesTo() {
		return appliesTo;
	}

	@Override
	public Set<String> getFacetNames() {
		// Returns a live view of the facet map's keys; throws NullPointerException if init has not
		// run or was given null facets.
		return facets.keySet();
	}

	@Override
	public Map<String, String> getFacets() {
		return facets;
	}
}
