package com.sap.smp.client.odata.offline.lodata;

/**
 * The RequestSingle object represents an OData request operation
 * used to query and modify the OData Store entities, entity types
 * and complex type instances.
 */

public class RequestSingle {

  /**
   * Heap allocation used only by the public constructor.
   */
  private native long jniNew();
  private native void jniFini();
  /**
   * method is the int returned by Method.getValue(), since the enum itself is not passed to native
   * code.
   */
  private native void jniInit(String resourcePathAbs, int method);

  private long handle;
  // True if this was constructed with new
  private boolean shouldDelete;

  /**
   * Wraps an operation created by ChangeSet.createOperation or RequestBatch.createQueryOperation.
   * The batch owns it, so fini does nothing here.
   */
  RequestSingle(long h) {
    handle = h;
    shouldDelete = false;
  }



  /**
   * Constructs a Request Operation with memory heap allocated from
   * the global heap of the process
   */
  public RequestSingle() {
    // A standalone request allocated here must be released with fini.
    handle = jniNew();
    // Only this constructor sets shouldDelete, so fini frees only requests created with new.
    shouldDelete = true;
  }

  /**
   * Deletes memory associated with this object if allocated
   * using one of the "New" constructors.
   */
  public void fini() {
    // Skips memory owned by a batch and any handle that is already zero.
    if ((shouldDelete) && (handle != 0)) {
      jniFini();
      // Zeroing the handle makes repeated calls to fini do nothing.
      handle = 0;
    }
  }

  /**
   * Initializes this request operation to an absolute connection URL
   * @param resourcePathAbs the connection URL make the request
   * @param opMethod the HTTP Methods (i.e. POST, GET, PUT)
   */
  public void init(String resourcePathAbs, Method opMethod) { jniInit(resourcePathAbs, opMethod.getValue()); }

  
  /**
   * Retrieves the Allocator used by this object.
   * @return the allocator 
   */
  public native ArenaAllocator getAllocator();

  /**
   * Sets a custom header to attach to this request
   * @param key the name of the header
   * @param value the value to associate with the header
   * @param e Immediately set with the error detail if this method fails
   */
  public native void setHeader(String key, String value, LODataError e);

  /**
   * Sets the entity payload of this operation.
   * @param e modified entity to set in the payload of this operation
   */
  public native void setEntityPayload(ModifiedEntityTypeInstance e);
  
  /**
   * Sets the link payload of this operation.
   * @param link link to set in the payload of this operation
   */
  public native void setLinkPayload(String link);
  
  /**
   * Sets a custom tag to attach to this request
   * @param customTag the customTag to associate with the request 
   */
  public native void setCustomTag(String customTag);
}
