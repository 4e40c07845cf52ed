package com.sap.smp.client.odata.store;

import java.util.List;

public interface ODataResponseChangeSet extends ODataResponseBatchItem {

	/**
	 * The live list of responses, one per request of the change set.
	 */
	public List<ODataResponseSingle> getResponses();
}
