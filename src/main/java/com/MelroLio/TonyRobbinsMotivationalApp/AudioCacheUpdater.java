package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background service that records a download which finished after its cache file stopped being
 * the current one. SET_DOWNLOADED marks KEY as downloaded at PATH in the map of
 * AUDIO_CACHE_FILENAME (the one registered in memory, else the file's, else a new one) and writes
 * that file. It answers SAVED or ERROR with the request's extras, so KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT go back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_SAVED = "com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.MelroLio.TonyRobbinsMotivationalApp.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.MelroLio.TonyRobbinsMotivationalApp.extra.KEY";
    private static final String EXTRA_PATH = "com.MelroLio.TonyRobbinsMotivationalApp.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, so it must call startForeground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                cache = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            action = BROADCAST_SAVED;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
