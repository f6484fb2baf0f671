package com.elvano.app;

/**
 * What a bound client sees of {@link AudioCacheService}: it hears each status change of the cache
 * through the listener it sets.
 */
public interface AudioCacheProvider {

    interface StatusListener {
        void onStatusChanged(String accessKey, CacheItem.Status status);
    }

    /**
     * A null listener stops the reports.
     */
    void setStatusListener(StatusListener statusListener);
}
