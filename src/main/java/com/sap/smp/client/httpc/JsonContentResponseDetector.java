/*
 * Maps a response whose Content-Type is application/json, in any letter case, to UTF-8, and
 * returns null for any other or absent content type.
 */
package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Default charset detector for JSON content.
 */
public final class JsonContentResponseDetector implements ITextBasedResponseDetector {

	@Override
	public Charset performDetection(IReceiveEvent event) throws IOException {
		String contentType = event.getContentType();
		if (contentType != null) {
			contentType = contentType.toLowerCase();
			// The comparison is exact, so a value carrying parameters, such as application/json;
			// charset=utf-8, does not match and falls through to null.
			if (contentType.equals("application/json")){ //$NON-NLS-1$
				return Charset.forName("UTF-8"); //$NON-NLS-1$
			}
		}
		return null;
	}
}
