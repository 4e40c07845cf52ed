package com.sap.xscript.data;

/**
 * An annotation term. V4 terms come from Term elements; a V2 attribute annotation such as
 * sap:label has the term "sap.label" (XML prefix, dot, attribute name) of type String.
 */
public class AnnotationTerm {
	private final String qualifiedName;
	private final String localName;
	private DataType type;
	private StringList appliesTo;
	private final AnnotationList annotations = new AnnotationList();
	private AnnotationTerm baseTerm;
	private final TypeFacets facets = new TypeFacets();

	public AnnotationTerm(String qualifiedName, String localName, DataType type) {
		this.qualifiedName = qualifiedName;
		this.localName = localName;
		this.type = type;
	}

	public String getName() {
		return qualifiedName;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public String getLocalName() {
		return localName;
	}

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	public StringList getAppliesTo() {
		return appliesTo;
	}

	public void setAppliesTo(StringList appliesTo) {
		this.appliesTo = appliesTo;
	}

	public AnnotationList getAnnotationList() {
		return annotations;
	}

	public AnnotationTerm getBaseTerm() {
		return baseTerm;
	}

	public void setBaseTerm(AnnotationTerm baseTerm) {
		this.baseTerm = baseTerm;
	}

	public DataValue getDefaultValue() {
		return facets.getDefaultValue();
	}

	public TypeFacets getFacets() {
		return facets;
	}
}
