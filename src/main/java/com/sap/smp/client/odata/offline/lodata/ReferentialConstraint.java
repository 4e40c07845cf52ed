package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * The ReferentialConstraint object represents a RelationShip Reference for an Association
 */
public class ReferentialConstraint {

  /**
   * Native pointer. getPrincipalEnd and getDependentEnd return -1 when that end is absent, so
   * check for it before using the value as an end.
   */
  private long handle;

  /**
   * Principal and dependent property lists are kept separately, one per end.
   */
  ReferentialConstraint(long h) {
    handle = h;
  }

  /**
   * Get the Association for this ReferentialConstraint
   * @return the Association for this ReferentialConstraint
   */
  public native Association getAssociation();

  /**
   * Get the Principal End of this Entity.  -1 indicates no principal end.
   * @return number representing the Principal End of this Entity.
   */
  public native int getPrincipalEnd();

  /**
   * Get the Dependent End of this Entity.  -1 indicates no dependent end.
   * @return number representing the Dependent End of this Entity.
   */
  public native int getDependentEnd();


  /**
   * Fetches the list of Properties for the principal end of the ReferentialConstraint
   * @return List of Properties for the principal end of the ReferentialConstraint
   */
  public native List<Property> getPrincipalProperties();

  /**
   * Fetches the list of Properties for the dependent end of the ReferentialConstraint
   * @return List of Properties for the dependent end of the ReferentialConstraint
   */
  public native List<Property> getDependentProperties();
}
