/*
 * Holds the request, response and status for one offline request, identified by a random UUID
 * assigned at construction. Package code writes the response and status through setters, and
 * readers take the same lock, so they see the latest value. isUpdated always returns true, and
 * cancelExecution does nothing.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataResponse;

import java.util.UUID;

class ODataOfflineRequestExecution implements ODataRequestExecution {
	private final Object lock = new Object();

	private ODataRequestParam	request;
	private ODataResponse response;
	private Status status;
	private String uniqueId;

	@Override
	public String getUniqueId(){
		return uniqueId;
	}
	
	@Override
	public ODataRequestParam getRequest() {
		return this.request;
	}

	@Override
	public boolean isUpdated(){
		return true;
	}

	@Override
	public void cancelExecution(){};
	
	public ODataOfflineRequestExecution(ODataRequestParam request){
		this.request = request;
		this.response = null;
		this.status = Status.Initialized;
		this.uniqueId = UUID.randomUUID().toString();
	}
	
	void setResponse(ODataResponse response){
		synchronized (this.lock) {
			this.response = response;
		}
	}

	@Override
	public ODataResponse getResponse(){
		ODataResponse response = null;
		synchronized (this.lock) {
			response = this.response;
		}
		return response;
	}

	void setStatus(Status status){
		synchronized (this.lock) {
			this.status = status;
		}
	}

	@Override
	public Status getStatus(){
		// The Error default is always replaced by the stored status read under the lock.
		Status stat = Status.Error;
	
		synchronized (this.lock) {
			stat = this.status;
		}
	
		return stat;
	}

}
