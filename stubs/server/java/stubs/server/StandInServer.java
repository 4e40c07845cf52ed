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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {

	/** A group of endpoints, registered when the server starts. */
	public interface Part {
		void register(StandInServer server) throws Exception;
	}

	/** The parts this server serves. */
	static List<Part> parts() {
		return List.of(new ODataService());
	}

	private final HttpServer http;

	private StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
	}

	/** Starts the server on the given port (0: any free port), with every part's endpoints. */
	public static StandInServer start(int port) throws Exception {
		StandInServer server = new StandInServer(port);
		for (Part part : parts()) {
			part.register(server);
		}
		server.http.start();
		return server;
	}

	/** Serves the given path (and all below it) with the handler. */
	public void handle(String path, HttpHandler handler) {
		http.createContext(path, handler);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The plain HTTP URL of a path on this server. */
	public String url(String path) {
		return "http://localhost:" + port() + path;
	}

	public void stop() {
		http.stop(0);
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
		System.out.println("stand-in server on " + server.url("/"));
	}
}
