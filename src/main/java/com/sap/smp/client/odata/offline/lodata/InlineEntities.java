package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * The InlineEntities object represents Entities for a particular Navigation Property.
 */
public class InlineEntities {

  /**
   * Raw multiplicity ID. getMultiplicity maps it through Multiplicity.fromID, which throws for IDs
   * outside 0 to 2.
   */
  private native int jniGetMultiplicity();

  /**
   * Native pointer. InlineEntities are obtained through EntityTypeInstance.getInlineEntities for
   * one navigation property.
   */
  private long handle;

  /**
   * The instance count and the list may cover only one page; getNextLink points to the remainder.
   */
  InlineEntities(long h) {
    handle = h;
  }

  /**
   * Get the Multiplicity of the NavigationProperty.
   * @return the Multiplicity of the NavigationProperty
   */
  public Multiplicity getMultiplicity() { return Multiplicity.fromID(jniGetMultiplicity()); }

  /**
   * Get the number of Entities for this NavigationProperty.
   * @return The number of Entities of this NavigationProperty.
   */
  public native int getNumberOfEntityTypeInstances();

  /**
   * Get the next link to traverse to get more entities related to this navigation property.
   * @return the next link to traverse
   */
  public native String getNextLink();

  /**
   * Gets the first related entity.
   * @return the first related entity
   */
  public native EntityTypeInstance getEntityTypeInstance();

  /**
   * Gets the related entities.
   * @return the related entities
   */
  public native List<EntityTypeInstance> getEntityTypeInstances();

}
