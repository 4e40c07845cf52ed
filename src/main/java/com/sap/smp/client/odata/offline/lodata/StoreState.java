package com.sap.smp.client.odata.offline.lodata;

/**
 * This enum represents various states of the local store
 * allowing you to take action based on the current state of the store.
 */
public enum StoreState {
     /**
      * States are reported through LODataStoreListener.storeOpenStateChanged. OPEN is the ready
      * state and ERR the failure state.
      */
     OPENING,
     INITIALIZING,
     POPULATING,
     DOWNLOADING,
     OPEN,
     ERR
}
