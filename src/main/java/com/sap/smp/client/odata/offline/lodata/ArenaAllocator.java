package com.sap.smp.client.odata.offline.lodata;

/**
 * The memory arena of a request: values, instances and errors allocated with it live as long as
 * the request that owns it. Only the native layer reads it.
 */
public class ArenaAllocator {
  private long handle;

  ArenaAllocator(long h) {
    handle = h;
  }
}
