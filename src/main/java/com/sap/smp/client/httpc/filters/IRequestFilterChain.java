package com.sap.smp.client.httpc.filters;

/**
 * The rest of the request filter chain.
 */
public interface IRequestFilterChain {
	Object filter();
}
