package com.sap.smp.client.httpc;

/**
 * The request methods; the names equal the HTTP verbs.
 */
public enum HttpMethod {
	GET, POST, PUT, PATCH, MERGE, DELETE
}
