package com.sap.smp.client.odata.offline.lodata;

/**
 * The LODataError object represents an Error encountered by the SUP Client
 * Data SDK
 */
public class LODataError {

  /**
   * Allocates from the global heap. Only the no-argument constructor uses it, and fini releases
   * it.
   */
  private native long jniNew();
  private native long jniAllocNew(ArenaAllocator wsa);
  private native void jniFini();

  private long handle;
  // True if this was constructed with new
  private boolean shouldDelete;

  /**
   * Wraps an error owned by native code, for example Response.getError. shouldDelete is false, so
   * fini leaves it alone.
   */
  LODataError(long h) {
    handle = h;
    shouldDelete = false;
  }

  /**
   * Constructs a LODataError object. Allocation comes from
   * the global heap
   */
  public LODataError() {
    // Heap allocation made by this object, which therefore must release it with fini.
    handle = jniNew();
    // Marks this as the only construction path whose memory fini frees.
    shouldDelete = true;
  }

  /**
   * Constructs a LODataError object. Allocation comes from
   * an ArenaAllocator (work space allocator)
   * @param wsa - the ArenaAllocator work space object
   */
  public LODataError(ArenaAllocator wsa) {
    // Allocated inside the arena, so the memory is freed along with wsa.
    handle = jniAllocNew(wsa);
    // Arena memory must not be freed on its own, so fini skips it.
    shouldDelete = false;
  }

  /**
   * Deletes memory associated with this object if allocated
   * using one of the "New" constructors.
   */
  public void fini() {
    if ((shouldDelete) && (handle != 0)) {
      jniFini();
      // Zeroing the handle makes a second call to fini a no-op.
      handle = 0;
    }
  }

  /**
   * Indicates if there is no error
   * @return true if there is no error, otherwise false
   */
  public native boolean isOK();


  /**
   * Returns error code
   * @return the error code
   */
  public native int getCode();

  /**
   * Returns error reason
   * @return the reason
   */
  public native String getReason();

  /**
   * Clears Error
   */
  public native void clear();

}
