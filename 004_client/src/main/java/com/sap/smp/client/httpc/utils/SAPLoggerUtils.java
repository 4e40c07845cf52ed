package com.sap.smp.client.httpc.utils;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provides utility methods for the client's {@link ClientLogger logger}.
 */
public final class SAPLoggerUtils {
	/**
	 * The logger's ID string.
	 */
	public static final String LOGGER_ID = "com.sap.smp.http";

	/*
	 * Possible authorization schemes
	 */
	private enum AuthorizationTypes {
		/**
		 * Constant names are matched literally and case-sensitively against the start of the
		 * header value, so their spelling and case matter.
		 */
		Basic, Digest, Bearer
	};

	/**
	 * Logs custom response details using the provided log level and logger. If
	 * any of the provided parameter is null, the method will return without
	 * having logged anything.
	 * 
	 * @param responseEvent
	 *            the {@link IReceiveEvent receive event} that should be used.
	 * @param logger
	 *            the logger that should be used
	 * @param logLevel
	 *            the log level that should be used
	 * @param printRequestHeaders
	 *            if request headers should be printed
	 * @param printResponseHeaders
	 *            if response headers should be printed
	 */
	public static void logResponseDetails(final IReceiveEvent responseEvent,
			final ClientLogger logger, final ClientLogLevel logLevel,
			final boolean printRequestHeaders,
			final boolean printResponseHeaders) {

		// Any null argument makes the call a no-op. Nothing is logged.
		if (responseEvent == null || logger == null || logLevel == null) {
			return;
		}

		logger.log(logLevel, "Response status: "
				+ responseEvent.getResponseStatusCode());

		logger.log(logLevel,
				"Content type: " + responseEvent.getContentType());
		logger.log(
				logLevel,
				"Original request URL: "
						+ responseEvent.getSendEvent().getRequestURL());
		logger.log(
				logLevel,
				"Response URL (might differ in case of redirect): "
						+ responseEvent.getSendEvent().getRequestURL());

		if (printRequestHeaders) {
			logger.log(logLevel, "---------------");
			logger.log(logLevel, "Request header dump:");
			for (Map.Entry<String, String> entry : responseEvent.getSendEvent()
					.getRequestHeaders().entrySet()) {

				// Locale.ENGLISH keeps lowercasing independent of the device locale. In some
				// locales, "AUTHORIZATION" would otherwise not lowercase to "authorization".
				if (entry.getKey().toLowerCase(Locale.ENGLISH)
						.equals("authorization")) {
					// Only the scheme name is kept, and the credential is replaced by the mask.
					logger.log(
							logLevel,
							"=> "
									+ entry.getKey()
									+ ": "
									+ obfuscateAuthorizationHeaderValue(entry
											.getValue()));
				} else {
					logger.log(logLevel, "=> " + entry.getKey() + ": "
							+ entry.getValue());
				}
			}
			logger.log(logLevel, "---------------");
		}

		if (printResponseHeaders) {
			logger.log(logLevel, "---------------");
			logger.log(logLevel, "Response header dump:");

			for (final Map.Entry<String, List<String>> entry : responseEvent
					.getResponseHeaders().entrySet()) {
				final String headerKey = entry.getKey();
				final List<String> values = entry.getValue();

				// A null or empty value list is logged as a placeholder line instead of being
				// skipped.
				if (values == null || values.isEmpty()) {
					logger.log(logLevel, "=> " + headerKey
							+ ": <no values were given>");
				} else if (values.size() == 1) {
					logger.log(logLevel, "=> " + headerKey + ": "
							+ values.get(0));
				} else {
					// With several values, the header name is logged once and each value follows
					// on its own line.
					logger.log(logLevel, "=> Header (multiple values): "
							+ headerKey);

					for (String value : values) {
						logger.log(logLevel, "===> Value: " + value);
					}
				}
			}

			logger.log(logLevel, "---------------");
		}
	}

	/**
	 * Private constructor for the util class to prevent instantiation.
	 */
	private SAPLoggerUtils() {
		// Util class constructor
	}

	/* Obfuscates authorization header value */
	private static String obfuscateAuthorizationHeaderValue(final String value) {
		// The mask has a fixed length, so the length of the credential is not shown.
		final String obfuscatedValue = "***************";

		for (AuthorizationTypes authorizationType : AuthorizationTypes.values()) {
			// This is a prefix match. For example, "Bearer abc" becomes "Bearer ***************".
			// A lowercase "bearer abc" matches no scheme and is fully masked.
			if (value.startsWith(authorizationType.toString())) {
				return authorizationType.toString() + " " + obfuscatedValue;
			}
		}

		// If none of the known authorization types is found, hide the whole value
		return obfuscatedValue;
	}

}
