package com.sap.smp.client.odata.offline.lodata;

/**
 * Represents the progress status of an operation.
 */
public class ProgressStatus {

  /**
   * Constructor ProgressStatus.
   * 
   */
  public ProgressStatus(ProgressState state, long sent, long recv,
      long fsize) {
    // Values are stored as given, with no range or null check.
    this.progressState = state;
    this.bytesSent = sent;
    this.bytesRecv = recv;
    this.fileSize = fsize;

  }

  /**
   * Provide bytes sent.
   * 
   * @return bytesSent long bytes sent.
   */
  public long getBytesSent() {

    return this.bytesSent;

  }

  /**
   * Provide bytes received.
   * 
   * @return bytesRecv long bytes received.
   */
  public long getBytesRecv() {

    return this.bytesRecv;

  }

  /**
   * Provide current file size.
   * 
   * @return fileSize long current file size.
   */
  public long getFileSize() {

    return this.fileSize;

  }

  /**
   * Provide progress state.
   * 
   * @return progressState the current progress state.
   */
  public ProgressState getProgressState() {

    return this.progressState;

  }

  /**
   * Fields are assigned only in the constructor and no setters exist, so a status never changes
   * after it is created.
   */
  private long bytesSent;
  private long bytesRecv;
  private long fileSize;
  private ProgressState progressState;

}
