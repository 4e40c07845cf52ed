package com.sap.smp.client.mobileplace;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.EmptyFlowListener;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.version.mobileplace.ComponentVersion;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;

import org.json.JSONException;

/**
 * Provides access to MobilePlace service.
 */
public final class ConfigurationController {
	private final Context context;
	private final HttpConversationManager manager;
	private final ClientLogger logger;
	private final boolean logDebugEnabled;
	private final boolean logErrorEnabled;
	/**
	 * Responses are read in chunks of at most this many chars and appended until the reader is
	 * exhausted.
	 */
	private static final int BUF_SIZE = 1024;
	private static final String SERVER_HOST = "lookup.configportal.example/config-api.svc";
	private static final String SERVER_PARAMS = "/ApplicationConfigurations/getApplicationConfiguration(AppConfigID='%s',EmailAddress='%s')";
	static final String LOGGER_ID = "com.sap.smp.mobileplace";
	/**
	 * System property that, when set, replaces the lookup host (host[:port]) chosen below, e.g. to
	 * point a run at a server on this machine.
	 */
	static final String LOOKUP_HOST_PROPERTY = "com.sap.smp.mobileplace.host";

	/**
	 * Abstract class represents a completion listener of operation of
	 * retrieving configuration from MobilePlace.
	 */
	public static abstract class CompletionListener {
		/**
		 * Invoked by {@link ConfigurationController} when it starts
		 * downloading the configuration from MobilePlace.
		 */
		public void onStartDownloading() {
		}

		/**
		 * Invoked by {@link ConfigurationController} on success as a
		 * callback. See {@link ConfigurationController#getConfigurationParameters} method to get more
		 * clarifications.
		 * 
		 * @param params {@link IConfigurationParameters} (either valid or invalid).
		 */
		public abstract void onSuccess(IConfigurationParameters params);

		/**
		 * Invoked by {@link ConfigurationController} on any error as callback.
		 * See {@link ConfigurationController#getConfigurationParameters} method to get more
		 * clarifications.
		 * 
		 * @param error
		 *            {@link Throwable}. This throwable can be one of the
		 *            following:
		 *            <ol>
		 *            <li>{@link IOException} in case of input/output error 
		 *            communicating with MobilePlace.
		 *            <li>{@link JSONException} in case the response cannot be parsed.
		 *            <li>{@link InvalidParameterException} in case the user provided
		 *            no email address.
		 *            </ol>
		 * 			  <p>Please note that inner state of {@link ConfigurationController} itself
		 *            is still valid and it can be used for next operation of
		 *            retrieving configuration parameters from MobilePlace.
		 */
		public abstract void onError(Throwable error);
	}

	/**
	 * Constructor for {@link ConfigurationController} object.
	 * 
	 * @param ctx
	 *            application context. Acts as parameter for constructing
	 *            internal instances of {@link ConfigurationController}.
	 */
	public ConfigurationController(Context ctx) {
		context = ctx;
		manager = new HttpConversationManager(ctx);

		// The component version is always logged once per instance. It goes through the client
		// logger when INFO is enabled there, and otherwise to the Android log from the finally
		// block, so it is still logged if getting the logger throws.
		boolean versionLogged = false;
		ClientLogger clientLogger = null;
		try {
			clientLogger = Supportability.getInstance().getClientLogger(
					ctx, LOGGER_ID);
			if (ClientLogLevel.INFO.isEnabled(clientLogger.getLogLevel())) {
				clientLogger
						.logInfo(ComponentVersion
								.getAllInfo());
				versionLogged = true;
			}
		} finally {
			if (versionLogged == false) {
				Log.i(LOGGER_ID,
						ComponentVersion
								.getAllInfo());
			}
		}

		logger = clientLogger;
		// Log levels are read once here; later level changes on the logger do not affect this
		// instance.
		logDebugEnabled = ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel());
		logErrorEnabled = ClientLogLevel.ERROR.isEnabled(logger.getLogLevel());
	}

	/**
	 * Retrieve configuration from MobilePlace service endpoint. This method is non blocking and
	 * provide its result in a callback way through completion listener. In case of success it may
	 * provide either {@link ValidConfigurationParameters} if 
	 * required configuration parameters have been successfully retrieved from 
	 * MobilePlace or {@link InvalidConfigurationParameters} if there has been 
	 * some server side error. In case of fail (any runtime error of HTTP communication 
	 * with MobilePlace) client application gets its notification through completion 
	 * listener.
	 * 
	 * @param emailAddress {@link String} user's email address. 
	 * 		  Its domain selects the MobilePlace server to ask.
	 * @param applicationID
	 *            {@link String} application ID.
	 * @param version
	 *            {@link String} version of the application configuration.
	 * @param listener
	 *            {@link CompletionListener} called in the completion of the
	 *            configuration downloading.
	 */
	public void getConfigurationParameters(final String emailAddress, final String applicationID,
			final String version, final CompletionListener listener) {
		// The target server depends on the email domain; see buildRequestUrl.
		final IHttpConversation conv = manager.create(buildRequestUrl(emailAddress, applicationID, version));
		conv.addHeader("Accept", "application/json");
		conv.setResponseListener(new IResponseListener() {

			@Override
			public void onResponseReceived(IReceiveEvent event) throws IOException {
				InputStreamReader reader = event.getReader();
				// A null reader means the body is not text. The IOException is thrown out of the
				// listener instead of being passed to onError.
				if (reader == null) {
					IOException e = new IOException("Response received is not textual.");
					if(logErrorEnabled) {
						logger.logError("Non-textual response received", e);
					}
					throw e;
				}
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[BUF_SIZE];
				int c;
				// The loop stops when read returns 0 or -1, and the whole body is kept in memory.
				while ((c = reader.read(buf)) > 0) {
					sb.append(buf, 0, c);	
				}
				try {
					// Server-side failures still arrive through onSuccess as
					// InvalidConfigurationParameters. Only a body that is not a JSON object
					// reaches onError from here.
					listener.onSuccess(ConfigurationParametersFactory.getConfigurationParameters(sb.toString()));
				} catch (JSONException e) {
					if(logErrorEnabled) {
						logger.logError("Error while parsing reponse JSON", e);
						
					}
					listener.onError(e);
				}
			}
		});
		conv.setFlowListener(new EmptyFlowListener() {

			@Override
			public void onCommunicationError(IOException e) {
				// Communication errors are logged at debug level only and then passed to the
				// listener.
				if(logDebugEnabled) {
					logger.logDebug("Communication error while downloading configuration from MobilePlace", e);
					
				}
				listener.onError(e);
			}
		});

		if (logDebugEnabled) {
			logger.logDebug("Start downloading configuration");
		}

		// onStartDownloading is called only after start() has returned.
		conv.start();

		listener.onStartDownloading();

	}

	/**
	 * Retrieve configuration from MobilePlace service endpoint. It requests
	 * user's email address from UI and then call the above 
	 * {@link #getConfigurationParameters} method with user provided email address. Explanations and
	 * other details are available at below:
	 * <ol>
	 * <li>{@link #getConfigurationParameters(String, String, String, CompletionListener)}
	 * <li>{@link IConfigurationParameters}
	 * </ol>
	 * 
	 * @param context {@link Context} Communicate with user to retrieve user's email address
	 * @param applicationID {@link String} application ID.
	 * @param version {@link String} version of the application configuration.
	 * @param listener {@link CompletionListener} called in the completion
	 * 		  of the configuration downloading.
	 */
	public void getConfigurationParameters(final Context context,
			final String applicationID, final String version,
			final CompletionListener listener) {
		if (logDebugEnabled) {
			logger.logDebug("Before showing dialog");
		}
		// This call does not return until the user presses OK or Cancel in the dialog. It returns
		// null on Cancel.
		String email = new UserInteraction().askForEmailAddress(context);
		if (logDebugEnabled) {
			logger.logDebug("After showing dialog");
		}

		// A null address is reported as InvalidParameterException, and no request is sent.
		if (email == null) {
			if(logErrorEnabled) {
				logger.logError("User cancellation: no email address is provided at MobilePlace authentication");
			}
			listener.onError(new InvalidParameterException("User cancellation: no email address is provided at MobilePlace authentication"));
		} else {
			getConfigurationParameters(email, applicationID, version,
					listener);
		}
	}

	/**
	 * Builds the lookup URL. The email domain selects the server, and an unmatched domain uses
	 * SERVER_HOST.
	 */
	private URL buildRequestUrl(
			final String emailAddress,
			final String applicationID,
			final String version) {
		// For example, "myapp" and "1.0" give "myapp:1.0".
		String appConfigID = applicationID + ":" + version;

		String server = null;
		int atIndex = emailAddress.indexOf("@");

		String emaiDomain = atIndex == -1 ? "" : emailAddress.substring(atIndex);

		// Matching is by substring containment, and the first matching branch wins, so the order
		// of these checks matters.
		if (emaiDomain
				.indexOf("alpha.mailplace.example") != -1) {
			server = "portal.alpha.configportal.example/config-api.svc";
		} else if (emaiDomain
				.indexOf("beta.mailplace.example") != -1) {
			server = "portal.beta.configportal.example/config-api.svc";
		} else if ((emaiDomain
				.indexOf("mock.domain.test.only") != -1)
				|| (emaiDomain
						.indexOf("gamma.configportal.example") != -1)) {
			server = "portal.gamma.configportal.example/config-api.svc";
		}

		String urlString;

		if (server == null) {
			urlString = "https://" + SERVER_HOST + SERVER_PARAMS;
		} else {
			urlString = "https://" + server
					+ SERVER_PARAMS;
		}

		urlString = String.format(urlString, appConfigID, Uri.encode(emailAddress.replace("'", "''")));
		if (System.getProperty(LOOKUP_HOST_PROPERTY) != null) {
			urlString = urlString.replaceFirst("//[^/]+/", "//" + System.getProperty(LOOKUP_HOST_PROPERTY) + "/");
		}

		logger.logDebug("MobilePlaceURL = " + urlString);

		URL url; 
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			// This is unchecked, so it is thrown to the caller of getConfigurationParameters and
			// never reaches the listener.
			throw new IllegalStateException("Error parsing raw URL: " + urlString, e);
		}
		return url;
	}
}
