/*
 * A single annotation, holding the term it uses, its value and its qualifier.
 */
package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

public interface ODataMetaAnnotation extends Serializable {
	
	public ODataMetaAnnotationTerm getTerm();
	
	public Object getValue();
	
	public String getQualifier();
}
