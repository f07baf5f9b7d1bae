package com.zenlatix.hor;

/**
 * The audio cache as its clients see it: AudioCacheService implements it.
 */
public interface AudioCacheController {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadState status);
    }
}
