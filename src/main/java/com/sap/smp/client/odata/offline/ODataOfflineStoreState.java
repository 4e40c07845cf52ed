package com.sap.smp.client.odata.offline;

/**
 * The states an offline store passes through while it opens, as told to ODataOfflineStoreListener.
 */
public enum ODataOfflineStoreState {
	ODataOfflineStoreOpening,
	ODataOfflineStoreInitializing,
	ODataOfflineStorePopulating,
	ODataOfflineStoreDownloading,
	ODataOfflineStoreOpen,
	ODataOfflineStoreClosed
}
