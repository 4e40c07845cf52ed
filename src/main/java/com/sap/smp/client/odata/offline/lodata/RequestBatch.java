package com.sap.smp.client.odata.offline.lodata;

/**
 * The RequestBatch object represents an EDM 1.0 batch request.
 * A RequestBatch is used as a container for both modifications
 * (in a ChangeSet) and query operations.
 */
public class RequestBatch {

  /**
   * Always allocates from the heap, so every RequestBatch owns native memory.
   */
  private native long jniNew();
  private native void jniFini();

  /**
   * Zero after fini. ChangeSets, query operations and the allocator obtained from this batch share
   * its lifetime.
   */
  private long handle;

  public RequestBatch() {
    // Every instance must later be released with fini, because the constructor always allocates.
    handle = jniNew();
  }

  /**
   * Deletes memory associated with this object. This method
   * must be called to release Heap resources allocated by this
   * object after this object is no longer being used.
   */
  public void fini() {
    // The guard makes fini safe to call more than once.
    if (handle != 0) {
      jniFini();
      // After this, objects created from this batch must not be used.
      handle = 0;
    }
  }

  /**
   * Creates a ChangeSet to use in the modify operation.
   * The scope of the ChangeSet object is the same as
   * the scope of this RequestBatch Object
   * @return the Changeset
   */
  public native ChangeSet createChangeSet();

  /**
   * Create a new (empty) Query Operation and add it to the BatchRequest
   * @return the new QueryOperation
   */
  public native RequestSingle createQueryOperation();

  /**
   * Retrieves the Allocator used by this object.
   * @return the allocator
   */
  public native ArenaAllocator getAllocator();

  /**
   * Sets a custom header to attach to this request
   * @param key the name of the header
   * @param value the value to associate with the header
   * @param e Set with the error detail if this method fails
   */
  public native void setHeader(String key, String value, LODataError e);
}
