/*
 * A payload of several links, each an ODataLink with its resource path.
 */
package com.sap.smp.client.odata;

import java.util.List;

public interface ODataLinkList extends ODataPayload {

	public List<ODataLink> getLinks();
}
