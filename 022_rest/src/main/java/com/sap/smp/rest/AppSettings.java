/*
 * Reads and updates one application connection's settings on a server over HTTP, and downloads
 * named customization bundles. Each public operation builds a request for one of two
 * request-manager stacks, chosen by whether the connection has a default request manager. It then
 * blocks in performRequest until an onSuccess or onError callback sets requestDone and notifies
 * lockObject. The callbacks pass results back through shared fields: response bodies go to
 * SMPParser with settingsMap, bundle bytes go into CustomizationBundle, and failures go into
 * smpException. The caller checks that exception, clears it and rethrows it.
 */
package com.sap.smp.rest;

import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.request.BaseRequest;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sybase.persistence.DataVault;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * The Class AppSettings. Handles application settings read and write operations.
 * The application settings is a set of data that is downloaded from the
 * server upon request.
 * 
 */
@Deprecated 
public class AppSettings implements ISDMNetListener, INetListener {

	/** The settings map - stores the setting key, value */
	private HashMap<String, String> settingsMap = new HashMap<String, String>();

	/**
	 * The editable hashmap contains the items that are allowed to be updated
	 * and their datatype
	 */
	private static HashMap<String, String> editable_hashmap;
	static {
		// Whitelist used by setConfigProperty: its keys are the only names it will send, and each
		// value is the m:type attribute to emit; an empty value means no type attribute is
		// written.
		editable_hashmap = new HashMap<String, String>();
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

	/** The client connection. */
	private ClientConnection clientConnection;

	/** The var for Customization resource type purpose*/
	private boolean isCustomization = false;

	/** The customization byte array. */
	private byte[] CustomizationBundle;

	/** The lock object. */
	private Object lockObject = new Object();

	/** Set by the callbacks once the current request has completed. */
	private boolean requestDone = false;

	/** The smp exception. */
	private SMPException smpException = null;

	/** The temp exception. */
	private SMPException tempException = null;
	
	/**
	 * The Constructor.
	 * 
	 * @param clientCon
	 *            the client con
	 */
	public AppSettings(ClientConnection clientCon) {
		// The connection supplies host, application id, connection id, loggers and request
		// managers, and every request reads them from it at the time of the call.
		this.clientConnection = clientCon;
	}

	/**
	 * returns Customization Resource Bundle.
	 * 
	 * @param CustomResource
	 *            name of the resource
	 * @throws SMPException
	 *             the SMP Exception
	 * @return final Customization byte[]
	 */
	public byte[] getCustomizationResourceBundle(String CustomResource)
			throws SMPException {

		// Set before the request so onSuccess keeps the body as raw bytes instead of parsing it as
		// settings; onError and a success with a body both reset it.
		isCustomization = true;
		String Url = "";
		if (this.clientConnection.getDefaultRequestManager() != null) {

			Url = this.clientConnection.getServerHost() + "/bundles/"
					+ this.clientConnection.getApplicationID() + "/"
					+ CustomResource;

			BaseRequest request = new BaseRequest();
			request.setRequestUrl(Url);
			request.setRequestMethod(1);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml;charset=utf-8");
			request.setHeaders(headers);
			// Blocks until one of the callbacks has fired.
			performRequest(request);
			// The stored failure is cleared before throwing so the next call on this instance does
			// not see a stale error.
			if (getSmpException() != null) {
				this.tempException = getSmpException();
				setSmpException(null);
				throw new SMPException(this.tempException.getErrorCode(),
						this.tempException.getMessage());
			} else {
				// If the response had no body, CustomizationBundle keeps whatever an earlier call
				// stored, or null on first use.
				final byte[] tempCustomizationBundle = CustomizationBundle;
				return tempCustomizationBundle;
			}
		} else {
			// Same URL, method code and header as the branch above, but built as an SDM request
			// for the other request manager.
			Url = this.clientConnection.getServerHost() + "/bundles/"
					+ this.clientConnection.getApplicationID() + "/"
					+ CustomResource;

			SDMBaseRequest request = new SDMBaseRequest();
			request.setRequestUrl(Url);
			request.setRequestMethod(1);
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml;charset=utf-8");
			request.setHeaders(headers);
			performRequest(request);
			if (getSmpException() != null) {
				this.tempException = getSmpException();
				setSmpException(null);
				throw new SMPException(this.tempException.getErrorCode(),
						this.tempException.getMessage());
			} else {
				final byte[] tempCustomizationBundle = CustomizationBundle;
				return tempCustomizationBundle;
			}
		}
	}

	/**
	 * returns Application Password Policy Definition.
	 * 
	 * @return A DataVault.DVPasswordPolicy object.
	 * @throws SMPException
	 */
	public DataVault.DVPasswordPolicy getPasswordPolicy() throws SMPException {

		// Refreshes settingsMap first; each policy field below is set only when its key is present
		// and non-empty, so absent keys leave the DVPasswordPolicy defaults in place.
		getSettings();

		DataVault.DVPasswordPolicy policy = new DataVault.DVPasswordPolicy();

		// Numeric items go through getPolicyItemIntValue, which throws SMPException on a value
		// that is not an integer, such as "30d".
		Integer expInDays = getPolicyItemIntValue("d:PasswordPolicyExpiresInNDays");
		if (null != expInDays) {
			policy.setExpirationDays(expInDays);
		}
		String digReq = settingsMap.get("d:PasswordPolicyDigitRequired");
		if (null != digReq && digReq.length() > 0) {
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other
			// non-empty text, such as "1", gives false.
			policy.setHasDigits(Boolean.parseBoolean(digReq));
		}
		String lowReq = settingsMap.get("d:PasswordPolicyLowerRequired");
		if (null != lowReq && lowReq.length() > 0) {
			policy.setHasLower(Boolean.parseBoolean(lowReq));
		}
		String hasSpec = settingsMap.get("d:PasswordPolicySpecialRequired");
		if (null != hasSpec && hasSpec.length() > 0) {
			policy.setHasSpecial(Boolean.parseBoolean(hasSpec));
		}
		String upReq = settingsMap.get("d:PasswordPolicyUpperRequired");
		if (null != upReq && upReq.length() > 0) {
			policy.setHasUpper(Boolean.parseBoolean(upReq));
		}
		String defPass = settingsMap.get("d:PasswordPolicyDefaultPasswordAllowed");
		if (null != defPass && defPass.length() > 0) {
			policy.setIsDefaultPasswordAllowed(Boolean.parseBoolean(defPass));
		}
		Integer lockTO = getPolicyItemIntValue("d:PasswordPolicyLockTimeout");
		if (null != lockTO) {
			policy.setLockTimeout(lockTO);
		}
		Integer minLength = getPolicyItemIntValue("d:PasswordPolicyMinLength");
		if (null != minLength) {
			policy.setMinLength(minLength);
		}
		Integer minUniq = getPolicyItemIntValue("d:PasswordPolicyMinUniqueChars");
		if (null != minUniq) {
			policy.setMinUniqueChars(minUniq);
		}
		Integer retLimit = getPolicyItemIntValue("d:PasswordPolicyRetryLimit");
		if (null != retLimit) {
			policy.setRetryLimit(retLimit);
		}

		return policy;
	}

	/**
	 * Helper method for getting integer values of policy properties
	 */
	private Integer getPolicyItemIntValue(String propName) throws SMPException {
		// Returns null for a missing or empty value so the caller can skip the setter. For
		// example, "5" gives 5, "" gives null, and "five" throws with the key name in the message.
		String val= settingsMap.get(propName);
		if (null != val && val.length() > 0) {
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new SMPException("Failed to parse password policy item '"
						+ propName + "'. " + e.getMessage(), e);
			}
		} else {
			return null;
		}
	}

	/**
	 * Helper method for escaping XML markup characters in element text
	 */
	private static String escapeXml(String value) {
		// The ampersand must be replaced first; replacing it later would turn the "&" of an
		// already produced "&lt;" into "&amp;lt;". Null passes through, and concatenation in
		// setConfigProperty then writes the text null.
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Returns the Application's Push Endpoint.
	 * 
	 * @return pushEP
	 * @throws SMPException
	 */
	public String getPushEndPoint() throws SMPException {
		// Goes through getConfigProperty, so settings are refreshed and the value carries the
		// connection-id suffix that getSettings appends; a missing key throws.
		String pushEP = (String) getConfigProperty("d:ProxyPushEndpoint");
		return pushEP;
	}

	/**
	 * Returns the Application's Endpoint.
	 * 
	 * @return endPoint.
	 * @throws SMPException
	 */
	public String getApplicationEndPoint() throws SMPException {
		String endPoint = "";
		endPoint =  this.clientConnection.getServerHost() + "/" + this.clientConnection.getApplicationID() + "/";
		return endPoint;
	}

	/**
	 * Returns the configuration property of the application.
	 * 
	 * @return the property value
	 * @throws SMPException
	 *             the smp exception
	 */
	public Object getConfigProperty(String key) throws SMPException {

		String keyNotFoundMsg;
		String keyNullMsg;

		// Null and empty keys are rejected before any network call.
		if (key == null || "".equals(key)) {
			keyNullMsg = "Key is null";
			// Logs to the default logger when one exists, otherwise to the other logger; the SMP
			// logger is an extra, optional sink.
			if (this.clientConnection.getDefaultLogger() != null) {
				this.clientConnection.getDefaultLogger().e("SMP_REST",	keyNullMsg);
			} else {
				this.clientConnection.getLogger().e("SMP_REST",	keyNullMsg);
			}

			if (this.clientConnection.getSMPLogger() != null) {
				this.clientConnection.getSMPLogger().logError(keyNullMsg);
			}
			throw new SMPException(70000, keyNullMsg);
		}
		// Refreshes settingsMap so the lookup sees current server values.
		getSettings();
		// containsKey separates a missing key, which is error 70006, from a key present with a
		// null value, which is returned as null.
		if (settingsMap.containsKey(key)) {
			return settingsMap.get(key);
		} else {
			keyNotFoundMsg = "Key not found";
			if (this.clientConnection.getDefaultLogger() != null) {
				this.clientConnection.getDefaultLogger().e("SMP_REST",	keyNotFoundMsg);
			} else {
				this.clientConnection.getLogger().e("SMP_REST",	keyNotFoundMsg);
			}

			if (this.clientConnection.getSMPLogger() != null) {
				this.clientConnection.getSMPLogger().logError(keyNotFoundMsg);
			}
			throw new SMPException(70006, keyNotFoundMsg);
		}
	}

	/**
	 * Returns the configuration property map of the application.
	 * 
	 * @return HashMap
	 * @throws SMPException
	 *             the smp exception
	 */
	public HashMap<String, String> getConfigPropertyMap() throws SMPException {
		// Returns the field itself, not a copy; it is the same map that getSettings hands to
		// SMPParser.
		getSettings();
		return settingsMap;
	}

	/**
	 * Takes as input the properties that needs to be changed and calls backend to 
	 * update those properties.
	 * 
	 * @param list the properties to update, key to value
	 * @throws SMPException
	 */
	public void setConfigProperty(HashMap<String, String> list) throws SMPException {

		// The caller's map becomes settingsMap before validation, so later reads and refreshes
		// work on that same map even if the update is rejected.
		settingsMap = list;

		boolean containsReadOnlyFields=false;

		// An Atom entry wrapping OData properties; each accepted key is appended as an element
		// named after the key, such as d:ApnsBadges.
		String update = "<?xml version='1.0' encoding='utf-8'?>\n" + "<entry xmlns=\"http://www.w3.org/2005/Atom\"\n" 
				+ "xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\n" 
				+ "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n" 
				+ "<title type=\"text\"/>\n" 
				+ "<updated>"+ System.currentTimeMillis()+"</updated>\n" 
				+ "<author><name/></author>\n" 
				+ "<category term=\"applications.Connection\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>\n" 
				+ "<content type=\"application/xml\">\n" + "<m:properties>\n";

		// check if the settingsMap contain editable fields only.

		for (Map.Entry<String, String> entry : settingsMap.entrySet()) {
			// The first key not in editable_hashmap stops the loop and rejects the whole update
			// with 70008, so nothing is sent.
			if (!editable_hashmap.containsKey(entry.getKey())) {
				containsReadOnlyFields=true;
				break;
			} 
			update += "<" + entry.getKey();
			// Key d:ApnsBadges with value true yields <d:ApnsBadges
			// m:type="Edm.Boolean">true</d:ApnsBadges>, while d:DeviceModel gets no type
			// attribute.
			if (editable_hashmap.get(entry.getKey())!="") {
				update += " m:type=\""+editable_hashmap.get(entry.getKey())+"\"";
			}
			// Only values are escaped; keys are limited to the whitelist names.
			update+=">"+ escapeXml(entry.getValue()) +"</"+ entry.getKey() +">\n";
		}

		// An empty map passes this check and sends a properties element with no children.
		if (containsReadOnlyFields==false) {
			String Url = "";
			update+="</m:properties>\n</content>\n</entry>\n";
			Url = this.clientConnection.getServerHost()+ "/odata/applications/v1" + "/"
					+ this.clientConnection.getApplicationID() + "/"+ "Connections('"
					+ this.clientConnection.getAppConnID() +"')";
			if (this.clientConnection.getDefaultRequestManager() != null) {

				BaseRequest request = new BaseRequest();
				request.setRequestUrl(Url);                
				byte[] theByteArray = update.getBytes(Charset.forName("UTF-8"));
				request.setData(theByteArray);

				// Method code 2 plus the MERGE header; because the code is not 1, performRequest
				// also marks this as a core-service request.
				request.setRequestMethod(2);

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type",	"application/atom+xml;charset=utf-8");
				headers.put("X-HTTP-METHOD", "MERGE");
				request.setHeaders(headers);
				performRequest(request);
			} else {

				SDMBaseRequest request = new SDMBaseRequest();
				request.setRequestUrl(Url);
				byte[] theByteArray = update.getBytes(Charset.forName("UTF-8"));
				request.setData(theByteArray);

				// The SDM branch uses method code 3 and sends no MERGE header.
				request.setRequestMethod(3);

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type",	"application/atom+xml;charset=utf-8");
				request.setHeaders(headers);
				performRequest(request);
			}

			// On success settingsMap is still the caller's map, and any response body has been
			// passed to SMPParser together with it.
			if (getSmpException() != null) {
				this.tempException = getSmpException();
				setSmpException(null);
				throw new SMPException(this.tempException.getErrorCode(), this.tempException.getMessage());
			} 
		} else {
			throw new SMPException (70008, "Update Settings consists wrong or read-only fields.");
		}
	}

	/**
	 * Gets the settings.
	 * 
	 * @throws SMPException
	 *             the smp exception
	 */
	protected void getSettings() throws SMPException {

		String Url = "";
		// The same connection URL that setConfigProperty updates.
		Url = this.clientConnection.getServerHost() + "/odata/applications/v1" + "/"
				+ this.clientConnection.getApplicationID() + "/"+ "Connections('"
				+ this.clientConnection.getAppConnID() +"')";

		if (this.clientConnection.getDefaultRequestManager() != null) {

			BaseRequest request = new BaseRequest();
			request.setRequestUrl(Url);
			request.setRequestMethod(1);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml");
			request.setHeaders(headers);
			request.disableDeltaHandling(true); // disable delta handling of the map-types.
			performRequest(request);
		} else {
			SDMBaseRequest request = new SDMBaseRequest();
			request.setRequestUrl(Url);
			request.setRequestMethod(1);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/atom+xml");
			request.setHeaders(headers);
			performRequest(request);
		}

		// By this point onSuccess has already handed any response body to SMPParser together with
		// settingsMap.
		if (getSmpException() != null) {
			this.tempException = getSmpException();
			setSmpException(null);
			throw new SMPException(this.tempException.getErrorCode(), this.tempException.getMessage());
		} else {
			String pushEndpoint = settingsMap.get("d:ProxyPushEndpoint");
			String connSuffix = "/" + this.clientConnection.getAppConnID() + "/";
			if (pushEndpoint != null && !pushEndpoint.endsWith(connSuffix)) {
				settingsMap.put("d:ProxyPushEndpoint", pushEndpoint + connSuffix);
			}
		}
	}

	/**
	 * Passes the request to the request manager (SDM mode) and waits for the
	 * callback.
	 * 
	 * @param request
	 *            the request
	 */
	private void performRequest(final ISDMRequest request) {
		// The listener must be set before makeRequest, since only the callbacks release the wait
		// below.
		request.setListener(this);
		try	{
			// Sets the socket connection handler preference before every request; a preference
			// failure is only printed and the request still proceeds.
			this.clientConnection.getRequestManager().getPreferences().setStringPreference("SDM_CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.sdmconnectivity.SocketConnectionHandler");
		} catch (SDMPreferencesException e1) {
			e1.printStackTrace();
		}
		// Reset before sending so a flag left from the previous request cannot end this wait
		// early.
		requestDone = false;
		this.clientConnection.getRequestManager().makeRequest(request);
		// The loop guards against spurious wake-ups, and the callback sets requestDone under the
		// same lock, so a notify sent before this block starts is not lost.
		synchronized (this.lockObject) {
			try {
				while (!requestDone) {
					lockObject.wait();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and records a failure so the caller throws instead
				// of reading results from an unfinished request.
				Thread.currentThread().interrupt();
				setSmpException(new SMPException("Request interrupted"));
			}
		}
	}

	/**
	 * Passes the request to the request manager (non SDM mode) and waits for
	 * the callback.
	 * 
	 * @param request
	 *            the request
	 */
	private void performRequest(final IRequest request) {
		request.setListener(this);
		try	{
			// Any method code other than 1 is flagged as a core-service request.
			if (request.getRequestMethod() != 1) {
				request.setCoreServiceRequest(true);
			}
			// Same handler preference step as the SDM variant, on the default request manager.
			this.clientConnection.getDefaultRequestManager().getPreferences().setStringPreference("CONNECTIVITY_HANDLER_CLASS_NAME", "com.sap.mobile.lib.request.SocketConnectionHandler");
		} catch (PreferencesException e) {
			e.printStackTrace();
		}
		requestDone = false;
		this.clientConnection.getDefaultRequestManager().makeRequest(request);
		synchronized (this.lockObject) {
			try {
				while (!requestDone) {
					lockObject.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				setSmpException(new SMPException("Request interrupted"));
			}
		}
	}

	/*
	 * on success callback for all supported request methods (SDM mode)
	 */
	public void onSuccess(ISDMRequest aRequest, ISDMResponse aResponse) {
		// Errors from reading the body are stored as an SMPException rather than thrown, so the
		// waiting thread is still released below.
		String successContent = "";
		try {
			if (aResponse != null) {
				if (aResponse.getEntity() != null) {
					// The mode flag decides whether the body is kept as raw bundle bytes or parsed
					// as settings XML.
					if (isCustomization) {
						CustomizationBundle = EntityUtils.toByteArray(aResponse.getEntity());
						isCustomization = false;
					}
					else {
						successContent  = EntityUtils.toString(aResponse.getEntity());
						SMPParser parser = new SMPParser();
						if ((successContent == null) || (successContent.equals(""))) {
							// Empty response body: nothing to parse, not an error.
						} else {
							parser.parseXmlFile(successContent, settingsMap);
						}
					}
				}
			}
			// Clears any earlier error, so a null response or a response with no body counts as
			// success.
			setSmpException(null);
		} catch (ParseException e) {
			e.printStackTrace();
			setSmpException(new SMPException(e.getMessage()));
		} catch (IOException e) {
			setSmpException(new SMPException(e.getMessage()));
		}

		// Wakes the thread waiting in performRequest.
		synchronized (lockObject) {
			requestDone = true;
			lockObject.notify();
		}
	}

	/*
	 * on error callback for all supported request methods (SDM mode)
	 */
	public void onError(ISDMRequest aRequest, ISDMResponse aResponse, ISDMRequestStateElement aRequestStateElement) {

		// When a response exists, the error comes from the HTTP status. For example, 404 with
		// reason "Not Found" and body "x" gives code 404 and message "Not Found: x", and a failed
		// body read leaves the text empty.
		String errorContent = "";
		if (aResponse != null) {

			if (aResponse.getEntity() != null) {
				try {
					errorContent  = EntityUtils.toString(aResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			setSmpException(new SMPException(aResponse.getStatusLine().getStatusCode(), aResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));
		} else if (aRequestStateElement != null) {

			// Without a response, the request-state error code is offset by 80000, so 3 becomes
			// 80003; if both arguments are null, nothing is recorded.
			setSmpException(new SMPException(aRequestStateElement.getErrorCode() + 80000, aRequestStateElement.getException().getMessage()));
		}
		// Cleared here as well so that a failed bundle download does not make the next settings
		// read store bytes.
		isCustomization = false;
		synchronized (lockObject) {
			requestDone = true;
			lockObject.notify();
		}
	}

	/**
	 * Sets the smp exception.
	 * 
	 * @param smpException the new smp exception
	 */
	protected void setSmpException(SMPException smpException) {
		// Written by callback threads and read by the caller after its wait; the lock held around
		// requestDone orders these accesses.
		this.smpException = smpException;
	}

	/**
	 * Gets the smp exception.
	 * 
	 * @return the smp exception
	 */
	protected SMPException getSmpException() {
		return smpException;
	}

	/*
	 * on success callback for all supported request methods (Non-SDM mode)
	 */
	@Override
	public void onSuccess(IRequest aRequest, IResponse aResponse) {
		// Same handling as the SDM onSuccess, used for requests sent through the default request
		// manager.
		String successContent = "";
		try {
			if (aResponse != null) {
				if (aResponse.getEntity() != null) {
					if (isCustomization) {
						CustomizationBundle = EntityUtils.toByteArray(aResponse.getEntity());
						isCustomization = false;
					}
					else {
						successContent  = EntityUtils.toString(aResponse.getEntity());
						SMPParser parser = new SMPParser();
						if ((successContent == null) || (successContent.equals(""))) {
							// Empty response body: nothing to parse, not an error.
						} else {
							parser.parseXmlFile(successContent, settingsMap);
						}
					}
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
			requestDone = true;
			lockObject.notify();
		}
	}

	/*
	 * on error callback for all supported request methods (Non-SDM mode)
	 */
	@Override
	public void onError(IRequest aRequest, IResponse aResponse, IRequestStateElement aRequestStateElement) {
		// Same handling as the SDM onError, used for requests sent through the default request
		// manager.
		String errorContent = "";
		if (aResponse != null) {

			if (aResponse.getEntity() != null) {
				try {
					errorContent  = EntityUtils.toString(aResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			setSmpException(new SMPException(aResponse.getStatusLine().getStatusCode(), aResponse.getStatusLine().getReasonPhrase() + ": " + errorContent));
		} else if (aRequestStateElement != null) {

			setSmpException(new SMPException(aRequestStateElement.getErrorCode() + 80000, aRequestStateElement.getException().getMessage()));
		}
		isCustomization = false;
		synchronized (lockObject) {
			requestDone = true;
			lockObject.notify();
		}
	}
}
