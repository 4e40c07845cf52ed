/*
 * Collects the settings for opening an offline store. These are its name, path, encryption key,
 * connection details, custom headers and cookies, and the defining requests. The constructor
 * disables HTTPS, enables repeatable requests, sets the page size to -1 and creates empty maps and
 * an empty set. Defining requests added through addDefiningRequest go into a set that package code
 * reads through getDefiningRequests. The deprecated public map is separate and is not read by this
 * class.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.exception.ODataException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class ODataOfflineStoreOptions {
	
	private Set<DefiningRequest> defReqs;

	public ODataOfflineStoreOptions() {
		super();
		defReqs = new HashSet<DefiningRequest>();
		this.customHeaders = new Hashtable<String, String>();
		this.customCookies = new Hashtable<String, String>();

		this.enableHTTPS = false;
		this.enableRepeatableRequests = true;
		this.pageSize = -1;
}
	
	public String storeName;
	
	public String storePath;
	
	public String storeEncryptionKey;
	
	public HttpConversationManager conversationManager;
	
	/**
	 * Rejects a null or empty query or version and reports "null" for a missing argument. The
	 * request is stored in a HashSet, so whether a repeated request is kept twice depends on
	 * DefiningRequest's equality.
	 */
	public void addDefiningRequest(String queryString, String version, boolean async) throws ODataException {
		if(queryString == null || queryString.length() == 0 || version == null || version.length() == 0) {
			throw ODataOfflineException.createWithCode(MessageCode.INVALID_DEFINING_REQUEST, 
					queryString == null ? "null" : queryString, 
					version == null ? "null" : version);
		}
		
		DefiningRequest defReq = new DefiningRequest(queryString, version, async);

		defReqs.add(defReq);
	}
	
	@Deprecated
	public final Map<String, String> definingRequests = new Hashtable<String, String>();
	
	/**
	 * Returns the live set, so changes made through it affect these options.
	 */
	Set<DefiningRequest> getDefiningRequests(){
		return defReqs;
	}
	
	public String serviceRoot;
	
	public String host;
	
	public String port;
	
	public String urlSuffix;
	
	public String extraStreamParms;
	
	public final Map<String, String> customHeaders; 
	public final Map<String, String> customCookies; 
	
	public boolean enableHTTPS;
	public boolean enableRepeatableRequests;
	public int pageSize;
}
