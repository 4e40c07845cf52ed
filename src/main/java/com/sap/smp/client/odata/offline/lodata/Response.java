package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * Returned as a result of executing a request operation.
 */
public class Response {

  /**
   * Native pointer for one result. There is no fini; close releases the resources instead. After
   * close, objects taken from this response, such as results, values and the Edm, are invalid.
   */
  private long handle;

  /**
   * Created only by native code, through Store.executeRequest or ResponseChangeSet.getResponses.
   * getStatusCode returns a value below 0 on error. In that case getError describes the failure
   * and the typed result getters may return null.
   */
  Response(long h) {
    handle = h;
  }

  /**
   * Frees any resources that may have been allocated.
   * Invalidates any Objects that point to the response.
   */
  public native void close();

  /**
   * Returns the status code as defined by HTTP
   * @return int value, < 0 on error.
   */
  public native int getStatusCode();
  
  /**
   * Returns the response type
   * @return the response type, invalid if error
   */
  public native ResponseType getResponseType();

  /**
   *  Returns the Entity Set result if it exists
   * @return the Entity Set result if it exists, otherwise null
   */
  public native EntitySetResult getEntitySetResult();

  /**
   * Returns the EntityTypeResult for the response
   * @return the EntityTypeResult for the response
   */
  public native EntityTypeResult getEntityTypeResult();

  /**
   * Returns the ComplexTypeResult for the response
   * @return the ComplexTypeResult for the response
   */
  public native ComplexTypeResult getComplexTypeResult();

  /**
   * Returns the LinksResult for the response
   * @return the LinksResult for the response
   */
  public native LinksResult getLinksResult();
  
  /**
   * Returns the StreamResult for the response
   * @return the StreamResult for the response
   */
  public native StreamResult getStreamResult();

  /**
   * Returns the Link for the response
   * @return the Link for the response
   */
  public native Link getLink();

  /**
   * Returns the Value for the response
   * @return the Value for the response
   */
  public native Value getValue();

  /**
   * Returns the count for the response
   * @return the count
   */
  public native int getCount();

  /**
   * Returns the PropertyResult if it exists
   * @return the PropertyResult if it exists, otherwise null
   */
  public native PropertyResult getPropertyResult();

  /**
   * Returns LODataError if response type is invalid,
   * in which case isOK returns false
   * @return the LODataError
   */
  public native LODataError getError();

  /**
   * Returns metadata document Of the service (EDM)
   * @return metadata document Of the service
   */
  public native String getMetadataDocument();

  /**
   * Returns Service Document of mobile service
   * @return Service Document of mobile service
   */
  public native String getServiceDocument();

  /**
   * Returns the Edm for the response
   * @return the Edm for the response
   */
  public native Edm getEdm();
  
  /**
   * Returns the custom tag needed for validating the response
   * @return the custom tag needed for validating the response
   */
  public native String getCustomTag();
  
  /**
   * Gets all HTTP Header values of a given HTTP Header Key
   * @return a list of all HTTP Header values of a given HTTP Header Key
   */
  public native List<String> getHeaders(String headerName);

  /**
   * Gets first HTTP Header value of a given HTTP Header Key
   * @return  first HTTP Header value of a given HTTP Header Key
   */
  public native String getHeader(String headerName);
}
