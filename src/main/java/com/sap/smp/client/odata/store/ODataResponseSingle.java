/*
 * A single, non-batch response carrying its payload and that payload's kind.
 */
package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataPayload;

public interface ODataResponseSingle extends ODataResponse, ODataResponseBatchItem {

	public ODataPayload.Type getPayloadType();

	public ODataPayload getPayload();
}
