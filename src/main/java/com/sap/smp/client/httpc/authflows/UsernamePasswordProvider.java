package com.sap.smp.client.httpc.authflows;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;

/**
 * <p>
 *     This provider interface can be used to provide credentials for basic/digest authentication
 *     that can be upfront supplied or only when challenged.
 * </p>
 *
 */
public interface UsernamePasswordProvider {

    /**
     * <p>
     * Called when credentials are needed upfront, before the request is sent.
     * </p>
     *
     * @param event a {@link ISendEvent}
     *
     * @return the provided credentials
     */
    Object onCredentialsNeededUpfront(ISendEvent event);

    /**
     * <p>
     * Called when a server has challenged a client for supplying credentials for basic/digest authentication.
     * </p>
     *
     * @param event a {@link IReceiveEvent}
     *
     * @return the provided credentials
     */
    Object onCredentialsNeededForChallenge(IReceiveEvent event);
}
