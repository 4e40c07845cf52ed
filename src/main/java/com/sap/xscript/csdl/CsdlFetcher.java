package com.sap.xscript.csdl;

/**
 * Fetches a CSDL document that the parsed metadata references (edmx:Reference).
 */
public abstract class CsdlFetcher {
	/** The document's text, or null when it cannot be fetched (the reference is then skipped). */
	public abstract String fetch(String url);
}
