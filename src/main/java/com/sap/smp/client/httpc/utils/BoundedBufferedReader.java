package com.sap.smp.client.httpc.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reader which performs buffered reading line by line and which is compatible to the behavior of java.io.BufferedReader,
 * but is capable of handling input lines of almost unrestricted
 * length.
 */
public class BoundedBufferedReader extends BufferedReader {

	/**
	 * 50 * 1024 * 1024 = 52,428,800; the limit counts chars, not bytes.
	 */
	private static final long MAX_LINE_SIZE = 50 * 1024 * 1024; // 50 MB
	// Expected maximum line length for read buffering
	private static final int LINE_BUF_SIZE = 1024;

	// Counted up if a line is longer than LINE_BUF_SIZE, starting with the beginning of that line until it has
	// eventually read into a String that is returned from the method readLine()
	private StringBuilder unfinishedLine;
	// Contains finished lines which have already been read,
	// but will not be returned in order to continue reading through the input stream
	// and to check the existence of a subsequent line
	private List<String> finishedLineQueue;
	// Set when a chunk ended with CR: a LF starting the next chunk ends no further line
	private boolean crAtChunkEnd;

	/**
	 * Constructor
	 *
	 * @param reader
	 *            the underlying reader
	 * @param bufferSize
	 *            size of the read buffer
	 */
	public BoundedBufferedReader(Reader reader, int bufferSize) {
		super(reader, bufferSize);
	}

	/**
	 * Constructor
	 *
	 * @param reader
	 *            the underlying reader
	 */
	public BoundedBufferedReader(Reader reader) {
		super(reader);
	}

	/**
	 * Reads the next line from the stream
	 *
	 * @return the next line read, it returns null if we're reading beyond the end of the stream
	 */
	@Override
	public String readLine() throws IOException {
		// Return from the queue of previously read lines:
		if (finishedLineQueue != null && !finishedLineQueue.isEmpty()) {
			// Lines queued by an earlier call come out first, in the order they were read.
			Iterator<String> iterator = finishedLineQueue.iterator();
			String next = iterator.next();
			iterator.remove();
			return next;
		}
		// Read from stream with unrestricted line length:
		char[] buf = new char[LINE_BUF_SIZE];
		int size;
		while ((size = super.read(buf)) >= 0) {
			String result = null;
			int start = (size > 0 && crAtChunkEnd && buf[0] == '\n') ? 1 : 0;
			crAtChunkEnd = size > 0 && buf[size - 1] == '\r';
			// i runs up to size inclusive so the final pass can stash the text after the last
			// terminator.
			for (int i = start; i <= size; i++) {
				int chunkLength = i - start;
				if (i < size) {
					if (buf[i] == '\n' || buf[i] == '\r') {
						String line = new String(buf, start, chunkLength);
						// Only the first terminator in a chunk can complete the pending long line;
						// later lines in the same chunk are queued.
						if (unfinishedLine != null) {
							// We have built a long line before => add last chunk
							if (unfinishedLine.length() + chunkLength > MAX_LINE_SIZE) {
								throw new IOException(
									"Input line is longer than the allowed " + MAX_LINE_SIZE + " characters.");
							}
							unfinishedLine.append(line);
							result = unfinishedLine.toString();
							unfinishedLine = null;
						} else if (result == null) {
							result = line;
						} else {
							if (finishedLineQueue == null) {
								finishedLineQueue = new LinkedList<String>();
							}
							finishedLineQueue.add(line);
						}
						// Handle CRLF
						if (buf[i] == '\r' && i + 1 < size && buf[i + 1] == '\n') {
							// CR followed by LF in the same chunk counts as one terminator.
							i++;
							start = i + 1;
						} else {
							start = i + 1;
						}
					}
				} else if (i > start) {
					if (unfinishedLine == null) {
						unfinishedLine = new StringBuilder();
					}
					if (unfinishedLine.length() + chunkLength > MAX_LINE_SIZE) {
						throw new IOException(
							"Input line is longer than the allowed " + MAX_LINE_SIZE + " characters.");
					}
					unfinishedLine.append(buf, start, chunkLength);
				}
			}
			if (result != null) {
				return result;
			}
		}
		// At end of stream a last line without a terminator is returned once; the next call
		// returns null.
		if (unfinishedLine != null) {
			String last = unfinishedLine.toString();
			unfinishedLine = null;
			return last;
		}
		return null;
	}
}
