package com.sap.smp.client.odata.store;

/**
 * What a batch holds: single requests and change sets.
 */
public interface ODataRequestBatchItem {
}
