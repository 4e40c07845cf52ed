/*
 * Stand-in for the end-to-end trace library (com.sap.smd.e2e.trace.bustrans), which can't be had
 * here. Only what the library calls: writes the last business transaction as BTX XML, with this
 * library's own end-to-end trace classes (com.sap.smp.client.supportability.e2e).
 */
package com.sap.smd.e2e.trace.bustrans;

import com.sap.smd.e2e.trace.bustrans.impl.TraceController;
import com.sap.smp.client.supportability.e2e.BTXSerializationException;
import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;

import java.nio.charset.StandardCharsets;

public class BusTransXmlWriter {

	private static final BusTransXmlWriter instance = new BusTransXmlWriter();

	public static BusTransXmlWriter getInstance() {
		return instance;
	}

	/** The BTX XML of the last transaction started. */
	public byte[] getTransactionXML() throws BTXSerializationException {
		BusinessTransaction transaction = TraceController.getInstance().getTransaction();
		if (transaction == null) {
			throw new IllegalStateException("No transaction was started");
		}
		return com.sap.smp.client.supportability.e2e.TraceController.getInstance().generateBTX(transaction).getBytes(StandardCharsets.UTF_8);
	}
}
