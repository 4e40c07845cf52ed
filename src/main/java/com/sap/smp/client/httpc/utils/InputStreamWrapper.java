package com.sap.smp.client.httpc.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a stream on demand (for example the PKCS#12 file of {@code Pkcs12FileKeyManager}).
 */
public interface InputStreamWrapper {
	InputStream get() throws IOException;
}
