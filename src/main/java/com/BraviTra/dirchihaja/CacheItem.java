package com.BraviTra.dirchihaja;

/**
 * One entry of an AudioCacheMap: the download status and progress of one audio URL, whether its
 * file is in the cache (flagged) and that file's path.
 */
public class CacheItem {

    /**
     * READY is idle: nothing is queued or running for the URL.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public int progress;
    public boolean flagged;
    public String filePath = "";

    /**
     * A new idle item, returned for keys that have no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
