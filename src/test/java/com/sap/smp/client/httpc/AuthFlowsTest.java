/*
 * Runs each authentication flow that CommonAuthFlowsConfigurator sets up on a real
 * HttpConversationManager against a local server shared by the class: Basic, OAuth2 bearer token,
 * SAML2 and OTP. A test starts a conversation with start and catches the library's login activity
 * with loginScreen. fetch, browse and submit then act as the WebView: they follow redirects and
 * post forms over HttpURLConnection, handing each redirect target to the screen's WebViewClient,
 * which can take the navigation. done waits for the conversation, and the body, the recorded flow
 * or the cancellation result is checked. Cookies are cleared before each test.
 */
package com.sap.smp.client.httpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sap.smp.client.android.R;
import com.sap.smp.client.httpc.HttpConversationManagerTest.Call;
import com.sap.smp.client.httpc.authflows.BasicAuthCancellation;
import com.sap.smp.client.httpc.authflows.CommonAuthFlowsConfigurator;
import com.sap.smp.client.httpc.authflows.OAuth2Cancellation;
import com.sap.smp.client.httpc.authflows.OTPAuthCancellation;
import com.sap.smp.client.httpc.authflows.SAML2AuthCancellation;
import com.sap.smp.client.httpc.authflows.OAuth2ConfigProvider;
import com.sap.smp.client.httpc.authflows.OTPConfig;
import com.sap.smp.client.httpc.authflows.SAML2Config;
import com.sap.smp.client.httpc.authflows.UsernamePasswordProvider;
import com.sap.smp.client.httpc.authflows.UsernamePasswordToken;
import com.sap.smp.client.httpc.authflows.oauth2.AbstractOAuth2BearerTokenWebFlowConfig;
import com.sap.smp.client.httpc.authflows.oauth2.OAuth2AccessTokenProxy;
import com.sap.smp.client.httpc.authflows.oauth2.OAuth2Config;
import com.sap.smp.client.httpc.authflows.observers.IBasicAuthCredentialsObserver;
import com.sap.smp.client.httpc.authflows.webstrategies.DefaultOTPWebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.DefaultSAML2WebStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.OTPWebStrategyResolver;
import com.sap.smp.client.httpc.authflows.webstrategies.SAML2WebStrategyResolver;
import com.sap.smp.client.httpc.authflows.webstrategies.WebStrategies;
import com.sap.smp.client.httpc.authflows.webstrategies.oauth2.DefaultOAuth2BearerTokenWebFlowStrategy;
import com.sap.smp.client.httpc.authflows.webstrategies.oauth2.OAuth2BearerTokenWebFlowStrategyResolver;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogManager;
import com.sap.smp.client.supportability.Supportability;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.AuthFlowsPart;
import stubs.server.StandInServer;

/** The authentication flows (issue 4), each from the configurator on a real manager against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowsTest {
	/**
	 * The app-scheme redirect URI of the OAuth2 config; obtainToken reads the authorization code
	 * from the Location of the redirect to it.
	 */
	private static final String REDIRECT_URI = "com.example.app://oauth2";
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void forgetCookies() {
		// The manager uses the WebView cookie store (see keepsCookiesInTheWebViewStore in
		// HttpConversationManagerTest), so clearing it keeps a session from one test from
		// answering another test's challenge.
		android.webkit.CookieManager.getInstance().removeAllCookies(null);
	}

	/**
	 * Each call makes a fresh manager, so flows configured for one test do not carry into another.
	 */
	private static HttpConversationManager manager(CommonAuthFlowsConfigurator configurator) {
		return configurator.configure(new HttpConversationManager(RuntimeEnvironment.getApplication()));
	}

	private static CommonAuthFlowsConfigurator configurator() {
		return new CommonAuthFlowsConfigurator(RuntimeEnvironment.getApplication());
	}

	/** Starts a GET conversation; wait for it with done(). */
	private static Call start(HttpConversationManager manager, String path) throws Exception {
		Call call = new Call();
		manager.create(new URL(server.url(path))).setResponseListener(call).setFlowListener(call).start();
		return call;
	}

	private static Call done(Call call) throws Exception {
		// Waits up to 20 seconds for onCompletion, then idles the main looper so work the flow
		// posted there has run before tests check, for example, that the login activity is
		// finishing.
		assertTrue("conversation completed", call.done.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		return call;
	}

	// ---- a small browser: what the WebView does, with the client told each navigation ----

	/** A page: its status, Location (if a redirect) and body. */
	static final class Page {
		int status;
		String location;
		String body;
	}

	static Page fetch(String url, Map<String, String> form, String authorization) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the caller sees each Location and can hand it to the
		// client as the WebView would.
		conn.setInstanceFollowRedirects(false);
		if (authorization != null) {
			conn.setRequestProperty("Authorization", authorization);
		}
		if (form != null) {
			StringBuilder body = new StringBuilder();
			// The form is URL-encoded in map order and joined with "&"; e.g. {a=1, b=x y} becomes
			// "a=1&b=x+y". Writing to the output stream makes HttpURLConnection send a POST.
			form.forEach((name, value) -> body.append(body.length() == 0 ? "" : "&").append(name).append('=').append(java.net.URLEncoder.encode(value, StandardCharsets.UTF_8)));
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		Page page = new Page();
		page.status = conn.getResponseCode();
		page.location = conn.getHeaderField("Location");
		// For status 400 and above the body is read from the error stream, which can be null when
		// there is no body, hence the null check.
		InputStream in = page.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
		}
		page.body = bytes.toString(StandardCharsets.UTF_8);
		return page;
	}

	/**
	 * Navigates to url (posting form if not null) and follows redirects, asking takes before each redirect;
	 * returns the body of the page reached, or null if takes took a URL.
	 */
	static String browse(String url, Map<String, String> form, Predicate<String> takes) throws Exception {
		// Only the first fetch may post the form; every later hop is a plain GET, as a browser
		// does after a redirect. The loop ends when a page has no Location or takes accepts a
		// target.
		for (Page page = fetch(url, form, null); ; page = fetch(url, null, null)) {
			if (page.location == null) {
				return page.body;
			}
			// A Location may be relative, so it is resolved against the current URL; a Location of
			// /saml/finish seen at /saml/login resolves to /saml/finish on the same host and port.
			url = URI.create(url).resolve(page.location).toString();
			// true means the client took the navigation, so browsing stops and null is returned,
			// which the tests check with assertNull.
			if (takes.test(url)) {
				return null;
			}
		}
	}

	/** Submits the page's form with its inputs, some filled in by the user. */
	static String submit(String base, String page, Map<String, String> filledIn, Predicate<String> takes) throws Exception {
		// The first form's action is found with a regex; if there is none, the assertion prints
		// the whole page.
		Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
		assertTrue(page, action.find());
		Map<String, String> form = new LinkedHashMap<>();
		// Collects each input's name and its value when one follows in the same tag, unescaping
		// &quot; and &amp;; an input without a value becomes "". filledIn is added last so the
		// user's entries replace prefilled ones.
		Matcher input = Pattern.compile("<input[^>]*name=\"([^\"]*)\"(?:[^>]*value=\"([^\"]*)\")?").matcher(page);
		while (input.find()) {
			form.put(input.group(1), input.group(2) == null ? "" : input.group(2).replace("&quot;", "\"").replace("&amp;", "&"));
		}
		form.putAll(filledIn);
		// The action may be relative, so it is resolved against base, the screen's start URL.
		return browse(URI.create(base).resolve(action.group(1)).toString(), form, takes);
	}

	/** A login screen: the activity, its WebView client (as the WebView calls it) and its start URL. */
	static final class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Predicate<String> client;
		String start;
	}

	/**
	 * Waits for the login screen the conversation opens and creates it as the system would; the WebView client is
	 * told onPageStarted for the start URL, and shouldOverrideUrlLoading for each later navigation.
	 */
	static Screen loginScreen(Class<? extends Activity> cls) throws Exception {
		// Polls the application's started intents every 20 ms, up to 500 tries (about 10 seconds),
		// since the conversation opens the screen on its own schedule.
		Intent intent = null;
		for (int i = 0; i < 500 && intent == null; i++) {
			Thread.sleep(20);
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		Screen screen = new Screen();
		// After setup the activity has gone through create, start and resume, so its WebView has a
		// client and a last loaded URL.
		screen.controller = Robolectric.buildActivity(cls, intent).setup();
		screen.activity = screen.controller.get();
		WebView view = screen.activity.findViewById(R.id.authflows_webview);
		WebViewClient client = shadowOf(view).getWebViewClient();
		screen.start = shadowOf(view).getLastLoadedUrl();
		// Robolectric's WebView does not load pages, so the client is told by hand that the first
		// page started; later navigations reach it through screen.client.
		client.onPageStarted(view, screen.start, null);
		screen.client = url -> client.shouldOverrideUrlLoading(view, url);
		return screen;
	}

	/** The user leaves the screen with back. */
	static void back(Screen screen) {
		// Back press, then pause, stop and destroy, as when the user leaves the screen; the tests
		// then expect the flow's cancellation result.
		screen.activity.onBackPressed();
		screen.controller.pause().stop().destroy();
	}

	// ---- configurations of the stand-in ----

	static AbstractOAuth2BearerTokenWebFlowConfig oauth2Config() {
		// The authorization and token endpoints are /oauth/authorize and /oauth/token on the local
		// server, and the code comes back in the "code" query parameter.
		return new AbstractOAuth2BearerTokenWebFlowConfig() {
			public String getAuthorizationEndpointUrl() { return server.url("/oauth/authorize"); }
			public String getRedirectUri() { return REDIRECT_URI; }
			public String getAuthorizationCodeParamName() { return "code"; }
			public String getTokenEndpointUrl() { return server.url("/oauth/token"); }
			public String getClientId() { return "app"; }
		};
	}

	/** An OAuth2 provider for /oauth/ with the given token (null: none, it gives the web flow configuration); records what it checked. */
	static final class OAuth2Provider implements OAuth2ConfigProvider {
		final String token;
		final List<String> checked = new ArrayList<>();

		OAuth2Provider(String token) {
			this.token = token;
		}

		public OAuth2Config provideConfiguration(ISendEvent event) {
			// A configuration is only given for paths under /oauth/, so other requests go without
			// the OAuth2 flow.
			return event.getRequestURL().getPath().startsWith("/oauth/") ? oauth2Config() : null;
		}

		public OAuth2AccessTokenProxy provideAccessToken(ISendEvent event) {
			// A null proxy means there is no token yet, and the tests then expect the web login
			// screen; otherwise the fixed token is handed over.
			return token == null ? null : () -> token;
		}

		/**
		 * Records each status with the token that was sent; a 401 gets the non-null "rejected",
		 * which the tests see as the cancellation result, while any other status gets null.
		 */
		public Object isAcceptedResponse(IReceiveEvent event, String tokenValue) {
			checked.add(event.getResponseStatusCode() + " " + tokenValue);
			return event.getResponseStatusCode() == 401 ? "rejected" : null;
		}
	}

	static SAML2Config saml2Config() {
		// The first argument is null here; the DOUBLE_CHALLENGE test passes
		// AuthFlowsPart.SAML_CHALLENGE_HEADER there instead.
		return new SAML2Config(null, server.url("/saml/finish"), AuthFlowsPart.SAML_REDIRECT_PARAM);
	}

	static OTPConfig otpConfig() {
		// Uses the challenge header from AuthFlowsPart, /otp/reset as the endpoint, and
		// "resetDevice" and "redirect" as the parameter names.
		return new OTPConfig(AuthFlowsPart.OTP_CHALLENGE_HEADER, server.url("/otp/reset"), "resetDevice", "redirect");
	}

	static String basic(String user, String password) {
		// A Basic Authorization value: base64 of "user:password" taken in UTF-8.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	// ---- the jobs ----

	@Test
	public void basicCredentialsAskedOnChallengeThenRestarted() throws Exception {
		// asked records which provider hooks ran, and observed records what
		// IBasicAuthCredentialsObserver was told.
		List<String> asked = new ArrayList<>();
		List<String> observed = new ArrayList<>();
		// Nothing is given up front, so the first request goes out without credentials; the
		// server's challenge then makes the flow ask for them and restart the request, which
		// succeeds.
		HttpConversationManager manager = manager(configurator().supportBasicAuthUsing(new UsernamePasswordProvider() {
			public Object onCredentialsNeededUpfront(ISendEvent event) {
				asked.add("upfront");
				return null;
			}

			public Object onCredentialsNeededForChallenge(IReceiveEvent event) {
				asked.add("challenge");
				return new UsernamePasswordToken(AuthFlowsPart.USER, AuthFlowsPart.PASSWORD);
			}
		}));
		// The cast gives the lambda its target type.
		manager.addObserver((IBasicAuthCredentialsObserver) (managerName, conversationName, url, token) -> observed.add(url.getPath() + " " + token.username));
		Call call = done(start(manager, "/basic"));
		assertEquals(200, call.status);
		assertEquals("hello " + AuthFlowsPart.USER, call.body);
		// Exactly one upfront call and one challenge call: the restarted request did not ask up
		// front again, or the list would be longer.
		assertEquals(List.of("upfront", "challenge"), asked);
		assertEquals(List.of("/basic " + AuthFlowsPart.USER), observed);
	}

	@Test
	public void oauth2TokenHandedOverIsSentAndCheckedByTheProvider() throws Exception {
		// The token is obtained first over plain HTTP, so the provider hands over a valid one, no
		// login screen is needed, and the provider's check sees a 200 with it.
		String token = obtainToken(oauth2Config());
		OAuth2Provider provider = new OAuth2Provider(token);
		Call call = done(start(manager(configurator().supportOAuth2Using(provider)), "/oauth/api"));
		assertEquals(200, call.status);
		assertEquals("oauth2 data", call.body);
		assertEquals(List.of("200 " + token), provider.checked);
	}

	/** Gets an access token from the stand-in over plain HTTP: authorization code, then the token. */
	static String obtainToken(AbstractOAuth2BearerTokenWebFlowConfig c) throws Exception {
		// The authorization endpoint answers with a redirect whose Location carries the code;
		// fetch does not follow it, so the app-scheme URI is never requested.
		String location = fetch(c.getAuthorizationEndpointUrl() + "?response_type=code&client_id=" + c.getClientId() + "&redirect_uri=" + c.getRedirectUri(), null, null).location;
		String code = android.net.Uri.parse(location).getQueryParameter(c.getAuthorizationCodeParamName());
		// Trades the code at the token endpoint with an authorization_code form post and reads
		// access_token from the JSON reply.
		Map<String, String> form = Map.of("grant_type", "authorization_code", "code", code, "client_id", c.getClientId(), "redirect_uri", c.getRedirectUri());
		return new JSONObject(fetch(c.getTokenEndpointUrl(), form, null).body).getString("access_token");
	}

	@Test
	public void oauth2LoginScreenTradesTheCodeAndTheRequestGoesOn() throws Exception {
		// With no token the library's OAuth2 login screen opens; browse follows redirects until
		// the screen's client takes a navigation and returns null, and the request then completes.
		OAuth2Provider provider = new OAuth2Provider(null);
		Call call = start(manager(configurator().supportOAuth2Using(provider)), "/oauth/api");
		Screen screen = loginScreen(DefaultOAuth2BearerTokenWebFlowStrategy.LoginScreen.class);
		assertNull(browse(screen.start, null, screen.client));
		assertEquals("oauth2 data", done(call).body);
		// One check by the provider shows the request went on once, with the traded token.
		assertEquals(1, provider.checked.size());
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void saml2LoginScreenSetsTheSessionCookieAndTheRequestRestarts() throws Exception {
		Call call = start(manager(configurator().supportSaml2AuthUsing(event -> saml2Config())), "/saml/protected");
		Screen screen = loginScreen(DefaultSAML2WebStrategy.LoginScreen.class);
		// The first page holds a form that is submitted unchanged; its answer is the login form,
		// submitted with the user and password, after which the client takes a navigation and
		// submit returns null.
		String login = submit(screen.start, browse(screen.start, null, screen.client), Map.of(), screen.client);
		assertNull(submit(screen.start, login, Map.of("user", AuthFlowsPart.USER, "password", AuthFlowsPart.PASSWORD), screen.client));
		assertEquals("saml2 data", done(call).body);
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void otpLoginScreenTakesAPasscodeAndTheRequestRestarts() throws Exception {
		Call call = start(manager(configurator().supportOTPUsing(event -> otpConfig())), "/otp/protected");
		Screen screen = loginScreen(DefaultOTPWebStrategy.LoginScreen.class);
		// The valid passcode is fetched from /otp/passcode with Basic credentials and typed into
		// the screen's form.
		String passcode = fetch(server.url("/otp/passcode"), null, basic(AuthFlowsPart.USER, AuthFlowsPart.PASSWORD)).body;
		assertNull(submit(screen.start, browse(screen.start, null, screen.client), Map.of("passcode", passcode), screen.client));
		assertEquals("otp data", done(call).body);
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void appsOwnLoginScreensForEachKind() throws Exception {
		// The app's own screens, here without a WebView: they run the same flows over HTTP.
		OAuth2BearerTokenWebFlowStrategyResolver oauth2 = config -> (context, c, callback) -> new Thread(() -> {
			// The OAuth2 strategy runs on its own thread and calls back with the token, or with
			// null if any step threw.
			try {
				callback.onComplete(obtainToken(c));
			} catch (Exception e) {
				callback.onComplete(null);
			}
		}).start();
		SAML2WebStrategyResolver saml2 = (finishEndpoint, param) -> (context, endpoint, p, callback) -> {
			try {
				// The finish endpoint is passed as the value of the redirect parameter, so the
				// login ends at that endpoint and the done predicate stops browsing there;
				// reaching it counts as success.
				String start = endpoint + "?" + p + "=" + endpoint;
				Predicate<String> done = endpoint::equals;
				callback.onComplete(submit(start, submit(start, browse(start, null, done), Map.of(), done), Map.of("user", AuthFlowsPart.USER, "password", AuthFlowsPart.PASSWORD), done) == null);
			} catch (Exception e) {
				callback.onComplete(false);
			}
		};
		OTPWebStrategyResolver otp = (endpoint, resetParam, redirectParam) -> (context, e, r, rp, originalURL, callback) -> {
			try {
				String passcode = fetch(server.url("/otp/passcode"), null, basic(AuthFlowsPart.USER, AuthFlowsPart.PASSWORD)).body;
				// Posts the reset flag, the original URL under the redirect parameter and the
				// passcode; reaching originalURL ends the browse, which counts as success.
				callback.onComplete(browse(e, Map.of(r, "true", rp, originalURL, "passcode", passcode), originalURL::equals) == null);
			} catch (Exception x) {
				callback.onComplete(false);
			}
		};
		// WebStrategies.inst is shared by all tests, so the resolvers are removed in finally; one
		// left registered would change how later tests log in.
		WebStrategies.inst.registerResolver(oauth2);
		WebStrategies.inst.registerResolver(saml2);
		WebStrategies.inst.registerResolver(otp);
		try {
			HttpConversationManager manager = manager(configurator().supportOAuth2Using(new OAuth2Provider(null))
					.supportSaml2AuthUsing(event -> saml2Config()).supportOTPUsing(event -> otpConfig()));
			assertEquals("oauth2 data", done(start(manager, "/oauth/api")).body);
			assertEquals("saml2 data", done(start(manager, "/saml/protected")).body);
			assertEquals("otp data", done(start(manager, "/otp/protected")).body);
			// No activity was started, so the registered resolvers' strategies were used instead
			// of the library's own screens.
			assertNull("no library screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			WebStrategies.inst.removeResolver(oauth2);
			WebStrategies.inst.removeResolver(saml2);
			WebStrategies.inst.removeResolver(otp);
		}
	}

	// ---- the rules and error paths the jobs rest on ----

	@Test
	public void basicCredentialsUpFrontOrNoneCancels() throws Exception {
		// With credentials given up front the first request succeeds, and the challenge hook must
		// not run.
		UsernamePasswordProvider upFront = new UsernamePasswordProvider() {
			public Object onCredentialsNeededUpfront(ISendEvent event) {
				return new UsernamePasswordToken(AuthFlowsPart.USER, AuthFlowsPart.PASSWORD);
			}

			public Object onCredentialsNeededForChallenge(IReceiveEvent event) {
				throw new AssertionError("no challenge expected");
			}
		};
		// Only response and completion: no restart and no cancellation.
		assertEquals(List.of("response", "completion"), done(start(manager(configurator().supportBasicAuthUsing(upFront)), "/basic")).flow);

		UsernamePasswordProvider none = new UsernamePasswordProvider() {
			public Object onCredentialsNeededUpfront(ISendEvent event) {
				return null;
			}

			public Object onCredentialsNeededForChallenge(IReceiveEvent event) {
				return null;
			}
		};
		// Null both up front and at the challenge cancels in the response filter; the
		// BasicAuthCancellation marks it as during the challenge, with a null provider result.
		Call call = done(start(manager(configurator().supportBasicAuthUsing(none)), "/basic"));
		assertEquals(List.of("responseFilter", "completion"), call.flow);
		BasicAuthCancellation cancellation = (BasicAuthCancellation) call.cancelResult;
		assertTrue(cancellation.duringChallenge);
		assertNull(cancellation.providerResult);
	}

	@Test
	public void oauth2TokenRejectedByTheProviderOrScreenLeftCancels() throws Exception {
		ClientLogManager logs = Supportability.getInstance().getClientLogManager(RuntimeEnvironment.getApplication());
		// DEBUG is enabled for the authflows logger so the filter's debug message is kept and can
		// be read back below.
		logs.setLogLevel(ClientLogLevel.DEBUG, "com.sap.smp.authflows");
		// The server answers 401 to this token, the provider returns "rejected", and that object
		// becomes the cancellation result.
		OAuth2Provider forged = new OAuth2Provider("forged");
		Call call = done(start(manager(configurator().supportOAuth2Using(forged)), "/oauth/api"));
		assertEquals(List.of("responseFilter", "completion"), call.flow);
		assertEquals("rejected", call.cancelResult);
		assertEquals(List.of("401 forged"), forged.checked);
		// The response filter logs under the same id as the other auth flow classes.
		List<String> logged = new ArrayList<>();
		logs.getLogEntriesForLogger("com.sap.smp.authflows", ClientLogLevel.DEBUG).forEach(entry -> logged.add(entry.getMessage()));
		assertTrue(logged.toString(), logged.contains("Processing response from OAuth2 perspective."));

		// Second case: with no token the login screen opens, and leaving it with back cancels with
		// OAUTH2_BEARERTOKEN_WEBFLOW_AUTH_FAILED.
		call = start(manager(configurator().supportOAuth2Using(new OAuth2Provider(null))), "/oauth/api");
		back(loginScreen(DefaultOAuth2BearerTokenWebFlowStrategy.LoginScreen.class));
		assertEquals(OAuth2Cancellation.OAUTH2_BEARERTOKEN_WEBFLOW_AUTH_FAILED, done(call).cancelResult);
	}

	@Test
	public void saml2ChallengeByHeaderWithoutConfigOrAgainAfterSuccessCancels() throws Exception {
		// A config provider that returns null cancels with NO_CONFIG.
		Call call = done(start(manager(configurator().supportSaml2AuthUsing(event -> null)), "/saml/protected"));
		assertEquals(SAML2AuthCancellation.NO_CONFIG, call.cancelResult);

		// A screen that reports success but set up no session: the server challenges again.
		SAML2WebStrategyResolver noLogin = (finishEndpoint, param) -> (context, endpoint, p, callback) -> callback.onComplete(true);
		WebStrategies.inst.registerResolver(noLogin);
		try {
			// This config names the challenge header; when the retried request is challenged
			// again, the flow cancels with DOUBLE_CHALLENGE.
			SAML2Config byHeader = new SAML2Config(AuthFlowsPart.SAML_CHALLENGE_HEADER, server.url("/saml/finish"), AuthFlowsPart.SAML_REDIRECT_PARAM);
			call = done(start(manager(configurator().supportSaml2AuthUsing(event -> byHeader)), "/saml/protected"));
			assertEquals(SAML2AuthCancellation.DOUBLE_CHALLENGE, call.cancelResult);
		} finally {
			WebStrategies.inst.removeResolver(noLogin);
		}
	}

	@Test
	public void otpWrongPasscodeKeepsTheScreenAndLeavingItCancels() throws Exception {
		Call call = start(manager(configurator().supportOTPUsing(event -> otpConfig())), "/otp/protected");
		Screen screen = loginScreen(DefaultOTPWebStrategy.LoginScreen.class);
		// A wrong passcode leads to a page saying "Wrong passcode" and does not finish the flow;
		// leaving with back then cancels with UNSUCCESSFUL_AUTH.
		String page = submit(screen.start, browse(screen.start, null, screen.client), Map.of("passcode", "00000000"), screen.client);
		assertTrue(page, page.contains("Wrong passcode"));
		back(screen);
		assertEquals(OTPAuthCancellation.UNSUCCESSFUL_AUTH, done(call).cancelResult);
	}
}
