package com.sap.smp.client.odata;

import java.io.Serializable;

/**
 * The content of a navigation property: a resource path (deferred), an inline entity or an inline
 * entity set.
 */
public interface ODataNavigationProperty extends Serializable {

	public enum Type {
		Entity, EntitySet, ResourcePath
	}

	/**
	 * Follows from the content: ODataEntity gives Entity, ODataEntitySet gives EntitySet, and a
	 * String or no content gives ResourcePath.
	 */
	public Type getNavigationType();

	public Object getNavigationContent();

	/**
	 * Takes a String resource path, an ODataEntity or an ODataEntitySet, or null.
	 */
	public void setNavigationContent(Object content);

	/**
	 * True when the content is an inline entity or entity set.
	 */
	public boolean hasNavigationInline();

	public String getAssociationResourcePath();

	public void setAssociationResourcePath(String associationResourcePath);
}
