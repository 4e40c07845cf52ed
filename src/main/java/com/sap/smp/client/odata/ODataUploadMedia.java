package com.sap.smp.client.odata;

import java.io.InputStream;

/**
 * A media stream to upload, with its content type.
 */
public interface ODataUploadMedia extends ODataPayload {

	public InputStream getInputStream();

	public String getContentType();
}
