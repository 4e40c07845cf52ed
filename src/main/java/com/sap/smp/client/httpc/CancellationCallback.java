package com.sap.smp.client.httpc;

/**
 * Handle of a running conversation flow.
 */
interface CancellationCallback {
	void cancel();

	boolean isCancelled();
}
