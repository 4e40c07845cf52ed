/*
 * Part of the stand-in server (StandInServer), for HTTP conversations: echo, status, redirect, cookies, multipart echo, uploads, and the
 * HTTPS endpoint that asks for a client certificate.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;

public class HttpConversationPart implements StandInServer.Part {

	/** An upload the server received: path, headers (first value each, names in lower case) and body. */
	public static final class Upload {
		public final String path;
		public final Map<String, String> headers;
		public final byte[] body;

		Upload(String path, Map<String, String> headers, byte[] body) {
			this.path = path;
			this.headers = headers;
			this.body = body;
		}
	}

	private static final List<Upload> UPLOADS = new CopyOnWriteArrayList<>();

	/** Every upload received by any stand-in server of this process, oldest first. */
	public static List<Upload> uploads() {
		return UPLOADS;
	}

	@Override
	public void register(StandInServer server) {
		server.handle("/echo", HttpConversationPart::echo);
		server.handle("/status/", exchange -> {
			StandInServer.body(exchange);
			StandInServer.answer(exchange, Integer.parseInt(exchange.getRequestURI().getPath().substring("/status/".length())), null, null);
		});
		server.handle("/redirect", exchange -> {
			Map<String, String> query = query(exchange);
			exchange.getResponseHeaders().set("Location", query.getOrDefault("to", "/echo"));
			StandInServer.answer(exchange, Integer.parseInt(query.getOrDefault("status", "302")), null, null);
		});
		server.handle("/cookie/set", exchange -> {
			for (Map.Entry<String, String> cookie : query(exchange).entrySet()) {
				exchange.getResponseHeaders().add("Set-Cookie", cookie.getKey() + "=" + cookie.getValue() + "; Path=/");
			}
			StandInServer.answer(exchange, 200, "text/plain; charset=UTF-8", "set".getBytes(StandardCharsets.UTF_8));
		});
		server.handle("/multipart", HttpConversationPart::multipartEcho);
		server.handle("/upload", exchange -> {
			Map<String, String> headers = new HashMap<>();
			exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
			UPLOADS.add(new Upload(exchange.getRequestURI().getPath(), headers, StandInServer.body(exchange)));
			StandInServer.answer(exchange, 201, null, null);
		});
		server.handle("/tls/client", exchange -> {
			StandInServer.body(exchange);
			String subject = null;
			if (exchange instanceof HttpsExchange) {
				try {
					subject = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
				} catch (SSLPeerUnverifiedException e) {
					// no client certificate
				}
			}
			if (subject == null) {
				StandInServer.answer(exchange, 403, "text/plain; charset=UTF-8", "client certificate required".getBytes(StandardCharsets.UTF_8));
			} else {
				StandInServer.answer(exchange, 200, "text/plain; charset=UTF-8", subject.getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/**
	 * Answers with the request: the method, one "Name: value" line per header, an empty line and the body (read as
	 * UTF-8). Query: charset (of the answer, default UTF-8), type (text: charset in the Content-Type; xml:
	 * application/xml with the charset only in the XML prolog; json: application/json without charset), status.
	 */
	private static void echo(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		StringBuilder text = new StringBuilder(exchange.getRequestMethod()).append('\n');
		exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> text.append(name).append(": ").append(value).append('\n')));
		text.append('\n').append(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
		String charset = query.getOrDefault("charset", "UTF-8");
		String type = query.getOrDefault("type", "text");
		String contentType;
		if ("xml".equals(type)) {
			text.insert(0, "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>\n");
			contentType = "application/xml";
		} else if ("json".equals(type)) {
			contentType = "application/json";
		} else {
			contentType = "text/plain; charset=" + charset;
		}
		StandInServer.answer(exchange, Integer.parseInt(query.getOrDefault("status", "200")), contentType, text.toString().getBytes(Charset.forName(charset)));
	}

	/**
	 * Answers a multipart request (mixed, with nested changesets, or form-data) with a multipart/mixed answer of the
	 * same shape: each part becomes an application/http part "HTTP/1.1 200 OK" whose text/plain body tells what the
	 * part held (its request line, or its Content-Disposition, then its content).
	 */
	private static void multipartEcho(HttpExchange exchange) throws IOException {
		String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
		String boundary = boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (boundary == null) {
			StandInServer.answer(exchange, 400, "text/plain; charset=UTF-8", "no multipart boundary".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder out = new StringBuilder();
		String answerBoundary = answer(body, boundary, out, 0);
		StandInServer.answer(exchange, 200, "multipart/mixed; boundary=" + answerBoundary, out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The boundary parameter of a multipart Content-Type ("type/subtype; boundary=..."), else null. */
	private static String boundary(String contentType) {
		String[] segments = contentType == null ? new String[] { "" } : contentType.split(";");
		if (segments[0].trim().matches("(?i)multipart/[\\w.+-]+")) {
			for (int i = 1; i < segments.length; i++) {
				if (segments[i].trim().startsWith("boundary=")) {
					return segments[i].trim().substring("boundary=".length());
				}
			}
		}
		return null;
	}

	/** Writes the answer to the multipart body into out; returns the answer's boundary. */
	private static String answer(String body, String boundary, StringBuilder out, int depth) {
		String answerBoundary = "answer" + depth + "_" + Long.toHexString(System.nanoTime());
		for (String part : parts(body, boundary)) {
			int split = part.indexOf("\r\n\r\n");
			String head = split < 0 ? part : part.substring(0, split);
			String content = split < 0 ? "" : part.substring(split + 4);
			Map<String, String> headers = headers(head);
			out.append("--").append(answerBoundary).append("\r\n");
			String nested = boundary(headers.get("content-type"));
			if (nested != null) {
				StringBuilder inner = new StringBuilder();
				String innerBoundary = answer(content, nested, inner, depth + 1);
				out.append("Content-Type: multipart/mixed; boundary=").append(innerBoundary).append("\r\n\r\n").append(inner);
				continue;
			}
			String told;
			if ("application/http".equalsIgnoreCase(headers.get("content-type"))) {
				// the part holds a request: request line, headers, empty line, body
				int lineEnd = content.indexOf("\r\n");
				int bodyAt = content.indexOf("\r\n\r\n");
				told = content.substring(0, lineEnd < 0 ? content.length() : lineEnd) + "\n" + (bodyAt < 0 ? "" : content.substring(bodyAt + 4).trim());
			} else {
				told = headers.getOrDefault("content-disposition", "") + "\n" + content;
			}
			out.append("Content-Type: application/http\r\n\r\nHTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n").append(told).append("\r\n");
		}
		out.append("--").append(answerBoundary).append("--\r\n");
		return answerBoundary;
	}

	/** The parts between the delimiters of boundary (without the CRLF before each delimiter). */
	private static List<String> parts(String body, String boundary) {
		List<String> parts = new ArrayList<>();
		String delimiter = "--" + boundary;
		int at = body.indexOf(delimiter);
		while (at >= 0 && !body.startsWith(delimiter + "--", at)) {
			int start = body.indexOf("\r\n", at) + 2;
			int next = body.indexOf("\r\n" + delimiter, start - 2);
			if (next < 0) {
				break;
			}
			parts.add(body.substring(start, Math.max(start, next)));
			at = next + 2;
		}
		return parts;
	}

	private static Map<String, String> headers(String head) {
		Map<String, String> headers = new HashMap<>();
		for (String line : head.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}
}
