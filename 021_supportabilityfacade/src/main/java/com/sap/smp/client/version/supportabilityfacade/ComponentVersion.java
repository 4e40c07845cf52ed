package com.sap.smp.client.version.supportabilityfacade;

/**
 * Class which contains component version information
 */
public final class ComponentVersion {
    /**
     * Returns the group of this component
     *
     * @return group
     */
    public static final String getGroup() {
        return "com.sap.smp.sdk.android";
    }

    /**
     * Returns the artifact name
     *
     * @return artifact
     */
    public static final String getArtifact() {
        return "SupportabilityFacade";
    }

    /**
     * Returns the package version
     *
     * @return version
     */
    public static final String getVersion() {
        return "3.15.0";
    }

    /**
     * Returns the build time
     *
     * @return buildTime
     */
    public static final String getBuildTime() {
        // Every field is separated by colons, so this value does not parse as an ISO 8601
        // timestamp.
        return "2017:05:12:12:14";
    }

    /**
     * Returns the SHA-1 of the git commit
     *
     * @return gitCommit
     */
    public static final String getGitCommit() {
        return "8a701b3520b54c1d4cb192fc408bbfec8a48682b";
    }

    /**
     * Returns the git branch
     *
     * @return gitBranch
     */
    public static final String getGitBranch() {
        // Returns the literal "n/a", never null.
        return "n/a";
    }


    /**
     * Returns all version info in a single String
     *
     * @return version info
     */
    public static final String getAllInfo() {
        // Each getter's literal is copied here rather than read from the getter, so a value
        // changed in one getter must be changed here too.
        return "[group: com.sap.smp.sdk.android] [artifact: SupportabilityFacade] " +
               "[version: 3.15.0] [buildTime: 2017:05:12:12:14] " +
               "[gitCommit: 8a701b3520b54c1d4cb192fc408bbfec8a48682b] " +
               "[gitBranch: n/a]";
    }
}
