package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * The EntityContainer represents an EDM 1.0 entity container complex type.
 */
public class EntityContainer {

  /**
   * Native pointer set only by the package-private constructor. Containers come from
   * Edm.getDefaultEntityContainer, getEntityContainer(name) or getEntityContainers.
   */
  private long handle;

  /**
   * Wraps a native container. getAssociationSet needs both an entity set and one of its navigation
   * properties to find the matching association set.
   */
  EntityContainer(long h) {
    handle = h;
  }

  /**
   * Tests if this entity container is the default container.
   * @return Returns true if this is the default container, otherwise returns false.
   */
  public native boolean isDefault();

  /**
   * Returns the name for this entity container.
   * @return the name for this entity container
   */
  public native String getName();

  /**
   * Returns the entity set for the entity container.
   * @param name The name of the entity set
   * @return The entity set.
   */
  public native EntitySet getEntitySet(String name);

  /**
   * Returns the association set for the entity container.
   * @param es  The entity set
   * @param np The navigation property
   * @return The association set.
   */
  public native AssociationSet getAssociationSet(EntitySet es, NavigationProperty np);

  /**
   * Returns the number of entity sets.
   * @return The number of entity sets.
   */
  public native int getNumberOfEntitySets();

  /**
   * Returns the list of association sets.
   * @return The list of association sets.
   */
  public native List<AssociationSet> getAssociationSets();

  /**
   * Returns the list of entity sets
   * @return The list of entity sets
   */
  public native List<EntitySet> getEntitySets();

}
