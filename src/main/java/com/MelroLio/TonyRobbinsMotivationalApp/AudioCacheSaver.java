package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Background service that writes the map registered with AudioCacheService.putCacheMap under
 * FILENAME to the file of that name in the app's files. It answers SAVED, or ERROR when there is
 * no such map or the write fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so it must call startForeground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(cache);
        } finally {
            out.close();
        }
    }

    /**
     * The notification of the cache services in the foreground, under the id and on the
     * "audio_cache" channel of AudioCacheService, which made that channel before starting them.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
