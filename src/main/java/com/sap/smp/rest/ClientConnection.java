package com.sap.smp.rest;

import android.content.Context;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.RouteManager;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sap.mobile.lib.sdmconnectivity.SDMRequestManager;
import com.sap.mobile.lib.sdmconnectivity.SUPRoute;
import com.sap.mobile.lib.supportability.SDMLogger;
import com.sap.smd.e2e.trace.bustrans.BusTransXmlWriter;
import com.sap.smd.e2e.trace.bustrans.impl.TraceController;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EntityUtils;

/**
 * Holds the application ID, domain, security configuration, server host and application connection
 * ID. It sets them as X-SUP headers on the RouteManager route for the host. Trace uploads block
 * the caller until onSuccess or onError notifies lockObject.
 */
public class ClientConnection implements ISDMNetListener {

	private String m_applicationID = "";
	private String m_domain = "";
	private String m_SecurityConfig = "";

	private String serverHost = "";
	private String m_AppconnID = "";
	
	private SDMRequestManager reqMan;
	private SDMLogger logger;
	
	private boolean isBTXUpload;
	
	private Object lockObject = new Object();
	private boolean responseReceived = false;
	private SMPException smpException = null;
    private SMPException tempException = null;
    
    /**
     * @param context
     * @param appID
     * @param Domain
     * @param securityConfig
     * @param requestManager
     */
    public ClientConnection(Context context, String appID, String Domain, String securityConfig, SDMRequestManager requestManager){
    	// Failures here are logged and not rethrown, so the object can be left partly set.
    	try{
    		m_applicationID = appID;
    		m_domain = Domain;
    		m_SecurityConfig = securityConfig;
    		reqMan = requestManager;
    		
    		logger = (SDMLogger)reqMan.getLogger();
    		
    		//specify of what connection handler to be used 
    		requestManager.getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
    		
    		logger.v(PropertyID.SMP_REST_TAG, "inside ClientConnection Initialization");
    	}
    	catch(Exception e){
    		logger.e(PropertyID.SMP_REST_TAG, "Failed to initialize the ClientConnection");
    		e.printStackTrace();
    	}
    }
    
    /**
	 * Stores the application connection ID and sets it as a header on the route of the current server host.
	 * @param appConID		String specifying connection settings
	 * 
	 */
	public void setApplicationConnectionID(String appConID)
	{
		logger.v(PropertyID.SMP_REST_TAG, "inside setApplicationConnectionID");
		
		m_AppconnID = appConID;
		
        try {
            // The route is looked up by the current serverHost. setConnectionProfile has to run
            // first for this header to reach the route in use. A lookup failure is only logged as
            // a warning.
            SUPRoute route = RouteManager.getRoute(this.serverHost);
            route.setheaders("X-SUP-APPCID", this.m_AppconnID);
        } catch (Exception e) {
            logger.w(PropertyID.SMP_REST_TAG, "Error getting the route instance");
        }
	}
	
	/**
	 * The method finds the route associated to the URL, sets the domain, application connection ID 
	 * and security configuration headers on it and stores the URL as the server host.
	 * You should call this method before making an online request.
	 * @param url The URL to hit
	 */
	public void setConnectionProfile(String url)
	{	
		SUPRoute route = RouteManager.getRoute(url);
		// Set the headers
		if(this.m_domain != null)
			route.setheaders("X-SUP-Domain", this.m_domain);
		
		if(this.m_AppconnID != null && !this.m_AppconnID.equals(""))
			route.setheaders("X-SUP-APPCID", this.m_AppconnID);
		
		if(this.m_SecurityConfig != null)
			route.setheaders("X-SUP-SC", this.m_SecurityConfig);	
		
		this.serverHost = url;
	}
	
	/**
	 * The method builds the server URL, finds the route associated to it and sets the domain, 
	 * application connection ID and security configuration headers on it.
	 * You should call this method before making an online request.
	 * @param isHttpRequest	if server is connecting via http (true) or https (false)
	 * @param host			you can pass an IP address or a host name
	 * @param port			port identification number
	 * @param relayserverURLTemplate	relay server URL template appended to the URL
	 * @param farmID		server farm ID appended to the URL unless it is "0"
	 */

	public void setConnectionProfile(boolean isHttpRequest, String host, String port, String relayserverURLTemplate, String farmID)
	{
		String url = "";
		
		if (isHttpRequest){
			url = "http://" + host;
		} else {
			url = "https://" + host;
		}
		
		// if there is a port specified, append it
		if (port != null && !port.equals(""))
			url = url + ":" + port;
		
		// if there is a relay server URL template specified, append it
		if(relayserverURLTemplate != null && !relayserverURLTemplate.equals(""))
			url = url + "/" + relayserverURLTemplate;
		
		// if there is a server farm ID specified, append it
		if(farmID != null && !farmID.equals("") && !farmID.equalsIgnoreCase("0"))
			url = url + "/" + farmID;
		
		this.serverHost = url;
		
		//Get the route for the URL
		SUPRoute route = RouteManager.getRoute(url);
		
		// Set the headers
		if(this.m_domain != null)
			route.setheaders("X-SUP-Domain", this.m_domain);
		
		// Unlike the other overload, this sets the connection ID header even when the ID is empty.
		if(this.m_AppconnID != null)
			route.setheaders("X-SUP-APPCID", this.m_AppconnID);
		
		if(this.m_SecurityConfig != null)
			route.setheaders("X-SUP-SC", this.m_SecurityConfig);
	}
	
	/**
	 * Uploads the BTX trace of the current business transaction to the server for end-to-end tracing.
	 * @throws SMP Exception 
	 */
	public void uploadTrace() throws SMPException 
	{
		isBTXUpload = true;
		byte[] theByteArray = null;
		SDMBaseRequest request= new SDMBaseRequest();
				
		// This boundary must not occur inside the trace XML. The body closes with "--" + boundary
		// + "--".
		String boundary = "----MyCustomBTXBoundary";
		String Url = ""; 
		Url = this.getServerHost() + "/btx/" + this.getApplicationID() + "/";
      
        
        request.setRequestUrl(Url);
        try 
		{
			theByteArray = getMultipartBTXBody(boundary);
		} 
		catch (Exception e) 
		{
			// Any failure while building the body, including one from the trace writer, is
			// reported as BTX_UPLOAD_ERROR without the original cause.
			throw new SMPException(SMPException.BTX_UPLOAD_ERROR, "Error uploading E2E trace");
		}
		
		request.setData(theByteArray);
        request.setRequestMethod(2 /*POST*/); 
		Map<String, String> headers=new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);	
		request.setHeaders(headers);		
		
		performRequest(request);
		
        
        if(getSmpException() != null){
            tempException = getSmpException();
            setSmpException(null);
            throw new SMPException(tempException.getErrorCode(),tempException.getMessage());
        }

	}
	
	/**
	 * Internal API for getting multipart request body
	 * @param boundary 
	 * @return The multipart request body 
	 */
	private static byte[] getMultipartBTXBody(String boundary) throws Exception  
	{	 
		 // The multipart/form-data layout uses CRLF line ends. It has one part named "file" with
		 // filename btx.xml, a blank line between the part headers and the content, and then the
		 // closing delimiter.
		 StringBuffer body = new StringBuffer();
		 body.append("--");
		 body.append(boundary);
		 body.append("\r\n");
		 body.append("Content-Disposition: form-data; name=\"file\"; filename=\"btx.xml\"");
		 body.append("\r\n");
		 body.append("Content-Type: text/plain");
		 body.append("\r\n");
		 body.append("\r\n");
		 body.append(new String(BusTransXmlWriter.getInstance().getTransactionXML()));
		 body.append("\r\n");
		 body.append("--");
		 body.append(boundary);
		 body.append("--");
		 body.append("\r\n");

		 return String.valueOf(body).getBytes();
    }

	/**
	 * Enables end-to-end tracing
	 */
	public void startTrace()
	{	
		try
		{
			TraceController.getInstance().setDeviceId(m_AppconnID);
			TraceController.getInstance().startTransactionResult(m_applicationID);			
			
			// e2eStep is a static shared by all loggers. It is 1 while tracing and is reset to 0
			// in stopTrace.
			SDMLogger.e2eStep = 1;
			
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Disables end-to-end tracing
	 * @throws SMP Exception 
	 */
	public void stopTrace() throws SMPException
	{
		try
		{
			TraceController.getInstance().stopTransactionResult();
			
			SDMLogger.e2eStep = 0;
		}
		catch(Exception e) 
		{
			// Any failure while stopping is reported as E2E_NOT_STARTED.
			throw new SMPException(SMPException.E2E_NOT_STARTED, "E2E tracing not started yet.");
		}
		
	}
	
	
	/**
	 * Sets the level of tracing used for end-to-end tracing.
	 * Unknown levels fall back to the medium level.
	 * @param traceLevel   
	 */
	public void setTraceLevel(int traceLevel)
	{
		
		// Only the four PropertyID levels pass through, and any other value falls back to
		// TrcLvl_MEDIUM.
		if(traceLevel == PropertyID.TrcLvl_NONE || traceLevel == PropertyID.TrcLvl_LOW || traceLevel == PropertyID.TrcLvl_MEDIUM || traceLevel == PropertyID.TrcLvl_HIGH) 
    	{
    		TraceController.getInstance().setTraceFlag(traceLevel);
    	}
    	else
    	{
    		TraceController.getInstance().setTraceFlag(PropertyID.TrcLvl_MEDIUM);
    	}
	}
	
	
    /**
     * Internal API to perform the server call based on the request
     * @param request
     */
	private void performRequest(ISDMRequest request) 
	{
		// This has the same blocking behaviour as in AppSettings: the caller waits on lockObject
		// until a callback notifies it, and an interrupt ends the wait with an error.
		request.setListener(this);
		
		try {
			getRequestManager().getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
		} catch (SDMPreferencesException e1) {
            e1.printStackTrace();
        }
		
        // Make this thread wait for the response to come
        // and notify from there; the request is made under the lock, so its answer can't
        // come before the wait.
        synchronized (lockObject) 
        {
           responseReceived = false;
           getRequestManager().makeRequest(request);
           try 
           {
               // Wait
        	   while (!responseReceived)
        		   lockObject.wait();
           }
           catch (InterruptedException e) 
           {
               Thread.currentThread().interrupt();
               setSmpException(new SMPException(SMPException.BTX_UPLOAD_ERROR, "Error uploading E2E trace"));
           }
        }
	}
	
	protected SDMLogger getLogger() {
		return logger;
	}

	protected void setLogger(SDMLogger logger) {
		this.logger = logger;
	}
    
	public String getApplicationID() {
		return m_applicationID;
	}

	protected void setApplicationID(String applicationID) {
		this.m_applicationID = applicationID;
	}

	public String getServerHost() {
		return serverHost;
	}
	
	protected void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
	
	protected String getAppConnID() {
		return m_AppconnID;
	}

	protected void setAppConnID(String AppconnID) {
		this.m_AppconnID = AppconnID;
	}
	
	public SDMRequestManager getRequestManager() {
		return reqMan;
	}
	
	protected void setReqMan(SDMRequestManager requestManager) {
		this.reqMan = requestManager;
	}
	
	public String getDomain() {
		return m_domain;
	}
	
	public String getSecurityConfig() {
		return m_SecurityConfig;
	}
	
	protected void setSecurityConfig(String m_SecurityConfig) {
		this.m_SecurityConfig = m_SecurityConfig;
	}
	
	protected void setDomain(String m_domain) {
		this.m_domain = m_domain;
	}

	/**
	 * Clears any earlier error before waking the thread waiting in performRequest.
	 */
	public void onSuccess(ISDMRequest aRequest, ISDMResponse aResponse) 
	{
		if(isBTXUpload)
		{
			this.getLogger().i("SMP", "BTX upload successful");
			isBTXUpload = false;
		}
		
		setSmpException(null);
        
        synchronized (lockObject) 
        {
           responseReceived = true;
           lockObject.notify();
        }
	}

	/**
	 * An error becomes an SMPException while isBTXUpload is set, with the response body when there is one.
	 * Any other error just releases the waiting thread.
	 */
	public void onError(ISDMRequest aRequest, ISDMResponse aResponse, ISDMRequestStateElement aRequestStateElement) 
	{
		try
		{
			if(aResponse != null && aResponse.getEntity() != null)
			{	
					String errorContent = EntityUtils.toString(aResponse.getEntity());						
					if(isBTXUpload)
						setSmpException(new SMPException(aResponse.getStatusLine().getStatusCode(), aResponse.getStatusLine().getReasonPhrase()+ ": " + errorContent));
			}
			else if(isBTXUpload)
				setSmpException(new SMPException(SMPException.BTX_UPLOAD_ERROR, "Error uploading E2E trace"));
		}
		catch (Exception e) 
		{
            setSmpException(new SMPException(e.getMessage()));
        }
        
        synchronized (lockObject) 
        {
            responseReceived = true;
            lockObject.notify();
        }
	}
	
	protected SMPException getSmpException() {
		return smpException;
	}

	protected void setSmpException(SMPException smpException) {
		this.smpException = smpException;
	}
	
  }
