package com.sap.smp.client.odata.offline.lodata;

/**
 * The ChangeSet object represents an EDM 1.0 change set Object
 * which acts as a container for related modification requests
 */
public class ChangeSet {

  /**
   * Native pointer. A ChangeSet has the same scope as the RequestBatch that created it and has no
   * fini of its own.
   */
  private long handle;

  ChangeSet(long h) {
    handle = h;
  }

  /**
   * Create a new (empty) Operation and add it to the BatchRequest
   * that this ChangeSet resides in
   * @return the new Operation
   */
  public native RequestSingle createOperation();

}
