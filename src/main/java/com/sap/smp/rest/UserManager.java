/*
 * Registers a device connection with the server and deletes it again, through blocking REST calls.
 * Synchronous registration posts an Atom entry to the application's Connections collection. It
 * then blocks in performRequest until onSuccess or onError notifies the shared lock. The callbacks
 * report back through smpException, which holds any failure, and settingsMap, which holds the
 * parsed reply; registerUser reads the connection id from that map and stores it on the
 * ClientConnection and the host's route. The asynchronous path runs that same synchronous call on
 * a new thread and reports the outcome to the registration listener.
 */
package com.sap.smp.rest;

import android.util.Log;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.RouteManager;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sap.mobile.lib.sdmconnectivity.SUPRoute;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * The object is the network listener for its own requests, because performRequest sets it on each
 * request, including captcha retries.
 */
public final class UserManager  implements ISDMNetListener{

	private SMPClientListeners.ISMPUserRegistrationListener registrationChallengeListener = null;
	private SMPClientListeners.ISMPCaptchaChallengeListener captchaChallengeListener = null;

	/**
	 * performRequest waits on this monitor, and onSuccess or onError notifies it once each
	 * exchange is finished.
	 */
	private Object lockObject = new Object();
	/**
	 * Set to true only when a registration reply carries a non-empty connection id, and set back
	 * to false by deleteUser.
	 */
	private boolean isRegistered = false;

	private ClientConnection clientConnection;
	/**
	 * Carries the outcome from the callbacks to the blocked caller: null means success, and
	 * callers reset it after reading a failure.
	 */
	private SMPException smpException = null;
	private SMPException tempException = null;
	/**
	 * SMPParser fills this from the success body, and registerUser reads the connection id key
	 * from it.
	 */
	private HashMap<String, String> settingsMap = new HashMap<String, String>();
	private String applicationConnectionID = "";

	/**
	 * These are merged last into the registration headers, so an entry with the same key overrides
	 * Content-Type or the captcha header.
	 */
	private Map<String,String> extraHeaders = new HashMap<String, String>();

	public UserManager(ClientConnection clientCon) {
		clientConnection = clientCon;
	}

	/**
	 * Keeps the given map itself; only registerUser sends these headers, while deleteUser builds
	 * its own.
	 */
	public void setHeaders(Map<String, String> headers) {
		extraHeaders = headers;
	}

	/**
	 * Requests user registration from the Server.
	 * @param isSynchronous whether to register on the calling thread
	 * @return true if user registered successfully, otherwise false.
	 * @throws SMPException is thrown
	 * */
	public boolean registerUser(boolean isSynchronous) throws SMPException {
		// No captcha is passed, so X-SUP-CAPTCHA-TEXT is sent only if a later challenge supplies
		// it.
		return registerUser(null, isSynchronous);
	}

	/**
	 * When isSynchronous is false, it returns true at once, which means only that the thread
	 * started, and the listener receives the real result. When true, it blocks until the server
	 * answers and returns the registration state.
	 */
	public boolean registerUser(String captcha, boolean isSynchronous) throws SMPException {

		try{

			if(!isSynchronous)
			{
				// The asynchronous path needs a listener to deliver its result, so it fails with
				// 70004 before any thread starts.
				if(registrationChallengeListener == null)
				{
					Log.e(null,"Registration Listener is null");

					throw new SMPException(70004,"Registration Listener is null");

				}

				new asyncUserRegistration(registrationChallengeListener, captcha).start();
				return true;

			}else{
				String XMLPayload = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
						"<entry xmlns=\"http://www.w3.org/2005/Atom\"\n"+ 
						"xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\n"+ 
						"xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n"+
						"<title type=\"text\"/>\n"+		
						"<updated></updated>\n"+		     
						"<author><name/></author>\n"+
						"<category term=\"applications.Connection\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>\n"+ 		
						"<content type=\"application/xml\">\n"+ 
						"<m:properties><d:DeviceType>Android</d:DeviceType>\n"+ 
						"</m:properties>\n"+ 
						"</content>\n"+ 
						"</entry>";

				String Url = clientConnection.getServerHost() + "/odata/applications/v1/" + clientConnection.getApplicationID() + "/Connections"; 

				SDMBaseRequest request = new SDMBaseRequest();
				byte[] theByteArray = XMLPayload.getBytes();
				request.setData(theByteArray);
				request.setRequestUrl(Url);
				// 2 = POST
				request.setRequestMethod(2);

				Map<String, String> postAction = new HashMap<String, String>();
				postAction.put("Content-Type", "application/atom+xml;charset=utf-8");

				if(captcha != null)
					postAction.put("X-SUP-CAPTCHA-TEXT", captcha);

				postAction.putAll(extraHeaders);
				
				request.setHeaders(postAction);

				// Only this answer's values count: an old id must not be taken for a new one.
				settingsMap.clear();
				// Returns only after a callback notifies, with the results left in smpException
				// and settingsMap.
				performRequest(request);

				// Rethrow any exception recorded while the request was processed
				if (getSmpException()  != null)
				{
					// The field is cleared before throwing, so the next request does not report
					// this failure again.
					tempException  = getSmpException() ;
					setSmpException(null);
					throw new SMPException(tempException.getErrorCode(), tempException.getMessage());

				}

				// A missing key yields null, which leaves isRegistered unchanged, so the method
				// then returns the earlier registration state.
				applicationConnectionID = settingsMap.get("d:ApplicationConnectionId");

				if(applicationConnectionID != null && !applicationConnectionID.isEmpty())
				{
					// Store the application connection id
					clientConnection.setAppConnID(applicationConnectionID); 
                        
                    // Later requests to the same host carry the id through this route header.
                    SUPRoute route = RouteManager.getRoute(clientConnection.getServerHost());
                    route.setheaders("X-SUP-APPCID", applicationConnectionID);
					isRegistered = true;
				}
			}

		} catch (SMPException smpException){
			throw new SMPException(smpException.getErrorCode(), smpException.getMessage());
		}

		return isUserRegistered();
	}

	/**
	 * Sets this object as the listener and selects the socket connection handler in the
	 * preferences before sending. If writing the preference fails, the error is only printed and
	 * the request is still sent.
	 */
	private void performRequest(ISDMRequest request) {
		request.setListener(this);
		try {
			clientConnection.getRequestManager().getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
		} catch (SDMPreferencesException e1) {
			e1.printStackTrace();
		}
		// Block until onSuccess or onError notifies; the request is made under the lock, so its
		// answer can't come before the wait.
		synchronized (lockObject) {
			clientConnection.getRequestManager().makeRequest(request);
			try{
				// An interrupt is recorded as the request's exception and the interrupt flag is
				// restored, so the caller throws.
				lockObject.wait();
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				setSmpException(new SMPException(e.getMessage()));
			}			
		}
	}

	/**
	 * Sets the listener notified of asynchronous registration results.
	 * */
	public void setUserRegistrationListener(SMPClientListeners.ISMPUserRegistrationListener registrationListener){
		registrationChallengeListener = registrationListener;
	}

	/**
	 * Returns the application connection id.
	 * @return Unique registration id.
	 * @throws SMPException is thrown
	 * */
	public String getApplicationConnectionId() throws SMPException {
		// Returns the id that registerUser stored on clientConnection; isRegistered is not
		// checked.
		return clientConnection.getAppConnID();
	}

	/**
	 * Deletes the user and his settings from Server.
	 * @throws SMPException is thrown
	 * */
	public void deleteUser() throws SMPException {
		clientConnection.getLogger().v("SMP_REST", "Inside deleteUser()");

		// The connection id is quoted as an OData key, for example …/Connections('abc').
		String Url = clientConnection.getServerHost() + "/odata/applications/v1/" + clientConnection.getApplicationID() + "/Connections('" + clientConnection.getAppConnID() + "')";

		SDMBaseRequest request = new SDMBaseRequest();
		request.setRequestUrl(Url);
		// 4 = DELETE
		request.setRequestMethod(4);

		Map<String, String> headers = new HashMap<String,String>();
		headers.put("Content-Type", "application/atom+xml");
		request.setHeaders(headers);

		// Uses the same blocking exchange as registration, but settingsMap is not cleared or read
		// here.
		performRequest(request);

		// Rethrow any exception recorded while the request was processed
		if (getSmpException()  != null)
		{
			tempException  = getSmpException() ;
			setSmpException(null);
			clientConnection.getLogger().e("SMP_REST", "Couldn't delete the user.");
			
			throw new SMPException(tempException.getErrorCode(), tempException.getMessage());
		}
		// Runs only after a successful delete: it drops the auth header, the connection-id header
		// and the cookies, so later requests to this host carry none of them.
		SUPRoute route = RouteManager.getRoute(clientConnection.getServerHost());

		route.removeHeader("Authorization");
	    route.removeHeader("X-SUP-APPCID");
		route.cookieJar.clear();

		clientConnection.getLogger().e("SMP_REST", "User deleted successfully.");
		isRegistered = false;

	}

	/**
	 * Indicates if a user registered.
	 * @return true if user registered, otherwise false.
	 * */
	public boolean isUserRegistered() {
		return isRegistered; 
	}

	/**
	 * Turns a failed exchange into smpException. A 401 whose WWW-Authenticate is CAPTCHA goes to
	 * the captcha listener, and any other status gives status code, reason and body. When there is
	 * no response at all, the state's error code is used.
	 */
	@Override
	public void onError(ISDMRequest req, ISDMResponse response,
			ISDMRequestStateElement state) {

		boolean retried = false;
		try {
			if(null != response)
			{

				// The body is read first because it goes both to the captcha listener and into the
				// error message.
				String errorContent = "";
				if (response.getEntity() != null) {
					errorContent = EntityUtils.toString(response.getEntity());
				}

				if (response.getStatusLine().getStatusCode() == 401
						&& response.getFirstHeader("WWW-Authenticate") != null)
				{

					if (response.getFirstHeader("WWW-Authenticate").getValue()
							.equalsIgnoreCase("CAPTCHA"))
					{

						// Call Captcha challenge
						if (captchaChallengeListener != null) 
						{

							// The listener receives the error body and returns the user's answer.
							String inputCaptcha = captchaChallengeListener.validateCaptcha(errorContent);

							if(null != inputCaptcha){							

								Map<String, String> headers = req.getHeaders();
								headers.put("X-SUP-CAPTCHA-TEXT", inputCaptcha);
								req.setHeaders(headers);
								// Retries the same request with the captcha answer. The retry's
								// callback releases the original caller, so this one doesn't. A
								// null answer ends the challenge without recording an exception.
								clientConnection.getRequestManager().makeRequest(req);
								retried = true;
							}
						}else{							
							setSmpException(new SMPException(70009, "Captcha listener is null"));
						}

					} else {

						setSmpException(new SMPException(response.getStatusLine().getStatusCode(),response.getStatusLine().getReasonPhrase() + 
								": " + errorContent));
					}	
				} else {

					setSmpException(new SMPException(response.getStatusLine().getStatusCode(),response.getStatusLine().getReasonPhrase() + 
							": " + errorContent));
				}

			} else if(null != state){

				// Example: a state error code of 5 becomes 80005, with the message of the
				// underlying exception.
				setSmpException(new SMPException(state.getErrorCode() + 80000, state.getException().getMessage()));
			}


		} catch (Exception e) {
			e.printStackTrace();
			setSmpException(new SMPException(e.getMessage()));
		} finally{
			// Each waiting call is woken only by the callback of its final attempt.
			if (!retried) {
				synchronized (lockObject) {
					lockObject.notify();
				}
			}

		}		
	}

	//+++++++++++++++++++++++  Inner class user Registration  ++++++++++++++++++++++++++++++//

	private final class asyncUserRegistration extends Thread
	{	
		private String captcha ;
		private SMPClientListeners.ISMPUserRegistrationListener iodpUserRegistrationListener = null;

		private asyncUserRegistration(SMPClientListeners.ISMPUserRegistrationListener iRegistrationListener, String captcha)
		{
			this.captcha = captcha;
			iodpUserRegistrationListener = iRegistrationListener;
		}

		@Override
		public void run() 
		{
			try 
			{			
				// The synchronous path runs on this thread, so it blocks here and not on the
				// caller's thread.
				registerUser(captcha, true);

				if(iodpUserRegistrationListener != null)
				{
					// A run that throws nothing but gets no connection id is reported as failure
					// 70003.
					if(isUserRegistered())
						iodpUserRegistrationListener.onAsyncRegistrationResult(SMPClientListeners.ISMPUserRegistrationListener.State.SUCCESS, clientConnection, 0, "");

					else
						iodpUserRegistrationListener.onAsyncRegistrationResult(SMPClientListeners.ISMPUserRegistrationListener.State.FAILURE, clientConnection, 70003, "Error in registering");
				
				} else
				{
					Log.e(null,"iodpUserRegistrationListener is null");
				}
			}
			catch (SMPException e) 
			{
				// Server and request errors arrive here with their own codes; they are dropped
				// when no listener is set.
				if(iodpUserRegistrationListener != null)
				{
					iodpUserRegistrationListener.onAsyncRegistrationResult(SMPClientListeners.ISMPUserRegistrationListener.State.FAILURE, clientConnection, e.getErrorCode(), e.getMessage());
				}
			}	
		}
	}

	/**
	 * smpException is cleared first, so an error can remain after this call only if reading the
	 * body failed.
	 */
	@Override
	public void onSuccess(ISDMRequest req, ISDMResponse response) {

		setSmpException(null);

		if(null != response)
		{
			String successContent = "";

			if (response.getEntity() != null) {
				try {
					successContent = EntityUtils.toString(response.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
					setSmpException(new SMPException(e.getMessage()));
				} catch (IOException e) {
					e.printStackTrace();
					setSmpException(new SMPException(e.getMessage()));
				}			
			}

			SMPParser parser = new SMPParser();

			// An empty body leaves settingsMap empty, which registerUser treats as not registered.
			if(successContent != null && !successContent.equals("")){
				// Parsed values are added to settingsMap, which registerUser clears before its
				// request.
				parser.parseXmlFile(successContent, settingsMap);
			}

		}

		// Notifies even when the body could not be read, so the caller wakes and finds the
		// recorded exception.
		synchronized (lockObject) {
			lockObject.notify();
		}	

	}

	
	/**
	 * Used only in onError when a CAPTCHA challenge arrives; if it is null, that challenge fails
	 * with 70009.
	 */
	public void setCaptchaChallengeListener(SMPClientListeners.ISMPCaptchaChallengeListener captchaListener){
		captchaChallengeListener = captchaListener;
	}

	protected SMPException getSmpException() {
		return smpException;
	}

	/**
	 * Passing null resets the outcome, which callers do after reading a failure.
	 */
	protected void setSmpException(SMPException smpException) {
		this.smpException = smpException;
	}
}
