package com.sap.smp.client.odata.impl;

import java.io.Serializable;

/**
 * The value of a navigation property path expression in an annotation.
 */
public class ODataNavigationPropertyPathDefaultImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String path;

	public ODataNavigationPropertyPathDefaultImpl(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}
}
