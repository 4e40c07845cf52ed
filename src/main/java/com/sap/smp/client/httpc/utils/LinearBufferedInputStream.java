package com.sap.smp.client.httpc.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Re-implementation of BufferedInputStream which operates notably faster on large buffers, especially if byte
 * arrays larger than the buffer size are read (see implementation of method "read"). The BufferedInputStream read more
 * data than necessary at read of large data. By the re-implementation the read is improved. Because in some cases the
 * BufferedInputStream is faster than the LinearBufferedInputStream, both kind of streams can be used (dependent on
 * use case).
 */
public class LinearBufferedInputStream extends FilterInputStream {

	private final int bufferSize;
	private final byte[] singleByteReadBuf = new byte[1];
	private byte buf[];
	private int count;
	private int pos;
	/**
	 * -1 means no mark; any positive value is an active mark.
	 */
	private int readLimit = -1;

	/**
	 * Constructor.
	 *
	 * @param is
	 *            the underlying input stream
	 * @param bufferSize
	 *            size of the buffer, must be positive
	 */
	public LinearBufferedInputStream(InputStream is, int bufferSize) {
		super(is);
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("Buffer size is not positive: " + bufferSize); //$NON-NLS-1$
		}
		this.bufferSize = bufferSize;
		buf = new byte[bufferSize];
	}

	@Override
	public int read() throws IOException {
		int read = read(singleByteReadBuf);
		if (read > 0) {
			return singleByteReadBuf[0] & 0xff;
		}
		return -1;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (byteCount == 0) {
			return 0;
		}

		int sum = 0;

		// Unmarked: buf is refilled only for requests smaller than bufferSize; larger ones drain
		// buf, then read straight into the caller's array.
		if (readLimit <= 0) {

			// if the mark is not set or has been invalidated

			if (pos == count && byteCount < bufferSize) {
				// if requested bytes are less than buffer size and the buffer is empty,
				// buffer must be filled with data from the given input stream
				if (in == null) {
					return -1;
				}
				int read = in.read(buf);
				// A zero or negative read drops the underlying stream; later calls return only
				// bytes still in buf, then -1.
				if (read <= 0) {
					in = null;
					return -1;
				}
				pos = 0;
				count = read;
			}

			// read available buffer data as much as possible
			int available = count - pos;
			int amount = Math.min(byteCount, available);

			if (amount > 0) {
				System.arraycopy(buf, pos, buffer, byteOffset, amount);
				pos += amount;
				sum += amount;
				byteOffset += amount;
				byteCount -= amount;
			}

			if (byteCount > 0 && in != null) {
				// if still data is requested but the buffer is empty,
				// read directly from the given input stream into the output array
				int read = in.read(buffer, byteOffset, byteCount);
				if (read > 0) {
					sum += read;
				} else {
					in = null;
				}
			}

		} else {

			// if the mark is set and valid

			// read available buffer data as much as possible
			int available = this.count - this.pos;

			int amount = Math.min(byteCount, available);
			if (amount > 0) {
				System.arraycopy(buf, pos, buffer, byteOffset, amount);
				pos += amount;
				sum += amount;
				byteOffset += amount;
				byteCount -= amount;

				// Past readLimit the mark is dropped and the unread bytes move to a buffer of
				// bufferSize.
				if (pos > readLimit) {

					// invalidate the mark

					// if data chunk buffer is already allocated by the size of buffer, reuse it
					byte[] newBuf = buf.length == bufferSize ? buf : new byte[bufferSize];

					count -= pos;
					if (count > 0) {
						System.arraycopy(buf, pos, newBuf, 0, count);
					}
					buf = newBuf;
					pos = 0;
					readLimit = -1;

					if (byteCount > 0) {
						// still data requested, read from new, empty buffer (optimize for no mark)
						int read = read(buffer, byteOffset, byteCount);
						if (read > 0) {
							sum += read;
						}
						byteCount = 0;
					}
				}
			}

			if (byteCount > 0 && in != null) {
				// if still data is requested but the buffer is empty,
				// read from the given input stream into a new buffer (extend existing buffer)
				int newCount = pos + byteCount;
				// While marked, new bytes are appended to buf so reset can replay them; growth
				// rounds up to a multiple of bufferSize, e.g. 2500 with 1024 gives 3072.
				if (newCount > buf.length) {
					byte[] newBuf = new byte[(newCount / bufferSize + (newCount % bufferSize > 0 ? 1 : 0)) * bufferSize];
					if (count > 0) {
						System.arraycopy(buf, 0, newBuf, 0, count);
					}
					buf = newBuf;
				}
				// Buffered data is fully consumed here, so pos equals count and new bytes land
				// after the kept ones.
				int read = in.read(buf, pos, byteCount);
				if (read > 0) {
					count += read;
					sum += read;
					System.arraycopy(buf, pos, buffer, byteOffset, read);
					pos += read;
					if (pos > readLimit) {
						// invalidate the mark
						buf = new byte[bufferSize];
						count = 0;
						pos = 0;
						readLimit = -1;
					}
				} else {
					in = null;
				}
			}
		}

		// Returns -1, not 0, when nothing was read.
		return sum > 0 ? sum : -1;
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		byte[] skipBuf = new byte[(int) Math.min(n, bufferSize)];
		long skipped = 0;
		while (skipped < n) {
			int read = read(skipBuf, 0, (int) Math.min(n - skipped, skipBuf.length));
			if (read <= 0) {
				break;
			}
			skipped += read;
		}
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return (count - pos) + (this.in != null ? this.in.available() : 0);
	}

	@Override
	public void close() throws IOException {
		// Bytes already in buf can still be read after close.
		if (in != null) {
			in.close();
		}
		in = null;
	}

	@Override
	public void mark(int readLimit) {
		if (readLimit <= 0) {
			throw new IllegalArgumentException("Read limit should be positive"); //$NON-NLS-1$
		}
		this.readLimit = readLimit;
		// Compacting puts the mark at index 0, which is where reset rewinds.
		pushBackData();
	}

	@Override
	public void reset() throws IOException {
		if (readLimit <= 0) {
			throw new IOException("Stream is not marked"); //$NON-NLS-1$
		}
		// The mark stays valid, so reset may be called again until readLimit is passed.
		pos = 0;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	// Moves the unread buffer data to the start of the buffer
	private void pushBackData() {
		if (pos > 0) {
			count -= pos;
			if (count > 0) {
				System.arraycopy(buf, pos, buf, 0, count);
			}
			pos = 0;
		}
	}
}
