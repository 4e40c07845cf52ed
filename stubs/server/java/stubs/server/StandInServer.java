/*
 * Stand-in for the mobile-services server (and the other servers the library talks to), which
 * can't be had here. It is not part of the library: tests start it in-process, and
 * `java ... stubs.server.StandInServer PORT` starts it on its own (see the README).
 * Each part of the library adds its endpoints as a Part listed in PARTS.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class StandInServer {

	/** A group of endpoints, registered when the server starts. */
	public interface Part {
		void register(StandInServer server) throws Exception;
	}

	/** The parts this server serves. */
	static List<Part> parts() {
		return List.of(new HttpConversationPart(),
				new UsageServer(),
				new RegistrationPart(),
				new AuthFlowsPart(),
				new ConfigurationPart(),
				new ODataService());
	}

	private final HttpServer http;
	/** The HTTPS port (the next port, or any free one): the same endpoints, certificate of {@link TestTls}. */
	private final HttpsServer https;

	private StandInServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		https = HttpsServer.create(new InetSocketAddress("localhost", port == 0 ? 0 : port + 1), 0);
		https.setExecutor(Executors.newCachedThreadPool());
		final SSLContext tls = TestTls.serverContext();
		https.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters params) {
				// a client certificate is asked for; endpoints that need one check the session
				SSLParameters ssl = tls.getDefaultSSLParameters();
				ssl.setWantClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
	}

	/** Starts the server on the given port (0: any free port), with every part's endpoints. */
	public static StandInServer start(int port) throws Exception {
		StandInServer server = new StandInServer(port);
		for (Part part : parts()) {
			part.register(server);
		}
		server.http.start();
		server.https.start();
		return server;
	}

	/** Serves the given path (and all below it) with the handler. */
	public void handle(String path, HttpHandler handler) {
		http.createContext(path, handler);
		https.createContext(path, handler);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The plain HTTP URL of a path on this server. */
	public String url(String path) {
		return "http://localhost:" + port() + path;
	}

	/** The HTTPS URL of a path on this server. */
	public String httpsUrl(String path) {
		return "https://localhost:" + https.getAddress().getPort() + path;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** Reads a request's whole body. */
	public static byte[] body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** Sends an answer with the given status, content type and body (null: none). */
	public static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		boolean empty = body == null || body.length == 0;
		exchange.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in server on " + server.url("/") + " and " + server.httpsUrl("/"));
	}
}
