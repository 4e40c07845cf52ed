/*
 * Holds the outcome of an asynchronous media download: the stream, content type, length and header
 * map given to the constructor, each returned as stored. Only getETag derives a value, by looking
 * up the header map.
 */
package com.sap.smp.client.odata.store.impl;

import com.sap.smp.client.odata.store.ODataDownloadMediaResult;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Internal implementation of result object for asynchronous
 * download of media entities
 * 
 *
 */
public class ODataDownloadMediaResultDefaultImpl implements ODataDownloadMediaResult {

	/**
	 * The getter hands out this same stream object, so whoever reads it consumes it for every
	 * other holder of this result.
	 */
	private InputStream inputStream;
	private String contentType;
	private long contentLength;
	private Map<String, List<String>> headers;

	/**
	 * Constructor for creating instance
	 */
	public ODataDownloadMediaResultDefaultImpl(InputStream inputStream,
			String contentType, long contentLength, 
			Map<String, List<String>> headers) {

		this.inputStream = inputStream;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.headers = headers;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sap.smp.client.odata.store.ODataDownloadMediaResult#getInputStream()
	 */
	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sap.smp.client.odata.store.ODataDownloadMediaResult#getContentType()
	 */
	@Override
	public String getContentType() {
		return contentType;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sap.smp.client.odata.store.ODataDownloadMediaResult#getContentLength()
	 */
	@Override
	public long getContentLength() {
		return contentLength;
	}

	@Override
	public String getETag() {
		// A result built without headers has no ETag rather than failing.
		if ( headers == null )
			return null;
		
		final String etagHeader = "etag";
		// The lookup is case-sensitive, so a map keyed "ETag" instead of "etag" yields null here.
		List<String> etags = headers.get(etagHeader); // header is returned in lower case
		// With several ETag values, for example ["a", "b"], only "a" is returned; an empty list
		// counts as absent.
		if (etags != null && etags.size() > 0) {
			return etags.get(0);
		} else {
			return null;
		}
	}

	@Override
	public Map<String, List<String>> getAllHttpHeaders() {
		return headers;
	}

}
