package com.sap.smp.client.httpc;

import java.net.URL;

/**
 * Decides which redirect targets a conversation may follow (see {@link HttpConversationManager#setRedirectWhitelist}).
 */
public interface RedirectWhitelist {
	boolean isValid(URL url);
}
