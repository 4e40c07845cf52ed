/*
 * Holds the resource path of one link, fixed at construction.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataLink;

public class ODataLinkDefaultImpl implements ODataLink {

	private static final long serialVersionUID = 1L;
	private final String resourcePath;

	public ODataLinkDefaultImpl(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}
}
