/*
 * Serializable enum value that reports its current value, the values it may take, its local and
 * qualified names, and whether it is a flags type.
 */
package com.sap.smp.client.odata.metadata;

import java.io.Serializable;
import java.util.List;

public interface ODataEnum extends Serializable {

  public String getValue();
    
  public List<String> getAvailableValues();
  
  public String getLocalName();
  
  public String getQualifiedName();
  
  public boolean isFlags();

}
