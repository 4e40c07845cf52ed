package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * The Edm Object represents an entire EDMX (Entity Data Model Document)
 */
public class Edm {

  /**
   * Native pointer to the whole model. Obtained from Store.getEdm or Response.getEdm.
   */
  private long handle;

  Edm(long h) {
    handle = h;
  }

  /**
   * Get the Default Entity Container for this EDM
   * @return the Default Entity Container
   */
  public native EntityContainer getDefaultEntityContainer();

  /**
   * Get the Entity Container of a specific name
   * @param name the field to search for
   * @return the EntityContainer of a specific name
   */
  public native EntityContainer getEntityContainer(String name);

  /**
   * Get all Associations in this EDM
   * @return all Associations in this EDM
   */
  public native List<Association> getAssociations();

  /**
   * Returns every container of this model, alongside the default and by-name lookups above.
   */
  public native List<EntityContainer> getEntityContainers();

  /**
   * Returns all namespaces. Each Namespace then resolves its types and associations by int ID.
   */
  public native List<Namespace> getNamespaces();
}
