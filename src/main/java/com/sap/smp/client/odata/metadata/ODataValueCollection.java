/*
 * Serializable list of values paired with a single EDM type.
 */
package com.sap.smp.client.odata.metadata;

import java.io.Serializable;
import java.util.List;

public interface ODataValueCollection extends Serializable {
  public List<Object> getValues();
  public ODataMetaProperty.EDMType getType();
  }
