/*
 * Deserializes a cache map from the app's private storage on the IntentService worker thread, then
 * reports the outcome by local broadcast. onHandleIntent checks that the file exists before
 * calling read, and AudioCacheUpdater calls read directly when no map for the name is registered
 * in memory.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Background service that reads the cache file FILENAME from the app's files and registers its
 * map with AudioCacheService.putCacheMap under that name. It answers LOADED, FILE_NOT_FOUND or
 * ERROR with the request's extras, so FILENAME and MERGE_AND_DELETE go back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // Checking existence first keeps a missing file apart from a failed read, which would
        // otherwise surface as an IOException and be reported as ERROR.
        if (!getFileStreamPath(filename).exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.putCacheMap(filename, read(this, filename));
                action = BROADCAST_LOADED;
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Static so other services can read a cache file; closing the object stream also closes the
     * file stream, even when readObject or the cast throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
