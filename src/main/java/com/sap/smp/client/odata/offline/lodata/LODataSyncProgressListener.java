package com.sap.smp.client.odata.offline.lodata;

/**
 * Told of the progress of a flush or refresh.
 */
public interface LODataSyncProgressListener {
  void updateSyncProgress(ProgressStatus status);
}
