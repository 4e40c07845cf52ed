/*
 * Stand-in for the registration service of the mobile-services server, for the REST client
 * (com.sap.smp.rest): application connections (created from the posted entry, read, merged in
 * their editable fields, deleted), a captcha challenge for the applications that ask for one,
 * customization bundles by name, and the upload of end-to-end traces (BTX). Also reached through
 * a relay server path "/rs/<farm>/...".
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationPart implements StandInServer.Part {

	private static final Pattern CONNECTIONS = Pattern.compile("/odata/applications/v1/([^/]+)/Connections(?:\\('([^']*)'\\))?");
	private static final Pattern BUNDLE = Pattern.compile("/bundles/([^/]+)/(.+)");
	private static final Pattern BTX = Pattern.compile("/btx/([^/]+)/?");
	private static final Pattern PROPERTY = Pattern.compile("<d:(\\w+)(?:\\s[^>]*)?>([^<]*)</d:\\1>");
	private static final Pattern SUM = Pattern.compile("What is (\\d+) \\+ (\\d+)\\?");

	/** The password policy every connection gets (name, value). */
	private static final String[][] POLICY = { { "ExpiresInNDays", "30" }, { "DigitRequired", "true" },
			{ "LowerRequired", "true" }, { "SpecialRequired", "false" }, { "UpperRequired", "true" },
			{ "DefaultPasswordAllowed", "false" }, { "LockTimeout", "300" }, { "MinLength", "8" },
			{ "MinUniqueChars", "4" }, { "RetryLimit", "5" } };

	private static final Map<String, Map<String, String>> connections = new HashMap<>();
	private static final Set<String> readOnly = new HashSet<>();
	private static final Set<String> captchaApps = new HashSet<>();
	private static final Map<String, String> captchaAnswers = new HashMap<>();
	private static final Map<String, byte[]> bundles = new HashMap<>();
	private static final Map<String, List<String>> traces = new HashMap<>();
	private static final Map<String, Headers> lastHeaders = new HashMap<>();
	private static final Random random = new Random();

	static {
		readOnly.add("ApplicationConnectionId");
		readOnly.add("ProxyPushEndpoint");
		for (String[] rule : POLICY) {
			readOnly.add("PasswordPolicy" + rule[0]);
		}
	}

	/** Registering with the application needs the answer to a captcha challenge. */
	public static synchronized void requireCaptcha(String appId) {
		captchaApps.add(appId);
	}

	/** The answer to a challenge this service sends ("What is 3 + 4?"). */
	public static String answer(String challenge) {
		Matcher sum = SUM.matcher(challenge);
		return sum.find() ? String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2))) : null;
	}

	public static synchronized void putBundle(String appId, String name, byte[] content) {
		bundles.put(appId + "/" + name, content);
	}

	/** The BTX documents uploaded for the application. */
	public static synchronized List<String> traces(String appId) {
		return new ArrayList<>(traces.getOrDefault(appId, Collections.emptyList()));
	}

	/** The headers of the last request about the application's connections. */
	public static synchronized Headers lastHeaders(String appId) {
		return lastHeaders.get(appId);
	}

	@Override
	public void register(StandInServer server) {
		for (String path : new String[] { "/odata/applications/v1/", "/bundles/", "/btx/", "/rs/" }) {
			server.handle(path, exchange -> serve(server, exchange));
		}
	}

	private static synchronized void serve(StandInServer server, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/rs/")) {
			// relay server: /rs/<farm>/<path on the server>
			path = path.replaceFirst("^/rs/[^/]+", "");
		}
		String method = exchange.getRequestMethod();
		Matcher m;
		if ((m = CONNECTIONS.matcher(path)).matches()) {
			Headers headers = new Headers();
			headers.putAll(exchange.getRequestHeaders());
			lastHeaders.put(m.group(1), headers);
			String key = m.group(1) + "/" + m.group(2);
			if (m.group(2) == null && method.equals("POST")) {
				create(server, exchange, m.group(1));
			} else if (m.group(2) == null || !connections.containsKey(key)) {
				StandInServer.answer(exchange, 404, "text/plain", "No such connection".getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("GET")) {
				StandInServer.answer(exchange, 200, "application/atom+xml", entry(connections.get(key)));
			} else if (method.equals("POST") && "MERGE".equals(exchange.getRequestHeaders().getFirst("X-HTTP-METHOD"))) {
				connections.get(key).putAll(editable(StandInServer.body(exchange)));
				StandInServer.answer(exchange, 204, null, null);
			} else if (method.equals("DELETE")) {
				connections.remove(key);
				StandInServer.answer(exchange, 204, null, null);
			} else {
				StandInServer.answer(exchange, 405, null, null);
			}
		} else if ((m = BUNDLE.matcher(path)).matches() && method.equals("GET")) {
			byte[] bundle = bundles.get(m.group(1) + "/" + m.group(2));
			StandInServer.answer(exchange, bundle == null ? 404 : 200, "application/octet-stream", bundle);
		} else if ((m = BTX.matcher(path)).matches() && method.equals("POST")) {
			String btx = filePart(exchange);
			if (btx == null) {
				StandInServer.answer(exchange, 400, "text/plain", "No BTX file".getBytes(StandardCharsets.UTF_8));
			} else {
				traces.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(btx);
				StandInServer.answer(exchange, 201, null, null);
			}
		} else {
			StandInServer.answer(exchange, 404, null, null);
		}
	}

	private static void create(StandInServer server, HttpExchange exchange, String appId) throws IOException {
		byte[] body = StandInServer.body(exchange);
		if (captchaApps.contains(appId)) {
			String expected = captchaAnswers.remove(appId);
			String given = exchange.getRequestHeaders().getFirst("X-SUP-CAPTCHA-TEXT");
			if (expected == null || !expected.equals(given)) {
				int a = 1 + random.nextInt(50), b = 1 + random.nextInt(50);
				captchaAnswers.put(appId, String.valueOf(a + b));
				exchange.getResponseHeaders().set("WWW-Authenticate", "CAPTCHA");
				StandInServer.answer(exchange, 401, "text/plain", ("What is " + a + " + " + b + "?").getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		String id = UUID.randomUUID().toString().replace("-", "");
		Map<String, String> properties = new LinkedHashMap<>(editable(body));
		properties.put("ApplicationConnectionId", id);
		properties.put("ProxyPushEndpoint", server.url("/Push"));
		// Every connection here gets the same fixed password policy from POLICY. The real server
		// instead takes the client password policy from each application's configuration.
		for (String[] rule : POLICY) {
			properties.put("PasswordPolicy" + rule[0], rule[1]);
		}
		connections.put(appId + "/" + id, properties);
		StandInServer.answer(exchange, 201, "application/atom+xml", entry(properties));
	}

	/** The d: properties of a posted entry that a client may set. */
	private static Map<String, String> editable(byte[] entry) {
		Map<String, String> properties = new LinkedHashMap<>();
		Matcher m = PROPERTY.matcher(new String(entry, StandardCharsets.UTF_8));
		while (m.find()) {
			if (!readOnly.contains(m.group(1))) {
				properties.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			}
		}
		return properties;
	}

	private static byte[] entry(Map<String, String> properties) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
				+ " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n"
				+ "<content type=\"application/xml\"><m:properties>\n");
		for (Map.Entry<String, String> p : properties.entrySet()) {
			String value = p.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			xml.append("<d:").append(p.getKey()).append('>').append(value).append("</d:").append(p.getKey()).append(">\n");
		}
		return xml.append("</m:properties></content>\n</entry>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The content of the first part of a multipart/form-data request, or null. */
	private static String filePart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
		if (type == null || !type.contains("boundary=")) {
			return null;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
		int start = body.indexOf(boundary);
		int content = start < 0 ? -1 : body.indexOf("\r\n\r\n", start);
		int end = content < 0 ? -1 : body.indexOf("\r\n" + boundary, content);
		return end < 0 ? null : body.substring(content + 4, end);
	}
}
