package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataUploadMedia;

import java.io.InputStream;

/**
 * The payload an app passes to upload a media resource. The stream is not serialized.
 */
public class ODataUploadMediaDefaultImpl implements ODataUploadMedia {

	private static final long serialVersionUID = 1L;
	private final transient InputStream inputStream;
	private final String contentType;

	public ODataUploadMediaDefaultImpl(InputStream inputStream, String contentType) {
		this.inputStream = inputStream;
		this.contentType = contentType;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public String getContentType() {
		return contentType;
	}
}
