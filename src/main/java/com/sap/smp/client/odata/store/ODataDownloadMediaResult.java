/*
 * The downloaded media as the server returned it: content stream, content type, length, ETag and
 * every HTTP header.
 */
package com.sap.smp.client.odata.store;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ODataDownloadMediaResult {

	public InputStream getInputStream();

	public String getContentType();

	public long getContentLength();

	public String getETag();

	public Map<String, List<String>> getAllHttpHeaders();
}
