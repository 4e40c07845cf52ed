package com.sap.smp.client.httpc.events;

import com.sap.smp.client.httpc.HttpMethod;

import java.net.URL;
import java.util.Map;

/**
 * Send event interface.
 *
 */
public interface ISendEvent extends IBaseEvent {

	/**
	 * Gets request URL.
	 *
	 * @return request URL
	 */
	URL getRequestURL();

	/**
	 * Returns all request headers.
	 *
	 * @return map of request headers
	 */
	Map<String, String> getRequestHeaders();

	/**
	 * Gets the map of request parameters that are going to be set in the body.
	 *
	 * @return map of request parameters
	 */
	Map<String, String> getRequestParameters();

	/**
	 * Gets request method.
	 *
	 * @return request method
	 */
	HttpMethod getMethod();
}
