package com.sap.smp.client.httpc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The response stream handed to filters and listeners: stops once the flow is cancelled; the flow closes it.
 */
class HttpResponseInputStream extends FilterInputStream {
	private final CancellationCallback flow;

	HttpResponseInputStream(CancellationCallback flow, InputStream in) {
		super(in);
		this.flow = flow;
	}

	@Override
	public int read() throws IOException {
		checkCancelled();
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkCancelled();
		return in.read(b, off, len);
	}

	@Override
	public void close() {
		// closed by the conversation flow
	}

	private void checkCancelled() throws IOException {
		if (flow.isCancelled()) {
			throw new IOException("The conversation has been cancelled.");
		}
	}
}
