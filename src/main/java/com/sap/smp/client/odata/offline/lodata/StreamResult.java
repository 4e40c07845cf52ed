package com.sap.smp.client.odata.offline.lodata;

/**
 * Represents all the Stream Result of a response
 */
public class StreamResult {

  /**
   * Wraps a stream from Response.getStreamResult. Call readNextChunk until it returns 0 for end of
   * data or a negative value for an error, then call close to release the open file.
   */
  StreamResult(long h) {
    handle = h;
  }
  /**
   * Native pointer. Each read continues after the last byte returned.
   */
  private long handle;

  /**
   * Fills a user-provided buffer with stream data starting after the previously read byte.
   * @param buffer - client-provided buffer to fill with Stream data
   * @param offset - position in the buffer
   * @param requestedBytes - maximum number of bytes to fill in user-provided buffer
   * @return total number of bytes copied into buffer, 0 if there is no more data to read, a negative to indicate an error
   */
  public native int readNextChunk(byte[] buffer, int offset, int requestedBytes);

  /**
   * Closes an open file for StreamResult
   */
  public native void close();

}
