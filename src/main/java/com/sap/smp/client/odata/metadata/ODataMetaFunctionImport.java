/*
 * Describes a function import in metadata: its name, return type, whether a collection is
 * returned, the entity set of the result, the HTTP method to call it with, parameters by name and
 * annotations.
 */
package com.sap.smp.client.odata.metadata;

import java.util.Set;

public interface ODataMetaFunctionImport extends ODataMetaAnnotable {

	public String getName();

	public String getReturnTypeName();

	public boolean isReturnCollection();

	public String getReturnEntitySetName();

	/**
	 * The HTTP method the function import is called with.
	 */
	public String getCallMethod();

	public Set<String> getParameterNames();

	public ODataMetaFunctionParameter getParameter(String name);

	public Set<AnnotationName> getAnnotationNames();

	public String getAnnotation(AnnotationName name);

	public String getAnnotation(String namespace, String name);
}
