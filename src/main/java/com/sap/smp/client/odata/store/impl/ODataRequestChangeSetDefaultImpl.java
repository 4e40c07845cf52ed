/*
 * Collects the single requests of one change set in the order added, refusing Read-mode requests
 * with a contract-violation exception before anything is stored, so the list only ever holds
 * non-Read requests.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.store.ODataRequestChangeSet;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.util.LinkedList;
import java.util.List;

public class ODataRequestChangeSetDefaultImpl implements ODataRequestChangeSet {

	private List<ODataRequestParamSingle> requests;

	public ODataRequestChangeSetDefaultImpl() {
		requests = new LinkedList<ODataRequestParamSingle>();
	}

	@Override
	public void add(ODataRequestParamSingle request) throws ODataException {
		// A null request fails here on getMode, before the list is touched.
		if (request.getMode() == ODataRequestParamSingle.Mode.Read) {

			throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.ReadRequestInChangeSet);
		}

		requests.add(request);
	}

	@Override
	public int size() {
		return requests.size();
	}

	@Override
	public ODataRequestParamSingle get(int index) {
		// An index outside 0..size()-1 throws IndexOutOfBoundsException from the list.
		return requests.get(index);
	}

}
