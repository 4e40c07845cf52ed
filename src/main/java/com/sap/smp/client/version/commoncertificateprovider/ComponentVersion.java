/*
 * Static accessors that each return a fixed build-metadata string; getAllInfo composes all six
 * into one summary line, so it never needs an instance or any setup call.
 */
package com.sap.smp.client.version.commoncertificateprovider;

/**
 * Component version info
 */
public final class ComponentVersion {

	public static final String getGroup() {
		return "com.sap.smp.sdk.android";
	}

	public static final String getArtifact() {
		return "CommonCertificateProvider";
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
	 * Builds the result by calling each accessor in turn and wrapping every value as "[label:
	 * value]", with single spaces between the six bracketed fields.
	 */
	public static final String getAllInfo() {
		return "[group: " + getGroup() + "] [artifact: " + getArtifact()
				+ "] [version: " + getVersion() + "] [buildTime: "
				+ getBuildTime() + "] [gitCommit: " + getGitCommit()
				+ "] [gitBranch: " + getGitBranch() + "]";
	}
}
