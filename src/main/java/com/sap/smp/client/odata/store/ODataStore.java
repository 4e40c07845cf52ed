package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.metadata.ODataMetadata;

/**
 * What the online and the offline store both offer besides requests: the metadata and helpers
 * that work from it.
 */
public interface ODataStore {

	/**
	 * Which properties allocateProperties fills in.
	 */
	public enum PropMode {
		All, Keys, Mandatory, Optional
	}

	public ODataMetadata getMetadata();

	/**
	 * Adds the properties of the entity's type chosen by mode, with default values.
	 */
	public ODataEntity allocateProperties(ODataEntity entity, PropMode mode) throws ODataException;

	/**
	 * Adds an empty navigation property for each one the entity's type declares.
	 */
	public ODataEntity allocateNavigationProperties(ODataEntity entity) throws ODataException;

	/**
	 * The kind of payload a request with this path and mode returns.
	 */
	public ODataPayload.Type determineODataType(String resourcePath, ODataRequestParamSingle.Mode mode) throws ODataException;

	public String determineEntityType(String resourcePath) throws ODataException;

	public String determineEntitySet(String resourcePath) throws ODataException;
}
