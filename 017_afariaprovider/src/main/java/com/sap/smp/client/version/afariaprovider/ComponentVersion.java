/*
 * Reports fixed build metadata for this component through static getters that each return a
 * constant string; getAllInfo joins them into one bracketed summary line.
 */
package com.sap.smp.client.version.afariaprovider;

/**
 * Provides version information for current component.
 */
public final class ComponentVersion
{
    public static final String getGroup()
    {
        return "com.sap.smp.sdk.android";
    }

    public static final String getArtifact()
    {
        return "AfariaProvider";
    }

    public static final String getVersion()
    {
        return "3.16.9";
    }

    public static final String getBuildTime()
    {
        // The build time is returned as a colon-separated string, not as a date object, so callers
        // must parse it themselves.
        return "2018:03:26:16:01";
    }

    public static final String getGitCommit()
    {
        return "e2dabf15bea28a1523488f2caac96c52f1dc8d9f";
    }

    public static final String getGitBranch()
    {
        return "n/a";
    }

    public static final String getAllInfo()
    {
        // Each getter is called rather than repeating its constant, so this summary follows any
        // change to a getter.
        return "[group: " + getGroup() + "] [artifact: " + getArtifact() + "] [version: " + getVersion() +
                    "] [buildTime: " + getBuildTime() + "] [gitCommit: " + getGitCommit() + "] [gitBranch: " + getGitBranch() + "]";
    }
}
