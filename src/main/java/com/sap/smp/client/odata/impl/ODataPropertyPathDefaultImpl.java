package com.sap.smp.client.odata.impl;

import java.io.Serializable;

/**
 * The value of a property path expression in an annotation.
 */
public class ODataPropertyPathDefaultImpl implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String path;

	public ODataPropertyPathDefaultImpl(String path) {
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
