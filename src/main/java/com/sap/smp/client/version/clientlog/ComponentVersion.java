/*
 * Exposes fixed build metadata for the client log component through static getters, plus one
 * method that joins every value into a single bracketed string.
 */
package com.sap.smp.client.version.clientlog;

public final class ComponentVersion {

    /**
     * Every field is a final string constant, so each getter returns the same value on every call
     * and the class holds no changeable state.
     */
    private final static String group = "com.sap.smp.client.android";
    private final static String artifact = "ClientLog";
    private final static String version = "3.13.4";
    private final static String buildTime = "2016-09-15 13:45";
    private final static String gitCommit = "da16946ddad5958f9cd36d6871f7ee9095f5144a";
    private final static String gitBranch = "origin/rel-3.13";

    public final static String getGroup() {
      return group;
    }

    public final static String getArtifact() {
      return artifact;
    }

    public final static String getVersion() {
      return version;
    }

    public final static String getBuildTime() {
      return buildTime;
    }

    public final static String getGitCommit() {
      return gitCommit;
    }

    public final static String getGitBranch() {
      return gitBranch;
    }

    /**
     * Emits the labelled pairs in field order, such as "[group: ...] [artifact: ...]", with one
     * space between pairs and none after the last.
     */
    public final static String getAllInfo() {
      return "[group: " + group + "] " +
           "[artifact: " + artifact + "] " +
           "[version: " + version + "] " +
           "[buildTime: " + buildTime + "] " +
           "[gitCommit: " + gitCommit + "] " +
           "[gitBranch: " + gitBranch + "]";
    }
}
