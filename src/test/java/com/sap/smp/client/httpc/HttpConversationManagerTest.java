/*
 * Checks HttpConversationManager end to end against a local server started once for the class,
 * with Conscrypt off so TLS runs on the JDK provider. Each conversation is created by a manager
 * and wired to a Call that is request, response and flow listener at once. The test starts it and
 * waits on the Call's latch, then compares the Call's flow list, which records the order of the
 * callbacks, with the expected order. Transport features, filter chains, cancel and restart, TLS,
 * tracing, multipart, uploads and logging are each checked through this same pattern.
 * AuthFlowsTest reuses Call.
 */
package com.sap.smp.client.httpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.exceptions.InvalidRedirectUrlException;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;
import com.sap.smp.client.httpc.filters.IResponseFilter;
import com.sap.smp.client.httpc.filters.IResponseFilterChain;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.observers.IClientCertificateObserver;
import com.sap.smp.client.httpc.utils.BoundedBufferedReader;
import com.sap.smp.client.httpc.utils.MultipartRequestFacade;
import com.sap.smp.client.httpc.utils.MultipartResponseFacade;
import com.sap.smp.client.httpc.utils.SAPLoggerUtils;
import com.sap.smp.client.httpc.utils.keymanagers.IKeyStoreAccessInfo;
import com.sap.smp.client.httpc.utils.keymanagers.Pkcs12FileKeyManager;
import com.sap.smp.client.supportability.ClientLogEntry;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogManager;
import com.sap.smp.client.supportability.E2ETraceLevel;
import com.sap.smp.client.supportability.E2ETraceManager;
import com.sap.smp.client.supportability.E2ETraceTransaction;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.supportability.UploadListener;
import com.sap.smp.client.supportability.UploadResult;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.HttpConversationPart;
import stubs.server.StandInServer;
import stubs.server.TestTls;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpConversationManagerTest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Records what the listeners of one conversation were told. */
	static class Call implements IRequestListener, IResponseListener, IConversationFlowListener {
		/**
		 * onCompletion counts the latch down after adding its entry, so a waiter sees every
		 * callback already recorded; the other ending callbacks each add one word to flow.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		final List<String> flow = new ArrayList<>();
		byte[] requestBody;
		int status;
		String body;
		String charset;
		IOException error;
		/**
		 * The object returned by whatever cancelled the conversation, read from the cancellation
		 * event; it stays null for an external cancel.
		 */
		Object cancelResult;

		@Override
		public Object onRequestHeaderSending(ISendEvent event) {
			return null;
		}

		@Override
		public Object onRequestBodySending(ITransmitEvent event) throws IOException {
			if (requestBody != null) {
				event.getStream().write(requestBody);
			}
			return null;
		}

		@Override
		public void onResponseReceived(IReceiveEvent event) throws IOException {
			status = event.getResponseStatusCode();
			// With a reader the charset and text come from it; without one the raw bytes are read
			// as ISO-8859-1, which maps each byte to one char so none is lost.
			charset = event.getReader() != null ? event.getReader().getEncoding() : null;
			body = event.getReader() != null ? IReceiveEvent.Util.getResponseBody(event.getReader()) : new String(event.getStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			flow.add("response");
		}

		private void cancelled(String how, ICancellationEvent event) {
			flow.add(how);
			cancelResult = event.getResult();
		}

		@Override
		public void onCancellationByRequestFilter(ICancellationEvent event) {
			cancelled("requestFilter", event);
		}

		@Override
		public void onCancellationByResponseFilter(ICancellationEvent event) {
			cancelled("responseFilter", event);
		}

		@Override
		public void onCancellationByRequestListener(ICancellationEvent event) {
			cancelled("requestListener", event);
		}

		@Override
		public void onExternalCancellation(ICancellationEvent event) {
			cancelled("external", event);
		}

		@Override
		public void onMaximumRestartsReached(ICancellationEvent event) {
			cancelled("maximumRestarts", event);
		}

		@Override
		public void onCommunicationError(IOException e) {
			flow.add("error");
			error = e;
		}

		@Override
		public void onCompletion() {
			flow.add("completion");
			done.countDown();
		}
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets all three listener roles to the same Call, starts, and fails if completion does not
	 * come within 20 seconds.
	 */
	private static Call run(IHttpConversation conversation, Call call) throws Exception {
		conversation.setRequestListener(call).setResponseListener(call).setFlowListener(call).start();
		assertTrue("conversation completed", call.done.await(20, TimeUnit.SECONDS));
		return call;
	}

	private static Call get(HttpConversationManager manager, String url) throws Exception {
		return run(manager.create(new URL(url)), new Call());
	}

	@Test
	public void sendsEachMethodWithHeadersAndBody() throws Exception {
		HttpConversationManager manager = new HttpConversationManager(context());
		// /echo answers with the method line, the headers and the body it received, so each
		// method's request can be checked from the response.
		for (HttpMethod method : HttpMethod.values()) {
			IHttpConversation conversation = manager.create(new URL(server.url("/echo"))).setMethod(method).addHeader("X-Test", "v1");
			Call call = new Call();
			// GET and DELETE are sent without a body, the others with "body of <method>".
			call.requestBody = method == HttpMethod.GET || method == HttpMethod.DELETE ? null : ("body of " + method).getBytes(StandardCharsets.UTF_8);
			run(conversation, call);
			assertEquals(200, call.status);
			// PATCH and MERGE arrive as POST with the real method in an X-HTTP-Method header; the
			// echo shows header names with only the first letter upper case, e.g. "X-test".
			boolean tunnelled = method == HttpMethod.PATCH || method == HttpMethod.MERGE;
			assertTrue(call.body, call.body.startsWith((tunnelled ? "POST" : method.name()) + "\n"));
			assertTrue(call.body, call.body.contains("X-test: v1\n"));
			assertEquals(tunnelled, call.body.contains("X-http-method: " + method + "\n"));
			// The echo puts an empty line between headers and body, so a sent body shows as
			// "\n\nbody of <method>" at the end.
			assertEquals(call.requestBody != null, call.body.endsWith("\n\nbody of " + method));
			assertEquals(List.of("response", "completion"), call.flow);
		}
	}

	@Test
	public void decodesTheResponseInItsCharset() throws Exception {
		HttpConversationManager manager = new HttpConversationManager(context());
		// Each row is the response type asked for, the charset the server declares and the name
		// getEncoding must report; e.g. "json" with UTF-8 must give "UTF8".
		String[][] cases = { { "text", "ISO-8859-1", "ISO8859_1" }, { "xml", "ISO-8859-1", "ISO8859_1" }, { "json", "UTF-8", "UTF8" } };
		for (String[] c : cases) {
			IHttpConversation conversation = manager.create(new URL(server.url("/echo?type=" + c[0] + "&charset=" + c[1])))
					.setMethod(HttpMethod.POST).addHeader("Content-Type", "text/plain; charset=UTF-8");
			Call call = new Call();
			// The non-ASCII text must come back intact whichever charset the response declares.
			call.requestBody = "Grüße".getBytes(StandardCharsets.UTF_8);
			run(conversation, call);
			assertEquals(c[0], c[2], call.charset);
			assertTrue(call.body, call.body.endsWith("\n\nGrüße"));
		}
	}

	@Test
	public void filtersChainCancelAndRestartUpToTheMaximum() throws Exception {
		List<String> seen = new ArrayList<>();
		// With at most 2 restarts the conversation runs three times in all before
		// onMaximumRestartsReached.
		HttpConversationManager manager = new HttpConversationManager(context()).setDefaultMaximumRestarts(2);
		manager.addFilter(new IRequestFilter() {
			public Object getDescriptor() {
				return "header";
			}

			public Object filter(ISendEvent event, IRequestFilterChain chain) {
				// The first request filter adds a header and passes on; the second cancels with
				// "stop" only for /status/204, so other paths go through.
				event.getRequestHeaders().put("X-Filtered", "yes");
				return chain.filter();
			}
		}).addFilter(new IRequestFilter() {
			public Object getDescriptor() {
				return "cancel";
			}

			public Object filter(ISendEvent event, IRequestFilterChain chain) {
				return event.getRequestURL().getPath().equals("/status/204") ? "stop" : chain.filter();
			}
		}).addFilter(new IResponseFilter() {
			public Object getDescriptor() {
				return "restart";
			}

			public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException {
				String body = IReceiveEvent.Util.getResponseBody(event.getReader());
				seen.add(body.contains("X-filtered: yes") ? "filtered" : body);
				// Runs the rest of the chain first; when that returns null this filter returns
				// RESTART_SIGNAL, so every /echo response asks for a restart until the maximum is
				// reached.
				return chain.filter() == null ? RESTART_SIGNAL : null;
			}
		}).addFilter(new IResponseFilter() {
			public Object getDescriptor() {
				return "second";
			}

			public Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException {
				// sees the body from its start although the first filter read it
				seen.add(IReceiveEvent.Util.getResponseBody(event.getReader()).substring(0, 4));
				return chain.filter();
			}
		});
		Call call = get(manager, server.url("/echo"));
		assertEquals(List.of("maximumRestarts", "completion"), call.flow);
		// Each of the three runs adds "filtered" (the echo showed the added header) and then
		// "GET\n" (the second filter's first four chars), so both filters ran, in order, on every
		// run.
		assertEquals(List.of("filtered", "GET\n", "filtered", "GET\n", "filtered", "GET\n"), seen);
		call = get(manager, server.url("/status/204"));
		// The cancelling request filter stops the request, and its return value reaches the
		// listener as the cancel result.
		assertEquals(List.of("requestFilter", "completion"), call.flow);
		assertEquals("stop", call.cancelResult);
	}

	@Test
	public void cancelsARunningConversation() throws Exception {
		CountDownLatch sending = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		IHttpConversation conversation = new HttpConversationManager(context()).create(new URL(server.url("/echo")));
		Call call = new Call() {
			@Override
			public Object onRequestHeaderSending(ISendEvent event) {
				// Blocks the sending thread until the test has called cancel, so the cancel lands
				// while the conversation is running.
				sending.countDown();
				try {
					cancelled.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag instead of dropping it.
					Thread.currentThread().interrupt();
				}
				return null;
			}
		};
		conversation.setRequestListener(call).setResponseListener(call).setFlowListener(call).start();
		assertTrue(sending.await(10, TimeUnit.SECONDS));
		conversation.cancel();
		cancelled.countDown();
		assertTrue(call.done.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("external", "completion"), call.flow);
		// An external cancel carries no result object.
		assertNull(call.cancelResult);
	}

	@Test
	public void followsRedirectsOnTheWhitelist() throws Exception {
		// Without a whitelist the redirect to /echo is followed and the final body is the echo of
		// a GET.
		Call call = get(new HttpConversationManager(context()), server.url("/redirect?to=/echo?charset=UTF-8"));
		assertEquals(200, call.status);
		assertTrue(call.body, call.body.startsWith("GET\n"));

		// The whitelist accepts only paths under /echo; a redirect elsewhere, here /status/200,
		// ends in onCommunicationError with InvalidRedirectUrlException, then completion.
		HttpConversationManager guarded = new HttpConversationManager(context()).setRedirectWhitelist(url -> url.getPath().startsWith("/echo"));
		assertEquals(200, get(guarded, server.url("/redirect?to=/echo")).status);
		call = get(guarded, server.url("/redirect?to=" + server.url("/status/200")));
		assertEquals(List.of("error", "completion"), call.flow);
		assertTrue(call.error instanceof InvalidRedirectUrlException);
	}

	@Test
	public void keepsCookiesInTheWebViewStore() throws Exception {
		HttpConversationManager manager = new HttpConversationManager(context());
		get(manager, server.url("/cookie/set?session=s1"));
		// The cookie the server set is found in the WebView CookieManager, and one set there
		// directly is sent with the next request, so the manager and WebViews use one store.
		assertTrue(android.webkit.CookieManager.getInstance().getCookie(server.url("/echo")).contains("session=s1"));
		android.webkit.CookieManager.getInstance().setCookie(server.url("/"), "web=w1; Path=/");
		String echoed = get(manager, server.url("/echo")).body;
		assertTrue(echoed, echoed.contains("session=s1") && echoed.contains("web=w1"));
	}

	@Test
	public void httpsWithTrustManagersAndConnectionListeners() throws Exception {
		List<String> asked = new ArrayList<>();
		// The trust manager accepts the server's test CA, the hostname verifier listener supplies
		// a verifier accepting only "localhost", and the proxy listener picks a direct connection;
		// the expected order shows the proxy is asked before the verifier.
		HttpConversationManager manager = new HttpConversationManager(context()).addTrustManager(TestTls.trustManager())
				.setHostnameVerifierListener(event -> {
					asked.add("verifier");
					return (host, session) -> host.equals("localhost");
				}).setProxyProviderListener(event -> {
					asked.add("proxy");
					return java.net.Proxy.NO_PROXY;
				});
		Call call = get(manager, server.httpsUrl("/echo"));
		assertEquals(200, call.status);
		assertEquals(List.of("proxy", "verifier"), asked);

		// a socket factory listener that keeps the platform's factory: the stand-in CA is not trusted
		HttpConversationManager untrusting = new HttpConversationManager(context()).addTrustManager(TestTls.trustManager())
				.setSSLSocketFactoryListener((event, trustManagers, keyManagers) -> {
					// The listener is told the one added trust manager; asked.get(2) is its entry
					// because the first run added two.
					asked.add("factory " + trustManagers.length);
					return null;
				});
		call = get(untrusting, server.httpsUrl("/echo"));
		assertEquals(List.of("error", "completion"), call.flow);
		assertTrue(call.error instanceof javax.net.ssl.SSLException);
		assertEquals("factory 1", asked.get(2));
	}

	@Test
	public void clientCertificateFromAPkcs12KeyManager() throws Exception {
		char[] password = "secret".toCharArray();
		// The same password both loads the PKCS#12 store and unlocks its key.
		byte[] p12 = TestTls.clientPkcs12(password);
		List<String> observed = new ArrayList<>();
		// The supplier lambda returns a new stream over the bytes on every call, and the access
		// info always names TestTls.CLIENT_ALIAS whatever key types or issuers are asked for.
		HttpConversationManager manager = new HttpConversationManager(context()).setName("m").addTrustManager(TestTls.trustManager())
				.addKeyManager(new Pkcs12FileKeyManager(() -> new ByteArrayInputStream(p12), new IKeyStoreAccessInfo() {
					public char[] getPasswordToLoad() {
						return password;
					}

					public String getCertificateAlias(String[] keyTypes, Principal[] issuers) {
						return TestTls.CLIENT_ALIAS;
					}

					public char[] getPrivateKeyPassword(String alias) {
						return password;
					}
				})).addObserver((IClientCertificateObserver) (managerName, conversationName, url, keyManager, alias) -> observed.add(managerName + " " + url.getPath() + " " + alias));
		Call call = get(manager, server.httpsUrl("/tls/client"));
		assertEquals(200, call.status);
		assertTrue(call.body, call.body.contains("CN=Stand-in Test Client"));
		// The observer is told the manager name, the path and the alias once, for the one request
		// that used the key.
		assertEquals(List.of("m /tls/client client"), observed);

		HttpConversationManager withoutKey = new HttpConversationManager(context()).addTrustManager(TestTls.trustManager());
		// Without a key manager the server still completes the request and answers /tls/client
		// with 403.
		assertEquals(403, get(withoutKey, server.httpsUrl("/tls/client")).status);
	}

	/** Starts an end-to-end trace step (the supportability part) so that requests are traced. */
	private static E2ETraceTransaction startTrace() {
		E2ETraceManager traces = Supportability.getInstance().getE2ETraceManager(context());
		// HIGH trace level plus an open step makes requests carry the trace headers checked in the
		// tests.
		traces.setE2ETraceLevel(E2ETraceLevel.HIGH);
		E2ETraceTransaction transaction = traces.startTransaction("httpc");
		transaction.startStep();
		return transaction;
	}

	@Test
	public void traceAndCorrelationHeadersOnEveryRequest() throws Exception {
		HttpConversationManager manager = new HttpConversationManager(context());
		String plain = get(manager, server.url("/echo")).body;
		// Every request carries a correlation id, but the passport header only appears while a
		// trace step is running.
		assertTrue(plain, plain.contains("X-sap-correlationid: "));
		assertTrue(plain, !plain.contains("Sap-passport"));
		E2ETraceTransaction transaction = startTrace();
		try {
			String traced = get(manager, server.url("/echo")).body;
			assertTrue(traced, traced.contains("Sap-passport: ") && traced.contains("X-correlationid: ") && traced.contains("X-sap-correlationid: "));
		} finally {
			// Ending the transaction in finally stops tracing, so later tests send untraced
			// requests.
			transaction.endTransaction();
		}
	}

	@Test
	public void composesAndParsesNestedMultipart() throws Exception {
		List<String> parts = new ArrayList<>();
		IHttpConversation conversation = new HttpConversationManager(context()).create(new URL(server.url("/multipart"))).setMethod(HttpMethod.POST);
		Call call = new Call();
		conversation.setFlowListener(call).setRequestListener(new MultipartRequestFacade(MultipartRequestFacade.TypeSelector.HttpRequests) {
			// The plan nests two simple requests in one multipart; nextPart hands the entries out
			// in order and returns null when the list is empty.
			private final List<PartType> plan = new ArrayList<>(List.of(PartType.SimpleRequest, PartType.StartMultipart, PartType.SimpleRequest, PartType.FinishMultipart));
			private int request;

			protected PartType nextPart() {
				return plan.isEmpty() ? null : plan.remove(0);
			}

			protected void onSettingSimpleRequestParameters(HttpRequestParameters header) {
				try {
					// request counts simple requests: the first is GET and the second POST, and
					// after the increment request is 2 only for the POST, so only it gets the JSON
					// body.
					header.method = request++ == 0 ? HttpMethod.GET : HttpMethod.POST;
					header.url = new URL(server.url("/svc/Items"));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			protected void onSendingBody(ITransmitEvent event) throws IOException {
				if (request == 2) {
					event.getStream().write("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
				}
			}
		}).setResponseListener(new MultipartResponseFacade() {
			protected void onPartReceived(int responseCode, String contentType, Map<String, List<String>> headers, String body) {
				parts.add(responseCode + " " + contentType + " " + headers.get("Content-Type") + " " + body);
			}

			protected void onResponseHandlingFinished(IReceiveEvent evt) {
				parts.add("finished");
			}

			protected void onErrorReceived(IReceiveEvent evt) {
				parts.add("error " + evt.getResponseStatusCode());
			}

			protected void onEmptyBody(IReceiveEvent evt) {
				parts.add("empty");
			}
		}).start();
		assertTrue(call.done.await(20, TimeUnit.SECONDS));
		// Each part shows status, content type, header map and the echoed request line, the POST's
		// followed by its JSON body, and then one "finished".
		assertEquals(List.of("200 text/plain [text/plain] GET svc/Items HTTP/1.1", "200 text/plain [text/plain] POST svc/Items HTTP/1.1{\"a\":1}", "finished"), parts);
	}

	@Test
	public void uploadsClientLogsAndTraces() throws Exception {
		List<String> results = new CopyOnWriteArrayList<>();
		// Two uploads, each ending in one listener call, so the latch needs two counts.
		CountDownLatch finished = new CountDownLatch(2);
		UploadListener listener = new UploadListener() {
			public void onUploadSuccess() {
				results.add("success");
				finished.countDown();
			}

			public void onUploadFailure(UploadResult result) {
				results.add("failure " + result.getResponseStatusCode() + " " + result.getHint());
				finished.countDown();
			}
		};
		HttpConversationManager manager = new HttpConversationManager(context());
		ClientLogManager logs = Supportability.getInstance().getClientLogManager(context());
		logs.getLogger("httpc.test").logError("an error to upload");
		// Waits up to about 5 seconds for the entry to appear, so the upload carries it.
		for (int i = 0; i < 500 && !logs.iterateLogEntries(ClientLogLevel.ALL).hasNext(); i++) {
			Thread.sleep(10); // the file logger writes on its own thread
		}
		// The server's upload list spans all tests; only the two entries after this index belong
		// to this test.
		int before = HttpConversationPart.uploads().size();
		logs.uploadClientLogs(new SupportabilityUploaderImpl(manager.create(new URL(server.url("/upload/clientlogs"))), context()), listener);

		// A traced GET inside the "httpc" transaction gives the BTX upload trace content naming
		// it.
		E2ETraceTransaction transaction = startTrace();
		get(manager, server.url("/echo"));
		transaction.endTransaction();
		Supportability.getInstance().getE2ETraceManager(context()).uploadBTX(new SupportabilityUploaderImpl(manager.create(new URL(server.url("/upload/btx"))), context()), listener);

		assertTrue(finished.await(20, TimeUnit.SECONDS));
		assertEquals(List.of("success", "success"), results);
		Map<String, String> uploads = new HashMap<>();
		for (HttpConversationPart.Upload upload : HttpConversationPart.uploads().subList(before, before + 2)) {
			uploads.put(upload.path, new String(upload.body, StandardCharsets.UTF_8));
		}
		assertTrue(uploads.get("/upload/clientlogs").contains("an error to upload"));
		assertTrue(uploads.get("/upload/btx").contains("httpc"));
	}

	@Test
	public void logsResponseDetailsWithCredentialsMasked() throws Exception {
		ClientLogManager logs = Supportability.getInstance().getClientLogManager(context());
		// The Authorization header goes to a redirect, so the log shows both the original and the
		// final URL.
		IHttpConversation conversation = new HttpConversationManager(context()).create(new URL(server.url("/redirect?to=/echo"))).addHeader("Authorization", "Basic dXNlcjpwYXNz");
		Call call = new Call() {
			@Override
			public void onResponseReceived(IReceiveEvent event) throws IOException {
				SAPLoggerUtils.logResponseDetails(event, logs.getLogger("httpc.details"), ClientLogLevel.ERROR, true, true);
				super.onResponseReceived(event);
			}
		};
		run(conversation, call);
		List<String> lines = new ArrayList<>();
		for (ClientLogEntry entry : logs.getLogEntriesForLogger("httpc.details", ClientLogLevel.ERROR)) {
			lines.add(entry.getMessage());
		}
		// The credentials after "Basic " are logged as asterisks.
		assertTrue(lines.toString(), lines.contains("=> Authorization: Basic ***************"));
		assertTrue(lines.toString(), lines.contains("Response URL (might differ in case of redirect): " + server.url("/echo")));
		assertTrue(lines.toString(), lines.contains("Original request URL: " + server.url("/redirect?to=/echo")));
	}

	@Test
	public void mends_readerKeepsCrLfAcrossItsChunksAndXmlDetectorReadsTheLastByte() throws Exception {
		// 1023 x's then CRLF puts the CR at char 1024 and the LF at char 1025; they must still
		// count as one line break, so no empty line comes before "next".
		BoundedBufferedReader reader = new BoundedBufferedReader(new StringReader("x".repeat(1023) + "\r\nnext\r\n"));
		assertEquals(1023, reader.readLine().length());
		assertEquals("next", reader.readLine());
		assertNull(reader.readLine());

		// The prolog has no closing "?>" and ends on the quote after the encoding, so the detector
		// must read up to the very last byte to find ISO-8859-1.
		byte[] prolog = "<?xml encoding=\"ISO-8859-1\"".getBytes(StandardCharsets.US_ASCII);
		// A dynamic proxy implements IReceiveEvent: getContentType answers application/xml, and
		// every other method returns a new stream over the prolog.
		IReceiveEvent event = (IReceiveEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IReceiveEvent.class },
				(proxy, method, args) -> method.getName().equals("getContentType") ? "application/xml" : new ByteArrayInputStream(prolog));
		assertEquals(StandardCharsets.ISO_8859_1, new XmlContentResponseDetector("application/xml").performDetection(event));
	}

	@Test
	public void mends_formDataBoundaryIsAParameterAndTracedEmptyErrorReachesTheListener() throws Exception {
		HttpConversationManager manager = new HttpConversationManager(context());
		IHttpConversation conversation = manager.create(new URL(server.url("/multipart"))).setMethod(HttpMethod.POST);
		Call call = new Call();
		conversation.setRequestListener(new MultipartRequestFacade(MultipartRequestFacade.TypeSelector.FormData) {
			private boolean sent;

			protected PartType nextPart() {
				// Hands out one FormData part, then null.
				PartType next = sent ? null : PartType.FormData;
				sent = true;
				return next;
			}

			protected void onSettingFormDataParameters(FormDataParameters parameters) {
				parameters.fieldName = "field";
			}

			protected void onSendingBody(ITransmitEvent event) throws IOException {
				event.getStream().write("value".getBytes(StandardCharsets.UTF_8));
			}
		});
		conversation.setResponseListener(call).setFlowListener(call).start();
		assertTrue(call.done.await(20, TimeUnit.SECONDS));
		assertEquals(200, call.status);
		// The echo shows the part's form-data disposition with the field name, followed by its
		// value.
		assertTrue(call.body, call.body.contains("form-data; name=\"field\"\nvalue"));

		E2ETraceTransaction transaction = startTrace();
		try {
			// With tracing on, a 401 with an empty body still reaches onResponseReceived as a
			// normal response, without error or cancellation.
			Call traced = get(manager, server.url("/status/401"));
			assertEquals(List.of("response", "completion"), traced.flow);
			assertEquals(401, traced.status);
		} finally {
			transaction.endTransaction();
		}
	}
}
