package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * Returned as a result of calling executeBatchRequest 
 * for zero or more individual request/resource modify requests 
 * in a change set
 */
public class ResponseChangeSet {

  /**
   * Native pointer. Holds one Response for each operation in the change set.
   */
  private long handle;

  ResponseChangeSet(long h) {
    handle = h;
  }

  /**
   * Returns the list of responses for a change set request.
   * @return the list of change set responses.
   */
  public native List<Response> getResponses();
}
