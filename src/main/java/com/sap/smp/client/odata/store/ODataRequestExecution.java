package com.sap.smp.client.odata.store;

/**
 * A scheduled request: its state, and its response once there is one.
 */
public interface ODataRequestExecution {

	public enum Status {
		Initialized, InProgress, Complete, Error, Canceled
	}

	public String getUniqueId();

	public Status getStatus();

	public ODataRequestParam getRequest();

	public void cancelExecution();

	public ODataResponse getResponse();

	/**
	 * True when the response replaced an earlier (cached) one.
	 */
	public boolean isUpdated();
}
