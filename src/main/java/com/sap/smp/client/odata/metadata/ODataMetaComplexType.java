/*
 * Complex type metadata that lists its property names, returns each property by name and carries
 * annotations.
 */
package com.sap.smp.client.odata.metadata;

import java.util.Set;

public interface ODataMetaComplexType extends ODataMetaAnnotable {
	
	public Set<String> getPropertyNames();

	public ODataMetaProperty getProperty(String propertyName);
	
}
