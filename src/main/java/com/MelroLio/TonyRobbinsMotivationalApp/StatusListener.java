package com.MelroLio.TonyRobbinsMotivationalApp;

/**
 * Hears the status changes of the records in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
