package com.sap.smp.client.supportability;

/**
 * A callback interface to receive information about the progress of an upload.
 * Together with a {@link Uploader} it is a simple mechanism to drive any
 * upload process, i.e. the uploader is responsible for doing the actual work,
 * e.g. checking the state of the iterators etc., while the listener is
 * responsible for receiving progress information.
 * 
 * 
 */
public interface UploadListener {
    /**
     * Called when the upload has been done successfully.
     */
    void onUploadSuccess();

    /**
     * Called when the upload has not been done successfully.
     * 
     * @param result
     *            the mandatory result to interpret.
     */
    void onUploadFailure(UploadResult result);
}
