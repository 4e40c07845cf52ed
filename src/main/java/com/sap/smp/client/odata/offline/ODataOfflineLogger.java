package com.sap.smp.client.odata.offline;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.Supportability;

/**
 * Logs the offline store's messages to the supportability client logger (once a context is set)
 * and to the Android log. Levels are android.util.Log levels.
 */
class ODataOfflineLogger {
	private static final String TAG = "ODataOffline";
	private static final String COMPONENT = "com.sap.smp.client.odata.offline";

	private static volatile Context context;

	static void setContext(Context ctx) {
		context = ctx;
	}

	static void log(int level, MessageCode code, String... args) {
		log(level, code.name() + ": " + code.format(args));
	}

	static void log(int level, String message) {
		Log.println(level, TAG, String.valueOf(message));
		Context ctx = context;
		if (ctx != null) {
			Supportability.getInstance().getClientLogger(ctx, COMPONENT).log(clientLevel(level), message);
		}
	}

	private static ClientLogLevel clientLevel(int level) {
		switch (level) {
			case Log.ASSERT: return ClientLogLevel.FATAL;
			case Log.ERROR: return ClientLogLevel.ERROR;
			case Log.WARN: return ClientLogLevel.WARNING;
			case Log.INFO: return ClientLogLevel.INFO;
			default: return ClientLogLevel.DEBUG;
		}
	}
}
