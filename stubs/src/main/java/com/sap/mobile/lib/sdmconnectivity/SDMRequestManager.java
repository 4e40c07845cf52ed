/*
 * Stand-in for the connectivity library of the vendor's mobile SDK (com.sap.mobile.lib.sdmconnectivity),
 * which can't be had here. Only what the library calls: runs each request over HttpURLConnection
 * on a worker thread, with its route's headers and cookies, and tells the request's listener the
 * answer. While an end-to-end trace runs, each request carries a SAP-PASSPORT header and is
 * recorded in the trace.
 */
package com.sap.mobile.lib.sdmconnectivity;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferences;
import com.sap.mobile.lib.supportability.SDMLogger;
import com.sap.smd.e2e.trace.bustrans.impl.TraceController;
import com.sap.smp.client.supportability.e2e.btxmodel.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

public class SDMRequestManager {

	private static final String[] METHODS = { null, "GET", "POST", null, "DELETE" };

	private final SDMLogger logger;
	/**
	 * This stub keeps the preferences only so getPreferences can return them, and send never reads
	 * them; the library's request manager takes its connection settings from them instead.
	 */
	private final SDMPreferences preferences;
	private final ExecutorService workers = Executors.newCachedThreadPool();

	public SDMRequestManager(SDMLogger logger, SDMPreferences preferences) {
		this.logger = logger;
		this.preferences = preferences;
	}

	public SDMLogger getLogger() {
		return logger;
	}

	public SDMPreferences getPreferences() {
		return preferences;
	}

	/** Sends the request on a worker thread; its listener is told the answer there. */
	public void makeRequest(final ISDMRequest request) {
		workers.execute(new Runnable() {
			public void run() {
				perform(request);
			}
		});
	}

	private void perform(ISDMRequest request) {
		ISDMNetListener listener = request.getListener();
		Response response;
		try {
			response = send(request);
		} catch (final Exception e) {
			logger.e("SDMRequestManager", "Request failed: " + e);
			listener.onError(request, null, new ISDMRequestStateElement() {
				public int getErrorCode() {
					return 3;
				}

				public Exception getException() {
					return e;
				}
			});
			return;
		}
		int status = response.getStatusLine().getStatusCode();
		if (status >= 200 && status < 300) {
			listener.onSuccess(request, response);
		} else {
			listener.onError(request, response, null);
		}
	}

	private Response send(ISDMRequest request) throws IOException {
		int code = request.getRequestMethod();
		String method = code > 0 && code < METHODS.length ? METHODS[code] : null;
		if (method == null) {
			throw new IllegalArgumentException("Unknown request method " + code);
		}
		SUPRoute route = RouteManager.getRoute(request.getRequestUrl());
		Map<String, String> headers = new HashMap<String, String>(route.headers);
		if (request.getHeaders() != null) {
			headers.putAll(request.getHeaders());
		}
		StringBuilder cookies = new StringBuilder();
		synchronized (route.cookieJar) {
			for (Map.Entry<String, String> cookie : route.cookieJar.entrySet()) {
				cookies.append(cookies.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
			}
		}
		if (cookies.length() > 0) {
			headers.put("Cookie", cookies.toString());
		}
		Message trace = TraceController.getInstance().addRequest(method + " " + request.getRequestUrl() + " HTTP/1.1");
		if (trace != null) {
			headers.put("SAP-PASSPORT", trace.getPassport().toHeaderString());
		}

		long start = System.currentTimeMillis();
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getRequestUrl()).openConnection();
		connection.setRequestMethod(method);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		byte[] data = request.getData();
		if (data != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data);
			}
		}
		int status = connection.getResponseCode();
		byte[] body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
		Response response = new Response(status, connection.getResponseMessage());
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() == null) {
				continue;
			}
			for (String value : header.getValue()) {
				response.addHeader(header.getKey(), value);
				if (header.getKey().equalsIgnoreCase("Set-Cookie")) {
					String pair = value.split(";", 2)[0];
					int eq = pair.indexOf('=');
					if (eq > 0) {
						route.cookieJar.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}
		response.setEntity(new ByteArrayEntity(body));
		connection.disconnect();

		if (trace != null) {
			trace.setReturnCode(String.valueOf(status));
			trace.setDuration(BigInteger.valueOf(System.currentTimeMillis() - start));
			trace.setSent(BigInteger.valueOf(data == null ? 0 : data.length));
			trace.setRcvd(BigInteger.valueOf(body.length));
		}
		return response;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				in.transferTo(out);
			} finally {
				in.close();
			}
		}
		return out.toByteArray();
	}

	/** The server's answer. */
	private static class Response extends BasicHttpResponse implements ISDMResponse {
		Response(int status, String reason) {
			super(HttpVersion.HTTP_1_1, status, reason);
		}
	}
}
