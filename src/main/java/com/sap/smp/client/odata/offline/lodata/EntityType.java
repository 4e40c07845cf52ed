package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * The EntityType object represents an EDM 1.0 entity type.
 */
public class EntityType extends StructuralType {

  /**
   * The handle is held by StructuralType. Key properties are a subset of the type's properties,
   * and Property.getKeyIndex gives each key's position or -1.
   */
  EntityType(long h) {
    super(h);
  }

  /**
   *  Tests if the EntityType is a media entity.
   * @return Returns true if the EntityType is media entity otherwise returns false.
   */
  public native boolean isMediaEntity();

  /**
   * Returns the Navigation Property of the given name.
   * @param name name of Navigation Property
   * @return Returns the Navigation Property of the given name.
   */
  public native NavigationProperty getNavigationProperty(String name);

  /**
   * Returns the Key Property of a given name.
   * @param name is the name of the key property
   * @return Returns the Key Property of the given name.
   */
  public native Property getKeyProperty(String name);

  /**
   * Returns the number of key properties for the EntityType.
   * @return the number of key properties for the EntityType
   */
  public native int getNumberOfKeyProperties();

  /**
   * Returns the number of navigation properties.
   * @return the number of navigation properties
   */
  public native int getNumberOfNavigationProperties();

  /**
   * Returns a collection of navigation properties.
   * @return a collection of navigation properties
   */
  public native List<NavigationProperty> getNavigationProperties();

  /**
   * Returns a collection of key properties that are part of the EntityType.
   * @return a collection of key properties that are part of the EntityType
   */
  public native List<Property> getKeyProperties();

}
