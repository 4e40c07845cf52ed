package com.sap.smp.client.version.httpconversation;

/**
 * The component information of module HttpConversation.
 * Version: 3.16.17 
 * Group: com.sap.smp.sdk.android
 * Build time: 2018:12:14:08:54 
 * Git commit: 4f41d7e06f332d1b0cfbd4513bcb533538530faf
 * Git branch: n/a
 */
public final class ComponentVersion {
	
	/**
	 * Returns the Maven group id for this component.
	 * 
	 * @return the Maven group id for this component.
	 */
	public static final String getGroup() {
		// All values are compile-time literals. Nothing is read at runtime.
		return "com.sap.smp.sdk.android";
	}
	
	/**
	 * Returns the Maven artifact id for this component.
	 * 
	 * @return Returns the Maven artifact id for this component.
	 */
	public static final String getArtifact() {
		return "HttpConversation";
	}
	
	/**
	 * Returns the Maven version for this component.
	 * 
	 * @return the Maven version for this component.
	 */
	public static final String getVersion() {
		return "3.16.17";
	}
	
	/**
	 * Returns the component's build time.
	 * 
	 * @return the component's build time.
	 */
	public static final String getBuildTime() {
		return "2018:12:14:08:54";
	}
	
	/**
	 * Returns the commit hash from which this component was built.
	 * 
	 * @return the commit hash from which this component was built.
	 */
	public static final String getGitCommit() {
		return "4f41d7e06f332d1b0cfbd4513bcb533538530faf";
	}
	
	/**
	 * Returns the branch name where the component is located at.
	 * 
	 * @return the branch name where the component is located at.
	 */
	public static final String getGitBranch() {
		return "n/a";
	}

	/**
	 * Returns the complete component version information as text, For other ways to read components info, please refer to 
	 * {@link ComponentVersion#getGroup()}, {@link ComponentVersion#getArtifact()}, {@link ComponentVersion#getVersion()},
	 * {@link ComponentVersion#getBuildTime()}, {@link ComponentVersion#getGitCommit()} and {@link ComponentVersion#getGitBranch()}
	 * 
	 * @see ComponentVersion#getGroup()
	 * @see ComponentVersion#getArtifact()
	 * @see ComponentVersion#getVersion()
	 * @see ComponentVersion#getBuildTime()
	 * @see ComponentVersion#getGitCommit()
	 * @see ComponentVersion#getGitBranch()
	 * 
	 * @return the complete component version information as text.
	 */
	public static final String getAllInfo() {
		// Every value here repeats one of the getters above as a literal. Changing a getter
		// without also editing this string makes the two disagree.
		return "[group: com.sap.smp.sdk.android] [artifact: HttpConversation] [version: 3.16.17] [buildTime: 2018:12:14:08:54] [gitCommit: 4f41d7e06f332d1b0cfbd4513bcb533538530faf] [gitBranch: n/a]";
	}
}
