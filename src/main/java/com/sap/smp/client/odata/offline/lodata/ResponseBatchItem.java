package com.sap.smp.client.odata.offline.lodata;

/**
 * Returned as a result of calling executeBatchRequest 
 * for an individual request or change set.  A batch request can contain zero or more QueryOperations
 * (a Response), ChangeSets (ResponseChangeSet), or a combination of these types.
 */
public class ResponseBatchItem {

  /**
   * getBatchItemType tells which getter applies: getResponse for a query operation, or
   * getChangeSetResponse for a change set.
   */
  private long handle;

  ResponseBatchItem(long h) {
    handle = h;
  }

  /**
   * Gets the batch item type, which determines whether this is a Response or a 
   * a list of ResponseChangeSet items 
   * @return the batch item type
   */
  public native BatchItemType getBatchItemType();


  /**
   * Gets the QueryOperation response, if this batch item refers to a QueryOperation
   * @return a Query operation Response
   */
  public native Response getResponse();

  /**
   * Gets the ChangeSet response, if this batch item refers to a ChangeSet
   * @return a ChangeSet response
   */
  public native ResponseChangeSet getChangeSetResponse();

}
