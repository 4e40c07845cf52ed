/*
 * Static getters return fixed build metadata strings for this component, and getAllInfo joins the
 * same values into one bracketed line.
 */
package com.sap.smp.client.version.commoncertificateprovider;

public final class ComponentVersion {

    public static final String getGroup() {
      return "com.sap.smp.client.android";
    }

    public static final String getArtifact() {
      return "CommonCertificateProvider";
    }

    public static final String getVersion() {
      return "3.11.0";
    }

    public static final String getBuildTime() {
      return "2016-01-25 23:22";
    }

    public static final String getGitCommit() {
      return "a9dc80d7abdd9b47992dc18ec5d982ccf781a66b";
    }

    public static final String getGitBranch() {
      return "rel-3.11";
    }

    /**
     * This literal is not built from the getters above, so a change to any single getter must be
     * repeated here to keep them consistent.
     */
    public static final String getAllInfo() {
      return "[group: com.sap.smp.client.android] [artifact: CommonCertificateProvider] [version: 3.11.0] [buildTime: 2016-01-25 23:22] [gitCommit: a9dc80d7abdd9b47992dc18ec5d982ccf781a66b] [gitBranch: rel-3.11]";
    }

}
