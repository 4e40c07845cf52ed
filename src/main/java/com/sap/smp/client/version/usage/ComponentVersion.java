package com.sap.smp.client.version.usage;

/**
 * This class provides version information on the binary used by the application.
 */
public final class ComponentVersion {

	/**
	 * The build group (e.g. maven group)
	 */
	public static final String getGroup() { return "com.sap.smp.client.android"; }

	/**
	 * The build artifact name (e.g. maven artifact)
	 */
	public static final String getArtifact() { return "Usage"; }

	/**
	 * The version defined for the build
	 */
	public static final String getVersion() { return "3.11.3-SNAPSHOT"; }

	/**
	 * The time the build was created
	 */
	public static final String getBuildTime() { return "2016-03-02 06:02"; }

	/**
	 * The git commit hash/revision
	 */
	public static final String getGitCommit() { return "${ldi.scm.revision}"; }

	/**
	 * The git commit branch
	 */
	public static final String getGitBranch() { return "${env.SCM_REVISION}"; }

	/**
	 * All of the above values combined into one line.
	 */
	public static final String getAllInfo() {
		// Joins every getter into one line of "[key: value]" pairs separated by single spaces,
		// always in this order. It begins "[group: com.sap.smp.client.android] [artifact: Usage]
		// ...".
		StringBuilder sb = new StringBuilder();
		sb.append("[group: ").append(getGroup()).append("]");
		sb.append(" [artifact: ").append(getArtifact()).append("]");
		sb.append(" [version: ").append(getVersion()).append("]");
		sb.append(" [buildTime: ").append(getBuildTime()).append("]");
		sb.append(" [gitCommit: ").append(getGitCommit()).append("]");
		sb.append(" [gitBranch: ").append(getGitBranch()).append("]");
  		return sb.toString();
	}

}
