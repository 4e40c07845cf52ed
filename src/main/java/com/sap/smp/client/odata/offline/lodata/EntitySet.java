package com.sap.smp.client.odata.offline.lodata;

/**
 * The EntitySet object represents an EDM 1.0 entity set.
 */
public class EntitySet {

  /**
   * Native pointer. Obtained from EntityContainer lookups, from result objects, or from
   * Store.getEntitySetFromURL.
   */
  private long handle;

  EntitySet(long h) {
    handle = h;
  }

  /**
   * Get the EntityContainer of this EntitySet
   * @return the EntityContainer of this EntitySet
   */
  public native EntityContainer getEntityContainer();

  /**
   * Get the EntityType of this EntitySet
   * @return the EntityType of this EntitySet
   */
  public native EntityType getEntityType();

  /**
   * Get the Name of this EntitySet
   * @return the Name of this EntitySet
   */
  public native String getName();

}
