package com.sap.smp.client.odata.offline.lodata;

/**
 * The StoreInfo is used to store all necessary information to open
 * and work with the mobile store. All settings within this object
 * are, for the most part, typically only set once and reused for subsequent calls.
 */
public class StoreInfo {

  /**
   * Allocates the native settings object. Every StoreInfo owns this memory from construction
   * onward.
   */
  private native long jniNew();
  private native void jniFini();

  /**
   * Pointer to native settings, which include the service root, paths, credentials, encryption
   * key, page size, defining requests, headers and cookies. Getters return null, or 0 for the
   * port, when a field is unset. A page size of 0 means the server default.
   */
  private long handle;

  /**
   * The constructor allocates immediately. Pair every instance with fini, for example in a
   * try/finally around Store.open or Manager.dropStore, or the native memory leaks.
   */
  public StoreInfo() {
    // The same configuration is passed to Store.open and Manager.dropStore, so build and keep one
    // instance for both rather than reconstructing it.
    handle = jniNew();
  }

  /**
   * Deletes memory associated with this object.  This must be called
   * before this object is released, or else it will leak heap
   * memory allocated by this object
   */
  public void fini() { 
    // The guard makes fini idempotent. After the first call the handle is 0 and later calls do
    // nothing.
    if (handle != 0) {
      // Releases the native copies of everything set, including the username, password and store
      // encryption key.
      jniFini(); 
      // Only fini checks the handle. The native setters and getters do not, so the object must not
      // be used after this.
      handle = 0;
    }
  }


  /**
   * Set the OData Service Root of the mobile service.
   * @param serviceRoot the service root of the mobile service.
   */
  public native void setServiceRoot(String serviceRoot);

  /**
   * Sets the file name of the local offline (entity) store.<br>
   * <p> This field does not require any path information.
   * @param name the store file name
   */
  public native void setStoreName(String name);


  /**
   * Sets the full path (URI) of the root directory of the local mobile store
   * @param path the full path
   */
  public native void setStorePath(String path);

  /**
   * Sets an encryption key to be passed to the offline store.
   * @param key Set to the key for encrypting the local offline store
   */
  public native void setStoreEncryptionKey(String key);


  /**
   * Sets the host address of the server associated with this mobile store
   * @param host the server host
   */
  public native void setHost(String host);


  /**
   * The port of the SUP server.
   * @param port the port
   */
  public native void setPort(int port);

  /**
   * Additional path/query or combination of both; will be appended to the backend url.
   * @param urlSuffix the suffix
   */
  public native void setURLSuffix(String urlSuffix);


  /**
   * Sets additional parameters that are associated with the SUP application definition
   * these parms are used in the URL if the extra stream parms are available
   * @param parms the extra stream parms as key-value pairs separated by &amp;.
   */
  public native void setExtraStreamParms(String parms);


  /**
   * The application connection id as defined on the server.
   * @param id the app connection id
   */
  public native void setAppcid(String id);


  /**
   * Sets the user credentials (user name) for the sync request
   * <p> The user name is used to authenticate against the SUP server using the HTTP Basic Authentication scheme.
   * @param user a string containing the username information.
   */
  public native void setUsername(String user);


  /**
   * Sets a private copy of the password string in this mobile store settings object.
   * <p> The password is used to authenticate against the SUP server using the HTTP Basic Authentication scheme.
   * @param password a string containing the password information.
   */
  public native void setPassword(String password);

  
  /**
   * Sets whether this mobile store requires HTTPS
   * @param enabled true if HTTPS should be enabled
   */
  public native void setEnableHttps(boolean enabled);

  /**
   * Sets the page size for an open request, i.e. how many entities will be transferred per page.
   * @param pageSize number of entities which should be transferred per page, 0 if using server default
   */
  public native void setPageSize(int pageSize);

  /**
   * Sets whether requests should be repeatable, i.e. the request will be executed in a savepoint prior to going to the server.
   * This means if the request fails the store will be rolled back and the request can be retried later.
   * @param enabled true if request should be repeatable, false if not
   */
  public native void setEnableRepeatableRequests(boolean enabled);

  /**
   * Returns the service root, if unset this returns null
   * @return the service root
   */
  public native String getServiceRoot();

  /**
   * Returns the store name, if unset this returns null
   * @return the store name
   */
  public native String getStoreName();

  /**
   * Returns the full path of the root directory of the local entity source store, if unset this returns null
   * @return the full path of the root
   */
  public native String getStorePath();

  /**
   * Returns the store encryption key, if unset this returns null
   * @return the store encryption key
   */
  public native String getStoreEncryptionKey();

  /**
   * Returns the host address of the server associated with this entity source, if unset this returns null
   * @return the host address
   */
  public native String getHost();

  /**
   * Returns the port, if unset this returns 0
   * @return the port
   */
  public native int getPort();

  /**
   * Returns the URL suffix , if unset this returns null
   * @return the URL suffix
   */
  public native String getURLSuffix();

  /**
   * Returns the extra stream parms, if unset this returns null
   * @return returns the extra steam parms
   */
  public native String getExtraStreamParms();

  /**
   * Returns the appcid a string
   * @return returns the appcid
   */
  public native String getAppcid();

  /**
   * Returns the user name if set, null otherwise
   * @return the user name
   */
  public native String getUsername();

  /**
   * Returns the password if set, null otherwise.  This only returns the copy of the
   * password string in the StoreInfo object.
   * @return the password
   */
  public native String getPassword();

  /**
   * Returns whether this store requires HTTPS or not
   * @return true if HTTPS is required, false if not
   */
  public native boolean getEnableHttps();

  /**
   * Returns the page size for an open request.
   * @return number of entities which should be transferred per page, 0 if using server default
   */
  public native int getPageSize();

  /**
   * Returns whether requests should be repeatable, i.e. the request will be executed in a savepoint
   * prior to going to the server. This means if the request fails the store will be rolled back and
   * the request can be retried later.
   * @return true if request should be repeatable, false if not
   */
  public native boolean getEnableRepeatableRequests();

  /**
   * Adds a defining request to this store configuration
   * @param name name of the defining request
   * @param uri uri of the defining request
   * @param autostart whether this defining request should be automatically started
   * @param err this is set if any error occurs on adding the defining request
   */
  public native void addDefiningRequest(String name, String uri, boolean autostart, LODataError err);

  /**
   * Adds a custom header to this store configuration
   * @param name name of the header to add
   * @param value value of the header to add
   * @param err this is set if any error occurs on adding the header
   */
  public native void addCustomHeader(String name, String value, LODataError err);

  /**
   * Adds a custom cookie to this store configuration
   * @param name name of the cookie to add
   * @param value value of the cookie to add
   * @param err this is set if any error occurs on adding the cookie
   */
  public native void addCustomCookie(String name, String value, LODataError err);

}
