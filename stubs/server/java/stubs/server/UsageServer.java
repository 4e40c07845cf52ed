/*
 * Stand-in for the mobile-services server's usage-collection endpoint, which can't be had here.
 * Served under /usage/ of the stand-in server: a POST of a JSON array of usage reports is kept
 * report by report and answered 201; a body that is not such an array (each report with its
 * "reportID") is answered 400. A GET answers the reports kept so far as one JSON array.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UsageServer implements StandInServer.Part {

	/** The endpoint's path on the stand-in server. */
	public static final String PATH = "/usage/";

	private final JSONArray reports = new JSONArray();

	@Override
	public void register(StandInServer server) {
		server.handle(PATH, this::serve);
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		if ("GET".equals(exchange.getRequestMethod())) {
			StandInServer.answer(exchange, 200, "application/json", reports.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			JSONArray received = new JSONArray(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
			for (int i = 0; i < received.length(); i++) {
				received.getJSONObject(i).getString("reportID");
			}
			for (int i = 0; i < received.length(); i++) {
				reports.put(received.get(i));
			}
			StandInServer.answer(exchange, 201, null, null);
		} catch (JSONException e) {
			StandInServer.answer(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}
}
