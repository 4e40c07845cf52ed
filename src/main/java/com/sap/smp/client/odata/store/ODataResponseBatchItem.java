package com.sap.smp.client.odata.store;

/**
 * What a batch response holds: single responses and change set responses.
 */
public interface ODataResponseBatchItem {
}
