package com.sap.smp.client.odata.offline.lodata;

/**
 * The state of a sync operation reported in a ProgressStatus.
 */
public enum ProgressState {
  STARTED,
  IN_PROGRESS,
  DONE
}
