/*
 * Turns the integer type IDs that come from native code into enum constants, using a lookup table
 * that the static block fills from values() when the class loads.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.HashMap;

/**
 * SDK EDM data type identification enumeration 
 *
 */
public enum EdmType {
  BINARY(1),     
  BOOLEAN(2),    
  BYTE(3),       
  DATETIME(4),   
  DATETIME_OFFSET(5),
  DECIMAL(6),
  DOUBLE(7),     
  GUID(8),
  INT16(9),
  INT32(10),
  INT64(11),
  SINGLE(12),
  SBYTE(13),
  STRING(14),
  TIME(15),
  // edm_pseudo
  BOOLEAN_BYTE(2000),
  /**
   * The pseudo types use IDs from 2000 to 2003, so they never collide with the real types at 1 to
   * 15.
   */
  EDM_NULL(2001),
  SBYTE_POSITIVE(2002),
  SBYTE_NEGATIVE(2003);
  
  
  private static final HashMap<Integer, EdmType> FROM_ID = new HashMap<Integer, EdmType>();
  static {
    for (EdmType t : values()) {
      FROM_ID.put(t.getValue(), t);
    }
  }
  
  /**
   * Returns null for an ID that has no constant; for example, fromID(16) gives null, and
   * Property.getType passes that null on.
   */
  public static EdmType fromID(int id) { return FROM_ID.get(id); } 
  
  private final int value;
  
  EdmType(int id) {
    value = id;
  }
     
  public int getValue() {
    return value;
  }
  
  
}
