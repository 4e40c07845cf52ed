package com.sap.smp.client.odata.offline.lodata;

/**
 * What a resource path addresses, as classified by Store.getPayloadTypeFromURL.
 */
public enum PayloadType {
  EMPTY,
  ENTITY,
  ENTITY_TYPE_PROPERTY,
  COMPLEX_TYPE_PROPERTY,
  VALUE,
  LINK,
  STREAM
}
