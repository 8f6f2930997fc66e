package com.BraviTra.dirchihaja;

/**
 * Told of every status set on an entry of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
