/*
 * Runs the REST client classes against a local HTTP server started fresh for each test. Each test
 * builds one ClientConnection pointed at that server and shares it between a UserManager for
 * registration and an AppSettings for settings, bundles and endpoints. Tests register first
 * wherever a later call needs the application connection id. Server-side expectations such as
 * captchas, bundles, captured headers and uploaded traces are set and read through
 * RegistrationPart, keyed by the test's app id.
 */
package com.sap.smp.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferences;
import com.sap.mobile.lib.sdmconnectivity.SDMRequestManager;
import com.sap.mobile.lib.supportability.SDMLogger;
import com.sybase.persistence.DataVault;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.RegistrationPart;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

	/**
	 * Static counter, so every test in the run gets its own app id and RegistrationPart's per-app
	 * state from one test never shows up in another.
	 */
	private static int apps;

	private StandInServer server;
	private String appId;
	private ClientConnection connection;
	private UserManager users;
	private AppSettings settings;

	@Before
	public void setUp() throws Exception {
		// The port is never fixed here; later code reads it back through server.port() and
		// server.url().
		server = StandInServer.start(0);
		appId = "com.example.app" + (++apps);
		connection = new ClientConnection(RuntimeEnvironment.getApplication(), appId, "default", "SSO",
				new SDMRequestManager(new SDMLogger(), new SDMPreferences()));
		// Points every client at the server root; the relay test below replaces this profile.
		connection.setConnectionProfile(server.url(""));
		users = new UserManager(connection);
		settings = new AppSettings(connection);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void connectionProfileThroughRelaySendsRouteHeaders() throws Exception {
		// Relay form: host and port come from the server, and "rs" and "farm1" become path
		// segments, giving the /rs/farm1 host checked on the next line.
		connection.setConnectionProfile(true, "localhost", String.valueOf(server.port()), "rs", "farm1");
		assertEquals(server.url("/rs/farm1"), connection.getServerHost());
		assertTrue(users.registerUser(true));
		assertEquals("default", RegistrationPart.lastHeaders(appId).getFirst("X-SUP-Domain"));
		assertEquals("SSO", RegistrationPart.lastHeaders(appId).getFirst("X-SUP-SC"));
		// Called only to send a request after registration; the result is ignored and just the
		// APPCID header it carried is checked.
		settings.getConfigPropertyMap();
		assertEquals(users.getApplicationConnectionId(), RegistrationPart.lastHeaders(appId).getFirst("X-SUP-APPCID"));
	}

	@Test
	public void registerUserSynchronously() throws Exception {
		assertFalse(users.isUserRegistered());
		assertTrue(users.registerUser(true));
		assertTrue(users.isUserRegistered());
		// The server hands out a 32-character connection id.
		assertEquals(32, users.getApplicationConnectionId().length());
	}

	@Test
	public void registerUserAsynchronouslyWithCaptcha() throws Exception {
		RegistrationPart.requireCaptcha(appId);
		// Without this listener the captcha case fails, as captchaWithoutListenerFails shows.
		users.setCaptchaChallengeListener(RegistrationPart::answer);
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<SMPClientListeners.ISMPUserRegistrationListener.State> result = new AtomicReference<>();
		users.setUserRegistrationListener((state, conn, code, message) -> {
			result.set(state);
			done.countDown();
		});
		// With false, true only means the request was started; the outcome arrives on the
		// listener, and the latch waits at most 20 seconds for it.
		assertTrue(users.registerUser(false));
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(SMPClientListeners.ISMPUserRegistrationListener.State.SUCCESS, result.get());
		assertTrue(users.isUserRegistered());
	}

	@Test
	public void captchaWithoutListenerFails() {
		RegistrationPart.requireCaptcha(appId);
		try {
			users.registerUser(true);
			fail();
		} catch (SMPException e) {
			assertEquals(SMPException.CAPTCHA_LISTENER_NULL, e.getErrorCode());
		}
		// A failed registration must leave the user unregistered.
		assertFalse(users.isUserRegistered());
	}

	@Test
	public void deleteUserRemovesConnection() throws Exception {
		users.registerUser(true);
		users.deleteUser();
		assertFalse(users.isUserRegistered());
		try {
			settings.getConfigProperty("d:DeviceType");
			fail();
		} catch (SMPException e) {
			// Once the user is deleted, the server answers settings reads with 404, which is
			// passed on as the error code.
			assertEquals(404, e.getErrorCode());
		}
	}

	@Test
	public void readSettings() throws Exception {
		users.registerUser(true);
		assertEquals(users.getApplicationConnectionId(), settings.getConfigProperty("d:ApplicationConnectionId"));
		assertEquals("Android", settings.getConfigPropertyMap().get("d:DeviceType"));
		try {
			settings.getConfigProperty("d:NoSuchSetting");
			fail();
		} catch (SMPException e) {
			// An unknown setting gives EMPTY_RESPONSE_FROM_SERVER, not 404.
			assertEquals(SMPException.EMPTY_RESPONSE_FROM_SERVER, e.getErrorCode());
		}
	}

	@Test
	public void changeEditableSettings() throws Exception {
		users.registerUser(true);
		HashMap<String, String> map = settings.getConfigPropertyMap();
		// "&" and "<" check that values survive escaping both ways.
		map.put("d:CustomCustom1", "blue & <green>");
		map.put("d:ApnsAlerts", "true");
		settings.setConfigProperty(map);
		// A new AppSettings shows the value came back from the server and not from this instance.
		assertEquals("blue & <green>", new AppSettings(connection).getConfigProperty("d:CustomCustom1"));
		assertEquals("true", settings.getConfigProperty("d:ApnsAlerts"));
		map.put("d:CustomCustom1", "b");
		settings.setConfigProperty(map);
		assertEquals("b", settings.getConfigProperty("d:CustomCustom1"));

		// A map holding only a read-only field is refused as a whole.
		HashMap<String, String> readOnly = new HashMap<String, String>();
		readOnly.put("d:ApplicationConnectionId", "x");
		try {
			settings.setConfigProperty(readOnly);
			fail();
		} catch (SMPException e) {
			assertEquals(SMPException.UPDATE_SETTINGS_CONTAINS_READONLY_FIELDS, e.getErrorCode());
		}
	}

	@Test
	public void passwordPolicy() throws Exception {
		users.registerUser(true);
		DataVault.DVPasswordPolicy policy = settings.getPasswordPolicy();
		assertEquals(8, policy.getMinLength());
		assertEquals(5, policy.getRetryLimit());
		assertTrue(policy.getHasDigits());
		assertFalse(policy.getHasSpecial());
	}

	@Test
	public void pushAndApplicationEndpoints() throws Exception {
		users.registerUser(true);
		String id = users.getApplicationConnectionId();
		assertEquals(server.url("/Push") + "/" + id + "/", settings.getPushEndPoint());
		assertEquals(server.url("/" + appId + "/"), settings.getApplicationEndPoint());
	}

	@Test
	public void customizationBundle() throws Exception {
		// Includes 0 and 0xff bytes so that any text decoding of the body would change the array;
		// no registration is needed to fetch a bundle.
		byte[] bundle = { 'P', 'K', 3, 4, 0, (byte) 0xff };
		RegistrationPart.putBundle(appId, "theme.zip", bundle);
		assertArrayEquals(bundle, settings.getCustomizationResourceBundle("theme.zip"));
	}

	@Test
	public void missingBundleLeavesSettingsReadable() throws Exception {
		users.registerUser(true);
		try {
			settings.getCustomizationResourceBundle("missing.zip");
			fail();
		} catch (SMPException e) {
			assertEquals(404, e.getErrorCode());
		}
		// A 404 on a bundle must not break the settings calls that follow.
		assertEquals("Android", settings.getConfigProperty("d:DeviceType"));
	}

	@Test
	public void traceIsRecordedAndUploaded() throws Exception {
		// Stopping before any start gives E2E_NOT_STARTED.
		try {
			connection.stopTrace();
			fail();
		} catch (SMPException e) {
			assertEquals(SMPException.E2E_NOT_STARTED, e.getErrorCode());
		}
		connection.setTraceLevel(PropertyID.TrcLvl_HIGH);
		connection.startTrace();
		users.registerUser(true);
		// While tracing, requests carry a SAP-PASSPORT header.
		assertNotNull(RegistrationPart.lastHeaders(appId).getFirst("SAP-PASSPORT"));
		connection.stopTrace();
		connection.uploadTrace();
		List<String> traces = RegistrationPart.traces(appId);
		// One upload is recorded; it names the app and holds the request line of the registration
		// call.
		assertEquals(1, traces.size());
		assertTrue(traces.get(0).contains("name=\"" + appId + "\""));
		assertTrue(traces.get(0).contains("/Connections HTTP/1.1"));
	}
}
