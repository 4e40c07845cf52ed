/*
 * Part of the stand-in server (StandInServer), for the authentication flows: a resource behind Basic authentication, an OAuth2
 * authorization server with a resource server, a SAML2 service provider with its identity provider, and the
 * one-time-password endpoints. The known user is USER / PASSWORD.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves Basic, OAuth2 authorization-code, SAML2 and one-time-password sign-ins from in-memory
 * sets of random 16-byte tokens held by this instance. A code, access token, SAML request,
 * assertion, session or passcode is accepted only when it is found in its own set. None of them
 * carries a signature, an expiry or a user of its own.
 */
public class AuthFlowsPart implements StandInServer.Part {
	public static final String USER = "alice";
	public static final String PASSWORD = "wonder land";
	/** The finish endpoint's parameter with the URL to redirect to once signed in. */
	public static final String SAML_REDIRECT_PARAM = "redirect";
	/** The header that also marks a SAML2 challenge. */
	public static final String SAML_CHALLENGE_HEADER = "X-SAML-Challenge";
	/** The header of a one-time-password challenge. */
	public static final String OTP_CHALLENGE_HEADER = "X-OTP-Challenge";

	private static final SecureRandom RANDOM = new SecureRandom();

	/** OAuth2 codes issued and not yet traded: code -> client_id + " " + redirect_uri. */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	/** SAML requests issued by the service provider and not yet answered. */
	private final Set<String> samlRequests = ConcurrentHashMap.newKeySet();
	/** Assertions issued by the identity provider and not yet consumed. */
	private final Set<String> assertions = ConcurrentHashMap.newKeySet();
	private final Set<String> samlSessions = ConcurrentHashMap.newKeySet();
	private final Set<String> passcodes = ConcurrentHashMap.newKeySet();
	private final Set<String> otpSessions = ConcurrentHashMap.newKeySet();

	@Override
	public void register(StandInServer server) {
		server.handle("/basic", exchange -> {
			StandInServer.body(exchange);
			String user = basicUser(exchange);
			if (user == null) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
				StandInServer.answer(exchange, 401, null, null);
			} else {
				text(exchange, 200, "hello " + user);
			}
		});

		server.handle("/oauth/authorize", exchange -> {
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String redirectUri = query.get("redirect_uri");
			if (!"code".equals(query.get("response_type")) || query.get("client_id") == null || redirectUri == null) {
				text(exchange, 400, "invalid_request");
				return;
			}
			// The code is issued at once, without anyone signing in or consenting. The redirect
			// carries only code: a state parameter in the request is not passed back, unlike RFC
			// 6749, which returns state whenever the request had one.
			String code = token();
			codes.put(code, query.get("client_id") + " " + redirectUri);
			exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
			StandInServer.answer(exchange, 302, null, null);
		});
		server.handle("/oauth/token", exchange -> {
			Map<String, String> form = form(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
			String code = form.get("code");
			String issuedFor = code == null ? null : codes.remove(code);
			if (!"POST".equals(exchange.getRequestMethod()) || !"authorization_code".equals(form.get("grant_type")) || issuedFor == null
					|| !issuedFor.equals(form.get("client_id") + " " + form.get("redirect_uri"))) {
				StandInServer.answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String accessToken = token();
			// Tokens are never removed from this set, so they keep working past the expires_in of
			// 3600 seconds announced below.
			accessTokens.add(accessToken);
			StandInServer.answer(exchange, 200, "application/json",
					("{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8));
		});
		server.handle("/oauth/api", exchange -> {
			StandInServer.body(exchange);
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null && authorization.startsWith("Bearer ") && accessTokens.contains(authorization.substring(7))) {
				text(exchange, 200, "oauth2 data");
			} else {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
				StandInServer.answer(exchange, 401, null, null);
			}
		});

		server.handle("/saml/protected", exchange -> {
			StandInServer.body(exchange);
			if (samlSessions.contains(String.valueOf(cookie(exchange, "SESSION")))) {
				text(exchange, 200, "saml2 data");
			} else {
				samlChallenge(server, exchange);
			}
		});
		server.handle("/saml/idp", exchange -> {
			Map<String, String> form = form(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
			form.putAll(form(exchange.getRequestURI().getRawQuery()));
			String request = form.get("SAMLRequest");
			if (request == null || !samlRequests.contains(request)) {
				text(exchange, 400, "unknown SAMLRequest");
			} else if (USER.equals(form.get("user")) && PASSWORD.equals(form.get("password"))) {
				samlRequests.remove(request);
				// SAMLRequest and SAMLResponse are bare random tokens looked up in sets here,
				// unlike SAML2, where they carry base64-encoded XML protocol messages.
				String assertion = token();
				assertions.add(assertion);
				// The response goes back by a 302 to a GET URL, whereas the SAML2 browser sign-in
				// profile delivers a response by POST or artifact and not by redirect.
				exchange.getResponseHeaders().set("Location", "/saml/finish?SAMLResponse=" + assertion + "&RelayState=" + encode(form.get("RelayState")));
				StandInServer.answer(exchange, 302, null, null);
			} else {
				html(exchange, "<h1>Sign in</h1>" + (form.containsKey("user") ? "<p>Wrong user or password</p>" : "")
						+ "<form method=\"post\" action=\"/saml/idp\"><input name=\"user\"/><input type=\"password\" name=\"password\"/>"
						+ hidden("SAMLRequest", request) + hidden("RelayState", form.get("RelayState")) + "</form>");
			}
		});
		server.handle("/saml/finish", exchange -> {
			StandInServer.body(exchange);
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String assertion = query.get("SAMLResponse");
			if (assertion != null) {
				if (!assertions.remove(assertion)) {
					text(exchange, 403, "unknown SAMLResponse");
					return;
				}
				String session = token();
				samlSessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
				exchange.getResponseHeaders().set("Location", query.get("RelayState"));
				StandInServer.answer(exchange, 302, null, null);
			} else if (!samlSessions.contains(String.valueOf(cookie(exchange, "SESSION")))) {
				samlChallenge(server, exchange);
			} else if (query.containsKey(SAML_REDIRECT_PARAM)) {
				exchange.getResponseHeaders().set("Location", query.get(SAML_REDIRECT_PARAM));
				StandInServer.answer(exchange, 302, null, null);
			} else {
				html(exchange, "<p>Signed in</p>");
			}
		});

		server.handle("/otp/protected", exchange -> {
			StandInServer.body(exchange);
			if (otpSessions.contains(String.valueOf(cookie(exchange, "OTPSESSION")))) {
				text(exchange, 200, "otp data");
			} else {
				exchange.getResponseHeaders().set(OTP_CHALLENGE_HEADER, "passcode");
				StandInServer.answer(exchange, 401, null, null);
			}
		});
		server.handle("/otp/passcode", exchange -> {
			StandInServer.body(exchange);
			if (basicUser(exchange) == null) {
				StandInServer.answer(exchange, 401, null, null);
				return;
			}
			String passcode = String.format("%08d", RANDOM.nextInt(100_000_000));
			passcodes.add(passcode);
			text(exchange, 200, passcode);
		});
		server.handle("/otp/reset", exchange -> {
			Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
			form.putAll(form(new String(StandInServer.body(exchange), StandardCharsets.UTF_8)));
			String passcode = form.get("passcode");
			if (passcode != null && passcodes.remove(passcode)) {
				if ("true".equals(form.get("resetDevice"))) {
					String session = token();
					otpSessions.add(session);
					exchange.getResponseHeaders().add("Set-Cookie", "OTPSESSION=" + session + "; Path=/");
				}
				exchange.getResponseHeaders().set("Location", form.get("redirect"));
				StandInServer.answer(exchange, 302, null, null);
			} else {
				html(exchange, "<h1>One-time password</h1>" + (passcode != null ? "<p>Wrong passcode</p>" : "")
						+ "<form method=\"post\" action=\"/otp/reset\"><input name=\"passcode\"/>"
						+ hidden("resetDevice", form.get("resetDevice")) + hidden("redirect", form.get("redirect")) + "</form>");
			}
		});
	}

	/** Answers a SAML2 challenge: a form that posts a new SAMLRequest to the identity provider, and a marking header. */
	private void samlChallenge(StandInServer server, HttpExchange exchange) throws IOException {
		String request = token();
		samlRequests.add(request);
		exchange.getResponseHeaders().set(SAML_CHALLENGE_HEADER, "true");
		html(exchange, "<form method=\"post\" action=\"/saml/idp\">" + hidden("SAMLRequest", request)
				+ hidden("RelayState", server.url(exchange.getRequestURI().toString())) + "</form>"
				+ "<script>document.forms[0].submit()</script>");
	}

	/** The user of a request with the right Basic credentials; null if it has none or wrong ones. */
	private static String basicUser(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		return (USER + ":" + PASSWORD).equals(credentials) ? USER : null;
	}

	private static String cookie(HttpExchange exchange, String name) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
			for (String pair : header.split(";")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].equals(name)) {
					return nameValue[1];
				}
			}
		}
		return null;
	}

	/** Decodes a query or form body (null: none). */
	private static Map<String, String> form(String raw) {
		Map<String, String> form = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String encode(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;") + "\"/>";
	}

	private static String token() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static void text(HttpExchange exchange, int status, String text) throws IOException {
		StandInServer.answer(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange exchange, String body) throws IOException {
		StandInServer.answer(exchange, 200, "text/html; charset=UTF-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}
}
