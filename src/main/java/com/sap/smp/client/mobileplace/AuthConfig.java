package com.sap.smp.client.mobileplace;

import java.io.Serializable;

/**
 * An authentication configuration found in the downloaded configuration parameters.
 * 
 * @see IConfigurationVisitor
 */
public abstract class AuthConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Dispatches to the visitor method of the concrete configuration type.
	 */
	public abstract <T> T accept(IConfigurationVisitor<T> v);

	/**
	 * Validates the parameters that have been set; throws IllegalStateException when one is missing.
	 * Configurations without required parameters accept everything.
	 */
	void checkParameters() {
	}
}
