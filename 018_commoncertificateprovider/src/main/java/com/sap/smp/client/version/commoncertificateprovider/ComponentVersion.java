package com.sap.smp.client.version.commoncertificateprovider;

/** 
 * Purpose: Holds version information.
 */
public final class ComponentVersion 
{
    /**
     * String that represents the group of the component
     */
    public static final String getGroup() 
    {
        return "com.sap.smp.sdk.android";
    }


    /**
     * String that represents the artifact of the component
     */
    public static final String getArtifact() 
    {
        return "CommonCertificateProvider";
    }
    
    
    /**
     * String that represents the version of the component
     */
    public static final String getVersion() 
    {
        return "3.16.9";
    }

    /**
     * String that represents the build time of the component
     */
    public static final String getBuildTime()
    {
        // Year, month, day, hour and minute are all colon-separated, so a parser must use that
        // pattern.
        return "2018:03:26:16:01";
    }

    /**
     * String that represents the git commit of the component
     */
    public static final String getGitCommit()
    {
        return "e2dabf15bea28a1523488f2caac96c52f1dc8d9f";
    }

    /**
     * String that represents the git branch of the component
     */
    public static final String getGitBranch()
    {
        // Returns a text placeholder rather than null.
        return "n/a";
    }

    /**
     * String that represents all the version information of the component
     */
    public static final String getAllInfo()
    {
        // Values are repeated here as literals rather than read from the getters above, so
        // changing one getter means changing this string too.
        return "[group: com.sap.smp.sdk.android]" + " [artifact: CommonCertificateProvider]" + " [version: 3.16.9]" + " [buildTime: 2018:03:26:16:01]" + " [gitCommit: e2dabf15bea28a1523488f2caac96c52f1dc8d9f]" + " [gitBranch: n/a]";
    }
}
