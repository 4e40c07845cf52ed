/*
 * Exposes fixed build details for the module through static accessors that each return a string
 * constant, and getAllInfo joins the same values into one line of bracketed labels.
 */
package com.sap.smp.client.version.httpconversation;

/**
 * Version information for module HttpConversation
 */
public final class ComponentVersion {

    /**
     * Each accessor returns a literal, so every call gives the same value and no instance is
     * needed.
     */
    public final static String getGroup() { return "com.sap.smp.client.android"; }
    public final static String getArtifact() { return "HttpConversation"; }
    public final static String getVersion() { return "3.13.4"; }
    public final static String getBuildTime() { return "2016-09-15 13:45"; }
    public final static String getGitCommit() { return "da16946ddad5958f9cd36d6871f7ee9095f5144a"; }
    public final static String getGitBranch() { return "origin/rel-3.13"; }
    /**
     * Uses its own copies of the literals rather than calling the getters above, so a changed
     * value must be edited in both places for the outputs to agree.
     */
    public final static String getAllInfo() {
        return "[group: com.sap.smp.client.android] " + 
               "[artifact: HttpConversation] " + 
               "[version: 3.13.4] " + 
               "[buildTime: 2016-09-15 13:45] " + 
               "[gitCommit: da16946ddad5958f9cd36d6871f7ee9095f5144a] " + 
               "[gitBranch: origin/rel-3.13]";
    }
}
