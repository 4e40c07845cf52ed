package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * Returned as a result of calling executeBatchRequest
 */
public class ResponseBatch {

  /**
   * Native pointer for a whole batch. close invalidates the items and the responses they contain.
   */
  private long handle;

  ResponseBatch(long h) {
    handle = h;
  }

  /**
   * Frees any resources that may have been allocated.
   * Invalidates any Objects that point to the response.
   */
  public native void close();

  /**
   * Returns the status code as defined by HTTP
   * @return int value, < 0 on error.
   */
  public native int getStatusCode();
  
  /**
   * Returns the LODataError for the response.
   *
   * @return an LODataError
   */
  public native LODataError getError();

  /**
   * Returns a list of responses for this batch request.
   * @return the list of batch responses.
   */
  public native List<ResponseBatchItem> getItems();
}
