package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * The EntitySetResult represents an EDM 1.0 entity set complex type.
 */
public class EntitySetResult {

  /**
   * Native pointer for one page of entities. getNextLink returns null when no further page exists.
   */
  private long handle;

  /**
   * Type and set describe the first instance only. getInlinecount returns 0 when no count was
   * sent, so check hasInlinecount to tell this apart from a real zero.
   */
  EntitySetResult(long h) {
    handle = h;
  }

  /**
   * Retrieves the Entity Type of the first entity type instance
   * returned by this Entity Set Result.
   * @return Returns the Entity Type of the first instance.
   */
  public native EntityType getEntityType();

  /**
   * Retrieves the Entity Set of the first entity type instance
   * returned by this EntitySetResult.
   * @return Returns the Entity Set of the first instance.
   */
  public native EntitySet getEntitySet();


  /**
   * Returns the number of entity type instances
   * @return the number of entity type instances
   */
  public native int getNumberOfEntityTypeInstances();

  /**
   * Returns the value of the inlinecount entity.
   * @return value if the inlinecount entity exists, otherwise 0
   */
  public native int getInlinecount();

  /**
   * Tests for existence of an inlinecount entity.
   * @return Returns true if an inlinecount entity exists, otherwise returns false.
   */
  public native boolean hasInlinecount();

  /**
   * Determines the next link to be polled in order to not exceed client pages size max.
   * @return if link exists it is returned, otherwise null is returned
   */
  public native String getNextLink();

  /**
   *  Returns a list of entity type instances.
   * @return the list of entity type instances
   */
  public native List<EntityTypeInstance> getEntityTypeInstances();
}
