package com.sap.smp.client.supportability;

/**
 * Receives the outcome of {@link Uploader#send}: processingError is true when the upload failed on
 * the client (the result holds a hint), false when the server answered (the result holds its code).
 */
public interface UploaderListener {
	void onFinished(boolean processingError, UploadResult result);
}
