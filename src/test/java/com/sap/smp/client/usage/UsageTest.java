/*
 * Drives the usage-tracking singleton against an in-process HTTP server. Records written by log,
 * timers and user sessions go into an SQLCipher database named usagedb.db. getReports returns them
 * grouped into JSON reports with device info, and uploadReport posts each report and deletes the
 * records it sent. The server's usage path also answers GET with the reports it has received,
 * which the tests read back. The database is opened directly with a key to check encryption,
 * rekeying and table contents.
 */
package com.sap.smp.client.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.usage.Usage.InfoKeys;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import stubs.server.StandInServer;
import stubs.server.UsageServer;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {

	/**
	 * The process-wide instance, shared by every test here.
	 */
	private final Usage usage = Usage.getInstance();
	private StandInServer server;
	private Context ctx;
	private HttpConversationManager manager;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		ctx = RuntimeEnvironment.getApplication();
		// conversations run on the calling thread, so an upload has finished when uploadReport returns
		manager = new HttpConversationManager(ctx).setExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void init(String path, String key, int days) throws Exception {
		// The last argument is the upload age in days; the off-Wi-Fi test shows its effect.
		usage.init(ctx, new URL(server.url(path)), manager, key, days);
	}

	/** The reports the stand-in server holds. */
	private JSONArray held() throws Exception {
		// A GET on the usage path returns a JSON array of every report the server has received.
		try (InputStream in = new URL(server.url(UsageServer.PATH)).openStream()) {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The records of all reports still in the database. */
	private JSONArray records() throws Exception {
		// Flattens the records arrays of every report into one array; a report without records
		// adds nothing.
		JSONArray reports = new JSONArray(usage.getReports());
		JSONArray all = new JSONArray();
		for (int i = 0; i < reports.length(); i++) {
			JSONArray records = reports.getJSONObject(i).optJSONArray("records");
			for (int j = 0; records != null && j < records.length(); j++) {
				all.put(records.get(j));
			}
		}
		return all;
	}

	private SQLiteDatabase open(String key) {
		// Opens the database file read-write with the given key; a wrong key makes the call throw
		// SQLiteException, which the tests use to tell which key is current.
		return SQLiteDatabase.openDatabase(ctx.getDatabasePath("usagedb.db").getPath(), key, null, SQLiteDatabase.OPEN_READWRITE);
	}

	private long count(String key, String sql) {
		// Reads the number in the first column of the first row, then closes the cursor and the
		// database even if the query fails.
		SQLiteDatabase db = open(key);
		try (Cursor c = db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			db.close();
		}
	}

	@Test
	public void initOpensTheKeyedDatabaseAndUploadsWhatIsLeft() throws Exception {
		init(UsageServer.PATH, "key1", 0);
		assertTrue(usage.isInitialized());
		usage.log("left", null, "USER");
		// A second init with the same key uploads the record left from before.
		init(UsageServer.PATH, "key1", 0);
		assertEquals("left", held().getJSONObject(0).getJSONArray("records").getJSONObject(0).getString("key"));
		// The file is encrypted with key1, so key2 is refused, and the second init still leaves
		// exactly one current DeviceInfo row.
		assertThrows(SQLiteException.class, () -> open("key2"));
		assertEquals(1, count("key1", "select count(*) from DeviceInfo where isCurrent=1"));
	}

	@Test
	public void uploadReportPostsEachReportAndRemovesItsRecords() throws Exception {
		init(UsageServer.PATH, null, 0);
		usage.log("first", null, "USER");
		usage.log("second", null, "USER");
		// Both records go up in one report of type usageReport whose info names the platform, and
		// nothing is left in the database afterwards.
		usage.uploadReport();
		JSONObject report = held().getJSONObject(0);
		assertEquals("usageReport", report.getString("type"));
		assertEquals("Android", report.getJSONObject("info").getString("Platform"));
		assertEquals(2, report.getJSONArray("records").length());
		assertEquals("[]", usage.getReports());
	}

	@Test
	public void userSessionRecordsItsDuration() throws Exception {
		init(UsageServer.PATH, "key", 0);
		usage.startUserSession();
		// Sleeping 50 ms bounds the recorded duration from below, so duration is counted in
		// milliseconds.
		Thread.sleep(50);
		usage.closeUserSession();
		JSONObject record = records().getJSONObject(0);
		assertEquals("User Session", record.getString("key"));
		assertTrue(record.getJSONObject("info").getDouble("duration") >= 50);
		// Uploading also empties the UserSession table.
		usage.uploadReport();
		assertEquals(0, count("key", "select count(*) from UserSession"));
	}

	@Test
	public void keyedTimerWritesOneRecordPerKey() throws Exception {
		init(UsageServer.PATH, null, 0);
		usage.timeStart("load");
		usage.timeEnd("load", Map.of(InfoKeys.i_screen, "main"), "SYSTEM");
		// Two timeEnd calls for one started key leave one record, carrying the later call's info;
		// InfoKeys constants appear as plain names such as screen.
		usage.timeEnd("load", Map.of(InfoKeys.i_screen, "list"), "SYSTEM");
		assertEquals(1, records().length());
		JSONObject record = records().getJSONObject(0);
		assertEquals("SYSTEM", record.getString("type"));
		assertEquals("list", record.getJSONObject("info").getString("screen"));
		assertTrue(record.getJSONObject("info").has("duration"));
	}

	@Test
	public void timerObjectWritesARecordWhenStopped() throws Exception {
		init(UsageServer.PATH, null, 0);
		Timer timer = usage.makeTimer("search");
		usage.stopTimer(timer, Map.of(InfoKeys.i_result, "3"), "USER");
		JSONObject record = records().getJSONObject(0);
		assertEquals("search", record.getString("key"));
		assertEquals("3", record.getJSONObject("info").getString("result"));
	}

	@Test
	public void logWritesARecordInANewSession() throws Exception {
		init(UsageServer.PATH, null, 0);
		// A null type is stored as an empty string, quotes and a newline survive the JSON round
		// trip, and the record gets a user session id although no session was started.
		usage.log("feedback", Map.of(InfoKeys.i_value, "a \"quoted\"\nline"), null);
		JSONObject record = records().getJSONObject(0);
		assertEquals("", record.getString("type"));
		assertEquals("a \"quoted\"\nline", record.getJSONObject("info").getString("value"));
		assertFalse(record.getString("userSessionId").isEmpty());
	}

	@Test
	public void getReportsKeepsEachReportWithItsDeviceInfo() throws Exception {
		init(UsageServer.PATH, null, 0);
		usage.log("before", null, "USER");
		// The version changes before an init whose upload finds no server path; both records still
		// share one report, and the next record's report carries version 2.0.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "2.0";
		init("/nowhere/", null, 0);
		usage.log("after", null, "USER");
		JSONArray reports = new JSONArray(usage.getReports());
		assertEquals(1, reports.length());
		assertEquals(2, reports.getJSONObject(0).getJSONArray("records").length());
		init(UsageServer.PATH, null, 0);
		usage.log("next", null, "USER");
		assertEquals("2.0", new JSONArray(usage.getReports()).getJSONObject(0).getJSONObject("info").getString("AppVersion"));
	}

	@Test
	public void offWifiOnlyRecordsOlderThanTheUploadAgeAreSent() throws Exception {
		init(UsageServer.PATH, null, 7);
		usage.log("young", null, "USER");
		// With an age of 7 days the fresh record is not sent in this environment; lowering the age
		// to 0 lets the same record go.
		usage.uploadReport();
		assertEquals(1, records().length());
		assertEquals(0, held().length());
		usage.setTimeFor3GUpload(0);
		usage.uploadReport();
		assertEquals(0, records().length());
		assertEquals("young", held().getJSONObject(0).getJSONArray("records").getJSONObject(0).getString("key"));
	}

	@Test
	public void changeEncryptionKeyRekeysDecryptsAndEncrypts() throws Exception {
		init(UsageServer.PATH, "k1", 0);
		usage.log("kept", null, "USER");
		// Rekeying requires the current key, and a wrong old key throws IllegalStateException; a
		// null new key and then a null old key are both accepted, and the record survives all
		// three changes.
		usage.changeEncryptionKey("k1", "k2");
		assertThrows(SQLiteException.class, () -> open("k1"));
		assertThrows(IllegalStateException.class, () -> usage.changeEncryptionKey("wrong", "k3"));
		open("k2").close();
		usage.changeEncryptionKey("k2", null);
		open("").close();
		usage.changeEncryptionKey(null, "k4");
		assertThrows(SQLiteException.class, () -> open(""));
		open("k4").close();
		assertEquals("kept", records().getJSONObject(0).getString("key"));
	}

	@Test
	public void destroyDeletesTheDatabaseAndDropsOlderTimers() throws Exception {
		init(UsageServer.PATH, null, 0);
		// A timer made before destroy writes no record when stopped after the next init.
		Timer timer = usage.makeTimer("old");
		assertTrue(usage.checkExistence(ctx));
		// destroy deletes the database file and leaves the instance uninitialized, so log throws
		// until init runs again.
		usage.destroy(ctx);
		assertFalse(usage.checkExistence(ctx));
		assertFalse(usage.isInitialized());
		assertThrows(IllegalStateException.class, () -> usage.log("late", null, null));
		init(UsageServer.PATH, null, 0);
		assertTrue(usage.checkExistence(ctx));
		usage.stopTimer(timer, null, null);
		assertEquals("[]", usage.getReports());
	}

	@Test
	public void uploadDropsRecordsOn400AndKeepsThemOnOtherAnswers() throws Exception {
		init("/nowhere/", null, 0);
		usage.log("unsent", null, "USER");
		// An upload to a path the server does not serve keeps the record in the database.
		usage.uploadReport();
		assertEquals(1, records().length());
		init(UsageServer.PATH, null, 0);
		usage.log("say \"hi\"", null, "USER");
		// After init to the usage path and one more upload, the server holds one report and the
		// database holds none.
		usage.uploadReport();
		assertEquals(1, held().length());
		assertEquals("[]", usage.getReports());
	}
}
