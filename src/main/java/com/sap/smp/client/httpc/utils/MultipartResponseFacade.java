package com.sap.smp.client.httpc.utils;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Multipart Response parsing facade.<br>
 */
public abstract class MultipartResponseFacade implements IResponseListener {
	
	/** {@inheritDoc} */
	public final void onResponseReceived(final IReceiveEvent evt) throws IOException {
		InputStream stream = evt.getStream();
		
		// Error responses are not parsed as multipart. onErrorReceived runs first, then
		// onResponseHandlingFinished.
		if (evt.getResponseStatusCode() >= 400) {
			onErrorReceived(evt);
			onResponseHandlingFinished(evt);
			return;
		}

		BoundedBufferedReader reader = new BoundedBufferedReader(new InputStreamReader(stream, "UTF-8"));
		// Start with checking if the body is empty.
		reader.mark(1);
		int charRead = reader.read(new char[1]);
		reader.reset();
		if (charRead == -1){
			onEmptyBody(evt);
			onResponseHandlingFinished(evt);
			return;
		}
		
		// Check headers. May have nested multiparts
		String endMarker = null;
		// The top of the stack is the innermost open boundary, and endMarker is always that
		// boundary plus "--".
		Stack<String> boundaryMarkers = new Stack<String>();
		List<String> contentTypes = evt.getResponseHeaders().get("content-type");
		String boundary;
		for (String value : contentTypes) {
			// A value such as "multipart/mixed; boundary=abc" yields "--abc". The space before
			// "boundary=" is required; surrounding quotes and any following parameters are dropped.
			boundary = extractBoundary(value);
			if (boundary != null) {
				boundaryMarkers.push(boundary);
				endMarker = boundary + "--";
			}
		}

		if (boundaryMarkers.size() == 0) {
			throw new IOException("Malformed multipart message: No boundary is specified in response header");
		}
		// The first line is treated as the opening delimiter and is not compared with the
		// boundary.
		String line = reader.readLine();
		do {
			boolean newEmbedded = false;
			// Try to find next embedded part
			while(!"".equals(line = reader.readLine())) {
				if (line == null) {
					throw new IOException("Malformed multipart message: Unexpected end of content");
				}
				if (line.startsWith("Content-Type: ")) {
					boundary = extractBoundary(line);
					if (boundary != null) {
						boundaryMarkers.push(boundary);
						endMarker = boundary + "--";
						newEmbedded = true;
					}
				}
			}
			
			if (newEmbedded) {
				// Read first boundary marker in embedded multipart
				if (!boundaryMarkers.peek().equals(reader.readLine())) {
					throw new IOException("Malformed multipart message: boundary mismatch");
				}
				
				// While in case of embedded can be a number of `/r/n` prefixed MIME sections,
				// we are not interested. So get to part body.
				while (!"".equals(line = reader.readLine())) {
					if (line == null) {
						throw new IOException("Malformed multipart message: Unexpected end of content");
					}
				}
			}
				
			// Get response code
			int responseCode = -1;
			// Status code string is using the HTTP protocol (1.0 or 1.1) returned by server.
			line = reader.readLine();
			if (line == null) {
				throw new IOException("Malformed multipart message: Unexpected end of content");
			}
			// For example, "HTTP/1.1 201 Created" splits to give 201. A line with one token leaves
			// responseCode at -1.
			String[] parts = line.split(" ");
			if (parts.length > 1) {
				try {
					responseCode = Integer.parseInt(parts[1]);
				}
				catch (NumberFormatException e) {
					throw new IOException("Malformed multipart message: cannot get response code", e); 
				}
			}
			
			String contentType = null;
			Map<String,List<String>> headers = new HashMap<String, List<String>>();
			// Read headers
			while (!"".equals(line = reader.readLine())) {
				if (line == null) {
					throw new IOException("Malformed multipart message: Unexpected end of content");
				}
				// Append to headers
				int pos = line.indexOf(": ");
				if (pos > -1) {
					String name = line.substring(0, pos);
					String value = line.substring(pos + 2);
					List<String> values = headers.get(name);
					if (values == null) headers.put(name, values = new LinkedList<String>());
					values.add(value);
					
					if ("Content-Type".equals(name)) {
						int pos_semicolon = value.indexOf(';');
						contentType = value.substring(0, (pos_semicolon == -1) ? value.length() : pos_semicolon);
					}
				}
			}
			
			// Read content
			StringBuilder sb = new StringBuilder();
			// Body lines are joined without line breaks. Reading stops at the current delimiter or
			// its end marker.
			while ((line = reader.readLine()) != null && !boundaryMarkers.peek().equals(line) && !endMarker.equals(line)) {
				sb.append(line);
			}
			if (line == null) {
				throw new IOException("Premature end of multipart response");
			}
			
			// Pass parsed part for further processing
			onPartReceived(responseCode, contentType, headers, sb.toString());
			
			// A nested end marker restores the outer boundary. The next non-empty line is then
			// either an outer delimiter or the outer end marker that ends the loop.
			if (boundaryMarkers.size() > 1 && line.equals(endMarker)) {
				boundaryMarkers.pop();
				endMarker = boundaryMarkers.peek() + "--";
				// Skip empty lines
				while("".equals(line = reader.readLine()));
			}
		} while(!endMarker.equals(line));

		onResponseHandlingFinished(evt);
	}

	private static final String BOUNDARY = " boundary=";
	private static String extractBoundary(final String str) {
		int b = str.indexOf(BOUNDARY);
		if (b > -1) {
			String value = str.substring(b + BOUNDARY.length());
			int end = value.indexOf(';');
			if (end > -1) {
				value = value.substring(0, end);
			}
			value = value.trim();
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			return "--" + value;
		}
		return null;
	}

	/**
	 * Notifies that single part of multi part response have been fully read.
	 * @param responseCode code of response like 100
	 * @param contentType standard content type
	 * @param headers headers associated with this parts.
	 * @param body body of this part.
	 */
	protected abstract void onPartReceived(int responseCode, String contentType, Map<String,List<String>> headers, String body);

	/**
	 * Called after entire response has been read and thus the listener can e.g. clean up any ressources.
	 * 
	 * @param evt the IReceiveEvent associated with this request.
	 */
	protected abstract void onResponseHandlingFinished(IReceiveEvent evt);
	
	/**
	 * Called when a resource problem (such as 404 or 500) occurred. This method will be called BEFORE onResponseHandlingFinished()
	 * (if the server sent something as body, you can read it by calling evt.getStream()).
	 * 
	 * @param evt the IReceiveEvent associated with this request.
	 */
	protected abstract void onErrorReceived(IReceiveEvent evt) throws IOException;
	
	/**
	 * Called when the resource was returned but nothing was sent as its body.
	 * 
	 * @param evt the IReceiveEvent associated with this request.
	 */
	protected abstract void onEmptyBody(IReceiveEvent evt);

}
