/*
 * Exercises the supportability facade the way an app does. Client loggers write through
 * per-component levels and destinations to a log file and the console, and the log manager reads,
 * uploads and wipes those entries. The end-to-end trace manager builds transactions of steps and
 * requests that become BTX XML and are uploaded. All tests share the singleton facade and file
 * logger, so a @Before step resets their state by reflection before each test. File writes run on
 * the file logger's own thread, so reads first wait on its semaphore, and uploads go to an
 * in-process uploader that captures headers and body and reports a fixed HTTP status.
 */
package com.sap.smp.client.supportability;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.sap.smp.client.supportability.e2e.E2ETraceManagerImpl;
import com.sap.smp.client.supportability.log.ClientLogManagerImpl;
import com.sap.smp.client.supportability.log.file.FileLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The supportability jobs as an app runs them through {@code Supportability.getInstance()}.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportabilityTest {

	/**
	 * The Robolectric application of the current test, set again in freshStart because each test
	 * gets a new one.
	 */
	private Context app;
	/**
	 * The same instance in every test, which is why freshStart clears its fields instead of
	 * relying on a new test object.
	 */
	private final Supportability sup = Supportability.getInstance();

	/** An app's own managers, named in the properties file. */
	public static class AppLogManager extends ClientLogManagerImpl {
	}

	/**
	 * Empty subclass, so the properties test can tell by instanceof that the trace manager was
	 * built from the configured class name.
	 */
	public static class AppTraceManager extends E2ETraceManagerImpl {
	}

	/** Stands in for the HTTP uploader: reads the payload and answers with the given status. */
	static class TestUploader implements Uploader {
		/**
		 * The HTTP status every send reports back, which decides whether the manager sees success
		 * or failure.
		 */
		final int status;
		/**
		 * Headers and decoded payload of the last send, kept so tests can assert on what was
		 * uploaded.
		 */
		Map<String, String> headers;
		String body;

		TestUploader(int status) {
			this.status = status;
		}

		/**
		 * Runs synchronously: the payload is read in full and the listener is called before send
		 * returns, so a test can assert right after the upload call.
		 */
		@Override
		public void send(Map<String, String> headers, PayloadProvider provider, UploaderListener listener) {
			this.headers = headers;
			try (InputStream in = provider.providePayload()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				body = out.toString("UTF-8");
			} catch (Exception e) {
				// A failed payload read fails the test at once instead of reaching the listener.
				throw new IllegalStateException(e);
			}
			// The result carries only the status and a null hint, so the hint texts the tests
			// check for 401 and 500 come from the managers, derived from the status.
			listener.onFinished(false, new UploadResult() {
				public Integer getResponseStatusCode() {
					return status;
				}

				public String getHint() {
					return null;
				}
			});
		}
	}

	/**
	 * One instance can be reused across uploads; success then stays true once set, and failure
	 * keeps the latest failed result.
	 */
	static class Outcome implements UploadListener {
		boolean success;
		UploadResult failure;

		public void onUploadSuccess() {
			success = true;
		}

		public void onUploadFailure(UploadResult result) {
			failure = result;
		}
	}

	/**
	 * Each test is a fresh app start: Robolectric gives each test a new application and files
	 * directory, while the facade and the file logger are process-wide singletons.
	 */
	@Before
	public void freshStart() throws Exception {
		// Taken first because the reset and every helper below work on this test's application.
		app = RuntimeEnvironment.getApplication();
		// Static fields are skipped, so only state carried by the sup instance is cleared.
		for (Field f : Supportability.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				// AtomicBoolean flags are cleared in place rather than replaced, boolean fields
				// become false, and other fields become null, so a test starts without the
				// previous test's state.
				if (f.getType() == AtomicBoolean.class) {
					((AtomicBoolean) f.get(sup)).set(false);
				} else {
					f.set(sup, f.getType() == boolean.class ? (Object) false : null);
				}
			}
		}
		// One test sets another file name through properties, so the static name and size go back
		// to the defaults; the callback's current file is dropped so it does not point into the
		// previous test's files directory.
		FileLogger fl = FileLogger.getInstance();
		set(FileLogger.class, null, "fileName", FileLogger.FILE_NAME_DEF);
		set(FileLogger.class, null, "fileSize", FileLogger.FILE_SIZE_MAX_DEF);
		Object callback = get(fl, "fileLoggerCallback");
		set(callback.getClass(), callback, "currLogFile", null);
	}

	/**
	 * Looks only at fields declared by the object's own class; a field inherited from a superclass
	 * is not found and NoSuchFieldException is thrown.
	 */
	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Takes the class separately from the object so static fields can be set by passing a null
	 * object.
	 */
	private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Waits until the file logger's thread has written every queued entry. */
	private static void written() throws Exception {
		// The loop treats 250 free permits as an empty queue and stops there, or after 500 rounds
		// of 10 ms (about five seconds); on timeout it returns without error.
		Semaphore queue = (Semaphore) get(FileLogger.getInstance(), "semaphore");
		for (int i = 0; i < 500 && queue.availablePermits() < 250; i++) {
			Thread.sleep(10);
		}
	}

	/** The entries read back for one component (all when null), once the file logger is done. */
	private List<ClientLogEntry> entries(String component, ClientLogLevel level) throws Exception {
		written();
		// A null component iterates every logger's entries at the level, otherwise only those of
		// the named component.
		ClientLogManager m = sup.getClientLogManager(app);
		Iterator<ClientLogEntry> it = component == null ? m.iterateLogEntries(level)
				: m.iterateLogEntriesForLogger(component, level);
		List<ClientLogEntry> list = new ArrayList<ClientLogEntry>();
		it.forEachRemaining(list::add);
		return list;
	}

	private List<String> logged(String component, ClientLogLevel level) throws Exception {
		List<String> list = new ArrayList<String>();
		for (ClientLogEntry e : entries(component, level)) {
			list.add(e.getMessage());
		}
		return list;
	}

	/** A started transaction with one step holding one ended request. */
	private E2ETraceTransaction tracedTransaction(E2ETraceManager tm, String name) {
		// The request goes through the facade's current trace, which is the step just started on
		// tx, as endToEndTraceTransaction asserts.
		E2ETraceTransaction tx = tm.startTransaction(name);
		tx.startStep();
		sup.getE2ETrace().startRequest().endRequest();
		return tx;
	}

	private static List<String> consoleLines(String tag) {
		List<String> list = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			list.add(item.msg);
		}
		return list;
	}

	/** A context whose assets hold the given sap-supportability.properties. */
	private Context withProperties(String properties) throws Exception {
		// Writes a one-entry zip whose assets folder holds the properties file and points a new
		// AssetManager at it, so the properties resolve without packaging a real asset.
		File apk = new File(app.getCacheDir(), "assets.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/sap-supportability.properties"));
			zip.write(properties.getBytes("UTF-8"));
		}
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// getApplicationContext returns the wrapper itself, so code that switches to the
		// application context still sees these assets instead of the bare application's.
		return new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}

			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
	}

	@Test
	public void loggerWritesEachLevelToFileAndConsole() throws Exception {
		ClientLogger log = sup.getClientLogger(app, "app.ui");
		assertEquals(ClientLogLevel.ERROR, log.getLogLevel());
		// At the default level ERROR only the fatal and error calls are kept; warning, info and
		// debug are dropped.
		log.logFatal("f");
		log.logError("e", new IllegalStateException("boom"));
		log.logWarning("w");
		log.logInfo("i");
		log.logDebug("d");
		assertEquals(List.of("f", "e"), logged("app.ui", ClientLogLevel.ALL));
		// The default destination is the file application.log in the app's files directory, and by
		// default nothing is written to the console.
		assertTrue(new File(app.getFilesDir(), "application.log").isFile());
		assertTrue(consoleLines("app.ui").isEmpty());

		// With the console as the only destination for this component, later entries appear on the
		// console and stay out of the file.
		sup.getClientLogManager(app).setLogDestination(EnumSet.of(ClientLogDestination.CONSOLE), "app.ui");
		log.logError("console only");
		assertEquals(List.of("console only"), consoleLines("app.ui"));
		assertFalse(logged(null, ClientLogLevel.ALL).contains("console only"));
	}

	@Test
	public void levelAndDestinationForAllOrOne() throws Exception {
		ClientLogManager m = sup.getClientLogManager(app);
		ClientLogger a = sup.getClientLogger(app, "a");
		ClientLogger b = sup.getClientLogger(app, "b");
		// Manager-wide settings come first, then per-component overrides: a gets DEBUG, and b gets
		// console only while keeping the WARNING level.
		m.setLogLevel(ClientLogLevel.WARNING);
		m.setLogDestination(EnumSet.of(ClientLogDestination.FILESYSTEM, ClientLogDestination.CONSOLE));
		m.setLogLevel(ClientLogLevel.DEBUG, "a");
		m.setLogDestination(EnumSet.of(ClientLogDestination.CONSOLE), "b");
		a.logDebug("a1");
		// b0 is INFO, below b's WARNING level, so it is dropped; b1 goes to the console only.
		b.logInfo("b0");
		b.logWarning("b1");
		assertEquals(List.of("a1"), consoleLines("a"));
		assertEquals(List.of("b1"), consoleLines("b"));
		assertEquals(List.of("a1"), logged("a", ClientLogLevel.ALL));
		assertFalse(logged(null, ClientLogLevel.ALL).contains("b1"));
		// A logger created after the manager-wide calls takes their WARNING level and their file
		// and console destinations.
		ClientLogger c = sup.getClientLogger(app, "c");
		assertEquals(ClientLogLevel.WARNING, c.getLogLevel());
		assertTrue(c.isDestinationSet(ClientLogDestination.CONSOLE));

		// NONE silences a even for fatal, so the console still holds only a1.
		m.setLogLevel(ClientLogLevel.NONE, "a");
		a.logFatal("a2");
		assertEquals(List.of("a1"), consoleLines("a"));
	}

	@Test
	public void readEntriesBack() throws Exception {
		ClientLogManager m = sup.getClientLogManager(app);
		ClientLogger a = sup.getClientLogger(app, "a");
		m.setLogLevel(ClientLogLevel.DEBUG, "a");
		a.logError("a-err");
		a.logFatal("a-fatal");
		a.logInfo("a-info");
		sup.getClientLogger(app, "b").logError("b#err");
		assertEquals(List.of("a-err", "a-fatal", "a-info"), logged("a", ClientLogLevel.ALL));
		assertEquals(List.of("a-fatal"), logged("a", ClientLogLevel.FATAL));
		// Reading at ERROR also returns the fatal entry, so the filter keeps entries at that level
		// or more severe, in writing order across components.
		assertEquals(List.of("a-err", "a-fatal", "b#err"), logged(null, ClientLogLevel.ERROR));
		assertEquals(1, m.getLogEntriesForLogger("b", ClientLogLevel.ALL).size());
		assertTrue(m.getLogEntriesForLogger("unknown", ClientLogLevel.ALL).isEmpty());

		// In raw data the fields are separated by '#', and a '#' inside a message is written as
		// '?', which is why b#err appears as b?err.
		String raw = new String(m.getRawLogData(), "UTF-8");
		assertTrue(raw, raw.contains("#ERROR#b#") && raw.contains("#b?err#"));
		List<String> rawLines = new ArrayList<String>();
		m.iterateRawLogData().forEachRemaining(rawLines::add);
		// Joining the iterated lines with nothing between them gives the same text as
		// getRawLogData, so each line keeps its own line break.
		assertEquals(raw, String.join("", rawLines));
	}

	@Test
	public void uploadClientLogs() throws Exception {
		sup.getClientLogger(app, "a").logError("to upload");
		// Waits so the entry is in the file before the upload reads it.
		written();
		TestUploader uploader = new TestUploader(201);
		Outcome outcome = new Outcome();
		sup.getClientLogManager(app).uploadClientLogs(uploader, outcome);
		assertTrue(outcome.success);
		assertEquals("multipart/form-data", uploader.headers.get("Content-Type"));
		assertTrue(uploader.body, uploader.body.contains("#ERROR#a#") && uploader.body.contains("#to upload"));
		// A successful upload removes the uploaded entries from the log.
		assertEquals(List.of(), logged(null, ClientLogLevel.ALL));
	}

	@Test
	public void wipeLogs() throws Exception {
		sup.getClientLogger(app, "a").logError("gone");
		written();
		CountDownLatch done = new CountDownLatch(1);
		// wipeClientLogs returns true and reports completion through the callback, which may come
		// later, hence the latch with a five-second limit.
		assertTrue(sup.getClientLogManager(app).wipeClientLogs(done::countDown));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of(), logged(null, ClientLogLevel.ALL));
	}

	@Test
	public void rootContextAndCorrelationId() throws Exception {
		ClientLogManager m = sup.getClientLogManager(app);
		ClientLogger log = sup.getClientLogger(app, "a");
		// Setting a root context id raises the logger to DEBUG and produces a correlation id of 32
		// lowercase hex digits; clearing it returns the logger to ERROR.
		m.setRootContextId("rc-1");
		String correlation = m.getSMPCorrelationId();
		assertTrue(correlation.matches("[0-9a-f]{32}"));
		assertEquals(ClientLogLevel.DEBUG, log.getLogLevel());
		log.logDebug("in context");
		m.setRootContextId(null);
		assertEquals(ClientLogLevel.ERROR, log.getLogLevel());
		log.logError("outside");
		List<ClientLogEntry> logged = entries("a", ClientLogLevel.ALL);
		// The entry written inside the context stores the root context id and correlation id,
		// while the one written after clearing has no root context.
		assertEquals("rc-1", logged.get(0).getRootContextId());
		assertEquals(correlation, logged.get(0).getCorrelationId());
		assertNull(logged.get(1).getRootContextId());
		m.setLogLevel(ClientLogLevel.WARNING);
		// After a manager-wide level change, the correlation id no longer matches the one stored
		// with the entry written outside the context.
		assertNotEquals(m.getSMPCorrelationId(), logged.get(1).getCorrelationId());
	}

	@Test
	public void endToEndTraceTransaction() throws Exception {
		E2ETraceManager tm = sup.getE2ETraceManager(app);
		tm.setE2ETraceLevel(E2ETraceLevel.HIGH);
		assertEquals(E2ETraceLevel.HIGH, tm.getE2ETraceLevel());
		E2ETraceTransaction tx = tm.startTransaction("Login");
		E2ETraceStep step = tx.startStep();
		// startStep makes the step the facade's current trace and the transaction the manager's
		// active one.
		assertSame(step, sup.getE2ETrace());
		assertSame(tx, tm.getActiveTransaction());
		sup.getClientLogger(app, "a").logDebug("traced");
		// An entry logged while the transaction runs carries the transaction's root context id, 32
		// hex digits.
		String rootContext = entries("a", ClientLogLevel.ALL).get(0).getRootContextId();
		assertTrue(rootContext.matches("[0-9a-f]{32}"));

		E2ETraceRequest request = sup.getE2ETrace().startRequest();
		// For this first request of the first step, the header is the root context id followed by
		// "-1-1".
		assertEquals(rootContext + "-1-1", request.getCorrelationIDHttpHeader());
		String passport = request.getPassportHttpHeader();
		// The passport header holds the upper-cased root context after the fixed marker 00000D9F
		// and ends with the upper-cased transaction id.
		assertTrue(passport, passport.contains("00000D9F" + rootContext.toUpperCase()));
		assertTrue(passport.endsWith(request.getTransactionID().toUpperCase()));
		assertEquals(request.getTransactionID(), request.getTraceInfo().getTransactionID());
		assertEquals(List.of(request), step.getRequests());
		// Ending the transaction also ends its open step and request, and entries logged
		// afterwards carry no root context.
		tm.endTransaction(tx);
		assertEquals(E2ETraceStep.StepStatus.Ended, step.getStatus());
		assertEquals(E2ETraceRequest.RequestStatus.Ended, request.getStatus());
		sup.getClientLogger(app, "a").logError("after");
		assertNull(entries("a", ClientLogLevel.ALL).get(1).getRootContextId());
	}

	@Test
	public void traceRequestByHand() throws Exception {
		E2ETraceTransaction tx = sup.getE2ETraceManager(app).startTransaction("Manual");
		tx.startStep();
		E2ETraceRequest r = sup.getE2ETrace().startRequest();
		// The request is moved through each phase by hand: sending, sent, receiving, received,
		// then ended.
		r.setRequestLine("GET /odata/Items HTTP/1.1");
		r.markSending();
		r.setByteCountSent(10);
		r.markSent();
		r.markReceiving();
		r.setReturnCode("200");
		r.setByteCountReceived(42);
		r.setResponseHeaders(Map.of("Content-Type", "application/json"));
		r.markReceived();
		r.endRequest();
		// A return code set after endRequest does not reach the BTX, which still shows 200.
		r.setReturnCode("500");
		String btx = tx.getBTX();
		// The BTX holds the request line, return code, byte counts, response headers and timing
		// elements taken from the marks.
		for (String part : new String[] { "<requestLine>GET /odata/Items HTTP/1.1</requestLine>",
				"<returnCode>200</returnCode>", "<sent>10</sent>", "<rcvd>42</rcvd>", "Content-Type: application/json",
				"<firstByteSent>", "<lastByteReceived>", "<duration>" }) {
			assertTrue(part, btx.contains(part));
		}
	}

	@Test
	public void transactionAsBtxXml() throws Exception {
		E2ETraceTransaction tx = tracedTransaction(sup.getE2ETraceManager(app), "Checkout");
		// This second step gets no request, and the BTX holds only one TransactionStep, so the
		// empty step is not written.
		tx.startStep();
		// getBTX also ends the transaction, after which startStep returns null.
		String btx = tx.getBTX();
		assertEquals(E2ETraceTransaction.TransactionStatus.Ended, tx.getStatus());
		assertTrue(btx.startsWith("<?xml"));
		assertTrue(btx, btx.contains("<BusinessTransaction") && btx.contains("name=\"Checkout\""));
		assertTrue(btx.contains("SMPClientSDK 3.16.17 Android"));
		assertEquals(1, btx.split("<TransactionStep ").length - 1);
		assertNull(tx.startStep());
	}

	@Test
	public void uploadBtx() throws Exception {
		E2ETraceManager tm = sup.getE2ETraceManager(app);
		tracedTransaction(tm, "Upload");
		TestUploader uploader = new TestUploader(201);
		Outcome outcome = new Outcome();
		// After a successful upload no transaction is active and no BTX.xml is left in the files
		// directory.
		tm.uploadBTX(uploader, outcome);
		assertTrue(outcome.success);
		assertEquals("multipart/form-data", uploader.headers.get("Content-Type"));
		assertTrue(uploader.body.contains("name=\"Upload\""));
		assertNull(tm.getActiveTransaction());
		assertFalse(new File(app.getFilesDir(), "BTX.xml").exists());
	}

	@Test
	public void propertiesNameManagersAndLogFile() throws Exception {
		// The properties name both manager classes by full class name and set file_name, so the
		// managers are built from those classes and entries go to trace.log instead of
		// application.log.
		Context ctx = withProperties("clientLogManager=" + AppLogManager.class.getName() + "\ne2eTraceManager="
				+ AppTraceManager.class.getName() + "\nfile_name=trace.log\n");
		assertTrue(sup.getClientLogManager(ctx) instanceof AppLogManager);
		assertTrue(sup.getE2ETraceManager(ctx) instanceof AppTraceManager);
		sup.getClientLogger(ctx, "a").logError("custom file");
		written();
		assertTrue(new File(app.getFilesDir(), "trace.log").length() > 0);
		assertFalse(new File(app.getFilesDir(), "application.log").exists());
	}

	@Test
	public void uploadBtxAfterAFailedWriteRunsAgain() throws Exception {
		final AtomicBoolean diskFull = new AtomicBoolean(true);
		Context ctx = new ContextWrapper(app) {
			@Override
			public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
				// Only the first openFileOutput call fails; later calls succeed.
				if (diskFull.getAndSet(false)) {
					throw new FileNotFoundException("disk full");
				}
				return super.openFileOutput(name, mode);
			}

			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
		E2ETraceManager tm = sup.getE2ETraceManager(ctx);
		tracedTransaction(tm, "Retry");
		Outcome outcome = new Outcome();
		try {
			// The first upload cannot write and throws E2ETraceException; the second call on the
			// same manager succeeds, so a failed write does not block later uploads.
			tm.uploadBTX(new TestUploader(201), outcome);
			fail();
		} catch (E2ETraceException e) {
			assertEquals("Failed to persist BTX", e.getMessage());
		}
		tm.uploadBTX(new TestUploader(201), outcome);
		assertTrue(outcome.success);
	}

	@Test
	public void authorizationIsMaskedInTheTraceOnly() throws Exception {
		E2ETraceTransaction tx = sup.getE2ETraceManager(app).startTransaction("Auth");
		tx.startStep();
		E2ETraceRequest r = sup.getE2ETrace().startRequest();
		// The caller's own map keeps the real credential; only what goes into the BTX is masked.
		Map<String, String> headers = new HashMap<String, String>(Map.of("Authorization", "Basic dXNlcjpwdw=="));
		r.setRequestLine("GET / HTTP/1.1");
		r.setRequestHeaders(headers);
		assertEquals("Basic dXNlcjpwdw==", headers.get("Authorization"));
		r.endRequest();
		E2ETraceRequest mapped = sup.getE2ETrace().startRequest();
		mapped.setRequestLine("GET /a HTTP/1.1");
		// Masking matches the header name in any case and applies both to map headers and to
		// headers given as one text block.
		mapped.setRequestHeaders(new HashMap<String, String>(Map.of("authorization", "Bearer bWFw")));
		mapped.endRequest();
		E2ETraceRequest text = sup.getE2ETrace().startRequest();
		text.setRequestLine("GET /b HTTP/1.1");
		text.setRequestHeaders("A: 1\nAUTHORIZATION: Digest dGV4dA==");
		String btx = tx.getBTX();
		// In the BTX the header name is written as Authorization, the scheme word stays, and the
		// credential is replaced by ***.
		assertTrue(btx.contains("Authorization: Basic ") && !btx.contains("dXNlcjpwdw=="));
		assertTrue(btx.contains("Authorization: Digest ***") && !btx.contains("bWFw") && !btx.contains("dGV4dA=="));
	}

	@Test
	public void rawRecordTimeCarriesMilliseconds() throws Exception {
		sup.getClientLogger(app, "a").logError("when");
		ClientLogEntry entry = entries("a", ClientLogLevel.ALL).get(0);
		// The raw record time is hours, minutes, seconds and milliseconds joined by colons,
		// followed by the '#' separator.
		String time = new java.text.SimpleDateFormat("HH:mm:ss:SSS").format(entry.getDate());
		assertTrue(new String(sup.getClientLogManager(app).getRawLogData(), "UTF-8").contains(time + "#"));
	}

	@Test
	public void failedUploadsKeepWhatWasNotTaken() throws Exception {
		sup.getClientLogger(app, "a").logError("kept");
		written();
		Outcome outcome = new Outcome();
		// A 401 answer becomes a failure with the hint "Authentication failure", and the entry
		// stays for a later upload.
		sup.getClientLogManager(app).uploadClientLogs(new TestUploader(401), outcome);
		assertEquals(Integer.valueOf(401), outcome.failure.getResponseStatusCode());
		assertEquals("Authentication failure", outcome.failure.getHint());
		assertEquals(List.of("kept"), logged("a", ClientLogLevel.ALL));

		E2ETraceManager tm = sup.getE2ETraceManager(app);
		tracedTransaction(tm, "Later");
		// A 500 answer gives "Unexpected server status received" and still ends the transaction;
		// the next successful upload then sends the stored BTX, even though no transaction is
		// active.
		tm.uploadBTX(new TestUploader(500), outcome);
		assertEquals("Unexpected server status received", outcome.failure.getHint());
		assertNull(tm.getActiveTransaction());
		TestUploader again = new TestUploader(201);
		tm.uploadBTX(again, outcome);
		assertTrue(outcome.success && again.body.contains("name=\"Later\""));
	}
}
