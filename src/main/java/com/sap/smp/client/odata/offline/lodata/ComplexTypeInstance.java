package com.sap.smp.client.odata.offline.lodata;

/**
 * The ComplexTypeInstance contains an actual complex type instance.
 */
public class ComplexTypeInstance extends TypeInstance {
  /**
   * Allocates the native instance inside the given arena and returns its pointer.
   */
  private native long jniAllocNew(ComplexType d, ArenaAllocator wsa);

  /**
   * Wraps an instance handed out by native code, for example
   * ComplexTypeResult.getComplexTypeInstance.
   */
  ComplexTypeInstance(long h) {
    super(h);
  }

  /**
   * Constructs a complex type instance.
   * @param d The complex type representing the instance
   * @param wsa The work space allocator (memory)
   */
  public ComplexTypeInstance(ComplexType d, ArenaAllocator wsa) {
    // The memory belongs to wsa, so this class offers no fini to release it.
    handle = jniAllocNew(d, wsa);
  }
  
  /**
   * Tests if this instance is null.
   * @return Returns true if this is null, otherwise returns false.
   */
  public native boolean isNull();
  
  /**
   * Sets whether this instance should be null.
   * @param n Whether this instance should be null.
   */
  public native void setNull(boolean n);
 
}
