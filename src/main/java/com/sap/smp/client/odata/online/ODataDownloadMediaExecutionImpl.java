/*
 * Tracks one media download: its URL, its status (null until setStatus is first called), a
 * generated id, and the conversation that cancelExecution cancels. cancelExecution needs
 * setConversation to have run first.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;

import java.net.URL;
import java.util.Date;

class ODataDownloadMediaExecutionImpl implements ODataDownloadMediaExecution {

    /**
     * Static and shared by all instances; each constructor call uses the current value and then
     * increments it.
     */
    private static int counter = 0;
    private ODataDownloadMediaExecution.Status status;
    private String uniqueId;
    private URL url;
    private IHttpConversation conversation;

    public ODataDownloadMediaExecutionImpl(URL url) {
        this.url = url;

        if (url == null) {
            // Id built from the URL's hashCode, the counter and the current time in milliseconds.
            // For example, hash 123, counter 0 and time 1000 give "id123_0_1000". A null URL gives
            // "id_0_1000".
            uniqueId = "id_" + counter++ + "_" + new Date().getTime();
        } else {
            uniqueId = "id" + url.hashCode() + "_" + counter++ + "_" + new Date().getTime();
        }

    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public ODataDownloadMediaExecution.Status getStatus() {
        return this.status;
    }

    public void setStatus(ODataDownloadMediaExecution.Status status) {
        this.status = status;
    }

    @Override
    public URL getURL() {
        return url;
    }

    @Override
    public void cancelExecution() {
        conversation.cancel();

    }

    public void setConversation(IHttpConversation conversation) {
        this.conversation = conversation;
    }
}
