package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

import java.util.Map;

/**
 * A batch of single requests and change sets, sent as one request.
 */
public interface ODataRequestParamBatch extends ODataRequestParam {

	public void add(ODataRequestBatchItem item) throws ODataException;

	public int size();

	public ODataRequestBatchItem get(int index);

	public Map<String, String> getCustomHeaders();
}
