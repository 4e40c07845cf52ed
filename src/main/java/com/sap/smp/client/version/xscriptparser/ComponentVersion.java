package com.sap.smp.client.version.xscriptparser;

/**
 * Version of the OData parser component (com.sap.xscript), built with the release of the
 * online store it serves.
 */
public final class ComponentVersion {
	public static final String getAllInfo() {
		return "[group: com.sap.smp.sdk.android] " +
		       "[artifact: XScriptParser] " +
		       "[version: 3.15.0]";
	}
}
