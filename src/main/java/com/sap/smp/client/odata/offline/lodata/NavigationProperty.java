package com.sap.smp.client.odata.offline.lodata;

/**
 * The NavigationProperty object contains a navigation property.
 */
public class NavigationProperty {

  /**
   * Native pointer. getFromRole returns an int role ID, the same kind as AssociationSet's end
   * roles. Association reports its roles as Strings.
   */
  private long handle;

  NavigationProperty(long h) {
    handle = h;
  }

  /**
   * Gets the Name of this NavigationProperty.
   * @return the Name of this NavigationProperty.
   */
  public native String getName();

  /**
   * Gets the ID of this NavigationProperty
   * @return the ID of this NavigationProperty
   */
  public native int getID();

  /**
   * Gets the RoleId of this NavigationProperty
   * @return the RoleID of this NavigationProperty
   */
  public native int getFromRole();

  /**
   * Gets the Association of this NavigationProperty
   * @return the Association of this NavigationProperty
   */
  public native Association getRelationship();

}
