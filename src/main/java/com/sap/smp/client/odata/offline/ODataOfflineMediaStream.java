/*
 * Adapts a native StreamResult to an InputStream by reading chunks straight into the caller's
 * buffer. After close, reads throw IOException, and further close calls do nothing.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.StreamResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * A media stream read from the offline store. It owns the native response: close releases both.
 */
class ODataOfflineMediaStream extends InputStream {
	private final StreamResult result;
	private final Response response;
	private boolean closed;

	ODataOfflineMediaStream(StreamResult result, Response response) {
		this.result = result;
		this.response = response;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// Goes through the chunk path with a one-byte buffer. Masking with 0xff turns a stored
		// byte of -1 into 255, so data is never mistaken for end of stream.
		return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (closed) {
			throw new IOException("stream closed");
		}
		if (length == 0) {
			return 0;
		}
		int n = result.readNextChunk(buffer, offset, length);
		// A chunk count of zero or less is reported as end of stream (-1).
		return n <= 0 ? -1 : n;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			result.close();
			response.close();
		}
	}
}
