/*
 * Holds one annotation applied in metadata: the term it uses, its value and a qualifier, all fixed
 * at construction and returned exactly as given.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotationTerm;

public class ODataAnnotationDefaultImpl implements ODataMetaAnnotation {

	private static final long serialVersionUID = 1L;
	private final ODataMetaAnnotationTerm term;
	/**
	 * Typed as Object so any kind of annotation value fits; callers must check its runtime type
	 * before use.
	 */
	private final Object value;
	private final String qualifier;

	public ODataAnnotationDefaultImpl(ODataMetaAnnotationTerm term, Object value, String qualifier) {
		this.term = term;
		this.value = value;
		this.qualifier = qualifier;
	}

	@Override
	public ODataMetaAnnotationTerm getTerm() {
		return term;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String getQualifier() {
		return qualifier;
	}
}
