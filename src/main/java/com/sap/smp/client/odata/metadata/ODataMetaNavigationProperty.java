package com.sap.smp.client.odata.metadata;

public interface ODataMetaNavigationProperty extends ODataMetaAnnotable {

	public String getName();

	/**
	 * Namespace-qualified name of the entity type the property leads to.
	 */
	public String getTargetEntityType();

	/**
	 * True when the property leads to many entities.
	 */
	public boolean isEntitySet();
}
