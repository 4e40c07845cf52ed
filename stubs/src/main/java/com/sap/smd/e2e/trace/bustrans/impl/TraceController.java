/*
 * Stand-in for the end-to-end trace library (com.sap.smd.e2e.trace.bustrans), which can't be had
 * here. Only what the library calls: one business transaction at a time, kept and written by
 * this library's own end-to-end trace classes (com.sap.smp.client.supportability.e2e); the
 * stand-in request manager adds a message for each request made while it runs.
 */
package com.sap.smd.e2e.trace.bustrans.impl;

import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;
import com.sap.smp.client.supportability.e2e.btxmodel.Message;
import com.sap.smp.client.supportability.e2e.btxmodel.TransactionStep;

public class TraceController {

	private static final TraceController instance = new TraceController();

	private final com.sap.smp.client.supportability.e2e.TraceController btx =
			com.sap.smp.client.supportability.e2e.TraceController.getInstance();
	private String deviceId;
	private BusinessTransaction transaction;
	private TransactionStep step;
	private boolean running;

	public static TraceController getInstance() {
		return instance;
	}

	public synchronized void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/** Starts a new transaction with the name; the earlier one is dropped. */
	public synchronized void startTransactionResult(String name) {
		transaction = btx.createTransaction(name, deviceId);
		step = null;
		running = true;
	}

	/** Ends the running transaction; it is kept for writing. */
	public synchronized void stopTransactionResult() {
		if (!running) {
			throw new IllegalStateException("No transaction runs");
		}
		running = false;
	}

	public void setTraceFlag(int flags) {
		btx.setTraceFlags(flags);
	}

	/** A new message for a request in the running transaction, or null when none runs. */
	public synchronized Message addRequest(String requestLine) {
		if (!running) {
			return null;
		}
		if (step == null) {
			step = btx.createStep(transaction);
		}
		Message message = btx.addMessage(step);
		message.setRequestLine(requestLine);
		return message;
	}

	/** The last transaction started, or null. */
	public synchronized BusinessTransaction getTransaction() {
		return transaction;
	}
}
