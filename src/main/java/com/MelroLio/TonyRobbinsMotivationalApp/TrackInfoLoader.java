package com.MelroLio.TonyRobbinsMotivationalApp;

import android.os.AsyncTask;

/**
 * Looks up the details of one track in the background and hands them to a Callback on the main
 * thread. A cancelled loader calls nothing.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Callback {
        /**
         * metadata is TrackMetadata.empty() when there is nothing to show. html is the status page
         * that was read, or null when the loader reads none.
         */
        void onResult(TrackInfoLoader task, AudioItem item, String html, TrackMetadata metadata);
    }

    private final AudioItem item;
    private final Callback callback;
    // Set by the loaders that read a page.
    protected volatile String html;

    public TrackInfoLoader(AudioItem item, Callback callback) {
        this.item = item;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(this, item, html, metadata);
    }
}
