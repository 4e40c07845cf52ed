/*
 * Holds the description of one request as plain mutable fields that callers fill through setters
 * before the request runs. Setters store what they get without copying or checks, so null is
 * accepted and maps stay shared with the caller. The custom headers are the exception: that map is
 * created and owned here.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

import java.util.HashMap;
import java.util.Map;

public class ODataRequestParamSingleDefaultImpl implements ODataRequestParamSingle {

	private Mode mode;
	private String resourcePath;
	private ODataPayload payload;
	private Map<String, String> options;
	/**
	 * Final and never replaced, so headers are added by changing the map returned from
	 * getCustomHeaders; no setter exists.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	private String contentID;
	private String etag;
	private String customTag;

	@Override
	public Mode getMode() {
		return mode;
	}

	@Override
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}

	@Override
	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	@Override
	public ODataPayload getPayload() {
		return payload;
	}

	@Override
	public void setPayload(ODataPayload payload) {
		this.payload = payload;
	}

	@Override
	public Map<String, String> getOptions() {
		return options;
	}

	@Override
	public void setOptions(Map<String, String> options) {
		// Keeps the caller's map by reference, so later changes to it show through getOptions.
		this.options = options;
	}

	@Override
	public Map<String, String> getCustomHeaders() {
		// Returns the live map, which starts empty, never null.
		return headers;
	}

	@Override
	public String getContentID() {
		return contentID;
	}

	@Override
	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	@Override
	public String getEtag() {
		return etag;
	}

	@Override
	public void setEtag(String etag) {
		this.etag = etag;
	}

	@Override
	public String getCustomTag() {
		return customTag;
	}

	@Override
	public void setCustomTag(String tag) {
		this.customTag = tag;
	}
}
