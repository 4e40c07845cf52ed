package com.sap.smp.client.httpc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

/**
 * The request body stream handed to the request listener: counts the bytes and stops once the flow is cancelled.
 */
class HttpRequestOutputStream extends FilterOutputStream {
	private final CancellationCallback flow;
	private long byteCounter;

	HttpRequestOutputStream(CancellationCallback flow, OutputStream out) {
		super(out);
		this.flow = flow;
	}

	long getByteCounter() {
		return byteCounter;
	}

	@Override
	public void write(int b) throws IOException {
		checkCancelled();
		out.write(b);
		byteCounter++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		checkCancelled();
		out.write(b, off, len);
		byteCounter += len;
	}

	private void checkCancelled() {
		if (flow.isCancelled()) {
			throw new CancellationException("The conversation has been cancelled.");
		}
	}
}
