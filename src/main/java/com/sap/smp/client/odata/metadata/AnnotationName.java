/*
 * Identifies an annotation by its namespace and name; instances are serializable.
 */
package com.sap.smp.client.odata.metadata;

import java.io.Serializable;

public interface AnnotationName extends Serializable {

  public String getNamespace();

  public String getName();
}
