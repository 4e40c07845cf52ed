package com.sap.smp.client.supportability;

/**
 * Trace details that a log entry carries.
 */
public interface TraceInfo {
	public String getTransactionID();
}
