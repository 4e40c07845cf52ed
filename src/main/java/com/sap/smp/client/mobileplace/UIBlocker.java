package com.sap.smp.client.mobileplace;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 	This is a singleton class used for blocking operation in getConfigurationParameters(context, applicationId, version, listener).
 *  It uses Looper for blocking purpose and same for unblocking operation.
 *
 */
public final class UIBlocker {
	/**
	 * While this is true, another block() call returns at once instead of starting a second loop.
	 */
	private boolean isBlocked;

	private UIBlocker() {
		isBlocked = false;
	}

	private static UIBlocker uiBlocker = null;

	public static UIBlocker getInstance() {
		if (uiBlocker == null) {
			uiBlocker = new UIBlocker();
		}
		return uiBlocker;
	}

	private class MyRuntimeException extends RuntimeException {
		private static final long serialVersionUID = 3413633676882874480L;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first creates the instance.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message mesg) {
			// Throwing here is the only way out of the Looper.loop() started in block().
			throw new MyRuntimeException();
		}
	};

	/**
	 * Runs a nested message loop on the calling thread, so UI events keep being handled while the
	 * caller waits. The exception thrown by the handler ends the wait and is swallowed; any other is rethrown.
	 */
	public synchronized void block() {
		try {
			if (!isBlocked) {
				isBlocked = true;
				Looper.loop();
			}
		} catch (MyRuntimeException t) {
		} catch (RuntimeException t) {
			isBlocked = false;
			throw t;
		}
	}

	public void unblock() {
		isBlocked = false;
		// The message makes handleMessage throw, which unwinds block().
		handler.sendMessage(handler.obtainMessage());
	}
}
