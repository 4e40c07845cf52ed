package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataPayload;

import java.io.Serializable;

/**
 * One entry of the response cache: the payload of a read with the Last-Modified and Cache-Control
 * values of its response. Stored Java-serialized, keyed by the request's resource path.
 */
class CacheData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ODataPayload payload;
    private final String lastModified;
    private final String cacheControl;

    CacheData(ODataPayload payload, String lastModified, String cacheControl) {
        this.payload = payload;
        this.lastModified = lastModified;
        this.cacheControl = cacheControl;
    }

    ODataPayload getPayload() {
        return payload;
    }

    String getLastModified() {
        return lastModified;
    }

    String getCacheControl() {
        return cacheControl;
    }
}
