package com.sap.smp.client.supportability;

/**
 * Called when wiping the client logs has finished.
 */
public interface WipeLogListener {
	void onFinished();
}
