package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 *  Represents all the links within a single response
 */
public class LinksResult {

  /**
   * Native pointer. getInlinecount is meaningful only when hasInlinecount returns true.
   */
  private long handle;

  LinksResult(long h) {
    handle = h;
  }

  /**
   * Gets the inline count
   * @return the inline count
   */
  public native int getInlinecount();

  /**
   * Tests for existence of an inlinecount entity.
   * @return Returns true if an inlinecount entity exists, otherwise returns false.
   */
  public native boolean hasInlinecount();

  /**
   * Gets the list of Links
   * @return the list of links
   */
  public native List<Link> getLinks();

}
