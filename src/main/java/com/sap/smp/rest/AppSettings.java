package com.sap.smp.rest;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sybase.persistence.DataVault;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Reads and updates the application connection settings through the SDM request manager. Each
 * request blocks the calling thread until onSuccess or onError notifies lockObject. The callbacks
 * leave an error in smpException, and the calling method rethrows it.
 */
public class AppSettings implements ISDMNetListener{

	private HashMap<String, String> settingsMap = new HashMap<String, String>();
	/**
	 * These are the only keys setConfigProperty accepts. The value is the m:type written into the
	 * update, and an empty value writes no m:type. For example, "d:ApnsAlerts" with "true" gives
	 * <d:ApnsAlerts m:type="Edm.Boolean">true</d:ApnsAlerts>.
	 */
	private static HashMap<String, String> editable_hashmap = new HashMap<String, String>();
	private ClientConnection clientConnection;
	private boolean isCustomization = false;
	private byte[] CustomizationBundle;
	private Object lockObject = new Object();
    private SMPException smpException = null;
    private SMPException tempException = null;
    
	static {
		//This hashmap contains the editable fields -> their values according to the edmTypes
		editable_hashmap.put("d:AndroidGcmPushEnabled", "Edm.Boolean");
		editable_hashmap.put("d:AndroidGcmRegistrationId", "");
		editable_hashmap.put("d:ApnsPushEnable", "Edm.Boolean");
		editable_hashmap.put("d:ApnsAlerts", "Edm.Boolean");
		editable_hashmap.put("d:ApnsBadges", "Edm.Boolean");
		editable_hashmap.put("d:ApnsSounds", "Edm.Boolean");
		editable_hashmap.put("d:ApnsDeviceToken", "");
		editable_hashmap.put("d:ApplicationVersion", "");
		editable_hashmap.put("d:ClientSdkVersion", "");
		editable_hashmap.put("d:BlackberryPushEnabled", "Edm.Boolean");
		editable_hashmap.put("d:BlackberryDevicePin", "");
		editable_hashmap.put("d:BlackberryBESListenerPort", "Edm.Int32");
		editable_hashmap.put("d:CapabilitiesPasswordPolicy", "Edm.Boolean");
		editable_hashmap.put("d:CustomCustom1", "");
		editable_hashmap.put("d:CustomCustom2", "");
		editable_hashmap.put("d:CustomCustom3", "");
		editable_hashmap.put("d:CustomCustom4", "");
		editable_hashmap.put("d:DeviceModel", "");
		editable_hashmap.put("d:DeviceType", "");
		editable_hashmap.put("d:DeviceSubType", "");
		editable_hashmap.put("d:DevicePhoneNumber", "");
		editable_hashmap.put("d:DeviceIMSI", "");
	}
	public AppSettings(ClientConnection clientCon){
		clientConnection = clientCon;
	}

	/**
	 *Fetches Custom Resource Bundles from the SMP Server.
	 * @param CustomResource
	 * @return Bundle
	 * @throws SMP Exception
	 */		
	public byte[] getCustomizationResourceBundle(String CustomResource) throws SMPException 
	{
		// This flag tells onSuccess to keep the raw response bytes in CustomizationBundle instead
		// of parsing XML into settingsMap. onSuccess clears it after storing the bytes.
		isCustomization = true;
		CustomizationBundle = null;
		String Url = "";
		Url =  clientConnection.getServerHost() + "/bundles/"+ clientConnection.getApplicationID()+"/"+ CustomResource;
		
		SDMBaseRequest request= new SDMBaseRequest();
		request.setRequestUrl(Url);				
		request.setRequestMethod(1 /*GET*/); 
		Map<String, String> headers=new HashMap<String, String>();
		headers.put("Content-Type", "application/atom+xml;charset=utf-8");	
		request.setHeaders(headers);
		
        performRequest(request);
        // Also cleared when no bundle came, so the next settings answer is parsed.
        isCustomization = false;
        
        // The stored error is cleared before rethrowing so that the next request on this instance
        // does not report it again.
        if(getSmpException() != null){
            tempException = getSmpException();
            setSmpException(null);
            throw new SMPException(tempException.getErrorCode(),tempException.getMessage());
        }
       
		return CustomizationBundle;
	}
	
	/**
	 *	Fetches the application connection settings from the SMP server and
	 *  builds the password policy from them.
	 * @return DVPasswordPolicy  A DVPasswordPolicy
	 * @throws SMP Exception 
	 */	
	public DataVault.DVPasswordPolicy getPasswordPolicy() throws SMPException
	{
		
		getSettings(); //Update the Hash Table 
		
		DataVault.DVPasswordPolicy policy = new DataVault.DVPasswordPolicy();

		// Integer.parseInt throws NumberFormatException if a key is missing or not numeric.
		// Boolean.parseBoolean gives false for a missing value or anything other than "true",
		// ignoring case.
		policy.setExpirationDays(Integer.parseInt(settingsMap.get("d:PasswordPolicyExpiresInNDays")));
		policy.setHasDigits(Boolean.parseBoolean(settingsMap.get("d:PasswordPolicyDigitRequired")));
		policy.setHasLower(Boolean.parseBoolean(settingsMap.get("d:PasswordPolicyLowerRequired")));
		policy.setHasSpecial(Boolean.parseBoolean(settingsMap.get("d:PasswordPolicySpecialRequired")));
		policy.setHasUpper(Boolean.parseBoolean(settingsMap.get("d:PasswordPolicyUpperRequired")));
		policy.setIsDefaultPasswordAllowed(Boolean.parseBoolean(settingsMap.get("d:PasswordPolicyDefaultPasswordAllowed")));
		policy.setLockTimeout(Integer.parseInt(settingsMap.get("d:PasswordPolicyLockTimeout")));
		policy.setMinLength(Integer.parseInt(settingsMap.get("d:PasswordPolicyMinLength")));
		policy.setMinUniqueChars(Integer.parseInt(settingsMap.get("d:PasswordPolicyMinUniqueChars")));
		policy.setRetryLimit(Integer.parseInt(settingsMap.get("d:PasswordPolicyRetryLimit")));
		
		return policy;
	}
	
	/**
	 * Returns the Push End Point
	 * @return SMP Push Endpoint
     * @throws SMP Exception 
	 */
	public String getPushEndPoint() throws SMPException 
	{
		// getSettings built this value as the server's push endpoint followed by "/", the
		// connection ID and "/".
		return (String)getConfigProperty("d:ProxyPushEndpoint");
	}
	
	/**
	 * @return The Application End Point
	 * @throws SMP Exception
	 */
	public String getApplicationEndPoint() throws SMPException 
	{
		return clientConnection.getServerHost() + "/" + clientConnection.getApplicationID() + "/";
	}

	/**
	 *Returns Configuration Parameter which represent an application configuration parameter.
	 * @param key Value to be fetched.
	 * @return The value stored for the key.
	 * @throws SMPException
	 */
	public Object getConfigProperty(String key) throws SMPException
	{
		// A null key is rejected with ANY_INPUT_FIELD_NULL before any request is made.
		if(key == null || key.equals(""))
		{			
			clientConnection.getLogger().e("SMP_REST", "Key is null");	
			throw new SMPException(SMPException.ANY_INPUT_FIELD_NULL, "Key is null");			
		}
		
		getSettings(); //Update the Hash Table 
		
		// A key that is still absent after the refresh raises EMPTY_RESPONSE_FROM_SERVER.
		if(settingsMap.containsKey(key))
			return settingsMap.get(key);
	    	
	    clientConnection.getLogger().e("SMP_REST", "Key not found");
		throw new SMPException(SMPException.EMPTY_RESPONSE_FROM_SERVER, "Key not found");
	}
	
	/**
	 *Returns the editable App Settings as a new HashMap Object.
	 * @return Settings.
	 * @throws SMPException
	 */
	public HashMap<String,String> getConfigPropertyMap() throws SMPException
	{
		getSettings();
		// A copy holding the editable settings only, so the caller can edit it and hand it to
		// setConfigProperty.
		HashMap<String,String> editable = new HashMap<String,String>(settingsMap);
		editable.keySet().retainAll(editable_hashmap.keySet());
		return editable;
	}
	
	/**
	 * Provides a way to override the App Settings after performing the required operations on it.
	 * @param list App Settings object 
	 * @throws SMP Exception
	 */
	public void setConfigProperty(HashMap<String,String> list) throws SMPException{
		// A copy of the caller's map replaces settingsMap once the update succeeds, and every entry in it is sent. Each key must
		// appear in editable_hashmap.
		HashMap<String,String> newSettings = new HashMap<String,String>(list); // to check for the write operations

		boolean containsReadOnlyFields = false;

		String update = "<?xml version='1.0' encoding='utf-8'?>\n<entry xmlns=\"http://www.w3.org/2005/Atom\"\n"
				+ "xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\n"
				+ "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n" 
				+ "<title type=\"text\"/>\n<updated>" + System.currentTimeMillis() + "</updated>\n" 
				+"<author><name/></author>\n"
				+ "<category term=\"applications.Connection\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>\n" 
				+ "<content type=\"application/xml\">\n" 
				+ "<m:properties>\n";
		
		// Checking which fields the user has edited
		for (Map.Entry<String, String> entry : newSettings.entrySet()) {
			// The first key that is not editable stops the loop, and the whole update fails with
			// no request sent.
			if(!editable_hashmap.containsKey(entry.getKey())) 
			//End loop when entry key is found not writable
			{
				containsReadOnlyFields = true;
				break;
			}
			update = update + "<" +entry.getKey();
			
			if(!editable_hashmap.get(entry.getKey()).equals(""))
			{
				update = update + " m:type=\"" + editable_hashmap.get(entry.getKey()) + "\"";
			}
			update = update + ">" + escapeXml(entry.getValue()) + "</" + entry.getKey() + ">\n";
		}
		
		if(!containsReadOnlyFields)
		{	
			update = update + "</m:properties>\n" + "</content>\n" + "</entry>\n";
			
			//make the url and the call
			String Url =  clientConnection.getServerHost() + "/odata/applications/v1/"+ clientConnection.getApplicationID()+"/Connections('"+ clientConnection.getAppConnID() +"')";
			
			SDMBaseRequest request= new SDMBaseRequest();
			request.setRequestUrl(Url);
			
			byte[] theByteArray = update.getBytes();
			
			request.setData(theByteArray);	
			// Method 2 is POST. The X-HTTP-METHOD: MERGE header asks the OData service to merge
			// the sent properties into the existing connection entity.
			request.setRequestMethod(2); //Post
			Map<String, String> headers=new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml;charset=utf-8");		
			headers.put("X-HTTP-METHOD", "MERGE");	
			request.setHeaders(headers);			

	        performRequest(request);
	        
	        if(getSmpException() != null){
	            tempException = getSmpException();
	            setSmpException(null);
	            throw new SMPException(tempException.getErrorCode(),tempException.getMessage());
	        }
			settingsMap = newSettings;
		}
		else
			throw new SMPException(SMPException.UPDATE_SETTINGS_CONTAINS_READONLY_FIELDS, "Update Settings consists wrong or read-only fields.");
	}

	/**
	 * Internal API to fetch the application connection settings from the server.
	 * @throws SMP Exception
	 */
	protected void getSettings() throws SMPException 	
	{
		settingsMap.remove("d:ProxyPushEndpoint");
		// This is the same connection entity URL that setConfigProperty sends updates to.
		String Url =  clientConnection.getServerHost() + "/odata/applications/v1/"+ clientConnection.getApplicationID()+"/Connections('"+ clientConnection.getAppConnID() +"')";
		
		SDMBaseRequest request= new SDMBaseRequest();
		request.setRequestUrl(Url);
		request.setRequestMethod(1 /*GET*/); 
		Map<String, String> headers=new HashMap<String, String>();
		headers.put("Content-Type", "application/atom+xml");	
		request.setHeaders(headers);	
		
        performRequest(request);
        
        if(getSmpException() != null){
            tempException = getSmpException();
            setSmpException(null);
            throw new SMPException(tempException.getErrorCode(),tempException.getMessage());
        }
        
		settingsMap.put("d:ProxyApplicationEndpoint", clientConnection.getServerHost() + "/" + clientConnection.getApplicationID() + "/");
		if(settingsMap.get("d:ProxyPushEndpoint") != null)
			settingsMap.put("d:ProxyPushEndpoint", settingsMap.get("d:ProxyPushEndpoint") + "/" + clientConnection.getAppConnID() + "/");

	}
	
	 /**
     * Internal API to perform the server call based on the request
     * @param request
     */
	private void performRequest(ISDMRequest request) 
	{
		// This object is the listener, so its callbacks fill settingsMap or CustomizationBundle
		// and wake the waiting thread.
		request.setListener(this);
		
		try {
			// Every request forces the socket connection handler. If setting the preference fails,
			// the exception is only printed and the request is still made.
			clientConnection.getRequestManager().getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
		} catch (SDMPreferencesException e1) {
            e1.printStackTrace();
        }
		
		// After the request is handed off, the calling thread waits on lockObject until a callback
		// notifies it. An interrupt ends the wait with an error.
		
        // Make this thread wait for the response to come
        // and notify from there
        synchronized (lockObject) 
        {
           clientConnection.getRequestManager().makeRequest(request);
           try 
           {
               // Wait
        	   lockObject.wait();
           }
           catch (InterruptedException e) 
           {
               Thread.currentThread().interrupt();
               setSmpException(new SMPException(e.getMessage()));
           }
        }
		
	}


 	/**
 	 * Either keeps the body as bytes for a customization bundle or parses it into settingsMap. An
 	 * empty body leaves the map unchanged. Read failures are stored as the error. The notify is
 	 * always reached, so the waiting thread is released.
 	 */
 	public void onSuccess(ISDMRequest aRequest, ISDMResponse aResponse) {
 	
 		String successContent = "";
         try{
         	if(aResponse != null && aResponse.getEntity() != null){

         		if(isCustomization)
         		{
         			CustomizationBundle = EntityUtils.toByteArray(aResponse.getEntity());
         			isCustomization = false;
         		}
         		else
         		{
         			successContent = EntityUtils.toString(aResponse.getEntity());
         			
         			SMPParser parser = new SMPParser();
         			
         			if(successContent != null && !successContent.equals(""))
         				parser.parseXmlFile(successContent, settingsMap);
         		}
         	}
         	
         		setSmpException(null);
         			
        } catch (ParseException e) {
        	e.printStackTrace();
        	setSmpException(new SMPException(e.getMessage()));
        } catch (IOException e) {				
        	setSmpException(new SMPException(e.getMessage()));			
       }

		synchronized (lockObject) {
			lockObject.notify();
		}

	}

	/**
	 * For an HTTP error response, the error holds the status code and the reason phrase followed
	 * by the body. For a failure with no response, the library error code is offset by 80000, so
	 * code 3 becomes 80003.
	 */
	public void onError(ISDMRequest aRequest, ISDMResponse aResponse, ISDMRequestStateElement aRequestStateElement) {

		String errorContent = "";
		
		//if aResponse is not NULL that means in onError over the wire error callback is received.
		if(aResponse != null){
			if(aResponse.getEntity() != null){
				try {	
					errorContent = EntityUtils.toString(aResponse.getEntity());						
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// If reading the body fails, errorContent stays empty and the status line is still
			// reported.
			setSmpException(new SMPException(aResponse.getStatusLine().getStatusCode(), aResponse.getStatusLine().getReasonPhrase()+ ": " + errorContent));
		}
		else if((aRequestStateElement != null)){
			setSmpException(new SMPException(aRequestStateElement.getErrorCode() + 80000, aRequestStateElement.getException().getMessage()));
		}
        
		synchronized (lockObject) {
            lockObject.notify();
        }
	}
	
	private static String escapeXml(String value) {
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	protected SMPException getSmpException() {
		return smpException;
	}

	protected void setSmpException(SMPException smpException) {
		this.smpException = smpException;
	} 
}
