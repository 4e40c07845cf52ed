package com.sap.smp.rest;

import android.util.Log;

import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.request.BaseRequest;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.request.SUPRoute;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Registers and deletes the application connection through the OData Connections resource. Each
 * request blocks the caller until one of the listener callbacks below fires. It implements both
 * listener interfaces because either request stack may be in use.
 */
@Deprecated
public final class UserManager implements ISDMNetListener, INetListener {


	private SMPClientListeners.ISMPUserRegistrationListener registrationChallengeListener = null;
	private SMPClientListeners.ISMPCaptchaChallengeListener captchaChallengeListener = null;
	private final Object lockObject = new Object();
	private int pendingRequests = 0;
	private boolean isRegistered = false;

	private final ClientConnection clientConnection;
	private SMPException tempException = null;
    private SMPException smpException  = null;
	private final HashMap<String, String> settingsMap = new HashMap<String, String>();
	private String applicationConnectionID = "";
	private String otp;

	public UserManager(ClientConnection clientCon) {
		clientConnection = clientCon;
	}

	/**
	 * <p>
	 * Registers the user on the mobile.
	 * </p>
	 * <p>
	 * If use of the Captcha service is enabled for application, you can also
	 * use this method to complete registration by passing the captcha text for
	 * validation. In this case, if validation fails, a new captcha challenge is
	 * generated.
	 * </p>
	 * 
	 * @param isSynchronous
	 *            True if instantiating synchronous method, false if instantiating asynchronous method.
	 * @return true if the user is registered successfully, false otherwise.
	 * @throws SMPException
	 *             If there is any exception during registration.
	 */
	public boolean registerUser(boolean isSynchronous) throws SMPException {

		return this.registerUser(null, isSynchronous);
	}

	/**
	 * <p>
	 * Registers the user on the mobile.
	 * </p>
	 * <p>
	 * If use of the Captcha service is enabled for application, you can also
	 * use this method to complete registration by passing the captcha text for
	 * validation. In this case, if validation fails, a new captcha challenge is
	 * generated.
	 * </p>
	 * 
	 * @param captchaText
	 *            The captcha text entered by user as a response to captcha challenge.
	 * @param isSynchronous
	 *            True if instantiating synchronous method, false if instantiating asynchronous method.
	 * @return true if the user is registered successfully, false otherwise.
	 * @throws SMPException
	 *             If there is any exception during registration.
	 */
	public boolean registerUser(String captchaText, boolean isSynchronous)
			throws SMPException {


		try {
			if(!isSynchronous) {
				// Async code

				if(registrationChallengeListener == null) {
					String msg = "Registration Listener is null";
					Log.e(null, msg);
					if(clientConnection.getSMPLogger() != null) {
						clientConnection.getSMPLogger().logError(msg);
					}
					// The asynchronous path has no other way to report a result, so it fails up
					// front with 70004.
					throw new SMPException(70004, msg);
				}
				// The worker runs the synchronous path. True here only means the thread started,
				// not that registration succeeded.
				new asyncUserRegistration(registrationChallengeListener, captchaText).start();
				return true;
			}
			// Synchronous Code
			settingsMap.remove("d:ApplicationConnectionId");
			String post = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
						+ "<entry xmlns=\"http://www.w3.org/2005/Atom\"\n"
						+ "xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\n"
						+ "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n"
						+ "<title type=\"text\"/>\n"
						+ "<updated></updated>\n"
						+ "<author><name/></author>\n"
						+ "<category term=\"applications.Connection\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>\n"
						+ "<content type=\"application/xml\">\n"
						+ "<m:properties><d:DeviceType>Android</d:DeviceType>\n"
						+ "</m:properties>\n"
						+ "</content>\n"
						+ "</entry>"; 
			// Shape: <host>/odata/applications/v1/<applicationID>/Connections.
			String Url = clientConnection.getServerHost() + "/odata/applications/v1/" + clientConnection.getApplicationID() + "/Connections";
			
			
			
			// A default request manager selects the BaseRequest stack; otherwise the SDM stack is
			// used. Both branches send the same POST and handle the result the same way.
			if(clientConnection.getDefaultRequestManager() != null) {
				BaseRequest request = new BaseRequest();
				byte[] theByteArray = post.getBytes(Charset.forName("UTF-8"));
				request.setData(theByteArray);
				request.setRequestUrl(Url);
				// POST
				request.setRequestMethod(2);

				Map<String, String> postAction = new HashMap<String, String>();
				postAction.put("Content-Type", "application/atom+xml;charset=utf-8");
				// The captcha and challenge-code headers are added only when their values are
				// non-empty.
				if(captchaText != null && captchaText.length() > 0) {
					postAction.put("X-SUP-CAPTCHA-TEXT",captchaText);
				}

				if(otp != null && otp.length() > 0 )
				{

					postAction.put("X-SMP-CHALLENGE_CODE", otp);
				}



				postAction.put("Accept", "application/xml,application/atom+xml");

				request.setHeaders(postAction);


				performRequest(request);
				// Callbacks report failure only through smpException. It is cleared before
				// rethrowing, so a later request does not see this error.
				if(this.getSmpException() != null) {
					tempException = this.getSmpException();
					this.setSmpException(null);
					throw new SMPException(tempException.getErrorCode(), tempException.getMessage());
				}
				// settingsMap keeps values parsed from earlier responses, but the connection ID is
				// removed before each registration request.
				applicationConnectionID = settingsMap.get("d:ApplicationConnectionId");
				// Registration counts only when the response carried a non-empty ID. Otherwise
				// isRegistered keeps its earlier value; only deleteUser sets it back to false.
				if(!"".equals(applicationConnectionID) && applicationConnectionID != null) {
					clientConnection.setAppConnID(applicationConnectionID);
					// The route is looked up by server host, so this header goes on every later
					// request through that route.
					SUPRoute route = RouteManager.getRoute(clientConnection.getServerHost());
					route.setheaders("X-SUP-APPCID", applicationConnectionID);
					isRegistered = true;
				}
			}

			else {
				SDMBaseRequest request = new SDMBaseRequest();
				byte[] theByteArray = post.getBytes(Charset.forName("UTF-8"));
				request.setData(theByteArray);
				request.setRequestUrl(Url);
				// POST
				request.setRequestMethod(2);
				
				Map<String, String> postAction = new HashMap<String, String>();
				postAction.put("Content-Type", "application/atom+xml;charset=utf-8");
				if(captchaText != null && captchaText.length() > 0) {
					postAction.put("X-SUP-CAPTCHA-TEXT",captchaText);
				}

				if(otp != null && otp.length() > 0 )
				{

					postAction.put("X-SMP-CHALLENGE_CODE", otp);
				}


				postAction.put("Accept", "application/xml,application/atom+xml");

				request.setHeaders(postAction);

				performRequest(request);
				if(this.getSmpException() != null) {
					tempException = this.getSmpException();
					this.setSmpException(null);
					throw new SMPException(tempException.getErrorCode(), tempException.getMessage());
				}

				applicationConnectionID = settingsMap.get("d:ApplicationConnectionId");
				if(!"".equals(applicationConnectionID) && applicationConnectionID != null) {
					clientConnection.setAppConnID(applicationConnectionID);
					SUPRoute route = RouteManager.getRoute(clientConnection.getServerHost());
					route.setheaders("X-SUP-APPCID", applicationConnectionID);
					isRegistered = true;
				}


			}
		} catch(SMPException e) {
            e.printStackTrace();
			throw new SMPException(e.getErrorCode(), e.getMessage());
		}
		return isUserRegistered();
	}

	/**
	 * Sends the request and blocks the calling thread until onSuccess or onError notifies
	 * lockObject. Results come back only through settingsMap and smpException.
	 */
	private void performRequest(ISDMRequest request) {
		request.setListener(this);
		try {
			// The connection handler preference is set before every request. If setting it fails,
			// the exception is only printed and the request still goes out.
			clientConnection.getRequestManager().getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME",
					"com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
		} catch (SDMPreferencesException e1) {
			e1.printStackTrace();
		}

		// Block until onSuccess or onError notifies
		synchronized (this.lockObject) {
			try {
				// makeRequest runs while lockObject is held, and the callbacks must take the same
				// lock to notify, so a callback on another thread cannot notify before wait
				// releases the lock.
				// A captcha retry nests another wait on this lock; each waiter leaves once its own
				// level has completed.
				final int depth = ++pendingRequests;
				clientConnection.getRequestManager().makeRequest(request);
				while (pendingRequests >= depth) {
					this.lockObject.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				this.setSmpException(new SMPException("Request interrupted"));
			}
		}

	}

	private void performRequest(IRequest request) {
		request.setListener(this);
		
		
		
		try {
			
			// Anything other than GET is a core service request
			if(request.getRequestMethod()!= 1){
				// Per the comment above, only GET is sent as a non-core request.
				request.setCoreServiceRequest(true);
			}

			clientConnection.getDefaultRequestManager().getPreferences().setStringPreference("CONNECTIVITY_HANDLER_CLASS_NAME",
					"com.sap.mobile.lib.request.SocketConnectionHandler");
		} catch (PreferencesException e1) {
			e1.printStackTrace();
		}

		// Block until onSuccess or onError notifies
		synchronized (this.lockObject) {
			try {
				// As in the SDM variant, the request is started under the lock so its notify
				// cannot arrive before the wait.
				final int depth = ++pendingRequests;
				clientConnection.getDefaultRequestManager().makeRequest(request);
				while (pendingRequests >= depth) {
					this.lockObject.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				this.setSmpException(new SMPException("Request interrupted"));
			}
		}

	}

	/**
	 * Sets the registration listener that receives asynchronous registration results.
	 * 
	 * @param registrationListener  An implementation of the 
	 *                              {@link SMPClientListeners.ISMPUserRegistrationListener} interface to listen to 
	 *                              registration results.             
	 */
	public void setUserRegistrationListener(SMPClientListeners.ISMPUserRegistrationListener registrationListener) {
		this.registrationChallengeListener = registrationListener;
	}

	/**
 	 * Returns the value of the X-SUP-APPCID header for the application.
	 * 
	 * @return	The application connection ID, 
	 * 			returned in response to a registration request.
	 * @throws SMPException If there is any exception while fetching the application connection id.
	 */
	public String getApplicationConnectionId() throws SMPException {
		return clientConnection.getAppConnID();
	}

	/**
	 * Deletes the user from the application and revokes the X-SUP-APPCID header.
	 * 
	 * @throws SMPException If there is any exception while deleting the user.
	 */

	public void deleteUser() throws SMPException {

		final String msg = "Inside deleteUser()";
		if(clientConnection.getDefaultRequestManager() != null) {
		if(clientConnection.getDefaultLogger() != null) {
			clientConnection.getDefaultLogger().v("SMP_REST", msg);
		}
		if(clientConnection.getSMPLogger() != null) {
			clientConnection.getSMPLogger().logDebug(msg);
		}
			String Url = "";

			// The URL names the connection by the current application connection ID, so the
			// request must be built before cleanLocalRegistration clears it.
			Url = clientConnection.getServerHost() + "/odata/applications/v1/" +
					clientConnection.getApplicationID() +
					"/Connections('" + clientConnection.getAppConnID() + "')";
			BaseRequest request = new BaseRequest();
			request.setRequestUrl(Url);
			// DELETE
			request.setRequestMethod(4);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml");
			request.setHeaders(headers);
			performRequest(request);

		}
		else {
			clientConnection.getLogger().v("SMP_REST", msg);
			if(clientConnection.getSMPLogger() != null) {
				clientConnection.getSMPLogger().logDebug(msg);
			}

			String Url = "";

			Url = clientConnection.getServerHost() + "/odata/applications/v1/" +
					clientConnection.getApplicationID() +
					"/Connections('" + clientConnection.getAppConnID() + "')";
			SDMBaseRequest request = new SDMBaseRequest();
			request.setRequestUrl(Url);
			// DELETE
			request.setRequestMethod(4);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml");
			request.setHeaders(headers);
			performRequest(request);

		}

		// Local state is cleared even when the server delete failed. The recorded error is thrown
		// only afterwards.
		cleanLocalRegistration();
		isRegistered = false;

		if(this.getSmpException() != null) {
			tempException = this.getSmpException();
			this.setSmpException(null);
			throw new SMPException(tempException.getErrorCode(), tempException.getMessage());
		}
	}

	private void cleanLocalRegistration() {
		SUPRoute route = RouteManager.getRoute(clientConnection.getServerHost());
		// Removes the credentials, cookies and connection ID from the host's route, so later
		// requests on it no longer carry this registration.
		route.removeHeader("Authorization");
		route.removeHeader("X-SUP-APPCID");
		route.removeHeader("Cookie");
		route.cookieJar.clear();
		applicationConnectionID = null;
		clientConnection.setAppConnID(null);
	}

	/**
	 * Returns true if the user is registered on the mobile.
	 * 
	 * @return  true if the user is registered on the mobile.
	 */
	@Deprecated
	public boolean isUserRegistered() {

		return isRegistered;

	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.sdmconnectivity.ISDMNetListener#onError(com.sap.mobile.lib.sdmconnectivity.ISDMRequest, com.sap.mobile.lib.sdmconnectivity.ISDMResponse, com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement)
	 */
	@Override
	public void onError(ISDMRequest sdmRequest, ISDMResponse sdmResponse,
			ISDMRequestStateElement sdmRequestStateElement) {

		try {

			if(sdmResponse != null) {
				String errorContent = "";
				if(sdmResponse.getEntity() != null) {
					errorContent = EntityUtils.toString(sdmResponse.getEntity());

				}

				// Only a 401 whose WWW-Authenticate value is CAPTCHA, in any case, starts the
				// captcha flow. Every other failure becomes an SMPException with the HTTP status
				// as code and "reason: body" as message. For example, status 403 with reason
				// Forbidden and body x gives code 403 and message "Forbidden: x".
				if(sdmResponse.getStatusLine().getStatusCode() == 401 ) {
					if(sdmResponse.getFirstHeader("WWW-Authenticate") != null) {
						if(sdmResponse.getFirstHeader("WWW-Authenticate").getValue().equalsIgnoreCase("CAPTCHA")) {

							String returnCaptcha = null;
							//check if the listener is null
							if(captchaChallengeListener != null) {
								//call the listener
								returnCaptcha = captchaChallengeListener.validateCaptcha(errorContent);
								// A null answer records no error, so the blocked caller resumes
								// without an exception.
								if(null != returnCaptcha) {
									// The retry blocks this callback until the retried request's
									// own callback notifies. Only then does the finally below wake
									// the original caller.
									Map<String, String> headers = sdmRequest.getHeaders();
									headers.put("X-SUP-CAPTCHA-TEXT", returnCaptcha);
									sdmRequest.setHeaders(headers);
									//  Call the performRequest again
									performRequest(sdmRequest);
								}

							}
							else {
								this.setSmpException(new SMPException(70009, "Captcha listener is null"));
							}
						}
						else {

							this.setSmpException(new SMPException(sdmResponse.getStatusLine().getStatusCode(), sdmResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));

						}
					}
					else {
						this.setSmpException(new SMPException(sdmResponse.getStatusLine().getStatusCode(), sdmResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));
					}
				}else {
					this.setSmpException(new SMPException(sdmResponse.getStatusLine().getStatusCode(), sdmResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));
				}

			}
			else if(sdmRequestStateElement != null) {
				// Failures without a response get the state element's code plus 80000. For
				// example, code 5 becomes 80005.
				this.setSmpException(new SMPException((sdmRequestStateElement.getErrorCode() + 80000), sdmRequestStateElement.getException().getMessage()));
			}


		} catch (Exception e) {
			e.printStackTrace();
			this.setSmpException(new SMPException(e.getMessage()));
		} finally {
			// Notify runs in finally so the waiting caller is released on every path, including a
			// thrown exception.
			synchronized (this.lockObject) {
				pendingRequests--;
				this.lockObject.notifyAll();
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.sdmconnectivity.ISDMNetListener#onSuccess(com.sap.mobile.lib.sdmconnectivity.ISDMRequest, com.sap.mobile.lib.sdmconnectivity.ISDMResponse)
	 */
	@Override
	public void onSuccess(ISDMRequest req, ISDMResponse rsp) {

		if(rsp != null) {
			String successContent = "";
			if(rsp.getEntity()  != null) {

				try {
					successContent = EntityUtils
							.toString(rsp.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			SMPParser parser= new SMPParser();

			if(successContent != null && !successContent.equals("")) {
				// An empty body, or one that failed to read, skips parsing but still counts as
				// success.
				parser.parseXmlFile(successContent, settingsMap);
			}
		}

		// Clears any error left by an earlier callback, so the waiting caller sees only this
		// outcome.
		this.setSmpException(null);
		synchronized (this.lockObject) {
			pendingRequests--;
			this.lockObject.notifyAll();
		}

	}





	/*
	 * INNER CLASS 
	 * Does the Async user registration and send the response to iodpUserRegistrationListener
	 */
	private final class asyncUserRegistration extends Thread {

		/**
		 * The listener is captured when the thread is created, so setting a new one later does not
		 * affect a running registration.
		 */
		private final String captchaText;
		private SMPClientListeners.ISMPUserRegistrationListener iodpUserRegistrationListener = null;

		private asyncUserRegistration(SMPClientListeners.ISMPUserRegistrationListener iRegistrationListener, String captcha) {
			this.captchaText = captcha;
			iodpUserRegistrationListener = iRegistrationListener;
		}


		@Override
		public void run() {

			try {
				registerUser(captchaText, true);

				if(iodpUserRegistrationListener != null) {
					// When no exception was thrown, success is judged only by isRegistered.
					if(isUserRegistered()) {
						iodpUserRegistrationListener.onAsyncRegistrationResult(SMPClientListeners.ISMPUserRegistrationListener.State.SUCCESS, clientConnection,0,"");
					}
					else {
						iodpUserRegistrationListener.onAsyncRegistrationResult(SMPClientListeners.ISMPUserRegistrationListener.State.FAILURE, clientConnection, 70003,
								"Error in registering");
					}
				}
				else {
					String msg = "iodpUserRegistrationListener is null";
					Log.e(null, msg);
					if(clientConnection.getSMPLogger() != null) {
						clientConnection.getSMPLogger().logError(msg);
					}

				}
			} catch (SMPException e) {
				if(iodpUserRegistrationListener != null) {
					iodpUserRegistrationListener.onAsyncRegistrationResult(SMPClientListeners.ISMPUserRegistrationListener.State.FAILURE,clientConnection, e.getErrorCode(),
							e.getMessage());
				}
			}

		}
	}

	/**
	 * Sets the captcha challenge listener to handle captcha challenge scenarios.
	 * 
	 * @param captchaListener   An implementation of the {@link SMPClientListeners.ISMPCaptchaChallengeListener} 
	 *                          interface to listen to Registration challenges.
	 */
	public void setCaptchaChallengeListener(SMPClientListeners.ISMPCaptchaChallengeListener captchaListener) {

		this.captchaChallengeListener = captchaListener;
	}


	protected SMPException getSmpException() {
		return smpException;
	}

	protected void setSmpException(SMPException smpException) {
		this.smpException = smpException;

	}


	@Override
	public void onSuccess(IRequest aRequest, IResponse aResponse) {
		if(aResponse != null) {
			String successContent = "";
			if(aResponse.getEntity()  != null) {

				try {
					successContent = EntityUtils
							.toString(aResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			SMPParser parser= new SMPParser();

			if(successContent != null && !successContent.equals("")) {
				parser.parseXmlFile(successContent, settingsMap);
			}
		}

		this.setSmpException(null);
		synchronized (this.lockObject) {
			pendingRequests--;
			this.lockObject.notifyAll();
		}
	}


	@Override
	public void onError(IRequest aRequest, IResponse aResponse,
			IRequestStateElement aRequestStateElement) {


		try {

			if(aResponse != null) {
				String errorContent = "";
				if(aResponse.getEntity() != null) {
					errorContent = EntityUtils.toString(aResponse.getEntity());

				}

				if(aResponse.getStatusLine().getStatusCode() == 401 ) {
					if(aResponse.getFirstHeader("WWW-Authenticate") != null) {
						if(aResponse.getFirstHeader("WWW-Authenticate").getValue().equalsIgnoreCase("CAPTCHA")) {

							String returnCaptcha = null;
							//check if the listener is null
							if(captchaChallengeListener != null) {
								//call the listener
								returnCaptcha = captchaChallengeListener.validateCaptcha(errorContent);
								if(null != returnCaptcha) {
									// The retry blocks this callback until the retried request's
									// own callback notifies. A null answer from the listener
									// records no error.
									Map<String, String> headers = aRequest.getHeaders();
									headers.put("X-SUP-CAPTCHA-TEXT", returnCaptcha);
									aRequest.setHeaders(headers);
									//  Call the performRequest again
									performRequest(aRequest);
								}

							}
							else {
								this.setSmpException(new SMPException(70009, "Captcha listener is null"));
							}
						}
						else {

							this.setSmpException(new SMPException(aResponse.getStatusLine().getStatusCode(), aResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));

						}
					}
					else {
						this.setSmpException(new SMPException(aResponse.getStatusLine().getStatusCode(), aResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));
					}
				}else {
					this.setSmpException(new SMPException(aResponse.getStatusLine().getStatusCode(), aResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));
				}

			}
			else if(aRequestStateElement != null) {
				// Same offset as the SDM path: state element code 5 becomes 80005.
				this.setSmpException(new SMPException((aRequestStateElement.getErrorCode() + 80000), aRequestStateElement.getException().getMessage()));
			}


		} catch (Exception e) {
			e.printStackTrace();
			this.setSmpException(new SMPException(e.getMessage()));
		} finally {
			// In finally so the waiting caller is released on every path.
			synchronized (this.lockObject) {
				pendingRequests--;
				this.lockObject.notifyAll();
			}
		}

	
	}


	/**
	 * Sets the challenge code sent with registration requests.
	 */
	public void setChallengeCode(String challengeCode) {
		// Sent as X-SMP-CHALLENGE_CODE on every later registration request while non-empty.
		otp = challengeCode;

	}
	

}
