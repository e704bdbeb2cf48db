package com.MelroLio.TonyRobbinsMotivationalApp;

/**
 * What the episode list reads per episode, by its address: the saved position (-1 when none)
 * and the cache status.
 */
public interface TrackSource {
    int getProgress(String mediaSource);

    CacheItem.Status getStatus(String mediaSource);
}
