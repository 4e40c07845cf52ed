package com.sap.smp.client.odata.offline.lodata;

/**
 * The OnDelete action of an association end.
 */
public enum Action {
  NONE,
  CASCADE
}
