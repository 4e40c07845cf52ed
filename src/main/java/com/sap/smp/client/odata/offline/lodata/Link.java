package com.sap.smp.client.odata.offline.lodata;

/**
 * Represents an EDM link complex type.
 */

public class Link {

  /**
   * Native pointer. Links come from LinksResult.getLinks or Response.getLink.
   */
  private long handle;

  Link(long h) {
    handle = h;
  }


  /**
   * Gets the Link's URL.
   * @return the Link's URL
   */
  public native String getURL();

  /**
   * Checks if Link is local (uncommitted)
   * @return true if Link is local, otherwise false
   */
  public native boolean isLocal();

  /**
   * Check if Link is in error state
   * @return true if in error state, otherwise false
   */
  public native boolean inErrorState();

  /**
   * Check if Link encountered an error during a delete operation
   * @return true if this Link encountered an error during a delete operation
   */
  public native boolean isDeleteError();

}
