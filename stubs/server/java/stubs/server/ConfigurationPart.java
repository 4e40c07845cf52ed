/*
 * Stand-in for the configuration discovery service that configuration discovery asks:
 * GET /config-api.svc/ApplicationConfigurations/getApplicationConfiguration(AppConfigID='app:version',EmailAddress='mail')
 * answers the application configuration stored for the app id, version and e-mail domain, or the error JSON (404) for
 * an unknown one. A PUT of a JSON body to the same URL stores it (so does store(..) in-process).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigurationPart implements StandInServer.Part {

	private static final Pattern LOOKUP = Pattern.compile("/config-api\\.svc/ApplicationConfigurations/getApplicationConfiguration"
			+ "\\(AppConfigID='([^']*)',EmailAddress='((?:[^']|'')*)'\\)");

	/** Application configurations by "appId:version@domain", shared by every stand-in server of this process. */
	private static final Map<String, String> CONFIGURATIONS = new ConcurrentHashMap<>();

	/** Stores the configuration JSON for the app id, version and e-mail domain. */
	public static void store(String appId, String version, String emailDomain, String json) {
		CONFIGURATIONS.put(appId + ":" + version + "@" + emailDomain.toLowerCase(), json);
	}

	@Override
	public void register(StandInServer server) {
		server.handle("/config-api.svc/", ConfigurationPart::lookup);
	}

	private static void lookup(HttpExchange exchange) throws IOException {
		byte[] body = StandInServer.body(exchange);
		Matcher m = LOOKUP.matcher(exchange.getRequestURI().getPath());
		if (!m.matches()) {
			StandInServer.answer(exchange, 400, "application/json", error("BAD_REQUEST", "Not a configuration lookup"));
			return;
		}
		String email = m.group(2).replace("''", "'");
		String key = m.group(1) + "@" + email.substring(email.indexOf('@') + 1).toLowerCase();
		if ("PUT".equals(exchange.getRequestMethod())) {
			CONFIGURATIONS.put(key, new String(body, StandardCharsets.UTF_8));
			StandInServer.answer(exchange, 204, null, null);
			return;
		}
		String json = CONFIGURATIONS.get(key);
		if (json == null) {
			StandInServer.answer(exchange, 404, "application/json", error("NOT_FOUND", "No application configuration for " + key));
		} else {
			StandInServer.answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] error(String code, String message) {
		return ("{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\",\"lang\":\"en\",\"logtoken\":\""
				+ UUID.randomUUID() + "\"}}").getBytes(StandardCharsets.UTF_8);
	}
}
