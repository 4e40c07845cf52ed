package com.sap.smp.client.odata.offline.lodata;

/**
 * ModifyRequestFailure describes a failed modification request.
 */
public class ModifyRequestFailure {

  /**
   * Native pointer describing one failed request. getInnerError returns an empty string, not null,
   * when there is no inner error.
   */
  private long handle;

  /**
   * The error code is a String, while getResponseCode is an int HTTP-style code. getCustomTag
   * returns whatever tag was set through RequestSingle.setCustomTag.
   */
  ModifyRequestFailure(long h) {
    handle = h;
  }

  /**
   * Returns the error code from the database
   * @return error code from db
   */
  public native String getErrorCode();

  /**
   * Returns the detailed error message from the database
   * @return error message from db
   */
  public native String getErrorMessage();

  /**
   * Returns all error information when a server error occurs.
   * Empty string is returned when there is no inner error
   * @return inner error from db
   */
  public native String getInnerError();

  /**
   * Returns the custom tag of the failed request
   * @return custom tag
   */
  public native String getCustomTag();

  /**
   * Returns the request link
   * @return request link
   */
  public native String getRequestURL();

  /**
   * Returns the request response code
   * @return request response code
   */
  public native int getResponseCode();

  /**
   * Returns type of failed request
   * @return type of failed request
   */
  public native RequestType getRequestType();

}
