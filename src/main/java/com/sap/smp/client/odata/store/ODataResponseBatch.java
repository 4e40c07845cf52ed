package com.sap.smp.client.odata.store;

import java.util.List;

public interface ODataResponseBatch extends ODataResponse {

	/**
	 * One item per item of the batch request, in its order.
	 */
	public List<ODataResponseBatchItem> getResponses();
}
