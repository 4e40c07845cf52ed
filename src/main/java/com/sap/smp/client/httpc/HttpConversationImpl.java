/*
 * Keeps a conversation's settings until start hands the conversation to the manager, then builds a
 * new unconnected HttpURLConnection each time the flow asks for one. Setters return this so calls
 * can be chained, and the flow reads and extends the live header and parameter maps and the
 * listener fields directly. start and cancel are synchronized around the callback the manager
 * returns, so a cancel made before start takes effect as soon as start has that callback.
 * openConnection appends the given parameters to the query, chooses the proxy, sends PATCH and
 * MERGE as POST, and turns on output for methods that carry a body.
 */
package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds a conversation's settings and opens its connections; the manager's flow does the exchange.
 */
class HttpConversationImpl implements IHttpConversation {
	/**
	 * Methods that send a body.
	 */
	private static final EnumSet<HttpMethod> BODY_METHODS = EnumSet.of(HttpMethod.POST, HttpMethod.PUT, HttpMethod.PATCH, HttpMethod.MERGE);

	private final URL url;
	private final HttpConversationManager manager;
	/**
	 * Keys ignore letter case, so addHeader("accept", …) replaces an earlier "Accept" header.
	 */
	private final Map<String, String> requestHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Insertion order is kept, so parameters appear in the query in the order they were added.
	 */
	private final Map<String, String> requestParameters = new LinkedHashMap<String, String>();
	private HttpMethod method = HttpMethod.GET;
	private String name;
	private int maximumRestarts;
	/**
	 * -1 means the length is unknown; openConnection sets fixed-length streaming only for values
	 * of 0 or more.
	 */
	private long contentLength = -1;
	private Proxy proxy;
	private CompositeTextBasedResponseDetector detector;
	private CancellationCallback callback;
	/**
	 * Records a cancel that arrives before start, while there is no callback to pass it to.
	 */
	private boolean cancelled;

	IConversationFlowListener flowListener;
	IRequestListener requestListener;
	IResponseListener responseListener;

	HttpConversationImpl(URL url, HttpConversationManager manager, int maximumRestarts, IConversationFlowListener defaultFlowListener) {
		this.url = url;
		this.manager = manager;
		this.maximumRestarts = maximumRestarts;
		this.flowListener = defaultFlowListener;
	}

	@Override
	public URL getURL() {
		return url;
	}

	@Override
	public IHttpConversation setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}

	@Override
	public HttpMethod getMethod() {
		return method;
	}

	@Override
	public IHttpConversation addHeader(String name, String value) {
		requestHeaders.put(name, value);
		return this;
	}

	@Override
	public IHttpConversation setContentLength(long contentLength) {
		this.contentLength = contentLength;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getMaximumRestarts() {
		return maximumRestarts;
	}

	@Override
	public IHttpConversation setRequestListener(IRequestListener listener) {
		this.requestListener = listener;
		return this;
	}

	@Override
	public IHttpConversation setResponseListener(IResponseListener listener) {
		this.responseListener = listener;
		return this;
	}

	@Override
	public IHttpConversation setFlowListener(IConversationFlowListener listener) {
		this.flowListener = listener;
		return this;
	}

	@Override
	public IHttpConversation setTextBasedResponseDetector(ITextBasedResponseDetector detector) {
		// a composite of its own, so that conversations never share the stream the composite holds
		this.detector = (detector != null) ? new CompositeTextBasedResponseDetector(detector) : null;
		return this;
	}

	@Override
	public ITextBasedResponseDetector getTextBasedResponseDetector() {
		return detector;
	}

	/**
	 * Returns the composite type so the flow can call useInputStream on it.
	 */
	CompositeTextBasedResponseDetector internalGetTextBasedResponseDetector() {
		return detector;
	}

	/**
	 * The live header map: the flow adds its headers to it.
	 */
	Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	/**
	 * The live map of parameters added to the query of each connection.
	 */
	Map<String, String> getRequestParameters() {
		return requestParameters;
	}

	void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public synchronized void start() {
		// A second start always throws, whether or not the conversation was cancelled.
		if (callback != null) {
			throw new IllegalStateException("The conversation has already been started.");
		}
		// The manager starts the flow and returns the handle that later cancels it.
		callback = manager.startConversation(this);
		// The flag can only have been set by a cancel made before start, so the new flow is
		// cancelled right away.
		if (cancelled) {
			callback.cancel();
		}
	}

	@Override
	public synchronized void cancel() {
		cancelled = true;
		if (callback != null) {
			callback.cancel();
		}
	}

	/**
	 * Opens an unconnected connection to the URL with the parameters in its query; the flow sets the headers and connects.
	 */
	HttpURLConnection openConnection(Map<String, String> params, URL url) throws IOException {
		if (params != null && !params.isEmpty()) {
			StringBuilder query = new StringBuilder(url.getQuery() != null ? url.getQuery() : "");
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			// The new URL keeps the path and any fragment and reuses the original protocol, host
			// and port.
			String file = url.getPath() + "?" + query + (url.getRef() != null ? "#" + url.getRef() : "");
			url = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
		}
		// Without a configured proxy, Proxy.NO_PROXY connects directly instead of using the system
		// proxy.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy != null ? proxy : Proxy.NO_PROXY);
		// redirects are the flow's (whitelist), not the connection's
		conn.setInstanceFollowRedirects(false);
		conn.setUseCaches(false);
		if (method == HttpMethod.PATCH || method == HttpMethod.MERGE) {
			// HttpURLConnection knows no PATCH or MERGE: tunnel them through POST
			conn.setRequestMethod(HttpMethod.POST.name());
			conn.setRequestProperty("X-HTTP-Method", method.name());
		} else {
			conn.setRequestMethod(method.name());
		}
		// DELETE gets an output stream only when a content length has been set.
		if (BODY_METHODS.contains(method) || (method == HttpMethod.DELETE && contentLength >= 0)) {
			conn.setDoOutput(true);
			if (contentLength >= 0) {
				// Fixed-length mode streams the body without buffering it, and the connection
				// rejects a body whose length differs from the one declared.
				conn.setFixedLengthStreamingMode(contentLength);
			}
		}
		return conn;
	}
}
