package com.sap.smp.client.odata.offline.lodata;

/**
 * The ComplexTypeResult represents the complex type returned as part of calling getComplexTypeResult
 */
public class ComplexTypeResult {

  /**
   * Native pointer. It is reached through Response.getComplexTypeResult and stays tied to that
   * response.
   */
  private long handle;

  ComplexTypeResult(long h) {
    handle = h;
  }

  /**
   * Returns the ComplexTypeProperty for the ComplexTypeInstance.
   * @return the complex type property
   */
  public native ComplexTypeProperty getComplexTypeProperty();

  /**
   * Returns the complex type of this complex type instance.
   * @return the complex type
   */
  public native ComplexType getComplexType();

  /**
   * Returns the complex type instance.
   * @return the complex type instance
   */
  public native ComplexTypeInstance getComplexTypeInstance();
}
