package com.sap.smp.client.odata.offline.lodata;

/**
 * Told of each queued request that the server rejected while flushing.
 */
public interface LODataRequestErrorListener {
  void requestFailed(ModifyRequestFailure failure);
}
