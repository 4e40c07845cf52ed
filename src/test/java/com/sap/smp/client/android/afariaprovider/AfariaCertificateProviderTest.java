/*
 * Drives the certificate provider from outside under Robolectric. Each test builds a provider from
 * a parameter map and calls initialize or getCertificate with a listener. It then opens the
 * ProviderActivity the provider started and types credentials into it. Recorder captures the
 * parameter map handed to initializationComplete; its "dv_pwd" entry lets a later provider finish
 * without the screen. One test adds the stored key manager to an HttpConversationManager and
 * checks that a local server receives the issued client certificate over TLS.
 */
package com.sap.smp.client.android.afariaprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.sap.smp.client.android.R;
import com.sap.smp.client.android.afariaprovider.ResourceIdResolver.ResourceGroupEnum;
import com.sap.smp.client.android.certificateprovider.CertificateProviderException;
import com.sap.smp.client.android.certificateprovider.CertificateProviderListener;
import com.sap.smp.client.android.certificateprovider.CertificateProviderListenerPlus;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.utils.EmptyFlowListener;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.X509KeyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.StandInServer;
import stubs.server.TestTls;

@RunWith(RobolectricTestRunner.class)
public class AfariaCertificateProviderTest {

	private Application app;
	private Recorder listener;

	@Before
	public void setUp() {
		// These properties hold the same user and password the tests type as the valid pair, while
		// "wrong" is the password that must be refused; keep them in step with the fillAndPress
		// calls.
		System.setProperty("afaria.user", "jdoe");
		System.setProperty("afaria.password", "secret");
		app = RuntimeEnvironment.getApplication();
		listener = new Recorder();
	}

	@Test
	public void initializeShowsScreenAndCompletesWithVaultPassword() throws Exception {
		// A null vault password leaves "dv_pwd" out of the parameters, and the test then expects
		// initialize to have started the credentials screen that openScreen picks up.
		AfariaCertificateProvider provider = provider(null);
		provider.initialize(listener);
		ProviderActivity screen = openScreen();

		// A wrong password must keep the screen open, show the error text and leave
		// listener.params null; waitFor polls, pumping the main looper, until the error view turns
		// visible.
		fillAndPress(screen, "jdoe", "wrong");
		TextView error = screen.findViewById(R.id.cert_provider_error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.error_message), error.getText().toString());
		assertFalse(screen.isFinishing());
		assertNull(listener.params);

		fillAndPress(screen, "jdoe", "secret");
		waitFor(screen::isFinishing);
		// The completion parameters carry the vault password under "dv_pwd"; only its length, 64
		// chars, is fixed here, not its content.
		assertEquals(64, ((char[]) listener.params.get("dv_pwd")).length);
	}

	/**
	 * ConscryptMode OFF keeps Robolectric on the JDK's own TLS provider for this handshake.
	 */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void storedCertificateIsKeyManagerForTls() throws Exception {
		// The key manager from a completed first run is added next to the trust manager for the
		// server's test CA, so the handshake can present the stored client certificate.
		X509KeyManager km = obtainCertificate().getStoredCertificate();
		StandInServer server = StandInServer.start(0);
		try {
			String[] answer = new String[1];
			CountDownLatch done = new CountDownLatch(1);
			// The listeners run asynchronously; answer is a one-element array so the lambda can
			// write to it, and the latch holds the test until onCompletion or 20 seconds.
			new HttpConversationManager(app).addTrustManager(TestTls.trustManager()).addKeyManager(km)
					.create(new URL(server.httpsUrl("/tls/client")))
					.setResponseListener(event -> answer[0] = event.getResponseStatusCode() + " " + IReceiveEvent.Util.getResponseBody(event.getReader()))
					.setFlowListener(new EmptyFlowListener() {
						@Override
						public void onCompletion() {
							done.countDown();
						}
					}).start();
			assertTrue(done.await(20, TimeUnit.SECONDS));
			// /tls/client answers with the status and the subject of the client certificate it
			// got, so "CN=jdoe" shows the certificate was issued for the user typed on the screen.
			assertEquals("200 CN=jdoe", answer[0]);
		} finally {
			server.stop();
		}
	}

	@Test
	public void laterRunWithVaultPasswordCompletesAtOnce() throws Exception {
		// A first run yields the vault password; a new provider given it and a fresh Recorder must
		// reach initializationComplete() without starting any activity.
		obtainCertificate();
		char[] vaultPassword = (char[]) listener.params.get("dv_pwd");
		Recorder later = new Recorder();
		AfariaCertificateProvider provider = provider(vaultPassword);
		provider.initialize(later);
		waitFor(() -> later.completed);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNotNull(provider.getStoredCertificate());
	}

	@Test
	public void deleteStoredCertificateAsksAgainOnInitialize() throws Exception {
		AfariaCertificateProvider provider = obtainCertificate();
		// After deletion getStoredCertificate returns null and the next initialize starts the
		// credentials screen again.
		provider.deleteStoredCertificate();
		assertNull(provider.getStoredCertificate());
		provider.initialize(listener);
		assertNotNull(openScreen());
	}

	@Test
	public void getCertificateReplacesStoredOne() throws Exception {
		AfariaCertificateProvider provider = obtainCertificate();
		// Remembers the serial number of the first certificate under alias "mzperx", then clears
		// params so the later assertion proves getCertificate reported through the listener again.
		X509Certificate old = provider.getStoredCertificate().getCertificateChain("mzperx")[0];
		listener.params = null;
		provider.getCertificate(listener);
		ProviderActivity screen = openScreen();
		fillAndPress(screen, "jdoe", "secret");
		waitFor(screen::isFinishing);
		assertNotNull(listener.params);
		X509Certificate renewed = provider.getStoredCertificate().getCertificateChain("mzperx")[0];
		// A different serial number shows the stored entry was replaced by a newly issued
		// certificate, not kept.
		assertNotEquals(old.getSerialNumber(), renewed.getSerialNumber());
	}

	@Test
	public void initializeNeedsListenerPlus() {
		AfariaCertificateProvider provider = provider(null);
		try {
			// A listener that is only a CertificateProviderListener, not the Plus variant, must
			// make initialize throw CertificateProviderException before any screen is started.
			provider.initialize(new CertificateProviderListener() {
				public void initializationComplete() {
				}

				public void onGetCertificateFailure(int errorCode, String message) {
				}
			});
			fail();
		} catch (CertificateProviderException e) {
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void resourceIdResolverFindsLibraryResources() {
		assertEquals(R.layout.cert_provider, ResourceIdResolver.getResourceId(app, ResourceGroupEnum.layout, "cert_provider"));
		assertEquals(R.string.progress_message, ResourceIdResolver.getResourceId(app, ResourceGroupEnum.string, "progress_message"));
		// Unknown names give -1 from getResourceId and null from getStyleableIds.
		assertEquals(-1, ResourceIdResolver.getResourceId(app, ResourceGroupEnum.id, "no_such_view"));
		assertArrayEquals(null, ResourceIdResolver.getStyleableIds(app, "no_such_styleable"));
	}

	/**
	 * The map carries the Android context, a 1024-bit key size and, only when given, the vault
	 * password; the tests show its presence decides whether initialize shows the screen.
	 */
	private AfariaCertificateProvider provider(char[] vaultPassword) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("androidContext", app);
		params.put("keysize", 1024);
		if (vaultPassword != null) {
			params.put("dv_pwd", vaultPassword);
		}
		AfariaCertificateProvider provider = new AfariaCertificateProvider();
		provider.setParameters(params);
		return provider;
	}

	/** A first run: initialize, and the user enters the right credentials on the screen. */
	private AfariaCertificateProvider obtainCertificate() throws Exception {
		AfariaCertificateProvider provider = provider(null);
		provider.initialize(listener);
		ProviderActivity screen = openScreen();
		fillAndPress(screen, "jdoe", "secret");
		waitFor(screen::isFinishing);
		return provider;
	}

	private ProviderActivity openScreen() {
		// Takes the intent the provider queued with the application and fails unless it targets
		// ProviderActivity; setup runs create, start and resume so the views can be looked up.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ProviderActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(ProviderActivity.class, started).setup().get();
	}

	/**
	 * Fills both fields and clicks the get button; the outcome arrives later, so callers follow
	 * with waitFor.
	 */
	private static void fillAndPress(ProviderActivity screen, String user, String password) {
		((EditText) screen.findViewById(R.id.afariauser_input)).setText(user);
		((EditText) screen.findViewById(R.id.afariapassword_input)).setText(password);
		screen.findViewById(R.id.cert_provider_get).performClick();
	}

	/**
	 * Polls up to 400 times, 50 ms apart (about 20 seconds), idling the main looper each round so
	 * posted UI work runs; the final assert fails the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The fields are volatile so values written from a callback thread are seen by the test thread
	 * polling in waitFor.
	 */
	private static class Recorder implements CertificateProviderListenerPlus {
		volatile Map<Object, Object> params;
		volatile boolean completed;

		public void initializationComplete() {
			completed = true;
		}

		public void initializationComplete(Map<Object, Object> params) {
			this.params = params;
		}

		public void onGetCertificateFailure(int errorCode, String message) {
		}
	}
}
