package com.sap.xscript.data;

/**
 * An annotation: a term applied with a value (null when the value is not modelled) and an
 * optional qualifier.
 */
public class Annotation {
	private final AnnotationTerm term;
	private final DataValue value;
	private final String qualifier;

	public Annotation(AnnotationTerm term, DataValue value, String qualifier) {
		this.term = term;
		this.value = value;
		this.qualifier = qualifier;
	}

	public AnnotationTerm getTerm() {
		return term;
	}

	public DataValue getValue() {
		return value;
	}

	public String getQualifier() {
		return qualifier;
	}
}
