package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;

import java.util.List;

public class ODataResponseChangeSetDefaultImpl implements ODataResponseChangeSet {

	private final List<ODataResponseSingle> responses;

	/**
	 * Keeps the list by reference, so responses the caller adds later show through.
	 */
	public ODataResponseChangeSetDefaultImpl(List<ODataResponseSingle> responses) {
		this.responses = responses;
	}

	@Override
	public List<ODataResponseSingle> getResponses() {
		return responses;
	}
}
