package com.sap.smp.client.odata.offline.lodata;

/**
 * The EntityTypeResult represents an EDM 1.0 entity type complex type.
 */
public class EntityTypeResult {

  /**
   * Native pointer for a single-entity result. It comes from Response.getEntityTypeResult.
   */
  private long handle;

  EntityTypeResult(long h) {
    handle = h;
  }

  /**
   * Returns entity type for the entity returned as part of
   * calling getEntityTypeResult
   * @return the entity type
   */
  public native EntityType getEntityType();

  /**
   * Retrieves the entity set of the entity returned
   * as part of calling getEntityTypeResult
   * @return the entity set
   */
  public native EntitySet getEntitySet();

  /**
   * Retrieves the entity returned as part of calling
   * getEntityTypeResult.
   * @return the entity
   */
  public native EntityTypeInstance getEntityTypeInstance();
}
