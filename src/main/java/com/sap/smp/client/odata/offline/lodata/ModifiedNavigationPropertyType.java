package com.sap.smp.client.odata.offline.lodata;

/**
 * What a modified navigation property holds: a deep inserted entity or entity bindings.
 */
public enum ModifiedNavigationPropertyType {
  DEEP_INSERT,
  BINDING
}
