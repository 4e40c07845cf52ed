/*
 * Wraps a Persistency store as a cache of CacheData entries keyed by string. Reads, writes and
 * reset first check the store's closed state and throw IOException if it is closed. A failed read
 * or write is logged at error level and swallowed: a read then returns null and a write is
 * dropped. close and reopen pass straight to the store, and reopen must run after close before the
 * cache can be used again. The passive flag is only stored and returned and does not change how
 * entries are read or written.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.supportability.ClientLogLevel;

import java.io.IOException;

class Cache {

    /**
     * Set by setPassive and read by isPassive; nothing in this class acts on it.
     */
    private boolean cachePassiveModeOn = false;
    private Persistency persistency = null;

    Cache(Persistency persistency) {
        this.persistency = persistency;
    }

    /**
     * Returns null for a null key, for a missing entry, and for a read that fails, so callers
     * cannot tell a miss from a failed read.
     */
    CacheData getCacheData(String key)
        throws IOException {
        if (isClosed()) {
            throw new IOException("Cache is closed");
        }

        if (key == null) {
            return null;
        }

        CacheData cacheData = null;
        try {
            cacheData = (CacheData) persistency.get(key);
        } catch (IOException e) {
            // The level check runs before the call so nothing is logged unless the logger's level
            // enables error output.
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                OnlineODataStore.getLogger().logError("Can not read the cache.", e);
            }
            return null;
        } catch (ClassNotFoundException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                OnlineODataStore.getLogger().logError("Can not read the cache.", e);
            }
            return null;
        }
        return cacheData;
    }

    /**
     * A null key is ignored without error, and a failed write is only logged, so the caller is
     * never told that the entry was not stored.
     */
    void putCacheData(String key, CacheData entry)
        throws IOException {
        if (isClosed()) {
            throw new IOException("Cache is closed");
        }

        if (key == null) {
            return;
        }

        try {
            persistency.put(key, entry);
        } catch (IOException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                OnlineODataStore.getLogger().logError("Can not write the cache.", e);
            }
        }
    }

    void setPassive(boolean passive) {
        cachePassiveModeOn = passive;
    }

    boolean isPassive() {
        return cachePassiveModeOn;
    }

    void reset()
        throws IOException {
        if (isClosed()) {
            throw new IOException("Cache is closed");
        }
        persistency.reset();
    }

    /**
     * No closed check is made here, so close and reopen reach the store in whatever state it is
     * in.
     */
    void close()
        throws IOException {
        persistency.close();
    }

    void reopen(String key)
        throws IOException {
        persistency.reopen(key);
    }

    /**
     * The closed state lives in the store, so after close() the other methods throw until reopen
     * is called.
     */
    boolean isClosed() {
        return persistency.isClosed();
    }
}
