/*
 * Wraps a list of links, keeping the caller's list by reference so later changes to it appear
 * through getLinks.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataLinkList;

import java.util.List;

public class ODataLinkListDefaultImpl implements ODataLinkList {

	private static final long serialVersionUID = 1L;
	private final List<ODataLink> links;

	public ODataLinkListDefaultImpl(List<ODataLink> links) {
		this.links = links;
	}

	@Override
	public List<ODataLink> getLinks() {
		return links;
	}
}
