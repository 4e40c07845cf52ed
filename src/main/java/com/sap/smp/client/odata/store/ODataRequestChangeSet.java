package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Changing requests of a batch that the service runs as one unit.
 */
public interface ODataRequestChangeSet extends ODataRequestBatchItem {

	public void add(ODataRequestParamSingle request) throws ODataException;

	public int size();

	public ODataRequestParamSingle get(int index);
}
