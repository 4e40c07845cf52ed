/*
 * Picks a charset for responses whose content type starts with one of the configured prefixes, by
 * reading the encoding from an XML declaration. performDetection skips leading whitespace on the
 * event's stream and reads at most 128 bytes. It decodes them as UTF-8, then UTF-16, then UTF-32,
 * and returns the first supported charset named in a matching declaration. It falls back to UTF-8
 * for application/atom+xml content that starts with '<', and otherwise returns null.
 */
package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default charset detector for XML content. It is capable of detecting encodings specified in media types or using
 * XML-preamble.
 */
public final class XmlContentResponseDetector implements ITextBasedResponseDetector {

	/**
	 * The whole sniffed text must start with <?xml and contain whitespace, then encoding= followed
	 * directly by a double-quoted name (group 1) or single-quoted name (group 2). DOTALL lets .*
	 * cross line breaks.
	 */
	private static final Pattern XML_ENCODING_PATTERN = Pattern.compile("<\\?xml.*\\s+encoding=(?:(?:\\\"([^\\\"]+)\\\")|(?:'([^']+)')).*", Pattern.DOTALL); //$NON-NLS-1$

	private final String[] contentTypes;

	/**
	 * Creates new instance.
	 *
	 * @param contentTypes
	 *            content types to be accepted
	 */
	public XmlContentResponseDetector(String... contentTypes) {
		if (contentTypes != null) {
			// Copying keeps later changes to the caller's array out of this detector. A null array
			// leaves no prefixes, so no content type is treated as XML.
			this.contentTypes = Arrays.copyOf(contentTypes, contentTypes.length);
		} else {
			this.contentTypes = null;
		}
	}

	@Override
	public Charset performDetection(IReceiveEvent event) throws IOException {
		if (isXmlContentType(event.getContentType())) {
			InputStream stream = event.getStream();
			int c;
			while ((c = stream.read()) >= 0 && Character.isWhitespace(c))
				;
			byte[] buf = new byte[128];
			// The first non-whitespace byte goes in slot 0 and up to 127 more follow. A body that
			// ends at or right after that byte makes len -1, so null is returned.
			buf[0] = (byte) c;
			int len = stream.read(buf, 1, 127);
			if (len < 0) {
				return null;
			}

			final String[] ENCODINGS = new String[] { "UTF-8", "UTF-16", "UTF-32" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			for (String encoding : ENCODINGS) {
				// Slot 0 plus len bytes are decoded. For example, 40 bytes read after the first
				// give 41 decoded bytes.
				String sniffed = new String(buf, 0, len + 1, encoding);
				Matcher m = XML_ENCODING_PATTERN.matcher(sniffed);
				if (m.matches()) {
					String charsetName = m.group(1);
					if (charsetName == null) {
						charsetName = m.group(2);
					}
					try {
						// An unsupported name, or one rejected with an exception below, moves on
						// to the next trial encoding instead of failing.
						if (!Charset.isSupported(charsetName)) {
							continue;
						}
						return Charset.forName(charsetName);
					} catch (IllegalCharsetNameException icne) {
						// just ignore any invalid or unsupported charset name
					} catch (IllegalArgumentException iae) {

					}
				} else if (encoding.equals("UTF-8") //$NON-NLS-1$
						&& "application/atom+xml".equals(event.getContentType().toLowerCase()) //$NON-NLS-1$
						&& sniffed.startsWith("<")) { //$NON-NLS-1$
					return Charset.forName("UTF-8"); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

	private boolean isXmlContentType(String contentType) {
		if (contentType == null) {
			return false;
		}

		// Only the response value is lowercased, so configured prefixes match only if written in
		// lowercase. A prefix test lets application/xml; charset=x match application/xml.
		contentType = contentType.toLowerCase();

		if (contentTypes != null) {
			for (String ct : contentTypes) {
				if (contentType.startsWith(ct)) {
					return true;
				}
			}
		}
		return false;
	}
}
