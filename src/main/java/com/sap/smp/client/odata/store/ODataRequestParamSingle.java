package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.ODataPayload;

import java.util.Map;

public interface ODataRequestParamSingle extends ODataRequestParam, ODataRequestBatchItem {

	public enum Mode {
		Create("POST"), Read("GET"), Update("PUT"), Patch("PATCH"), Delete("DELETE");

		private final String httpMethod;

		private Mode(String httpMethod) {
			this.httpMethod = httpMethod;
		}

		/**
		 * The name of the HTTP method the mode is sent with.
		 */
		public String getHttpMethod() {
			return httpMethod;
		}

		/**
		 * The mode for an HTTP method name, in any case; no method gives Read (a function import
		 * without a declared method is called with GET), an unknown one gives null.
		 */
		public static Mode getMode(String httpMethod) {
			if (httpMethod == null) return Read;
			for (Mode mode : values()) {
				if (mode.httpMethod.equalsIgnoreCase(httpMethod)) return mode;
			}
			return null;
		}
	}

	public Mode getMode();

	public void setMode(Mode mode);

	public String getResourcePath();

	public void setResourcePath(String resourcePath);

	public ODataPayload getPayload();

	public void setPayload(ODataPayload payload);

	public Map<String, String> getOptions();

	public void setOptions(Map<String, String> options);

	/**
	 * The live map of headers sent with the request; never null.
	 */
	public Map<String, String> getCustomHeaders();

	/**
	 * The Content-ID of the request inside a change set, by which later requests of the batch
	 * refer to it as "$id".
	 */
	public String getContentID();

	public void setContentID(String contentID);

	/**
	 * The etag sent as If-Match.
	 */
	public String getEtag();

	public void setEtag(String etag);
}
