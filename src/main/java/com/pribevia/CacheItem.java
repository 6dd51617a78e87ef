/*
 * Mutable per-key cache record; AudioCacheMap persists only path and cached.
 */
package com.pribevia;

public class CacheItem {

    enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean cached;
    CacheState status = CacheState.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
