package com.sap.smp.client.odata.offline;

import android.content.Context;

import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.E2ETraceTransaction;
import com.sap.smp.client.supportability.Supportability;

/**
 * One traced step of the offline store (open, refresh, flush) within the app's active end-to-end
 * trace transaction. Without a context or an active transaction it traces nothing.
 */
class ODataOfflineE2ETrace {
	private final E2ETraceStep step;
	private final E2ETraceRequest request;

	private ODataOfflineE2ETrace(E2ETraceStep step) {
		this.step = step;
		this.request = step == null ? null : step.startRequest();
	}

	static ODataOfflineE2ETrace startTrace(Context context) {
		E2ETraceTransaction transaction = context == null ? null
				: Supportability.getInstance().getE2ETraceManager(context).getActiveTransaction();
		return new ODataOfflineE2ETrace(transaction == null ? null : transaction.startStep());
	}

	/** The trace headers as stream parameters, e.g. "custom_header=SAP-PASSPORT:...;"; empty when not tracing. */
	String getTraceHeaders() {
		if (request == null) {
			return "";
		}
		request.markSent();
		return "custom_header=SAP-PASSPORT:" + request.getPassportHttpHeader() + ";"
				+ "custom_header=X-CorrelationID:" + request.getCorrelationIDHttpHeader() + ";";
	}

	void requestFailed() {
		if (request != null) {
			request.setReturnCode("500");
		}
	}

	void endTrace(String stepName) {
		if (request != null) {
			request.setRequestLine(stepName);
			request.markReceived();
			request.endRequest();
			step.endStep();
		}
	}
}
