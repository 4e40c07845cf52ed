/*
 * Stand-in for the logger of the vendor's mobile SDK (com.sap.mobile.lib.supportability), which
 * can't be had here. Only what the library calls: writes to the Android log.
 */
package com.sap.mobile.lib.supportability;

import android.util.Log;

public class SDMLogger {

	/** 1 while an end-to-end trace runs, else 0. */
	public static int e2eStep = 0;

	public void v(String tag, String message) {
		Log.v(tag, message);
	}

	public void i(String tag, String message) {
		Log.i(tag, message);
	}

	public void w(String tag, String message) {
		Log.w(tag, message);
	}

	public void e(String tag, String message) {
		Log.e(tag, message);
	}
}
