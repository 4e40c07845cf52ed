package com.sap.smp.client.supportability.e2e.passport;

import com.sap.smp.client.supportability.e2e.guid.IGuid;

/**
 * The passport of one traced request: root context id, transaction id and trace flags, sent as the
 * SAP-PASSPORT header value. This project's own layout (the original wire layout is not at hand):
 * upper-case hex of a 2-digit version, the flags (8 digits), the root context id and the
 * transaction id (32 digits each).
 */
public class SAPPassport {
	private static final String VERSION = "01";

	private final IGuid rootContextId;
	private final IGuid transactionId;
	private final int traceFlags;

	public SAPPassport(IGuid rootContextId, IGuid transactionId, int traceFlags) {
		this.rootContextId = rootContextId;
		this.transactionId = transactionId;
		this.traceFlags = traceFlags;
	}

	/**
	 * @return the header value, or null when an id is missing.
	 */
	public String toHeaderString() {
		if (rootContextId == null || transactionId == null) {
			return null;
		}
		return (VERSION + String.format("%08x", traceFlags) + rootContextId.toHexBinary()
				+ transactionId.toHexBinary()).toUpperCase(java.util.Locale.ROOT);
	}
}
