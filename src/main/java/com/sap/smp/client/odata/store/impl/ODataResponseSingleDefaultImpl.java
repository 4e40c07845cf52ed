/*
 * Holds the result of one non-batch request: the payload and its type, the known headers keyed by
 * the Headers enum, the raw header map and a custom tag. The four-argument constructor delegates
 * to the five-argument one with an empty raw header map. isBatch is fixed to false, which
 * separates it from the batch response type.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ODataResponseSingleDefaultImpl implements ODataResponseSingle {

	/**
	 * Payload type and payload are final, while the header maps and tag are non-final but have no
	 * setters.
	 */
	private final ODataPayload.Type payloadType;
	private final ODataPayload payload;
	private String customTag;
	private Map<ODataResponse.Headers, String> headers;
	private Map<String, List<String>> allHttpHeaders;

	public ODataResponseSingleDefaultImpl(ODataPayload.Type payloadType,
			ODataPayload payload,
			Map<ODataResponse.Headers, String> headers,
			Map<String, List<String>> allHttpHeaders,
			String customTag) {

		this.payloadType = payloadType;
		this.payload = payload;
		this.headers = headers;
		this.customTag = customTag;
		this.allHttpHeaders = allHttpHeaders;
	}
	
	public ODataResponseSingleDefaultImpl(ODataPayload.Type payloadType,
			ODataPayload payload,
			Map<ODataResponse.Headers, String> headers,
			String customTag) {
		// An empty map, not null, is passed, so getAllHttpHeaders returns an empty map when raw
		// headers are absent.
		this(payloadType, payload, headers, new HashMap<String,List<String>>(), customTag);
	}

	@Override
	public ODataPayload.Type getPayloadType() {
		return payloadType;
	}

	@Override
	public ODataPayload getPayload() {
		// Returned as stored; a null payload passed to the constructor comes back as null.
		return payload;
	}

	@Override
	public String getCustomTag() {
		return customTag;
	}

	@Override
	public Map<ODataResponse.Headers, String> getHeaders() {
		return headers;
	}

	@Override
	public boolean isBatch() {
		// flag is true for ODataResponseBatch
		return false;
	}

	@Override
	public Map<String, List<String>> getAllHttpHeaders() {
		return allHttpHeaders;
	}

}
