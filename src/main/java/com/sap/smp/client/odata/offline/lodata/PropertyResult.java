package com.sap.smp.client.odata.offline.lodata;

/**
 * The PropertyResult represents an EDM 1.0 Property complex type.
 */

public class PropertyResult {

  /**
   * Native pointer. Obtained from Response.getPropertyResult, which returns null when there is no
   * such result.
   */
  private long handle;

  PropertyResult(long h) {
    handle = h;
  }

  /**
   * Get the Property for this PropertyResult
   * @return the Property for this PropertyResult
   */
  public native Property getProperty();

  /**
   * Get the Value for this PropertyResult
   * @return the Value for this PropertyResult
   */
  public native Value getValue();

}
