/*
 * Lets cache code report each key's status and download percent, with a listener for status
 * changes.
 */
package com.pribevia;

interface CacheSession {

    void setItemStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int percent);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
