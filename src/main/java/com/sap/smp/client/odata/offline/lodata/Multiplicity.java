package com.sap.smp.client.odata.offline.lodata;

import java.util.ArrayList;

/**
 * The Multiplicity defines an enumeration as part of an association entity type
 */
public enum Multiplicity {
  /**
   * Values must run 0, 1, 2 in declaration order, because fromID uses them as list indexes.
   */
  MANY(0),
  ONE(1),
  ZERO_TO_ONE(2);
  
  private static final ArrayList<Multiplicity> FROM_ID = new ArrayList<Multiplicity>();
  static {
    for (Multiplicity m : values()) {
      // add(index, m) only works while each index equals the current list size. A gap or a
      // reordering throws IndexOutOfBoundsException during class initialisation.
      FROM_ID.add(m.getValue(), m);
    }
  }
  
  /**
   * Direct index lookup: fromID(2) gives ZERO_TO_ONE, and any ID outside 0 to 2 throws.
   */
  public static Multiplicity fromID(int id) { return FROM_ID.get(id); }
  
  private final int value;
    
  Multiplicity(int id) { 
    value = id; 
  }
  
  public int getValue() { 
    return value; 
  }
}
