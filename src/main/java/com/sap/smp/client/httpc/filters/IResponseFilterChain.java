package com.sap.smp.client.httpc.filters;

import java.io.IOException;

/**
 * The rest of the response filter chain.
 */
public interface IResponseFilterChain {
	Object filter() throws IOException;
}
