package com.sap.smp.client.httpc.utils;

import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IRequestListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Multipart request facade is used to facilitate composition of
 * <code>Multipart</code> and <code>Form-Data</code> requests.</br>
 * classes implementing this class can be used as a request listener.
 */
public abstract class MultipartRequestFacade implements IRequestListener {
	/**
	 * part type
	 */
	public static enum PartType {
		StartMultipart, // Start embedded multiple part - not allowed in FormData request
		FinishMultipart, // Finish embedded multiple part - not allowed in FormData request
		SimpleRequest, // Http request - not allowed in FormData request
		PlainText, // Just plain text
		FormData // Plain text + name + (optional) file name
	}

	public static enum TypeSelector {
		HttpRequests,
		FormData
	}
	
	public static class HttpRequestParameters {
		public HttpMethod method;
		public URL url;
		public Map<String, String> headers;
		public HttpRequestParameters() {
			headers = new HashMap<String, String>();
		}
		public HttpRequestParameters(HttpMethod method, URL url, Map<String, String> headers) {
			this.method = method;
			this.url = url;
			this.headers = new HashMap<String, String>();
			if (headers != null) {
				this.headers.putAll(headers);
			}
		}
	}
	public static class FormDataParameters {
		public String fieldName;
		public Map<String, String> headers;
		public String fileName;
		public FormDataParameters() {
			headers = new HashMap<String, String>();
		}
		public FormDataParameters(String fieldName, Map<String, String> headers) {
			this.headers = new HashMap<String, String>();
			if (headers != null) {
				this.headers = headers;
			}
			this.fieldName = fieldName;
		}
		public FormDataParameters(String fieldName, String fileName, Map<String, String> headers) {
			this.headers = new HashMap<String, String>();
			if (headers != null) {
				this.headers = headers;
			}
			this.fieldName = fieldName;
			this.fileName = fileName;			
		}
	}

	/**
	 * Written verbatim by writeSeparator, so this text must never occur inside any part body, or a
	 * receiver would split the part there.
	 */
	private static final String MULTIPART_BOUNDARY = "M1n7R0ncs0l74rc4Fa'ty0lM0g0770lyan47a'jEsRaj7a4K0d";

	/**
	 * Nested boundaries are the depth digits followed by this value, so depth 1 gives "1" +
	 * MULTIPART_BOUNDARY + "__". Each nesting level therefore gets its own boundary, and none
	 * equals the root boundary.
	 */
	private static final String EMBEDDED_MULTIPART_BOUNDARY = MULTIPART_BOUNDARY + "__";

	private TypeSelector type;
	/**
	 * A depth of 0 means the root multipart. startMultipart and finishMultipart move this up and
	 * down, and writeSeparator uses it to pick the boundary. StartMultipart and FinishMultipart
	 * must come in balanced pairs so the final terminator closes the root.
	 */
	private int depth = 0;

	/**
	 * This pseudo-header key is never sent as an inner HTTP header. Its value is written as the
	 * MIME Content-ID of the part instead.
	 */
	protected static final String CONTENT_ID_TO_MIME = "Content-IDToMIME"; // Content-ID name


	/**
	 * Ctor
	 * @param type Selector of request format (Multipart or FormData)
	 */
	public MultipartRequestFacade(TypeSelector type) {
		this.type = type;
	}

	/** {@inheritDoc} */
	public Object onRequestHeaderSending(ISendEvent event) {
		Map<String, String> headers = event.getRequestHeaders();
		// The boundary announced here must match the one writeSeparator emits at depth 0.
		switch (type) {
		case HttpRequests:
			headers.put("Content-Type", "multipart/mixed; boundary=" + MULTIPART_BOUNDARY);
			break;
		case FormData:
			headers.put("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY);
			break;
		}
		return null;
	}
	
	/**
	 * Called before the parts of the request are written to the stream.
	 * 
	 * @param event the <code>ITransmitEvent</code> sent to the listener.
	 */
	protected void onPrepareSending(ITransmitEvent event) throws IOException {}

	/**
	 * Returning null ends the loop, and the root terminator is written after it. A part type that
	 * is not allowed for the selected TypeSelector makes onRequestBodySending throw IOException.
	 */
	protected abstract PartType nextPart();

	/**
	 * Called on each new request to collect its parameters.
	 */
	protected void onSettingSimpleRequestParameters(HttpRequestParameters header) {}

	/**
	 * Called on each new Form-Data part to collect its parameters.
	 */

	protected void onSettingFormDataParameters(FormDataParameters parameters) {
	}

	/**
	 * Called for data supply for parts (simple requests or FormData) which has data to send.
	 */
	protected void onSendingBody(ITransmitEvent event) throws IOException {}

	/** {@inheritDoc} */
	public final Object onRequestBodySending(ITransmitEvent event) throws IOException {
		OutputStream stream = event.getStream();
		// A multipart delimiter is preceded by CRLF, so the first delimiter needs this line break
		// in front of it.
		stream.write("\r\n".getBytes("UTF-8")); // New line at the beginning
		
		PartType partType = null;
		
		// Anything written to the stream here lands before the first delimiter.
		onPrepareSending(event);

		while ((partType = nextPart()) != null) {
			switch (partType) {
			case StartMultipart:
				if (type == TypeSelector.FormData) {
					throw new IOException("Cannot start embedded multipart request in Form-Data message");
				}
				startMultipart(stream);
				break;
			case FinishMultipart:
				if (type == TypeSelector.FormData) {
					throw new IOException("Cannot close embedded multipart request in Form-Data message");
				}
				finishMultipart(stream);
				break;
			case SimpleRequest:
				// HTTP request
				if (type == TypeSelector.FormData) {
					throw new IOException("Cannot start HTTP request in Form-Data message");
				}
				// Begin new part
				writeSeparator(stream, false);
				
				// A fresh instance is used per part so values from the previous part are not
				// carried over. method and url must be set, or writeSimpleRequestHeader throws
				// NullPointerException.
				HttpRequestParameters requestHeader = new HttpRequestParameters();
				onSettingSimpleRequestParameters(requestHeader);
				writeSimpleRequestHeader(stream, requestHeader);
				// This blank line ends the part headers. The CRLF after the body separates it from
				// the next delimiter.
				stream.write("\r\n".getBytes("UTF-8"));
				onSendingBody(event);
				stream.write("\r\n".getBytes("UTF-8"));
				break;
			case FormData:
				// Form-Data part
				if (type == TypeSelector.HttpRequests) {
					throw new IOException("Cannot send Form-Data in multipart HTTP message");
				}
				// Begin new part
				writeSeparator(stream, false);
				
				FormDataParameters parameters = new FormDataParameters();
				onSettingFormDataParameters(parameters);
				writeFormDataHeader(stream, parameters);
				stream.write("\r\n".getBytes("UTF-8"));
				onSendingBody(event);
				stream.write("\r\n".getBytes("UTF-8"));
				break;
			// No headers and no trailing CRLF are written for this part. Any line break before the
			// next delimiter has to come from onSendingBody.
			case PlainText:
				writeSeparator(stream, false);
				stream.write("\r\n".getBytes("UTF-8"));
				onSendingBody(event);
				break;
			}
		}
		// Termination
		writeSeparator(stream, true);
		return null;
	}
	
	
	/**
	 * The separator is written at the parent depth before depth is incremented, so the nested
	 * multipart is itself a part of its parent. For example, from depth 0 the new boundary is "1"
	 * + EMBEDDED_MULTIPART_BOUNDARY.
	 */
	private void startMultipart(OutputStream stream) throws IOException {
		// Begin new part
		writeSeparator(stream, false);

		// Begin embedded multipart
		depth++;
		StringBuilder sb = new StringBuilder();
		sb.append("Content-type: multipart/mixed; boundary=").append(Integer.toString(depth));
		sb.append(EMBEDDED_MULTIPART_BOUNDARY); // Unique boundary
		sb.append("\r\n\r\n");
		stream.write(sb.toString().getBytes("UTF-8"));
	}

	/**
	 * The closing delimiter uses the nested boundary, so depth is decremented only after it is
	 * written.
	 */
	private void finishMultipart(OutputStream stream) throws IOException {
		// Terminate multipart
		writeSeparator(stream, true);
		depth--;
	}

	/**
	 * For example, at depth 2 with isEnding set this writes "--2" + EMBEDDED_MULTIPART_BOUNDARY +
	 * "--\r\n".
	 */
	private void writeSeparator(OutputStream stream, boolean isEnding) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("--");
		if (this.depth == 0) { // root multipart uses different delimiter
			sb.append(MULTIPART_BOUNDARY);
		} else {
			sb.append(Integer.toString(this.depth)).append(EMBEDDED_MULTIPART_BOUNDARY); // Unique boundary
		}
		if (isEnding) {
			sb.append("--\r\n");
		} else {
			sb.append("\r\n");
		}
		stream.write(sb.toString().getBytes("UTF-8"));
	}

	private static void writeSimpleRequestHeader(OutputStream stream, HttpRequestParameters parameters) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("Content-type: application/http\r\n");
		sb.append("Content-Transfer-Encoding: binary\r\n");
		if (parameters.headers.containsKey(CONTENT_ID_TO_MIME)) {
			sb.append("Content-ID").append(": ").append(parameters.headers.get(CONTENT_ID_TO_MIME)).append("\r\n");
		}
		sb.append("\r\n");
		// getFile() returns path plus query, and substring(1) drops the leading '/'. For example,
		// "/svc/Items?$top=1" becomes "svc/Items?$top=1". An empty path throws
		// StringIndexOutOfBoundsException.
		sb.append(parameters.method.name()).append(' ').append(parameters.url.getFile().substring(1)).append(" HTTP/1.1").append("\r\n");
		sb.append("Host: ").append(parameters.url.getHost()).append("\r\n");
		for (Map.Entry<String, String> header : parameters.headers.entrySet()) {
			if (!header.getKey().equals(CONTENT_ID_TO_MIME)) // Skip "special" header
				sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}	
		stream.write(sb.toString().getBytes("UTF-8"));
	}

	private static void writeFormDataHeader(OutputStream stream, FormDataParameters parameters) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Field name and file name are quoted as given. A null fieldName is written as the text
		// null.
		sb.append("content-disposition").append(": ").append("form-data; name=").append("\"").append(parameters.fieldName).append("\"");
		if (parameters.fileName != null) {
			sb.append("; filename=\"").append(parameters.fileName).append("\"");
		}
		sb.append("\r\n");
		for (Map.Entry<String, String> header : parameters.headers.entrySet()) {
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		stream.write(sb.toString().getBytes("UTF-8"));
	}
}
