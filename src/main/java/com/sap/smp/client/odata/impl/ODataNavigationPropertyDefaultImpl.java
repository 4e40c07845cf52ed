/*
 * Holds what a navigation property points to, either inline content or only a path, plus an
 * association path. The kind is not stored but is worked out from the content each time it is
 * asked for.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataNavigationProperty;

public class ODataNavigationPropertyDefaultImpl implements ODataNavigationProperty {

	private static final long serialVersionUID = 1L;
	private Object content;
	private String associationResourcePath;

	@Override
	public Type getNavigationType() {
		// Anything that is neither an entity nor an entity set, including null or a String, counts
		// as ResourcePath.
		if (content instanceof ODataEntity) return Type.Entity;
		if (content instanceof ODataEntitySet) return Type.EntitySet;
		return Type.ResourcePath;
	}

	@Override
	public Object getNavigationContent() {
		return content;
	}

	@Override
	public void setNavigationContent(Object content) {
		this.content = content;
	}

	@Override
	public boolean hasNavigationInline() {
		// Null content therefore reports no inline data.
		return getNavigationType() != Type.ResourcePath;
	}

	@Override
	public String getAssociationResourcePath() {
		return associationResourcePath;
	}

	@Override
	public void setAssociationResourcePath(String associationResourcePath) {
		this.associationResourcePath = associationResourcePath;
	}
}
