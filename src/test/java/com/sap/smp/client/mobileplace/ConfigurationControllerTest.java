/*
 * Tests a controller that downloads configuration parameters over HTTPS from the lookup host named
 * by a system property, keyed by e-mail domain, app id and version. Class setup installs a default
 * socket factory that trusts the test TLS trust manager, points the property at the shared server
 * and stores one configuration document; teardown undoes both. Every download reports through a
 * Result listener whose latch is released by onSuccess or onError, so the test thread blocks until
 * the controller answers from whatever thread it uses. The dialog test drives the controller from
 * a HandlerThread of its own, and the failure test redirects the lookup property for a while,
 * restoring it in finally.
 */
package com.sap.smp.client.mobileplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Button;
import android.widget.EditText;

import com.sap.smp.client.android.R;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import stubs.server.ConfigurationPart;
import stubs.server.StandInServer;
import stubs.server.TestTls;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConfigurationControllerTest {
	/**
	 * Lists three auth entries in the order saml2, oauth2, basic; the expected visitor output in
	 * the first test follows this order, so reordering them changes that string.
	 */
	private static final String CONFIG = "{\"host\":\"relay.x.test\",\"port\":\"443\",\"protocol\":\"https\",\"relaypath\":\"/relay\",\"farmid\":\"farm1\",\"auth\":["
			+ "{\"type\":\"saml2.web.post\",\"config\":{\"saml2.web.post.authchallengeheader.name\":\"com.sap.cloud.security.login\","
			+ "\"saml2.web.post.finish.endpoint.uri\":\"/SAMLAuthLauncher\",\"saml2.web.post.logout.uri\":\"/logout\",\"saml2.web.post.finish.endpoint.redirectparam\":\"finishEndpointParam\"}},"
			+ "{\"type\":\"oauth2\",\"config\":{\"oauth2.authorizationEndpoint\":\"https://a.x.test/authorize\",\"oauth2.clientID\":\"c1\","
			+ "\"oauth2.grantType\":\"authorization_code\",\"oauth2.responseType\":\"code\",\"oauth2.scopes\":[\"read\",\"write\"],\"oauth2.tokenEndpoint\":\"https://a.x.test/token\"}},"
			+ "{\"type\":\"basic\",\"config\":{\"realm\":\"r\"}}]}";

	private static StandInServer server;
	/**
	 * Keeps the JVM default so stopServer can put it back; otherwise later test classes would
	 * still trust the test certificate.
	 */
	private static SSLSocketFactory platformFactory;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
		// the device trusts the lookup server's certificate
		platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Null key managers and a null SecureRandom make JSSE use its defaults, so only trust
		// checking is replaced; the new default covers every HttpsURLConnection opened afterwards,
		// the controller's included.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] { TestTls.trustManager() }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// A URL's authority is host plus port, which aims every controller at this server; it must
		// be set before any test downloads.
		System.setProperty(ConfigurationController.LOOKUP_HOST_PROPERTY, new URL(server.httpsUrl("/")).getAuthority());
		// Stored under app, version and domain, so version 2.0 or domain y.test find nothing and
		// get the server's error document.
		ConfigurationPart.store("app", "1.0", "x.test", CONFIG);
	}

	@AfterClass
	public static void stopServer() {
		// Clears the property before restoring the factory, so later classes see neither change.
		System.clearProperty(ConfigurationController.LOOKUP_HOST_PROPERTY);
		HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
		server.stop();
	}

	/** Records what the controller told the listener. */
	static class Result extends ConfigurationController.CompletionListener {
		/**
		 * A count of one: whichever of onSuccess or onError comes first releases await, while
		 * onStartDownloading only sets a flag.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Plain fields are enough because countDown happens-before a successful await returns, so
		 * the test thread sees what the callback wrote.
		 */
		boolean started;
		IConfigurationParameters params;
		Throwable error;

		@Override
		public void onStartDownloading() {
			started = true;
		}

		@Override
		public void onSuccess(IConfigurationParameters params) {
			this.params = params;
			done.countDown();
		}

		@Override
		public void onError(Throwable error) {
			this.error = error;
			done.countDown();
		}

		/**
		 * The 20-second bound turns a controller that never answers into a "no answer" failure
		 * instead of a hung test.
		 */
		Result await() throws InterruptedException {
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	/**
	 * Uses the application context and the overload that takes the e-mail directly, so no dialog
	 * appears.
	 */
	private static Result download(String email, String appId, String version) throws Exception {
		Result result = new Result();
		new ConfigurationController(RuntimeEnvironment.getApplication()).getConfigurationParameters(email, appId, version, result);
		return result.await();
	}

	@Test
	public void downloadsConfigurationForEmailDomain() throws Exception {
		Result result = download("someone@x.test", "app", "1.0");
		ValidConfigurationParameters valid = (ValidConfigurationParameters) result.params;
		assertTrue(result.started);
		assertEquals("relay.x.test 443 https /relay farm1", valid.getHost() + " " + valid.getPort() + " " + valid.getProtocol() + " "
				+ valid.getRelayPath() + " " + valid.getFarmId());
		final List<String> seen = new ArrayList<>();
		for (AuthConfig config : valid.getAuthConfigs()) {
			// accept calls the visit overload for the config's concrete class; the expected string
			// shows that basic falls to the GenericConfig branch with its config as JSON.
			seen.add(config.accept(new IConfigurationVisitor<String>() {
				public String visit(OAuth2Config c) {
					return "oauth2 " + c.getAuthorizationEndpont() + " " + c.getClientID() + " " + c.getGrantType() + " " + c.getScopes() + " " + c.getTokenEndpoint();
				}

				public String visit(Saml2Config c) {
					return "saml2 " + c.getAuthHeaderName() + " " + c.getFinishEndpointUri() + " " + c.getFinishEndpointRedirectParam();
				}

				public String visit(GenericConfig c) {
					return c.getAuthType() + " " + c.getConfigJSON();
				}
			}));
		}
		assertEquals("[saml2 com.sap.cloud.security.login /SAMLAuthLauncher finishEndpointParam, "
				+ "oauth2 https://a.x.test/authorize c1 authorization_code [read, write] https://a.x.test/token, basic {\"realm\":\"r\"}]", seen.toString());

		// another version of the app, or another e-mail domain: the server's error document
		for (Result unknown : new Result[] { download("someone@x.test", "app", "2.0"), download("someone@y.test", "app", "1.0") }) {
			// A lookup miss still arrives through onSuccess, as InvalidConfigurationParameters,
			// not through onError.
			InvalidConfigurationParameters invalid = (InvalidConfigurationParameters) unknown.params;
			assertEquals("NOT_FOUND en", invalid.getCode() + " " + invalid.getLang());
			// The message doubles as the assertion text, so a failure shows what the server sent.
			assertTrue(invalid.getMessage(), invalid.getMessage().contains("app:"));
			assertNotNull(invalid.getLogtoken());
		}
		// an apostrophe belongs to the address; an address without a domain asks the default server
		assertEquals("farm1", ((IValidConfigurationParameters) download("o'neil@x.test", "app", "1.0").params).getFarmId());
		assertEquals("NOT_FOUND", ((InvalidConfigurationParameters) download("someone", "app", "1.0").params).getCode());
	}

	/**
	 * Asks for the e-mail from the app's UI thread, the dialog answered as a person would: each text typed in turn
	 * (noting whether OK is enabled), then OK or Cancel pressed, or the dialog cancelled by the back key (ok null). The
	 * UI thread is a Looper thread of its own: UIBlocker leaves its nested loop by a throw, which Robolectric's main
	 * looper takes for a crash and stops at.
	 */
	private static Result askAndDownload(Handler ui, final Activity activity, final List<Boolean> okEnabled, final Boolean ok, final String... typed) throws Exception {
		final Result result = new Result();
		// Handler messages run in posting order, so the second post finds the dialog that this one
		// showed.
		ui.post(() -> new ConfigurationController(activity).getConfigurationParameters(activity, "app", "1.0", result));
		ui.post(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			EditText field = (EditText) shadowOf(dialog).getView();
			Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// Records OK's state before any typing and again after each text, adding one plus the
			// number of texts per call to the shared list.
			okEnabled.add(okButton.isEnabled());
			for (String text : typed) {
				field.setText(text);
				okEnabled.add(okButton.isEnabled());
			}
			if (ok == null) {
				// Cancelling the dialog stands for the back key, as described above.
				dialog.cancel();
			} else {
				(ok ? okButton : dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).performClick();
			}
		});
		return result.await();
	}

	@Test
	public void asksForEmailThenDownloads() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HandlerThread thread = new HandlerThread("ui");
		thread.start();
		// UIBlocker leaves its nested loop by a throw, which would otherwise fail the test as an
		// uncaught exception.
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		try {
			Handler ui = new Handler(thread.getLooper());
			List<Boolean> okEnabled = new ArrayList<>();
			Result result = askAndDownload(ui, activity, okEnabled, true, "someone", "someone@x.test");
			// Empty field: disabled; "someone" with no domain: disabled; full address: enabled.
			// Later calls append after this check.
			assertEquals("[false, false, true]", okEnabled.toString());
			assertEquals("E-mail address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals("farm1", ((IValidConfigurationParameters) result.params).getFarmId());

			result = askAndDownload(ui, activity, okEnabled, false, "someone@x.test");
			// Cancel ends with an InvalidParameterException through onError, before any download
			// is started.
			assertTrue(result.error instanceof InvalidParameterException);
			assertFalse(result.started);

			// the back key cancels the dialog as Cancel does
			assertTrue(askAndDownload(ui, activity, okEnabled, null).error instanceof InvalidParameterException);
		} finally {
			ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
			// Ends the UI looper even when an assertion fails, so the thread does not outlive the
			// test.
			thread.quit();
		}
	}

	@Test
	public void resolvesStringResourcesByName() {
		assertEquals(R.string.EMail, ResourceIdResolver.getResourceId(RuntimeEnvironment.getApplication(), "EMail"));
		// An unknown name gives -1 rather than an exception.
		assertEquals(-1, ResourceIdResolver.getResourceId(RuntimeEnvironment.getApplication(), "NoSuchString"));
		// Lookups now use the named package; resetting to null in finally keeps later tests on the
		// usual package.
		ResourceIdResolver.setPackageName("android");
		try {
			assertEquals(android.R.string.ok, ResourceIdResolver.getResourceId(RuntimeEnvironment.getApplication(), "ok"));
			assertEquals(-1, ResourceIdResolver.getResourceId(RuntimeEnvironment.getApplication(), "MobilePlace"));
		} finally {
			ResourceIdResolver.setPackageName(null);
		}
	}

	@Test
	public void statusDocumentsAndFailedDownloads() throws Exception {
		// a "status" other than FAIL makes a valid document
		ConfigurationPart.store("app", "1.1", "x.test", "{\"status\":\"OK\",\"host\":\"relay.x.test\"}");
		// A minimal document whose status is not FAIL and which has only a host is still treated
		// as valid.
		assertEquals("relay.x.test", ((IValidConfigurationParameters) download("someone@x.test", "app", "1.1").params).getHost());

		// a body that is not JSON
		ConfigurationPart.store("broken", "1.0", "x.test", "<html>maintenance</html>");
		// A body that is not JSON reaches onError as a JSONException.
		assertTrue(download("someone@x.test", "broken", "1.0").error instanceof JSONException);

		// no server at the lookup host
		int closed;
		// Port 0 binds a free port; closing the socket at the end of try leaves that port with no
		// listener, so connecting fails with an IOException.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty(ConfigurationController.LOOKUP_HOST_PROPERTY, "localhost:" + closed);
		try {
			assertTrue(download("someone@x.test", "app", "1.0").error instanceof IOException);
		} finally {
			// Restores the shared server's authority, since JUnit sets no order among the tests.
			System.setProperty(ConfigurationController.LOOKUP_HOST_PROPERTY, new URL(server.httpsUrl("/")).getAuthority());
		}
	}
}
