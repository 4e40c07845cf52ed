package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * A Namespace represents an ADO-net namespace.
 */
public class Namespace {

  /**
   * Native pointer. The int IDs returned by getID on associations, complex types and entity types
   * are the keys for the matching lookups below.
   */
  private long handle;

  /**
   * Wraps a namespace from Edm.getNamespaces or Association.getNamespace.
   */
  Namespace(long h) {
    handle = h;
  }

  /**
   * Returns the ID of this Namespace
   * @return the ID of this Namespace
   */
  public native int getID();

  /**
   * Returns the name of this Namespace
   * @return the name of this Namespace
   */
  public native String getName();

  /**
   * Returns the Association with the given ID
   * @param id is the ID of the Association to find
   * @return the Association with the given ID
   */
  public native Association getAssociation(int id);

  /**
   * Returns a the ComplexType with the given ID
   * @param id of ComplexType to find
   * @return the ComplexType with the given ID
   */
  public native ComplexType getComplexType(int id);

  /**
   * Returns the EntityType with the given ID
   * @param id is the ID of the EntityType to find
   * @return the EntityType with the given ID
   */
  public native EntityType getEntityType(int id);

  /**
   * Returns all EntityTypes
   * @return all EntityTypes
   */
  public native List<EntityType> getEntityTypes();

  /**
   * Returns all ComplexTypes
   * @return all ComplexTypes
   */
  public native List<ComplexType> getComplexTypes();

  /**
   * Returns all Associations
   * @return all Associations
   */
  public native List<Association> getAssociations();
}
