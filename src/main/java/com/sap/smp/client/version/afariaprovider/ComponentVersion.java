/*
 * Supplies fixed build metadata for this component through static getters that each return a
 * constant string, and getAllInfo combines them into one bracketed summary line.
 */
package com.sap.smp.client.version.afariaprovider;

// @formatter:off
final public class ComponentVersion {
    public static final String getGroup() {
        return "com.sap.smp.sdk.android";
    }
    public static final String getArtifact() {
        return "AfariaProvider";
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
    /**
     * The branch is reported as the literal text n/a rather than a branch name.
     */
    public static final String getGitBranch() {
        return "n/a";
    }
    /**
     * Calls each getter in a fixed order and wraps every value as [label: value]; all but the last
     * pair are followed by a space, so the result has no trailing space.
     */
    public static final String getAllInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("[group: ").append(getGroup()).append("] ");
        sb.append("[artifact: ").append(getArtifact()).append("] ");
        sb.append("[version: ").append(getVersion()).append("] ");
        sb.append("[buildTime: ").append(getBuildTime()).append("] ");
        sb.append("[gitCommit: ").append(getGitCommit()).append("] ");
        sb.append("[gitBranch: ").append(getGitBranch()).append("]");
        return sb.toString();
    }
}
