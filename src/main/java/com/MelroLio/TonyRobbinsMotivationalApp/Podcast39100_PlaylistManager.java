/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every step records a
 * LoadStatus both in the volatile status field and in private shared preferences. Static helpers
 * such as readStatus(), isLoading() and isSaving() can therefore query progress from any component
 * without binding to the service. A successful load or expansion replaces the static
 * currentPlaylist, which a later expansion uses as its base and a save writes out. CANCEL is acted
 * on in onStartCommand() on the main thread, so it can mark the active loader and expander
 * cancelled while the worker is busy.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Podcast39100_PlaylistManager extends IntentService {

    /**
     * Shared preferences file and key under which setStatus() stores the status name; readStatus()
     * reads the same pair.
     */
    private static final String PREFS_NAME = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Actions dispatched by onHandleIntent(); CANCEL takes effect earlier, in onStartCommand().
     */
    private static final String ACTION_LOAD = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent through broadcastManager, so only receivers registered with
     * LocalBroadcastManager in the same process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.ERROR";

    // Intent extras.
    private static final String EXTRA_FILENAME = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays that ACTION_EXPAND turns into tracks; each is read
     * with a default of 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate(), before any intent is handled, so every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand() and onDestroy() and read on the worker thread
     * by onHandleIntent(), hence volatile; each holds whichever job of its kind ran last.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once true every later load or expansion in
     * this service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status most recently written through setStatus(), read by onDestroy()
     * and the broadcast helpers.
     */
    private volatile LoadStatus status;

    /**
     * Static, so it outlives each service instance within the process and is shared with callers
     * of getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    public Podcast39100_PlaylistManager() {
        super("Podcast39100_PlaylistManager");
        // UNKNOWN is set in memory only; shared preferences keep whatever was last stored until
        // setStatus() runs.
        status = LoadStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // This effectively disables age-based loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled, and sets
     * status to NOT_FOUND, ERROR_LOADING, STALE or FRESH; a loader that fails without throwing or
     * is cancelled leaves status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.Storage();
        try {
            // The time is taken before loading, so the load's own duration does not count toward
            // the playlist's age.
            long currentTimeInMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
                if (maxAge > 0) {
                    long playlistAgeMillis = currentTimeInMillis - loader.timestamp;
                    // Example with maxAge of one day (86,400,000 ms): a file stamped 90,000,000 ms
                    // ago is stale, and so is one stamped in the future, which gives a negative
                    // age.
                    if (playlistAgeMillis < 0 || playlistAgeMillis > maxAge) {
                        // A stale playlist file yields no playlist.
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                }
                playlist = new Playlist(loader, this);
                setStatus(LoadStatus.FRESH);
                // AudioService is handed the playlist here, before onHandleIntent() checks for
                // cancellation or broadcasts the load.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the current playlist load status from shared preferences.
     * Convenience method for external callers.
     * @return  the current playlist load status, or {@code LoadStatus.UNKNOWN} if
     *          there isn't such status (or it couldn't be read for some reason)
     *
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Checking contains() first keeps UNKNOWN as the result when no status was ever stored.
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            String name = prefs.getString(PREFS_STATUS_KEY, LoadStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException for a name that is not a LoadStatus
            // constant; setStatus() stores only constant names.
            status = LoadStatus.valueOf(name);
        }
        return status;
    }

    public static String getPrefix() {
        // Common prefix of the action and broadcast strings; PREFS_NAME lacks the trailing dot and
        // the EXTRA_ keys use a different prefix, so neither starts with it.
        return "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist used by later EXPAND and SAVE intents; onHandleIntent()
        // also assigns it after each successful load or expansion.
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist fails at once with ERROR_SAVING and an error
     * broadcast, without touching storage; otherwise the playlist is wrapped in a new Storage kept
     * in loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (filename == null || "".equals(filename) || playlist == null) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write, so onDestroy() leaves this loader alone if the service
        // stops mid-save.
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.Storage(playlist);
        try {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus status) {
        // Field and preferences are updated together; broadcastError() and the not-loaded
        // broadcast read the field, so the status must be set before they are sent.
        this.status = status;
        putStatus(PREFS_STATUS_KEY, status);
    }

    /**
    * Broadcasts the save action results.
    * <p/>
    * Extra data is the filename the current playlist was saved to.
    *
    */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts playlist loader status to shared preferences.
     * <p>
     * The playlist loader status will persist until a new status is stored with this
     * method or until shared preferences are cleared.
     *
     */
    private void putStatus(String key, LoadStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so a readStatus() call made
                // after a broadcast sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts playlist load, expansion or save errors and cancellations.
     * <p/>
     * Extra data is the current status, the filename for the playlist
     * file case and the playlist ID for the expanding case.
     *
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the field, so the caller's preceding setStatus() decides which status
        // receivers see.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist instance this playlist manager operates on.
     * <p/>
     * The current playlist is used as the base playlist
     * for expansions, for example.
     *
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * isLoading() and isSaving() below also both return true during EXPANDING, and an expansion
     * can end with a save.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService hands intents to onHandleIntent() only after onCreate() returns, so this
        // is set before any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the playlist is not lost.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.Storage.State.PENDING
                    || loader.state == Playlist.Storage.State.RUNNING)) {
                // Stop a pending or running load.
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        // Unlike a load, an expansion is cancelled whatever the status is.
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {
            // Stop a pending or running expansion.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass a null intent when restarting the service; it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation so readers see the request in progress; an
            // invalid filename then overwrites it with ERROR_LOADING.
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent;
            // createLoadIntent() always passes 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Loading may have been cancelled meanwhile.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Any of the three signals wins even when loadPlaylist() returned a playlist,
                // which is then not stored in currentPlaylist.
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // status explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
            // the loader failed without throwing.
            if (playlist == null) {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            } else {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successful, uncancelled load replaces the shared playlist.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistLoadedIntent);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            Playlist basePlaylist = currentPlaylist;
            // With no base playlist, expansion fails with ERROR_EXPANDING and an error broadcast
            // carrying neither filename nor id.
            if (basePlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // The id is taken from the base playlist, so error broadcasts can name it even if
                // building fails.
                final String playlistId = basePlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false; a null filename still reads the extra, and
                // savePlaylist() then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                // Expansion may have been cancelled before it started.
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    // Stored in the field before building, so a CANCEL handled in onStartCommand()
                    // can reach this expander while build() runs.
                    expander = new Playlist.Expander(basePlaylist.id, basePlaylist.title);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Metadata comes from the base playlist; only the tracks come from the four
                    // resource arrays.
                    expander.description = basePlaylist.description;
                    expander.author = basePlaylist.author;
                    expander.imageUrl = basePlaylist.imageUrl;
                    expander.link = basePlaylist.link;
                    playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                }
                // The expander may have been cancelled meanwhile.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist, whose tracks a waiting play needs.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced after AudioService has the new playlist; the
                        // save below uses the local reference.
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                        // The save runs on this same worker thread, so EXPANDED is followed by
                        // SAVING and then SAVED or ERROR_SAVING before the next queued intent
                        // starts.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // A null result from build() is reported as ERROR_EXPANDING with the base
                        // playlist's id.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds when the intent is handled, not when it
            // was queued; a null playlist ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // The cancellation is handled in onStartCommand().
            return;
        }
    }

    // CANCEL is handled here so that it takes effect ahead of any queued actions.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it reaches a load or expansion
        // the worker thread is running at this moment.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Unlike onDestroy(), this marks the loader cancelled even while status is SAVING.
                loader.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() asks for this service to stop; the CANCEL intent is still passed to
            // super.onStartCommand() and returns at once if onHandleIntent() gets it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
