package com.sap.smp.client.odata.offline.lodata;

/**
 * The kind of result a Response carries.
 */
public enum ResponseType {
  NOT_SET,
  ENTITY_SET,
  ENTITY_TYPE,
  ENTITY_TYPE_PROPERTY,
  COMPLEX_TYPE_PROPERTY,
  COMPLEX_TYPE,
  VALUE,
  COUNT,
  LINK,
  LINKS,
  METADATA_DOCUMENT,
  SERVICE_DOCUMENT,
  MEDIA_STREAM,
  ERR
}
