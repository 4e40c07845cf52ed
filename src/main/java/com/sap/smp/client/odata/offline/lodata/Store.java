package com.sap.smp.client.odata.offline.lodata;

/**
 * The Store is the starting point in accessing data of the
 * local offline OData store. Use fini to release any resources
 * held by this object.
 */

public class Store {

  /**
   * Native close. close() calls it only while the handle is non-zero.
   */
  private native void jniClose(LODataError err);
  private native void jniFini(LODataError err);
  /**
   * method is the int returned by Method.getValue(). The public wrapper below does the conversion.
   */
  private native PayloadType jniPayloadTypeFromURL(String url, int method, LODataError err);

  /**
   * Zero after fini. close and fini both check it before reaching native code.
   */
  private long handle;

  /**
   * Use fini to release any memory allocated for
   * this object.
   */
  Store(long h) {
    // Package-private: a Store is produced by Manager.createStore, and fini must be called to
    // release it.
    handle = h;
  }

  /**
   * This method determines if the client request queue has
   * any requests queued.
   *
   * @return Returns false if there are requests that are queued.
   */
  public native boolean getRequestQueueIsEmpty(LODataError err);

  /**
   * Opens the local store.
   * @param storeInfo Store configuration used for communicating with the server and storing details in the database.
   * @param url the URL passed to the store
   * @param e listener for request errors
   * @param d listener for store state changes and notifications
   * @param err this is set if any issues occur
   */
  public native void open(StoreInfo storeInfo, String url, LODataRequestErrorListener e, LODataStoreListener d, LODataError err);

  /**
   * Refreshes the store so that the client can obtain updates.
   * @param username the first refresh argument
   * @param password the second refresh argument
   * @param err this is set if any issues occur
   */
  public native void refresh(String username, String password, LODataError err);

  /**
   * Closes this store.
   */
  public void close(LODataError err) {
    // close leaves the handle set, so fini can still run afterwards. Once fini has zeroed the
    // handle, close is skipped.
    if (handle != 0) { 
      jniClose(err);
    }
  }

  /**
   * free any resources association with this store object
   */
  public void fini(LODataError err) {
    // A second fini, or a fini on a store that was never opened, reaches native code only if the
    // handle is non-zero.
    if (handle != 0) {
      jniFini(err); 
      // Zeroing the handle stops a later close or fini from passing a freed pointer.
      handle = 0;
    }
  }

  /**
   * Executes a request operation.
   * @param qw, the request to issue
   * @return the response of the issued operation
   */
  public native Response executeRequest(RequestSingle qw);

  /**
   * Executes a batch request operation.
   * @param b, the batch request to issue
   * @return the batch response
   */
  public native ResponseBatch executeBatchRequest(RequestBatch b);

  /** 
   * Gets the entity type for this mobile store by name.
   * @param name, is the name of this entity type
   * @param err, this is filled if an error occurs
   * @return the EntityType for this mobile store
   */
  public native EntityType getEntityTypeByName(String name, LODataError err);

  
  /**
   * Retrieves the Entity Data Model for the Store.
   * @return the Entity Data Model for the current mobile store.
   */
  public native Edm getEdm();
  
  /**
   * Gets the current OData Service Root set via the open store.
   */
  public native String getServiceRoot();
  
  /**
   * Used to register a Stream Request to ensure the stream
   * is distributed to the Online server when sending queued
   * requests to the Online Server.
   * 
   * @param streamFileUri Points to variable length stream file
   * @param serverUri Server Uri used to register the stream request.
   */
  public native void registerStreamRequest(String streamFileUri, String serverUri, LODataError err);
  
  /**
   * Used to forcibly unregister a stream request associated with the stream file.
   * 
   * @param streamFileUri Points to variable length stream file
   */
  public native void unregisterStreamRequest(String streamFileUri, LODataError err);
  
  /**
   * Issues requests for all queued requests
   * @param entitySourceUri, is the entity source uri
   * @param err, this is set if any issues occur
   */
  public native void flushQueuedRequests(String entitySourceUri, LODataError err);

  /** 
   * Get entity set by url from the store.
   * @param url, is the url of the entity set to fetch
   * @param err, this is set if any issues occur
   * @return the entity set associated with the url
   */
  public native EntitySet getEntitySetFromURL(String url, LODataError err);
  
  /**
   * Gets the total amount of rows downloaded during Database Population
   * @return Total amount of rows downloaded during Database Population
   */
  public native long getTotalRowsDownloaded();
  
  /**
   * Determines the PayloadType for a given URL
   * @param url - The url of the request resource.
   * @return Returns the PayloadType classification of this URL
   */
  public PayloadType getPayloadTypeFromURL(String url, Method method, LODataError err) {
    // Passes the method's int value. The native side classifies the URL, and err receives any
    // failure.
    return jniPayloadTypeFromURL(url, method.getValue(), err);
  }
  
  /**
   * Creates a Stream Writer for create/update operations.
   * 	
   * @param request A request to associate with this Stream Writer.
   * @param err Set if there is an error creating the StreamWriter.
   * @return Returns a Stream Writer based upon the RequestSingle.  If err returns an error, this result will be invalid.
   */
  public native StreamWriter createStreamWriter(RequestSingle request, LODataError err);
}
