/*
 * Keeps an in-memory map of audio downloads, keyed by URL, for one named cache file, and
 * coordinates helper services that download, save, load and update that map. Requests arrive
 * through onStartCommand, a bound TrackSource or direct calls; the results come back as local
 * broadcasts to four receivers, which update the live map, the pending-download set and the
 * counter, then re-announce each event under this service's own AudioCache actions. savingFilename
 * and loadingFilename stop duplicate saves and loads, and a completion is applied only when its
 * filename still matches them. lastChangeTime and lastSaveTime decide whether saveCache writes
 * anything. A static registry hands maps to other components by filename.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackSource
{
    private static final String TAG = "AudioCacheService";

    /**
     * The four receivers are registered in onCreate, each behind a null check so none is
     * registered twice. In onDestroy each is unregistered and set back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the live map belongs to; it is empty until loadCache or
     * setCurrentFile sets it. Download requests carry it as AUDIO_CACHE_FILENAME, and downloader
     * broadcasts are compared against it to separate this file's downloads from those of a file
     * the service has since left.
     */
    private String currentFilename = "";
    /**
     * lastChangeTime moves whenever the map reports a status change or a load finishes;
     * lastSaveTime moves only when a matching SAVED arrives. hasPendingChange compares the two, so
     * saves are skipped while nothing has changed since the last successful one.
     */
    private long lastSaveTime, lastChangeTime;
    /** When the running save began; a successful save counts as made at that time. */
    private long saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight, recorded by downloadWithAutoplay or by a DOWNLOADING
     * broadcast. The set is created lazily and set back to null once it empties, so every reader
     * must allow for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts foreground download requests: each startForegroundNotification adds one, and each
     * finished, cancelled or failed download that counts takes one away. Reaching zero or below
     * clamps it to zero, saves the cache if changed and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Each holds the file whose save or load is running, or is empty when none is. A second
     * request for the same file is refused, and a completion broadcast is acted on only when its
     * FILENAME still matches; broadcasts naming any other file are ignored.
     */
    private String savingFilename, loadingFilename;
    /**
     * A filename waiting to be loaded once the running save ends. Each saver outcome loads it and
     * resets it to empty, and loadFile clears it when it starts that same file itself.
     */
    private String queuedFilename = "";

    /**
     * Optional extra listener; cacheListener forwards each status change to it after broadcasting
     * the change.
     */
    private StatusListener statusListener;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity passed to every AudioCacheMap this service creates; defaultCacheSize exposes it to
     * the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Declared ahead of cache because field initializers run in source order: the map built on the
     * next statement receives this callback. cacheListener, declared further down, is still null
     * at that point and is attached in onCreate instead. A successful delete is reported as
     * DELETED with key and path, a failed one as ERROR with a formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if(deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map every read and write goes to. setCurrentFile and a merge-and-delete load replace it,
     * and onDestroy sets it to null, so each public accessor checks it before use.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * Follows the save started by startSaver. A SAVED, CANCELLED or ERROR outcome applies only
     * when its FILENAME equals savingFilename. Each outcome then clears savingFilename and starts
     * any queued load, so a queued load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, to when it began, so a change made
                    // while it ran stays pending. After CANCELLED or ERROR, hasPendingChange stays
                    // true and the next saveCache tries again.
                    lastSaveTime = saveStartTime;

                    // Re-announces the save under this service's own AudioCache SAVED action,
                    // carrying the same FILENAME.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared before the queued load starts, so a later startSaver for this same
                    // file is no longer skipped as already running.
                    savingFilename = "";
                    // Load any queued filename
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {

                    // A cancelled save leaves lastSaveTime where it was; the CANCELLED event is
                    // passed on with the filename.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {

                    // A failed save is passed on as a generic ERROR whose FILE extra is empty
                    // rather than naming the file.
                    broadcastError();
                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    };

    /**
     * Follows loads started by loadFile (plain loads) and by loadAndMerge (MERGE_AND_DELETE
     * loads). A plain load is acted on only for the current or loading file. A merge load folds
     * another file's map into the live one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean merge_and_delete = intent.getBooleanExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.MERGE_AND_DELETE", false);
                    // Merge path: the map just loaded for filename becomes the live map and the
                    // previous live map is merged into it. The result is registered under
                    // currentFilename. The source file is then deleted, marked not found and
                    // dropped from cacheMaps, so it is merged only once.
                    if(merge_and_delete) {
                        // Skipped when filename is the current file, because this branch deletes
                        // its source file afterwards.
                        if(filename.length() > 0 && !filename.equals(currentFilename)) {
                            // getCacheMap returns null when no map is registered under filename;
                            // in that case nothing changes and no LOADED is sent.
                            AudioCacheMap cache = getCacheMap(filename);
                            if(cache != null) {
                                // The loaded map takes this service's callbacks, so its deletes
                                // and status changes are reported like those of a map built here.
                                cache.deleteCallback = deleteCallback;
                                cache.listener = cacheListener;
                                if(cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;

                                // Registered under the current name, not the merged file's. When
                                // currentFilename is empty, putCacheMap ignores the call and the
                                // map lives only in the field.
                                putCacheMap(currentFilename, cache);

                                // delete the merged file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                // The delete task starts only when the file exists, and its result
                                // is not checked.
                                if(file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    }).execute(path);
                                }

                                // The flag is stored in SharedPreferences, so loadAndMerge keeps
                                // skipping this file even after the service is recreated.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                // Marks the merged map as changed, so the next saveCache writes it
                                // out under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentFilename)) {
                        // With merge set to true, whatever map is now registered under filename
                        // becomes live. When it differs from the map that was live during the
                        // load, that map is merged into it.
                        setCurrentFile(filename, true);

                        if(filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
                // A cancelled load is passed on only when it is the load in progress; the live map
                // stays as it was.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.MERGE_AND_DELETE", false);
                // For a merge load a missing file is only recorded, so it is not requested again;
                // nothing is broadcast.
                if(merge_and_delete)
                    markNotFound(AudioCacheService.this, filename);
                else if(filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without marking the file, so a later
                // loadAndMerge asks for it again.
                if(!merge_and_delete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Hears results from AudioCacheUpdater, which this service asks to record downloads that
     * finished for another cache file. Its SAVED also ends the pending state of keys still counted
     * here. Example: a download started under file A finishes after the switch to B, and its key
     * is not in B's map; the DOWNLOADED handling skips the counter, and this SAVED removes the key
     * and lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PATH");

                    // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast; a
                    // PendingIntent that was cancelled is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }

                    // Only a key still pending here lowers activeDownloads; otherwise the
                    // DOWNLOADED event is sent and the counter is left alone.
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // When the last counted download ends, the count is clamped at zero, the
                        // cache is saved if it changed, and stopForeground(true) removes the
                        // progress notification.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.KEY");
                // A cancelled or failed update affects only keys still pending here; it broadcasts
                // nothing and only ends the pending state and the count.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }
        }
    };

    /**
     * Hears the downloader's broadcasts. A branch acts when the broadcast names the current file
     * or its key is in the live map, so downloads for other files leave statuses and the
     * notification alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast names the file that is current now; a null or different
            // name leaves it false.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);
            if("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentFile || cache.containsItem(key)) {
                        String path = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH");

                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Adds the key even when downloadWithAutoplay already did; the set ignores
                        // the duplicate, and activeDownloads is not raised here.
                        addPendingDownload(key);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentFile || cache.containsItem(key)) {
                        String path = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH");

                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY", false);
                        if(autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }

                        // Read before the key leaves the pending set below, because afterwards
                        // isPending would always be false. A broadcast for the current file counts
                        // even when the key was never pending.
                        boolean was_pending = isCurrentFile || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        if(was_pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file; let the updater record it there
                    if (!isCurrentFile) {
                        // Forwarding needs a non-empty filename, key and path. The new intent
                        // copies every original extra, then sets AUDIO_CACHE_FILENAME, KEY and
                        // PATH explicitly.
                        String path = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent addIntent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                                addIntent.putExtras(intent.getExtras());

                            addIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUDIO_CACHE_FILENAME", filename);
                            addIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.KEY", key);
                            addIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PATH", path);

                            // ContextCompat.startForegroundService uses startForegroundService
                            // from API 26, where background service starts are restricted, and
                            // plain startService below it.
                            ContextCompat.startForegroundService(AudioCacheService.this, addIntent);
                        }
                    }
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentFile || cache.containsItem(key)) {
                        // Both byte counts default to 0 when missing and are cast to int for the
                        // notification. A total and progress of 0 with indeterminate false shows
                        // no progress bar.
                        long progress = intent.getLongExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH");
                        // The displayed name is the part of TO_PATH after the last '/', or after
                        // the last '\\' when there is no '/'. For example, '/sdcard/cache/a1.mp3'
                        // gives 'a1.mp3', and a path with neither separator is shown whole. A null
                        // path leaves the text empty.
                        String name = "";
                        if(path != null) {
                            int off = path.lastIndexOf('/');
                            if(off < 0) {
                                off = path.lastIndexOf('\\');
                            }
                            if (off >= 0) {
                                name = path.substring(off + 1);
                            }
                            else
                                name = path;
                        }

                        // The shared builder is reused and posted under the same id as
                        // startForeground, so this update replaces the foreground notification in
                        // place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentFile || cache.containsItem(key)) {
                        // A cancel marks the item CANCELLED. The counter moves only for the
                        // current file or a pending key, with the same zero clamp as a completed
                        // download.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);

                        if(isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentFile || cache.containsItem(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);

                        // A message from the downloader is forwarded as ERROR_MESSAGE, with the
                        // key in FROM_URI. Without one, a generic error with an empty FILE is sent.
                        String message = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0)
                            broadcastErrorMessage(key, message);
                        else
                            broadcastError();

                        // As with a cancel, the counter drops only for the current file or a key
                        // that is still pending.
                        if(isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get this service through the TrackSource interface.
        return new ServiceBinder<TrackSource>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channel id 'audio_cache' must match the id used in getNotificationBuilder. The
            // channel has low importance, is hidden on the lock screen, and has no badge, lights
            // or vibration. Notification channels exist from API 26, so older versions skip this.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map is rebuilt when it is null or the shared EMPTY placeholder. cacheListener is
        // attached here because it was still null when the field was initialized.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        cache.listener = cacheListener;

        // set up downloader receiver
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // reach the receivers.
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // set up saver receiver
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Reset together with the receiver, so a leftover name cannot cause a fresh save of
            // that file to be skipped.
            savingFilename = "";
        }

        // set up loader receiver
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        // set up updater receiver
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late broadcast changes state during teardown. The
        // saveCache that follows may start a save, but its SAVED will not reach this instance.
        // Once the map's listener and callback are cleared, the map no longer calls into the
        // service.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCache();

        if(cache != null) {
            cache.listener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only bring the service up; the other actions read their extras and
        // call the matching method.
        String action = intent.getAction();
        if(action.equals("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.START")) {
        } else if (action.equals("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename; when both are empty, startSaver
            // does nothing.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED the save runs only when hasPendingChange is true. saveCacheFor
            // writes the live map under the chosen name, even if that is not the current file.
            boolean only_if_changed = intent.getBooleanExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ONLY_IF_CHANGED", false);
            if(!only_if_changed || hasPendingChange())
                saveCacheFor(filename);
        } else if (action.equals("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // loadFile ignores an empty name and a file that is already loading.
            loadFile(filename);
        } else if (action.equals("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DOWNLOAD")) {
            downloadWithAutoplay(intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI"), intent.getBooleanExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.OVERWRITE", false), intent.getBooleanExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY", false), intent.getParcelableExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * Each status change moves lastChangeTime, so the next saveCache writes the map. The key goes
     * in the FILE extra of STATUS_CHANGE, next to the status name.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Each call raises activeDownloads even though startForeground reposts the same notification
     * id; the matching decrements happen in the receivers.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sent when a requested key is already downloaded and its file exists, so no download is
     * started.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries no key or message, only an empty FILE extra, unlike broadcastErrorMessage, which
     * sets ERROR_MESSAGE and FROM_URI.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * With a live instance the save runs directly and only if something changed. Otherwise a
     * SAVE_CACHE intent with ONLY_IF_CHANGED goes through startService, which reaches the running
     * instance if there is one; onStartCommand then saves only when hasPendingChange is true.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if(service != null) {
            service.saveCache();
        } else {
            Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    // Cache maps kept in memory by filename

    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The registry is static and shared by every instance. A null map removes the entry, and an
     * empty or null filename is ignored, which also keeps null keys out of the ConcurrentHashMap,
     * which rejects them.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if(cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for an empty name, for a name never registered, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cache = null;
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Writes a boolean under 'notfound_' plus the filename in the preferences file named by TAG.
     * apply() stores it asynchronously, and loadAndMerge reads the same key.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts, because the intent carries
     * only the name. A call for the file already being saved is skipped. A call for another file
     * replaces savingFilename, so the earlier save's outcome no longer matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {   // skip if this file is already being saved
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, cache);

            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME", filename);

            savingFilename = filename;
            // Example: a save starts at 1000 ms and a status change lands at 1500 ms; SAVED sets
            // lastSaveTime to 1000, and 1500 > 1000 keeps hasPendingChange true.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Writes only the current file, and only when something changed since the last successful
     * save.
     */
    private void saveCache() {
        if(hasPendingChange()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Saves without the change check, writing the live map under the given name.
     */
    private void saveCacheFor(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Returns false when nothing is pending or path is null.
     */
    boolean isPending(String path) {
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

    private void addPendingDownload(String path) {
        if(pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();

        pendingDownloads.add(path);
    }

    /**
     * Both times start at zero, so a fresh instance has nothing to save until a change is
     * recorded.
     */
    private boolean hasPendingChange() { return lastChangeTime > lastSaveTime; }

    void loadFile(String filename) {
        // Records the file as loading before the loader starts, so a repeat request for the same
        // name is refused until a LOADED, CANCELLED or error clears it.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if(filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Switches the live map to filename, which must be non-null. With a live map there are three
     * cases: the same file returns at once; a named current file is registered and saved, then
     * replaced without merging; with no current file, the unnamed map is merged into the new
     * file's map. With no live map the new file is simply taken.
     */
    public void loadCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {   // don't reset the map
                    return;
                } else if(currentFilename != null && currentFilename.length() > 0) {   // need to save the current file first
                    putCacheMap(currentFilename, cache);
                    saveCacheFor(currentFilename);
                } else {    // no current file yet; merge the current map into the new file's map
                    setCurrentFile(filename, true);
                    return;
                }
            }

            setCurrentFile(filename, false);
        }
    }

    /**
     * The stored not-found flag and the current file are both skipped. Otherwise the loader is
     * asked for a MERGE_AND_DELETE load, which is handled in AudioCacheLoaderReceiver. filename
     * must be non-null.
     */
    public void loadAndMerge(String filename) {
        if(filename.length() > 0) {
            boolean not_found = false;

            // determine whether we have previously found that the file does not exist
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (prefs != null) {
                    not_found = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if(!not_found && !filename.equals(currentFilename)) {
                // asynchronously load the specified cached file and merge into the current cache, then delete the merged file
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME", filename);
                intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * When no map is registered for filename, a new empty map becomes live and is registered, the
     * loader is started, and merge has no effect on this call. When one is registered, it takes
     * this service's callbacks, absorbs the previous live map if merge is set, and becomes live.
     * currentFilename is updated in both cases.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if(cache == null) {
            this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            this.cache.listener = cacheListener;
            putCacheMap(filename, this.cache);

            loadFile(filename);
        }
        else {
            cache.deleteCallback = deleteCallback;
            cache.listener = cacheListener;
            if(merge && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Built once and reused. Callers change the content text and progress on this shared builder
     * before build(), so text set by one call carries over until another call sets it;
     * downloadWithAutoplay resets it to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                    .setContentTitle(getString(R.string.status_downloading))
                                    .setCategory(Notification.CATEGORY_SERVICE)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setTicker("")
                                    .setOnlyAlertOnce(true)
                                    .setOngoing(true)
                                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * This and the accessors below act on the live map and return neutral values when it is null
     * after onDestroy: an empty item, -1 progress, NONE status, false, or an empty string.
     */
    public void updateEntry(String key, boolean downloaded) {
        if(cache != null)
            cache.setDownloaded(key, downloaded);
    }

    public CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public boolean containsItem(String key) {
        return cache != null && cache.containsItem(key);
    }

    @Override
    public int getProgress(String mediaSource) {
        return cache != null ? cache.getProgress(mediaSource) : -1;
    }

    public void setProgress(String mediaSource, int progress) {
        if(cache != null)
            cache.setProgress(mediaSource, progress);
    }

    @Override
    public CacheItem.Status getStatus(String mediaSource) {
        return cache != null ? cache.getStatus(mediaSource) : CacheItem.Status.NONE;
    }

    public void setProgressAndStatus(String mediaSource, int progress, CacheItem.Status status) {
        if(cache != null)
            cache.setProgressAndStatus(mediaSource, progress, status);
    }

    public void setStatus(String mediaSource, CacheItem.Status status) {
        if(cache != null)
            cache.setStatus(mediaSource, status);
    }

    public boolean isDownloaded(String key) {
        return cache != null && cache.isDownloaded(key);
    }


    public String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public String getCacheKey(String url) {
        return cache != null ? cache.getCacheKey(url) : "";
    }

    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Returns true when connected and the item is marked downloaded, whatever happens next; an
     * empty path still returns true and changes nothing. Returns false when offline, when the key
     * is empty, or when the item is not marked downloaded.
     */
    public boolean deleteFile(final String key) {
        // The delete's result is recorded in this map, which onDestroy may take from the field first.
        final AudioCacheMap cache = this.cache;
        boolean deleting = false;
        if(cache != null && key != null && key.length() > 0) {
            if(ConnectionUtils.isConnected()) {
                if(cache.isDownloaded(key)) {
                    final String path = cache.getFilePath(key);
                    if(path != null && path.length() > 0) {
                        if(new File(path).exists()) {
                            FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean success) {
                                    if(success) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, path);
                                    }
                                    else
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            });

                            deleteFileTask.execute(path);
                        }
                        else {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    deleting = true;
                }
            }
        }

        return deleting;
    }

    /**
     * Same as downloadWithAutoplay with overwrite off and no autoplay intent.
     */
    public boolean download(String key, boolean autoplay) {
        return downloadWithAutoplay(key, false, autoplay, null);
    }

    /**
     * A key already in flight returns true with no second request. Otherwise the foreground
     * notification starts and the counter is raised only when a download is sent. A download is sent
     * when overwrite is set, the item is not marked downloaded, or its file is missing. Returns
     * false when offline, when the key is empty, or when cache is null.
     */
    public boolean downloadWithAutoplay(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;
        if(isPending(key)) {
            started = true;
        }
        else {
            // Built before any check, which clears the text left by progress updates; it is posted
            // only if a download is sent.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            if (cache != null) {
                if (key != null && key.length() > 0) {
                    // Example: a key marked downloaded whose file was removed from disk fails the
                    // exists test and is downloaded again. With overwrite off and the file
                    // present, the else branch reports it as already in cache.
                    if (overwrite || !cache.isDownloaded(key) || !(new File(cache.getFilePath(key))).exists()) {
                        if (ConnectionUtils.isConnected()) {
                            cache.setStatus(key, CacheItem.Status.QUEUED);
                            (new File(cache.getDirectory())).mkdirs();

                            // The path is created and stored in the map before the intent is
                            // built, so TO_PATH reads the new path back.
                            String path = cache.createPath(key);
                            cache.setPath(key, path);

                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", key);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH", cache.getFilePath(key));
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY", autoplay);
                            // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of
                            // downloader broadcasts with currentFilename to decide whether a
                            // download belongs to the live map.
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TIMESTAMP", System.currentTimeMillis());
                            if(autoplayIntent != null)
                                intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.OVERWRITE", false);

                            ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                            unacceptable_mime_types.add("text/html");
                            intent.putStringArrayListExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

                            // The service is started first; then the foreground notification
                            // raises activeDownloads by one, and the key joins the pending set,
                            // which later receivers use to decide whether to lower the count.
                            startService(intent);
                            startForegroundNotification(notification);

                            addPendingDownload(key);
                            started = true;
                        }
                    } else // item is already downloaded
                    {
                        String path = cache.getFilePath(key);
                        if(new File(path).exists()) {
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastAlreadyInCache(key, path);
                            started = true;
                        }
                    }
                }
            }
        }
        return started;
    }

    /**
     * Only a QUEUED or DOWNLOADING key is sent a CANCEL; status, the pending set and the counter
     * change later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String key) {
        if(cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", key);
                intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);

            }
        }
    }
}
