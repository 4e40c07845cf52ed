package com.sap.smp.client.supportability;

/**
 * Holds the result of an upload that can be accessed in case of an upload
 * failure. Can add certain samples for human-readable hints to not force the
 * caller to process the error strings in various cases.
 * 
 *
 */
public interface UploadResult {
    /**
     * The upload got rejected by the server as the mime type is unknown.
     */
    String HINT_WRONG_CONTENT_TYPE = "Wrong content type";
    /**
     * The upload got rejected by the server as the authentication failed.
     */
    String HINT_AUTHENTICATION_FAILURE = "Authentication failure";
    /**
     * The upload got rejected by the server as the registration failed.
     */
    String HINT_REGISTRATION_FAILURE = "Registration failure";
    /**
     * The upload got rejected by the Logging server as it either cannot find
     * the Logging Application or the registration entry for such id.
     */
    String HINT_WRONG_REGISTRATION_ID = "Missing or wrong registration ID";
    /**
     * Logging server only accepted POST operation.
     */
    String HINT_ONLY_POST_ALLOWED = "Only POST operation is allowed";
    /**
     * Logging server responded with unspecified status.
     */
    String HINT_UNEXPECTED_SERVER_STATUS = "Unexpected server status received";
    /**
     * {@link E2ETraceManager#uploadBTX(Uploader, UploadListener)} was called
     * while having no active transaction.
     */
    String HINT_UPLOAD_WHILE_NO_ACTIVE_TRANSACTION = "uploadBTX() was called while having no active transaction!";
    /**
     * The BTX could not be uploaded as it has no requests.
     */
    String HINT_MISSING_REQUESTS = "Can\u2019t upload BTX: missing requests.";

    /**
     * Retrieves the HTTP status code that was returned by the server.
     * 
     * @return the HTTP status code that the server responded with, e.g. "404".
     *         Can be null in cases where a client-side problem happened, like
     *         connecting to the server.
     */
    Integer getResponseStatusCode();
    /**
     * @return some human-readable hint for the upload procedure, e.g. why it
     *         failed to completion
     */
    String getHint();
}
