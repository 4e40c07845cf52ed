package com.sap.smp.client.version.httpconvauthflows;

/**
 * Provides version string information.
 * 
 * */
public final class ComponentVersion {
    /**
     * Every getter returns a fixed literal, so repeated calls always give the same value.
     */
    public static final String getGroup() {
        return "com.sap.smp.client.android";
    }

    public static final String getArtifact() {
        return "HttpConvAuthFlows";
    }

    public static final String getVersion() {
        return "3.13.4";
    }

    public static final String getBuildTime() {
        return "2016-09-15 13:45";
    }

    public static final String getGitCommit() {
        return "da16946ddad5958f9cd36d6871f7ee9095f5144a";
    }

    public static final String getGitBranch() {
        return "origin/rel-3.13";
    }

    /**
     * Returns all information included in a single string. This includes group,
     * artifact, version, build time, git commit and git branch.
     * 
     * @return All information of this component.
     */
    public static final String getAllInfo() {
        // Each field is written as "[name: value]", with single spaces between the bracketed
        // groups, for example "[group: g] [artifact: a] ...", in the same order as the getters.
        return new StringBuilder()
            .append("[")
            .append("group: ")
            .append(getGroup())
            .append("] [")
            .append("artifact: ")
            .append(getArtifact())
            .append("] [")
            .append("version: ")
            .append(getVersion())
            .append("] [")
            .append("buildTime: ")
            .append(getBuildTime())
            .append("] [")
            .append("gitCommit: ")
            .append(getGitCommit())
            .append("] [")
            .append("gitBranch: ")
            .append(getGitBranch())
            .append("]").toString();
    }
}
