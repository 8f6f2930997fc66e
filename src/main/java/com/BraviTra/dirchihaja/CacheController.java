package com.BraviTra.dirchihaja;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: queries and setters on the current cache map,
 * and starting, cancelling and deleting downloads. AudioCacheService implements it.
 */
public interface CacheController {

    void setStatus(String key, CacheItem.Status state);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status state);

    void setFlagged(String key, boolean flagged);

    boolean downloadFile(String key, boolean reload, boolean autoplay,
            PendingIntent autoplayIntent);

    boolean enqueueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getCacheFileName(String key);
}
