/*
 * Reports fixed build metadata for one component through static getters that each return a
 * constant string, and joins them into a single summary line.
 */
package com.sap.smp.client.version.supportabilityfacade;

/**
 * This class holds details of the version being used.
 */
public final class ComponentVersion {

  public static final String getGroup() {
    return "com.sap.smp.client.android";
  }

  public static final String getArtifact() {
    return "SupportabilityFacade";
  }

  public static final String getVersion() {
    return "3.14.0";
  }

  public static final String getBuildTime() {
    return "2016-10-18 15:50";
  }

  public static final String getGitCommit() {
    return "3fa17768480f898bb4f9c09021103cc3be15a5d8";
  }

  public static final String getGitBranch() {
    return "origin/rel-3.14";
  }

  /**
   * Joins every getter in a fixed order as bracketed "name: value" pairs separated by single
   * spaces, with no trailing space, so it begins "[group: com.sap.smp.client.android] [artifact:
   * SupportabilityFacade]".
   */
  public static final String getAllInfo() {
    return
      "[group: "  + getGroup()  + "] " +
      "[artifact: " + getArtifact() + "] " +
      "[version: "  + getVersion()  + "] " +
      "[buildTime: "  + getBuildTime()  + "] " +
      "[gitCommit: "  + getGitCommit()  + "] " +
      "[gitBranch: "  + getGitBranch() + "]";
  }
}
