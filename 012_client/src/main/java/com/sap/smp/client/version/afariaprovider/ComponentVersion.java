package com.sap.smp.client.version.afariaprovider;

/**
 * Utility class which represents the version of the AfariaProvider component
 */
public final class ComponentVersion {
	
	/** @return The group */
	public static final String getGroup() {
		return "com.sap.smp.client.android";
	}
	
	/** @return The library artifact */
	public static final String getArtifact() {
		return "AfariaProvider";
	}
	
	/** @return The version */
	public static final String getVersion() {
		// getAllInfo repeats this value as a literal and does not call this method.
		return "3.8.0";
	}
	
	/** @return The build time stamp */
	public static final String getBuildTime() {
		return "2015-04-30 00:01";
	}
	
	/** @return The git commit SHA */
	public static final String getGitCommit() {
		return "bd7d2cd6e52f01a0c1be8b402f82948b73363a5f";
	}
	
	/** @return The git branch */
	public static final String getGitBranch() {
		return "rel-3.8";
	}
	
	/** @return A string which contains all information of this version */
	public static final String getAllInfo() {
			// The values are written out again here rather than read from the getters, so a change
			// to any getter must be copied into this string too.
			return   "[group: com.sap.smp.client.android] [artifact: AfariaProvider] [version: 3.8.0] "
				   + "[buildTime: 2015-04-30 00:01] [gitCommit: bd7d2cd6e52f01a0c1be8b402f82948b73363a5f] "
				   + "[gitBranch: rel-3.8]";
	}
}
