/*
 * Stands in for the optional outside performance meter com.sap.smp.client.etm.ElapsedTimeMeter (not to be had
 * here), which the library uses only when the class is present. Measures named intervals per thread and logs each
 * elapsed time.
 */
package com.sap.smp.client.etm;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ElapsedTimeMeter {
	private static final ElapsedTimeMeter INSTANCE = new ElapsedTimeMeter();

	/** The running intervals of a thread: id → {start nanos}; plus the description. */
	private final ThreadLocal<Map<String, Object[]>> running = ThreadLocal.withInitial(HashMap::new);
	/** The id of the last interval started by next() on a thread, ended by the following next(). */
	private final ThreadLocal<String> current = new ThreadLocal<>();

	public static ElapsedTimeMeter getInstance() {
		return INSTANCE;
	}

	/** Starts the interval id. */
	public void start(String id, String description, boolean restart) {
		running.get().put(id, new Object[] { System.nanoTime(), description });
		current.set(id);
	}

	/** Ends the current interval of this thread and starts id. */
	public void next(String id, String description) {
		String previous = current.get();
		if (previous != null) {
			stop(previous);
		}
		start(id, description, false);
	}

	/** Ends the interval id and logs its elapsed time. */
	public void stop(String id) {
		Object[] started = running.get().remove(id);
		if (id.equals(current.get())) {
			current.remove();
		}
		if (started != null) {
			Log.d("ElapsedTimeMeter", started[1] + " (" + id + "): " + (System.nanoTime() - (Long) started[0]) / 1000 + " µs");
		}
	}
}
