/*
 * Reports fixed build metadata through static getters, each returning a constant string;
 * getAllInfo joins the same fields into one bracketed, space-separated line.
 */
package com.sap.smp.client.version.odataonline;

public final class ComponentVersion {
	public static final String getGroup() {
		return "com.sap.smp.sdk.android";
	}

	public static final String getArtifact() {
		return "ODataOnline";
	}

	public static final String getVersion() {
		return "3.15.0";
	}

	public static final String getBuildTime() {
		return "2017:05:12:12:14";
	}

	public static final String getGitCommit() {
		return "8a701b3520b54c1d4cb192fc408bbfec8a48682b";
	}

	public static final String getGitBranch() {
		return "n/a";
	}

	/**
	 * Repeats the literals rather than calling the getters above, so a value edited in one getter
	 * must be edited here too.
	 */
	public static final String getAllInfo() {
		return "[group: com.sap.smp.sdk.android] " +
		       "[artifact: ODataOnline] " +
		       "[version: 3.15.0] " +
		       "[buildTime: 2017:05:12:12:14] " +
		       "[gitCommit: 8a701b3520b54c1d4cb192fc408bbfec8a48682b] " +
		       "[gitBranch: n/a]";
	}

}
