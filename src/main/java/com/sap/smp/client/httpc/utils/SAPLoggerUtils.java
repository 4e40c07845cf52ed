package com.sap.smp.client.httpc.utils;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.List;
import java.util.Map;

/**
 * Utility functions for logging, in addition to the ClientLogger class
 */
public final class SAPLoggerUtils {
	/**
	 * No instances; all members are static.
	 */
	private SAPLoggerUtils() {
		// Private constructor to prevent creating instances of this class.
	}

	/**
	 *  The ClientLogger ID to use for logging
	 */
	public static final String LOGGER_ID = "com.sap.smp.http";

	/**
	 * Dump detailed information about an <code>IReceiveEvent</code> response.
	 * 
	 * @param resp the IReceiveEvent response whose details are to be dumped
	 * @param logger the <code>ClientLogger</code> to use for logging
	 * @param logLevel specifies the level in SAP Client Logging
	 * @param logReqHeaders if set to true, request headers will be dumped
	 * @param logRespHeaders if set to true, response headers will be dumped
	 */
	public static void logResponseDetails(IReceiveEvent resp, ClientLogger logger, ClientLogLevel logLevel,
			boolean logReqHeaders, boolean logRespHeaders) {
		// Null arguments make this a no-op, without logging or throwing.
		if (resp == null || logger == null || logLevel == null) {
			return;
		}

		logger.log(logLevel, "Response status: " + resp.getResponseStatusCode());
		logger.log(logLevel, "Content type: " + resp.getContentType());
		logger.log(logLevel, "Original request URL: " + resp.getSendEvent().getRequestURL());
		logger.log(logLevel, "Response URL (might differ in case of redirect): " + resp.getResponseURL());

		if (logReqHeaders) {
			logger.log(logLevel, "---------------");
			logger.log(logLevel, "Request header dump:");

			Map<String, String> reqHeaders = resp.getSendEvent().getRequestHeaders();
			for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
				// The header name is matched case-insensitively, and its value is never logged
				// unmasked.
				if (entry.getKey().toLowerCase().equals("authorization")) {
					String hideValue = obfuscateAuthorizationHeaderValue(entry.getValue());
					logger.log(logLevel, "=> " + entry.getKey() + ": " + hideValue);
				} else {
					logger.log(logLevel, "=> " + entry.getKey() + ": " + entry.getValue());
				}
			}
			logger.log(logLevel, "---------------");
		}
		
		if (logRespHeaders) {
			logger.log(logLevel, "---------------");
			logger.log(logLevel, "Response header dump:");

			Map<String, List<String>> respHeaders = resp.getResponseHeaders();
			for (Map.Entry<String, List<String>> entry : respHeaders.entrySet()) {
				String headerName = entry.getKey();
				List<String> headerValues = entry.getValue();

				// A null or empty value list is logged as a placeholder instead of being skipped.
				if (headerValues == null || headerValues.isEmpty()) {
					logger.log(logLevel, "=> " + headerName + ": <no values were given>");
				} else if (headerValues.size() == 1) {
					logger.log(logLevel, "=> " + headerName + ": " + headerValues.get(0));
				} else {
					logger.log(logLevel, "=> Header (multiple values): " + headerName);
					for (String value : headerValues) {
						logger.log(logLevel, "===> Value: " + value);
					}
				}
			}

			logger.log(logLevel, "---------------");
		}
	}

	/**
	 * Obfuscates the given authorization header with an obfuscated value. The authorization types, basic, digest and bearer are supported.
	 * @param headerValue header value which is to be obfuscated
	 * @return the changed value
	 */
	private static String obfuscateAuthorizationHeaderValue(String headerValue) {
		// Only the scheme prefix survives. For example, "Bearer abc" becomes "Bearer
		// ***************". The prefix match is case-sensitive, so "basic xyz" yields just the
		// mask.
		String obfuscatedValue = "***************";
		for (AuthorizationTypes type : AuthorizationTypes.values()) {
			if (headerValue.startsWith(type.toString())) {
				return type.toString() + " " + obfuscatedValue;
			}
		}
		return obfuscatedValue;
	}

	/**
	 * Constant names serve as the matched scheme prefixes, tried in declaration order.
	 */
	private static enum AuthorizationTypes {
		Basic,
		Digest,
		Bearer
	}
}
