package com.pribevia;

interface CacheSession {

    void setItemStatus(String key, CacheItem.CacheState status);

    void setProgress2(String key, int percent);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
