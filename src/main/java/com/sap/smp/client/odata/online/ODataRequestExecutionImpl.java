/*
 * Tracks one OData request: its status, which starts as Initialized, its response, its HTTP
 * conversation, and cache data stored by position. cacheInfoList is indexed by position and padded
 * with nulls. Each entry holds a delta path, a cached payload and a last-modified value. The add
 * methods create or update entries, and the getters return null for positions that are out of
 * range or empty. cancelExecution marks the request Canceled and then cancels the conversation, so
 * it relies on setConversation having run.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ODataRequestExecutionImpl implements ODataRequestExecution {

    /**
     * Shared by all instances and incremented once per construction to keep ids distinct within a
     * single timestamp.
     */
    private static int counter = 0;
    private String uniqueId;
    private ODataRequestExecution.Status status;
    private final ODataRequestParam request;
    private ODataResponse response;
    private IHttpConversation conversation;
    /**
     * Only stored and returned here.
     */
    private boolean cacheModePassive = false;
    /**
     * Slots with no cache info hold null; positions beyond the end count as empty.
     */
    private List<CacheInfo> cacheInfoList = new ArrayList<CacheInfo>();
    /**
     * Starts true and changes only through setUpdated.
     */
    private boolean updated = true;

    /**
     * Each constructor fills either the delta path or the last-modified value, and the other stays
     * null until its setter or the matching add method fills it.
     */
    class CacheInfo {
        private String deltaPath;
        private ODataPayload cachedPayload;
        private String lastModified;

        private CacheInfo(String deltaPath, ODataPayload cachedPayload, String lastModified) {
            this.deltaPath = deltaPath;
            this.cachedPayload = cachedPayload;
            this.lastModified = lastModified;
        }

        public CacheInfo(String deltaPath, ODataPayload cachedPayload) {
            this(deltaPath, cachedPayload, null);
        }

        public CacheInfo(ODataPayload cachedPayload, String lastModified) {
            this(null, cachedPayload, lastModified);
        }


        public String getDeltaPath() {
            return deltaPath;
        }

        public void setDeltaPath(String deltaPath) {
            this.deltaPath = deltaPath;
        }

        public String getLastModified() {
            return lastModified;
        }

        public void setLastModified(String lastModified) {
            this.lastModified = lastModified;
        }

        public ODataPayload getCachedPayload() {
            return cachedPayload;
        }
    }

    public ODataRequestExecutionImpl(ODataRequestParam request) {
        this.request = request;
        this.status = ODataRequestExecution.Status.Initialized;
        // For example, request hash 42, counter 3 and time 1000 give "id42_3_1000".
        this.uniqueId = "id" + request.hashCode() + "_" + counter++ + "_" + new Date().getTime();
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public ODataRequestExecution.Status getStatus() {
        return status;
    }

    void setStatus(ODataRequestExecution.Status status) {
        this.status = status;
    }

    @Override
    public ODataRequestParam getRequest() {
        return request;
    }

    @Override
    public void cancelExecution() {
        // The status is set before the conversation is cancelled, so it reads Canceled even while
        // cancellation is still under way.
        this.status = ODataRequestExecution.Status.Canceled;
        conversation.cancel();

    }

    @Override
    public ODataResponse getResponse() {
        return response;
    }

    public void setResponse(ODataResponse response) {
        this.response = response;

    }

    public void setConversation(IHttpConversation conversation) {
        this.conversation = conversation;

    }

    public void setCacheModePassive(boolean passive) {
        this.cacheModePassive = passive;
    }

    public boolean isCacheModePassive() {
        return cacheModePassive;
    }

    /**
     * Returns null when the index is at or past the end of the list or when its slot is empty.
     */
    public String getDeltaPath(int index) {
        if (cacheInfoList.size() <= index) {
            return null;
        }
        if (cacheInfoList.get(index) == null) {
            return null;
        }

        CacheInfo cacheInfo = cacheInfoList.get(index);
        if (cacheInfo == null) {
            return null;
        }
        return cacheInfo.deltaPath;
    }

    public ODataPayload getCachedPayload(int index) {
        if (cacheInfoList.size() <= index) {
            return null;
        }
        CacheInfo cacheInfo = cacheInfoList.get(index);
        if (cacheInfo == null) {
            return null;
        }
        return cacheInfo.cachedPayload;
    }

    /**
     * Pads with nulls until the position exists: with an empty list and position 2, three nulls
     * are added and slot 2 is then filled. An existing entry gets only its delta path replaced,
     * and the cachedPayload argument is ignored, so the payload stored first is kept.
     */
    public void addDeltaTokenInfo(int position, String deltaPath, ODataPayload cachedPayload) {
        while (cacheInfoList.size() <= position) {
            cacheInfoList.add(null);
        }
        CacheInfo cacheInfo = cacheInfoList.get(position);
        if (cacheInfo == null) {
            cacheInfo = new CacheInfo(deltaPath, cachedPayload);
        } else {
            cacheInfo.setDeltaPath(deltaPath);
        }
        // Stores a newly created entry; for an existing entry this rewrites the same object.
        cacheInfoList.set(position, cacheInfo);
    }

    /**
     * Works like addDeltaTokenInfo: it pads with nulls, and for an existing entry it updates only
     * lastModified and keeps the earlier payload.
     */
    public void addConditionalGetInfo(int position, String lastModified, ODataPayload cachedPayload) {
        while (cacheInfoList.size() <= position) {
            cacheInfoList.add(null);
        }
        CacheInfo cacheInfo = cacheInfoList.get(position);
        if (cacheInfo == null) {
            cacheInfo = new CacheInfo(cachedPayload, lastModified);
        } else {
            cacheInfo.setLastModified(lastModified);
        }
        cacheInfoList.set(position, cacheInfo);
    }

    /**
     * Returns the stored entry itself, so changes made through its setters affect this execution;
     * it returns null when the position is out of range or empty.
     */
    public CacheInfo getCacheInfo(int position) {
        if (cacheInfoList.size() <= position) {
            return null;
        }
        return cacheInfoList.get(position);
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
