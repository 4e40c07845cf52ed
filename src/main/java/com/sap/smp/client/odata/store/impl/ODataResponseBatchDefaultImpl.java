/*
 * Holds the parsed result of a batch call: the per-item responses, the known headers keyed by the
 * Headers enum, the full raw header map and a custom tag. Both constructors only store what they
 * receive; the shorter one fills the raw header map with an empty map. isBatch is fixed to true so
 * callers can tell this apart from a single response.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatch;
import com.sap.smp.client.odata.store.ODataResponseBatchItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ODataResponseBatchDefaultImpl implements ODataResponseBatch {

	private String tag;
	private Map<ODataResponse.Headers, String> headers;
	/**
	 * Stored and returned by reference, so changes made through getResponses show up here.
	 */
	private final List<ODataResponseBatchItem> responses;
	private Map<String, List<String>> allHeaders;
	
	public ODataResponseBatchDefaultImpl(
			List<ODataResponseBatchItem> responses,
			Map<ODataResponse.Headers, String> headers,
			String customTag) {
		// Supplies an empty map so getAllHttpHeaders does not return null when built without raw
		// headers.
		this(responses, headers, new HashMap<String, List<String>>(), customTag);
	}

	public ODataResponseBatchDefaultImpl(
			List<ODataResponseBatchItem> responses,
			Map<ODataResponse.Headers, String> headers,
			Map<String, List<String>> allHeaders,
			String customTag) {

		this.responses = responses;
		// The tag is passed in at construction and cannot be changed afterwards.
		tag = customTag;
		this.headers = headers;
		this.allHeaders = allHeaders;
	}

	@Override
	public String getCustomTag() {
		return tag;
	}

	@Override
	public Map<ODataResponse.Headers, String> getHeaders() {
		return headers;
	}

	@Override
	public boolean isBatch() {
		// flag is always true for this response type
		return true;
	}

	@Override
	public List<ODataResponseBatchItem> getResponses() {
		return responses;
	}

	@Override
	public Map<String, List<String>> getAllHttpHeaders() {
		return allHeaders;
	}

}
