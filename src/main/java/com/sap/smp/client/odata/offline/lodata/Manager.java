package com.sap.smp.client.odata.offline.lodata;

/**
 * The Manager is used for environment set up and tear down for the Data Manager. 
 *
 */
public class Manager {

  /**
   * Initialize the OData Store Manager. Call before using the store.
   */
  public static native void init();

  /**
   * Clean up resources for the OData Store Manager.
   */
  public static native void fini();

  /**
   * Drop the store
   * 
   * @param si Valid store configuration
   * @param err Out parameter to capture possible error encountered when dropping the store
   * 
   */
  public static native void dropStore(StoreInfo si, LODataError err);

  /**
   * Used to set the location of necessary files the SDK
   * will need to function properly.
   * @param s location of necessary files.
   * This pathway is platform specific
   */
  public static native void setLibraryLocation(String s);

 /**
   * @return version of the SUP Client Data SDK.
   */
  public static native String getLibraryVersion();
  
  /**
  * Creates a store.
  */
  public static native Store createStore();
}
