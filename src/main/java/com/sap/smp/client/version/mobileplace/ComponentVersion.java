/*
 * Exposes fixed build metadata as static getters that each return a constant literal, so there is
 * no shared state and no required call order.
 */
package com.sap.smp.client.version.mobileplace;

/**
 *
 * Provides SAP MobilePlace Plugin component version meta-data
 * @exclude
 *
 */
public final class ComponentVersion {
public static final String getGroup() { return "com.sap.smp.sdk.android"; }
public static final String getArtifact() { return "MobilePlace"; }
public static final String getVersion() { return "3.15.0"; }
public static final String getBuildTime() { return "2017:05:12:12:14"; }
public static final String getGitCommit() { return "8a701b3520b54c1d4cb192fc408bbfec8a48682b"; }
public static final String getGitBranch() { return "n/a"; }
/**
 * This summary is its own literal, not built from the getters above, so changing any single value
 * means editing it here as well to keep them in step.
 */
public static final String getAllInfo() { return "[group: com.sap.smp.sdk.android] [artifact: MobilePlace] [version: 3.15.0] [buildTime: 2017:05:12:12:14] [gitCommit: 8a701b3520b54c1d4cb192fc408bbfec8a48682b] [gitBranch: n/a]"; }
}
