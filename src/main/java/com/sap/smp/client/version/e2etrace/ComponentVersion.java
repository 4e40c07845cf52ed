package com.sap.smp.client.version.e2etrace;

/**
 * Contains version information of this component.
 */
public final class ComponentVersion {

    /**
     * Returns the value for the maven group of which this artifact is part of
     *
     * @return maven group
     */
    public static final String getGroup() {
        // Each getter returns a fixed literal.
        return "com.sap.smp.sdk.android";
    }

    /**
     * Returns the value for the artifact name
     *
     * @return artifact name
     */
    public static final String getArtifact() {
        return "E2ETrace";
    }

    /**
     * Returns the value for the artifact version
     *
     * @return artifact version
     */
    public static final String getVersion() {
        return "3.16.17";
    }

    /**
     * Returns the build timestamp
     *
     * @return build timestamp as string
     */
    public static final String getBuildTime() {
        return "2018:12:14:08:54";
    }

    /**
     * Returns the commit id from the git build source
     *
     * @return  commit id
     */
    public static final String getGitCommit() {
        return "4f41d7e06f332d1b0cfbd4513bcb533538530faf";
    }

    /**
     * Returns the branch from the git build source
     *
     * @return branch name
     */
    public static final String getGitBranch() {
        return "n/a";
    }

    /**
     * get all version information
     *
     * @return all version information as one string
     */
	public static final String getAllInfo() {
		// This string repeats the getter values as literals instead of calling the getters. When
		// any single value changes it must be edited too, keeping the "[key: value]" format with
		// one space between entries.
		return "[group: com.sap.smp.sdk.android] [artifact: E2ETrace] [version: 3.16.17] [buildTime: 2018:12:14:08:54] [gitCommit: 4f41d7e06f332d1b0cfbd4513bcb533538530faf] [gitBranch: n/a]";
	}
}
