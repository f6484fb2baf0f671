package com.elvano.app;

/**
 * One entry of an {@link AudioCacheMap}: the file a URL is downloaded to, whether it is complete,
 * and how far its download has come.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** The file's name in the cache's directory; empty while none is set. */
    public String fileName = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
