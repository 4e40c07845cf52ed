/*
 * Gathers the items of a batch request in the order added, plus a custom tag and a header map. Its
 * add rule is the reverse of the change set's: a single request is accepted only in Read mode,
 * while any other batch item is stored unchecked. Callers fill custom headers by mutating the map
 * returned from getCustomHeaders.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestBatchItem;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ODataRequestParamBatchDefaultImpl implements
		ODataRequestParamBatch {

	private List<ODataRequestBatchItem> items;
	/**
	 * Stays null until setCustomTag is called.
	 */
	private String customTag;
	private Map<String,String> headers;


	public ODataRequestParamBatchDefaultImpl() {
		items = new LinkedList<ODataRequestBatchItem>();
		// Starts empty and is returned directly, so entries a caller puts into it become this
		// batch's custom headers.
		headers = new HashMap<String, String>();
	}

	@Override
	public String getCustomTag() {
		return customTag;
	}

	@Override
	public void setCustomTag(String tag) {
		this.customTag = tag;
	}

	@Override
	public void add(ODataRequestBatchItem request) throws ODataException {
		// Items that are not single requests, such as change sets, skip the mode check entirely.
		if (request instanceof ODataRequestParamSingle) {
			if (((ODataRequestParamSingle) request).getMode() != ODataRequestParamSingle.Mode.Read) {

				// Rejection happens before adding, so a failed add leaves size() unchanged.
				throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.WrongRequestMode);
			}
		}

		items.add(request);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public ODataRequestBatchItem get(int index) {
		return items.get(index);
	}

	@Override
	public Map<String, String> getCustomHeaders() {
		return headers;
	}

}
