package com.sap.smp.client.httpc.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a maximum number of characters in a single readLine call (50 MB). Much
 * is reused from {@link BufferedReader}
 * 
 */
public class BoundedBufferedReader extends BufferedReader {

	/**
	 * The expected initial amount of characters that will be used to read a
	 * single line. This is not a limit for the maximum characters that will be
	 * read.
	 */
	private static final int CAPACITY = 128;

	/**
	 * The maximum amount of characters that can be read in a single line.
	 */
	private static final long MAX_LINE_SIZE = 50 * 1024 * 1024; // 50 MB

	// Used for checking if we read \n and the last character was \r
	private boolean lastCharacterWasCarriageReturn;

	// Used for marking the state of this reader
	private boolean markedLastCharacterWasCarriageReturn;

	/**
	 * The buffer size is passed on unchanged to BufferedReader; the line limit below is separate
	 * from it.
	 */
	public BoundedBufferedReader(Reader in, int sz) {
		super(in, sz);
	}

	public BoundedBufferedReader(Reader in) {
		super(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read() throws IOException {
		// This updates the flag so a readLine after a single-character read still knows whether
		// the previous character was '\r'.
		int c = super.read();
		if (c >= 0) {
			lastCharacterWasCarriageReturn = ((char) (c & 0xFFFF)) == '\r';
		}
		return c;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int n = super.read(cbuf, off, len);
		if (n > 0) {
			// Only the last character of the chunk matters, since it is the one that comes just
			// before the next readLine.
			lastCharacterWasCarriageReturn = cbuf[off + n - 1] == '\r';
		}
		return n;
	}

	/**
	 * Reads a line of text with a maximum of {@value #MAX_LINE_SIZE}
	 * characters. A line is considered to be terminated by any one of a line
	 * feed ('\n'), a carriage return ('\r'), a carriage return followed
	 * immediately by a linefeed, or by reaching the end-of-file (EOF).
	 * 
	 * @return A String containing the contents of the line, not including any
	 *         line-termination characters, or null if the end of the stream has
	 *         been reached
	 * 
	 * @throws IOException
	 *             If an I/O error occurs or {@value #MAX_LINE_SIZE} characters
	 *             has been read, without including any line-termination
	 *             characters
	 */
	@Override
	public String readLine() throws IOException {

		// This is only used when the last line is empty
		// and ensures that the next line returned will be null
		boolean nothingRead = false;

		StringBuilder sb = new StringBuilder(CAPACITY);
		for (int ci; (ci = super.read()) >= 0;) {
			nothingRead = true;
			char c = (char) (ci & 0xFFFF);
			// A '\r' ends the line at once, without reading ahead. If a '\n' comes next, the next
			// call drops it because of this flag.
			if (c == '\r') {
				lastCharacterWasCarriageReturn = true;
				break;
			} else if (c == '\n') {
				if (!lastCharacterWasCarriageReturn) {
					break;
				}
				// The \n belongs to a \r\n pair whose \r already ended the
				// previous line, so it is skipped.
				lastCharacterWasCarriageReturn = false;
				if (sb.length() != 0) {
					break;
				}
				// A '\n' dropped this way does not count as content. So '\r' followed by '\n' at
				// end of input gives null on the next call, not an empty line.
				nothingRead = false;
			} else {
				// we want to accept until MAX_LINE_SIZE characters
				if (sb.length() == MAX_LINE_SIZE) {
					// The check runs before the append, so a line of exactly 50 * 1024 * 1024 =
					// 52,428,800 characters is accepted. The next character throws. The limit
					// counts chars, not bytes.
					throw new IOException(
							"Input line is longer than the allowed "
									+ MAX_LINE_SIZE + " characters.");
				}
				sb.append(c);
				lastCharacterWasCarriageReturn = false;
			}
		}
		// Returns an empty string for an empty terminated line. Returns null only when end of
		// input comes before any counted character.
		if (nothingRead) {
			return sb.toString();
		} else {
			return null;
		}
	}

	@Override
	public void mark(int readAheadLimit) throws IOException {
		super.mark(readAheadLimit);
		// The flag is saved along with the stream position, so reset restores the '\r' / '\n'
		// pairing.
		markedLastCharacterWasCarriageReturn = lastCharacterWasCarriageReturn;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		lastCharacterWasCarriageReturn = markedLastCharacterWasCarriageReturn;
	}
}
