package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;

import java.io.Serializable;

/**
 * One record of the audio cache: the episode's download and playback status, whether its
 * downloaded file is in the cache and where it lies, and the position saved for it.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        READY(R.string.cache_status_ready),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int displayResId;

        Status(int displayResId) {
            this.displayResId = displayResId;
        }

        public String toDisplayString(Context context) {
            return context.getString(displayResId);
        }
    }

    public Status status = Status.NONE;
    /**
     * True while the downloaded file at filePath counts as present.
     */
    public boolean inCache;
    public String filePath = "";
    /**
     * Saved playback position; -1 means none is saved.
     */
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
