/*
 * Describes one parameter of a function import: its name, type name, whether it takes a
 * collection, its direction, its annotations and its facets.
 */
package com.sap.smp.client.odata.metadata;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public interface ODataMetaFunctionParameter extends Serializable {

	/**
	 * IN passes a value into the function, OUT returns one, INOUT does both.
	 */
	public enum ParameterMode {
		IN, OUT, INOUT
	}

	public String getName();

	public String getTypeName();

	public boolean isCollection();

	public ParameterMode getMode();

	public Set<AnnotationName> getAnnotationNames();

	public String getAnnotation(AnnotationName name);

	public String getAnnotation(String namespace, String name);

	/**
	 * Facets by name (Nullable, MaxLength, Precision, ...), as text.
	 */
	public Map<String, String> getFacets();
}
