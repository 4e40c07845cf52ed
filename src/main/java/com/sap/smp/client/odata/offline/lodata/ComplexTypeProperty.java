package com.sap.smp.client.odata.offline.lodata;

/**
 * The ComplexTypeProperty representing the complex type mapped to an entity property.
 */
public class ComplexTypeProperty {

  /**
   * Native pointer set by the package-private constructor. Instances come from native calls such
   * as ComplexTypeResult.getComplexTypeProperty.
   */
  private long handle;

  ComplexTypeProperty(long h) {
    handle = h;
  }

  /**
   * Returns the name referenced for the property field
   * @return the property name
   */
  public native String getName();

  /**
   * Returns the complex type for the property.
   * @return the complex type
   */
  public native ComplexType getComplexType();

  /**
   * Tests if the property maps to a nullable field.
   * @return Returns true if nullable, otherwise returns false.
   */
  public native boolean isNullable();
}
