package com.sap.smp.client.odata.offline.lodata;

/**
 * A batch response item is either a single response or a change set.
 */
public enum BatchItemType {
  SINGLE,
  CHANGESET
}
