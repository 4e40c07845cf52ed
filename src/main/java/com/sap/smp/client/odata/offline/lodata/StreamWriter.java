package com.sap.smp.client.odata.offline.lodata;

/**
 * Provides a mechanism for Store to write Stream Data.
 */

public class StreamWriter {

  private long handle;

  /**
   * Created by Store.createStreamWriter, and valid only if err reported no error. writeNextChunk
   * needs a non-null buffer and len greater than 0.
   */
  StreamWriter(long h) { handle = h; }

  /**
	 * Writes a block of stream data.
	 * @param buffer Should not be null.
	 * @param len Length of buffer, must be greater than 0.
	 */
  public native void writeNextChunk(byte[] buffer, int len);

  /**
	 * Cancels stream request.
	 */
  public native void cancel();
}
