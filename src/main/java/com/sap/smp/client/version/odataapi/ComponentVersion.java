package com.sap.smp.client.version.odataapi;

/**
 * This class provides information about the component version.
 */
public final class ComponentVersion
{

  /**
   * The group the component belongs to.
   */
  public final static String getGroup()
  {
    // Every getter returns a literal, so these values change only when this file changes.
    return "com.sap.smp.client.android";
  }

  /**
   * The name of the component's artifact.
   */
  public final static String getArtifact()
  {
    return "ODataAPI";
  }

  /**
   * The component version.
   */
  public final static String getVersion()
  {
    return "3.14.0";
  }

  /**
   * The timestamp this version was built.
   */
  public final static String getBuildTime()
  {
    return "2016-10-18 15:50";
  }
  
  /**
   * The Git commit hash corresponding to this version of source code.
   */
  public final static String getGitCommit()
  {
    return "3fa17768480f898bb4f9c09021103cc3be15a5d8";
  }
  
  /**
   * The Git branch corresponding to this version of source code.
   */
  public final static String getGitBranch()
  {
    return "origin/rel-3.14";
  }
  
  /**
   * Returns all information from this component.
   * 
   * @return A string with all information from this component.
   */
  public final static String getAllInfo() {
     // Joins all getters into one line in fixed order, e.g. "[group: g] [artifact: a] [version: v]
     // ..." up to gitBranch.
     return "[group: " + getGroup() +"] [artifact: " + getArtifact() + "] [version: " + getVersion() + "] [buildTime: " + 
 getBuildTime() + "] [gitCommit: " + getGitCommit() + "] [gitBranch: " + getGitBranch() + "]";
 }
}
