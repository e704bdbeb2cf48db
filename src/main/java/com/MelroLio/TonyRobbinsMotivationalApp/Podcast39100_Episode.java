/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download.
 * onStart binds two services, a playback service and an audio cache service, and onStop unbinds
 * them again, so most code null-checks both references. Three local broadcast receivers,
 * registered in onStart, feed state, seek position, track changes, download progress and cache
 * status back into the header, seek bar, status text and menus. trackIndex picks the episode
 * inside playlist, and getCurrentFileUrl turns that into the URI used as the key for every cache
 * call and for filtering broadcasts. Playback is requested by starting the playback service with
 * action intents, and the play and start intents tag themselves with player type 2.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The overrides just below hand the base activity its toolbar, navigation and analytics settings.
 * Everything after them wires the episode screen to the playback and cache services.
 */
public class Podcast39100_Episode extends AndromoActivity {
    /**
     * Shared playlist for this feed, taken from Podcast39100_PlaylistManager. onServiceConnected
     * may swap it for the service's own instance when isSamePlaylist matches, so index and state
     * are then read from the object the service updates.
     */
    private Playlist playlist;
    /**
     * Menu items are only assigned in onCreateOptionsMenu. They stay null until the options menu
     * exists, so every use checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
	
	
    /**
     * Reads the playerType field at click time, so the play mode that onStart reloads from
     * preferences applies to the next tap.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // playEpisode does nothing unless playlist holds an item at trackIndex.
            playEpisode(playerType);
        }

    }

    /**
     * Attached to the pause button and, while playing, to the whole buttons area. pausePlayback
     * acts only when the service holds this exact track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }

    }


    /**
     * -1 means no episode is loaded. loadTrack changes it only when the playlist yields an item
     * for the new index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private View buttonsLayout;
    /**
     * When false, onCreateOptionsMenu removes the share item. Otherwise share is forced into the
     * action bar with its own icon.
     */
    private boolean showShareItem = true;
    /**
     * Replaced in onStart by PodcastPreferences.getPlayMode. With STREAM, playEpisode streams an
     * episode that is not downloaded yet. Any other mode starts a download that begins playback
     * when it finishes.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    /**
     * The same TextView as the current-time label. setCurrentTime finds it lazily, and the blink
     * timer toggles its visibility.
     */
    private TextView blinkingView;
    /**
     * Phase of the blink. Each timer tick applies it and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Runs the delayed status restore after a delete broadcast.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * ARGB fallback for icons and labels. applyToolbarColor keeps it whenever the theme attribute
     * cannot be resolved.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Kept as fields so setPlayPauseVisibility can give the buttons area the same listener
     * instances as the visible button.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Set in onCreate, which runs before onStart registers receivers with it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null only between a successful onServiceConnected and either onServiceDisconnected or
     * onStop.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True while a bindService call is pending. It stops onStart from issuing a second bind before
     * the connection callback arrives.
     */
    private boolean serviceBinding;

    /**
     * Same lifetime as audioService, but for the cache service. Download state, saved positions
     * and cache statuses all come through it.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Pending-bind guard for the cache service, reset in onStop.
     */
    private boolean audioCacheBinding;

	@Override
    protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return true; }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39100_activity_title);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A pure white swatch is not used as a background, but the text colour is applied in every
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Exact comparison, so a near-white swatch is still applied to both layouts.
        if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            // Each layout is looked up and null-checked on its own, so a layout missing either
            // view still colours the other one.
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Because -1 is the int value of opaque white, a pure white text colour takes the
        // theme-resolving path in applyToolbarColor instead of being stored directly.
        applyToolbarColor(textColor);
    }

    private SeekBar seekBar;

    private SeekBar getSeekBar() {
        // Cached after the first lookup. onStop sets seekBar back to null, so the lookup runs
        // again after a restart.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isCurrentFile(String fileName) {
        // A null or empty name never matches. getCurrentFileUrl returns "" with no episode loaded,
        // so file-keyed broadcasts are ignored in that case.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl());
    }

    private void applyToolbarColor(int textColor) {
        // -1 asks for the colour from the toolbar_theme attribute. If that resolves to 0, the
        // previous textColor, the 0xDFFFFFFF default at first, is kept.
        if (textColor == -1) {
            int textColorAttr = ThemeUtils.resolveAttrResource(this, R.attr.toolbar_theme);
            if (textColorAttr != 0) {
                this.textColor = ThemeUtils.toColor(ThemeUtils.resolveTypedValue(this, textColorAttr));
            }
        } else {
            this.textColor = textColor;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces every opaque pixel of the icon with the text colour, so the icon's
            // shape is kept and only its colour changes.
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.textColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.textColor);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.textColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.textColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.textColor);
        }
    }

    private CacheItem.Status getCacheStatus(String fileName, CacheItem.Status defaultStatus) {
        // The cache service's status wins unless it is NONE or the service is unbound. Example:
        // with no cache service, NONE falls through and the caller's default, such as PLAYING, is
        // returned. A DOWNLOADED entry is returned as DOWNLOADED even while the track plays.
        CacheItem.Status status = CacheItem.Status.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        }
        if (status != CacheItem.Status.NONE) {
            return status;
        }
        return defaultStatus;
    }

    private void applyPlaybackState(AudioService.PlaybackState state) {
        // The pause button shows only for Playing, and each other state shows play.
        setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            // Playing refreshes the seek bar and reschedules the once-a-second progressUpdater.
            updateSeekBar();
            startBlinking();
            setStatusFromCache(getCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            // Paused is the only state here that stops the blink timer. Stopped and Preparing
            // restart it.
            stopBlinking();
            setStatusFromCache(CacheItem.Status.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped zeroes the bar and the time text before the cache status is shown.
            resetProgress();
            startBlinking();
            setStatusFromCache(getCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    // "Buffering" appears only for a downloadable item with no local copy, or when
                    // the cache service is not bound to say so. An item playing from the cache
                    // keeps its previous status text.
                    if (currentItem.isDownloadable()
                            && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void setStatusFromCache(CacheItem.Status status) {
        // Lookup is lazy and reset in onStop, so this works before and after the view hierarchy is
        // rebuilt.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line. Every other status shows its display
            // string.
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.toDisplayString(this));
            }
        }
    }

    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    private void startAndBindService(Intent intent) {
        // startService comes first so the playback keeps running after onStop unbinds.
        startService(intent);
        // When already bound, onServiceConnected will not run again, so the seek bar is refreshed
        // here directly instead.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * While the audio service is bound to this file, the status is stored together with its
     * position so progress is kept; without a position, only the status is stored.
     */
    private void saveCacheStatus(String fileName, CacheItem.Status status) {
        // Nothing is stored unless a file name, the cache service and a playlist are all present.
        if (fileName != null && audioCacheService != null && playlist != null) {
            // -1 marks "no live position". It applies when the service is unbound or holds a
            // different URI, and then only the status is written.
            int progress = audioService != null && fileName.equals(audioService.getCurrentItem().uri)
                    ? audioService.getPosition() : -1;
            if (progress != -1) {
                audioCacheService.setProgressAndStatus(fileName, progress, status);
            } else {
                audioCacheService.setStatus(fileName, status);
            }
        }
    }

    /**
     * Reconciles this screen's playlist with the one the playback service already holds, so
     * reopening the screen during playback picks up the running session.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // A binder whose reference is gone leaves serviceBound false, so onStop will not try
            // to unbind it.
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist and is
                // marked as player type 2.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // The same feed is already in the service, so this screen adopts the service's
                    // instance and sees its current index and state.
                    playlist = currentPlaylist;
                } else if (currentPlaylist.state != AudioService.PlaybackState.Preparing
                        && currentPlaylist.state != AudioService.PlaybackState.Playing
                        && currentPlaylist.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menus depend on audioService, so they are rebuilt now that it is known.
                supportInvalidateOptionsMenu();
                // When the service is paused on this very track, the blink timer is stopped to
                // match the paused UI.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    if (trackItem != null && trackItem.isSameItem(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // No playlist of its own yet, for example when the screen was started without one.
                // It adopts the service's playlist only for player type 2 and a matching activity
                // name or fragment.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Make sure this is the right playlist for the current activity
                        String activityName = Podcast39100_Episode.this.getClass().getName();
                        if (activityName.equals(currentPlaylist.activityName)
                                || activityName.contains(currentPlaylist.activityNameFragment)) {
                            // An audio service is already running for this activity, so update the UI
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service connection is lost. With serviceBound false, onStop skips
            // unbindService.
            serviceBound = false;
            audioService = null;
        }

    };

    /**
     * Loads the cache state and restores the episode's status and saved position once the cache
     * service is available.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // The general cache file is loaded first, then the feed's own file is merged into
                // it. The getStatus and getProgress calls below read the merged result.
                audioCacheService.loadCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39100_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        // When the playback service holds this track, its live position is
                        // authoritative and the cached position is not applied.
                        boolean usingAudioService = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (!usingAudioService) {
                            // Retrieve the saved position for this track from the cache
                            restoreSavedProgress(currentItem.uri);
                        }
                    }
                    // Menu visibility depends on cache state, which is only known from here on.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            audioCacheService = null;
        }

    };

    /**
     * Each tick shows or hides the current-time text by blinkVisible and then flips it, so the
     * label alternates between visible and hidden on successive ticks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (blinkingView != null) {
                blinkingView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    // Refreshes the seek bar once a second while this track is playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Stops rescheduling once the service is neither playing nor paused, or the seek bar
            // was cleared in onStop.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Another track or playlist in the service must not move this screen's bar, so
                // position is applied only for a match.
                boolean usingAudioService = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.trackIndex == trackIndex;
                if (usingAudioService) {
                    int position = audioService.getPosition();
                    // A zero or negative position shows as 0:00.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Only playing reposts. A paused service gets this one update and the loop ends,
                // until updateSeekBar posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

	private void startBlinking() {
        // Does nothing until setCurrentTime has found blinkingView. Making the label visible first
        // means the timer starts from a shown state.
        if (blinkTimer != null && blinkingView != null) {
            blinkTimer.start();
            blinkingView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        // Stopping does not restore visibility, so the time text stays in whatever state the last
        // tick left it.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Turns playback service broadcasts into UI updates for this episode. Registered in onStart
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.STATE");
                int type = intent.getIntExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.CURRENT_ITEM");
                // The state is applied only when it comes from player type 2 and the broadcast
                // item is the playlist's current item at this screen's index. Any other state
                // change resets this screen to an idle play button.
                if (type == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // valueOf needs the exact name of a PlaybackState constant. A null or unknown
                    // name throws instead of being ignored.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateStr));
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        // When playback starts, the "current track" menu entry may need to appear
                        // or disappear.
                        updateMenuItemVisibility();
                    }
                } else {
                    resetProgress();
                    setPlayPauseVisibility(false);
                    startBlinking();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILE");
                // Position changes for other files are ignored. A matching one moves the bar, the
                // time label and the cached progress together.
                if (isCurrentFile(fromUri)) {
                    int seekPos = intent.getIntExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(FormatUtils.formatTime(seekPos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, seekPos);
                    }
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No action for now-playing text changes
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TRACK_INDEX", -1);
                // A TRACK_CHANGED for the index already shown is skipped so the screen is not
                // rebuilt.
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.ERROR".equals(action) && audioService != null) {
                setStatusFromCache(CacheItem.Status.ERROR);
            }
        }

    }

    /**
     * Turns cache service broadcasts (load, download, delete, cancel, error, status) into status
     * and menu updates for the current episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
                // A load of either the general cache or this feed's cache can change download
                // state, so menus are recomputed.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat")
                                || fileName.equals("Podcast39100_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                // Each branch below first checks that the URI is this episode's, so events for
                // other episodes leave the screen alone.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheItem.Status.DOWNLOADED);
                    // The DOWNLOADED status is stored with the live position when the service is
                    // playing this file, so the download does not lose the listening point.
                    saveCacheStatus(fromUri, CacheItem.Status.DOWNLOADED);
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // "Deleted" shows for 4.5 seconds before the status reverts. It then follows
                    // the playback service first (playing, then paused) and otherwise the cache's
                    // own status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromCache(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusFromCache(CacheItem.Status.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusFromCache(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusFromCache(audioCacheService.getStatus(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears right away, in parallel with the delayed status restore.
                    Toast.makeText(Podcast39100_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusFromCache(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusFromCache(CacheItem.Status.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILE");
                // Status changes for other files are dropped. The STATUS extra must be an exact
                // CacheItem.Status name for valueOf.
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFileUrl())) {
                        String status = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.STATUS");
                        if (status != null) {
                            CacheItem.Status cacheStatus = CacheItem.Status.valueOf(status);
                            setStatusFromCache(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }

    }

    /**
     * Each receiver field is non-null exactly while registered. onStart registers only when null,
     * and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Handles the downloader's progress, cancel and error broadcasts for the current episode's
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TOTAL_BYTES", 0);
                    // With a known total, the message shows "x of y" and the progress bar moves.
                    // With an unknown total (0), only the byte count is shown and the bar is left
                    // as it was.
                    if (total > 0) {
                        setStatusMessage(FormatUtils.formatProgressMessage(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // updateDownloadProgress takes ints, so the long byte counts are converted
                        // by FormatUtils.toKilobytes first.
                        updateDownloadProgress(FormatUtils.toKilobytes(progress), FormatUtils.toKilobytes(total));
                    } else {
                        setStatusMessage(FormatUtils.formatBytesMessage(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Progress broadcasts arrive repeatedly. updateMenuItems invalidates the menu
                    // only when some visibility changed.
                    updateMenuItems();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusFromCache(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusFromCache(CacheItem.Status.ERROR);
                    }
                    // Cancel and error both hide the progress bar, so a stale bar does not stay
                    // after the download ends.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

    }

    private void updateDownloadProgress(int downloaded, int length) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            // setMax comes before setProgress so the progress is not clamped to an old maximum.
            downloadProgress.setMax(length);
            downloadProgress.setProgress(downloaded);
            // The bar disappears when downloaded reaches length. With max 1000, progress 999 shows
            // it and progress 1000 hides it.
            downloadProgress.setVisibility(downloaded < length ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        // Lookup is lazy, like the other cached views.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs before any view lookup here, since it presumably sets the content
		// view.
		super.onCreate( savedInstanceState );

        // Setup broadcast receivers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The title string is the same resource reported to analytics.
		setToolbarTitle(R.string.Podcast39100_activity_title);

        // The stub is inflated with the episode controls. Passing View.NO_ID to setInflatedId
        // lets the inflated root keep its own id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for context menus makes a long press open
            // onCreateContextMenu with its download and playback actions.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // Only the index is restored here. loadTrack runs now only if a playlist already exists,
        // and otherwise onStart loads this index after fetching the playlist.
        if (savedInstanceState != null) {
            // Restore state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist but no loaded track, the launching intent's TRACK_INDEX picks the
        // episode.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39100_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 resolves the text colour from the theme until a toolbar swatch supplies one.
        applyToolbarColor(-1);
    }

    private void updatePlaybackUi() {
        // Same state-to-UI mapping as applyPlaybackState, but read from the bound service instead
        // of a broadcast. It does nothing while unbound.
        if (audioService != null) {
            // Button visibility follows isPlaying even when the service is playing another track.
            setPlayPauseVisibility(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                setStatusFromCache(getCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusFromCache(CacheItem.Status.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                setStatusFromCache(getCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isDownloadable()
                                && (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void updateSeekBar() {
        // Always looks the bar up again instead of using the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // The service's timing is used only when it holds this playlist and this track index.
            boolean usingAudioService = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            // Live source: the maximum becomes the service duration in the same units as
            // getPosition, and the loop is rescheduled while playing.
            if (audioService.isReady() && usingAudioService) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Fallback source: the cache's saved position for this episode. The maximum stays
                // whatever loadTrack set from item.duration.
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or item, the bar goes to 0 but the time text is left
                    // unchanged.
                    seekBar.setProgress(0);
                }
            }
            // Re-installed on every call. Only user drags act, and only while the playback service
            // is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean usingAudioService = playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.trackIndex == trackIndex;
                            // A drag seeks the service only when it plays this track. The time
                            // label and the saved cache position move either way, so a later play
                            // resumes from the dragged point.
                            if (usingAudioService) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUrl(), progress);
                            }
                        }
                    }
                }
            });
            // Pause shows only when the service is playing this very track.
            setPlayPauseVisibility(audioService.isPlaying() && usingAudioService);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Runs even when no seek bar is found.
        setCurrentTime("0:00");
    }

	private void setCurrentTime(String text) {
        // Writes to the same view that the blink timer toggles, so new text can arrive while the
        // label is hidden.
        if (blinkingView == null) {
            blinkingView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkingView != null) {
            blinkingView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setPlayPauseVisibility(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            // Taps anywhere in the buttons area act like the visible button: pause while playing,
            // play otherwise.
            buttonsLayout.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Static, so it applies to all instances. When false, the download, cancel and delete entries
     * stay hidden and the context menu offers no download entries.
     */
    private static boolean downloadEnabled = true;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Unlike isCurrentTrackPlaying, this ignores the track index. The entry shows when
                // the service holds this playlist and its current index differs from the one
                // displayed.
                boolean usingAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Enable "Current Track" menu option only if there is a current track, and it isn't this one
                gotoCurrentTrackItem.setVisible(usingAudioService && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        boolean downloadable = false;
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Downloadable means the item supports download and has no local copy yet. Example: a
            // downloaded file gives false, which hides download and cancel, while delete checks
            // isDownloaded separately.
            downloadable = currentItem != null
                    && currentItem.isDownloadable()
                    && !audioCacheService.isDownloaded(fromUri);
            if (downloadItem != null) {
                // Download is offered only while the status is not QUEUED, DOWNLOADING, DOWNLOADED
                // or PLAYING. Cancel is offered only while queued or downloading.
                downloadItem.setVisible(downloadable && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable()
                        && audioCacheService.isDownloaded(fromUri));
            }
        } else {
            // Without the cache service or a playlist, all three download entries are hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.podcast_episode_options_menu, menu );
        // References to these items let updateMenuItems and onPrepareOptionsMenu toggle them later
        // without searching the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share item is pinned as an action with an explicit icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The three-argument super call receives the inflater as well as the menu.
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch( item.getItemId() ) {
			case R.id.preferences:
				i = new Intent(this, PodcastPreferences.class);
				startActivity(i);				
			    return true;
            // Jumps this screen to the track the playlist marks as current. A toast explains a
            // missing current track or playlist.
            case R.id.goto_current_track:
	            if (playlist != null) {
	                int currentTrack = playlist.getCurrentIndex();
	                if (currentTrack != -1) {
    	                loadTrack(currentTrack);
    	                return true;
	                } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                        return true;
	                }
	            } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return true;
	            }
            case R.id.download:
                // With the cache service bound the download is requested directly. Otherwise the
                // service is started with a DOWNLOAD action carrying the URI, and autoplay is off.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // Cancel needs the bound service. When unbound, the selection is consumed with
                    // no effect.
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                // Delete follows the same bound-or-start pattern as download.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                // Stop requires only that the service holds this playlist, not this track.
                if (isPlayingThisPlaylist()) {
                    i = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case R.id.rewind:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item, which can be a different track than the one shown. The bar here
                // resets only when the service holds this track.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // The share text goes into listening_to and is sent as plain text through the
                // system chooser.
                String message = buildShareMessage();
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Builds "title (artist, album, date) uri" and leaves out missing parts. Example: title "Ep
     * 5", artist "Host", no album and a pubDate DateParser cannot parse gives "Ep 5 (Host) "
     * followed by the uri. An unparseable date alone gives "Ep 5 () " plus the uri.
     */
    private String buildShareMessage() {
        // With no playlist, the activity title is the whole message.
        String message = getTitle().toString();
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                message = currentItem.title;
                String artist = currentItem.artist;
                String album = currentItem.album;
                String pubDate = currentItem.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                if (hasArtist || hasAlbum || hasPubDate) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasPubDate) {
                            // Dates are parsed again here and shown as an abbreviated calendar
                            // date, not the relative form used in the header.
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                message += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasPubDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) {
                                message += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (hasPubDate) {
                        Date date = DateParser.parse(pubDate);
                        if (date != null) {
                            message += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    message += ")";
                }
                message += " ";
                message += currentItem.uri;
            } else {
                // A playlist with no item at trackIndex yields an empty message.
                message = "";
            }
        }
        return message;
    }

    private boolean isDownloading(String fromUri) {
        // Each status helper answers false while the cache service is unbound.
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getStatus(fromUri);
        // Only DOWNLOADING counts here. QUEUED does not, so updateMenuItems hides cancel for a
        // queued item that onPrepareOptionsMenu would show.
        return status == CacheItem.Status.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getStatus(fromUri);
        // Every other status allows a new download, including NONE, ERROR, CANCELLED and PAUSED.
        return status != CacheItem.Status.QUEUED
                && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED
                && status != CacheItem.Status.PLAYING;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The index saved here is read back in onCreate under the same "Track" key.
        super.onSaveInstanceState(savedInstanceState);
        // Save state
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds entries 11 to 19 from the episode's download and playback state.
        // onContextItemSelected acts on the same ids.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // First branch: the episode is downloadable but not yet on the device, so download,
            // cancel and stream entries can appear.
            if (currentItem != null
                && currentItem.isDownloadable()
                && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
                if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (canStream(getCurrentFileUrl())) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackPlaying is false while unbound, so these && conditions
                // short-circuit before audioService is dereferenced.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Second branch: the episode is downloaded or not downloadable, so only play,
                // pause and stop are offered.
                if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // While unbound, isCurrentTrackPlaying is false, so the || short-circuits and
                    // Play is always added.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind appears whenever the bar is past zero, whether or not the service is playing
            // this track.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any downloaded file, in either branch.
            if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // An id already in the menu is not added again.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Ids 11 to 19 must match the ones added in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                // Download-and-play: a pending play intent for this track goes to the cache
                // service, either directly or in the DOWNLOAD start intent, so playback starts
                // once the file is ready.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each pending intent gets its request code from IdGenerator.nextId.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast39100.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithAutoplay(getCurrentFileUrl(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY", true);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        // break reaches the final return true. A missing item also returns true.
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14:
                // Stream forces STREAM no matter what the preferred mode is.
                playEpisode(PlayerType.STREAM);
                break;
            case 15:
                // Plain play uses the mode stored from preferences.
                playEpisode(playerType);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    // Pause is sent only when the service holds this track.
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlayingThisPlaylist()) {
                    // Same rewind steps as the options-menu entry.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // Unknown ids go to the superclass so its own context items still work.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean isCurrentTrackPlaying() {
        // Despite the name, this is true whenever the service holds this playlist at this index,
        // in any playback state, paused included.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    private boolean isPlayingThisPlaylist() {
        // Playlist match only. The service may be on another track.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void pausePlayback() {
        // The cache status is marked PAUSED before the PAUSE action is sent, so the stored status
        // does not wait for the state broadcast.
        boolean usingAudioService = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
        if (usingAudioService) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
            }
            startService(new Intent("com.MelroLio.TonyRobbinsMotivationalApp.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    private String getCurrentFileUrl() {
        // Returns "" when nothing is loaded. isCurrentFile and the receivers treat an empty URI as
        // matching nothing.
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    private boolean canStream(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getStatus(fromUri);
        // Streaming is offered only when the status is not STREAMING, DOWNLOADING, DOWNLOADED,
        // PLAYING or PAUSED.
        return status != CacheItem.Status.STREAMING
                && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED
                && status != CacheItem.Status.PLAYING
                && status != CacheItem.Status.PAUSED;
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with the displayed one, with no service
        // involved.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private void updateMenuItems() {
        // itemsChanged batches the visibility changes, so the menu is invalidated once and only
        // when something differs. invalidation makes onPrepareOptionsMenu recompute the items with
        // its own rules.
        boolean itemsChanged = false;
        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null
                    && currentItem.isDownloadable()
                    && !audioCacheService.isDownloaded(fromUri);
            if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean visible = downloadable && canDownload(fromUri);
                if (itemVisible != visible) {
                    downloadItem.setVisible(visible);
                    itemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                boolean visible = downloadable && isDownloading(fromUri);
                if (itemVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    itemsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                // downloadable already requires !isDownloaded, so this combined condition comes
                // out false for delete.
                boolean visible = downloadable && audioCacheService.isDownloaded(getCurrentFileUrl());
                if (itemVisible != visible) {
                    deleteItem.setVisible(visible);
                    itemsChanged = true;
                }
            }
        } else {
            // Without the cache service or playlist, visible items are hidden and anything already
            // hidden is left as is.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
        }
        if (itemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void playEpisode(PlayerType playerType) {
        // Does nothing unless trackIndex is valid for the playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands this playlist to a bound service and sets keep-alive before the play
                // intent arrives, so the intent's TRACK_INDEX refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setKeepAlive(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // Live streams and special sources skip the cache and play at once from the seek
                // bar position, which is also saved as the cached progress.
                if (currentItem.type.isLiveStream() || currentItem.isSpecialSource()) {
                    Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.uri, seekTo);
                    }
                    setStatusFromCache(CacheItem.Status.PLAYING);
                    startAndBindService(intent);
                } else if (!currentItem.isRemoteOnly() && currentItem.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(currentItem.uri)) {
                            Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(currentItem.uri, seekTo);
                            // STREAMING shows only when the service is already streaming this same
                            // file. Otherwise PLAYING.
                            setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                            startAndBindService(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(currentItem.uri, seekTo);
                            // PLAYING shows when the service already has this file cached.
                            // Otherwise STREAMING.
                            setStatusFromCache(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isCached() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                            startAndBindService(intent);
                        } else if (canDownload(currentItem.uri)) {
                            String fromUri = currentItem.uri;
                            if (fromUri != null && fromUri.length() > 0) {
                                // External storage must be mounted for the download. The seek
                                // position is saved first, so the autoplayed playback starts from
                                // the point shown on the bar.
                                if (ConnectionUtils.isExternalStorageMounted()) {
                                    // The seek bar position is stored before the download starts;
                                    // the toast covers a download that does not start. The play
                                    // intent is what the finished download starts.
                                    audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                    if (!audioCacheService.downloadWithAutoplay(fromUri, false, true,
                                            Podcast39100.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, IdGenerator.nextId()))) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Without the cache service, downloadable items cannot be played from this
                        // path at all.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void loadTrack(int trackIndex) {
        // A missing playlist or an index with no item leaves the screen and trackIndex unchanged.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                Date date = null;
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    date = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (date != null) {
                        // Shows a relative span with minute resolution, such as a few minutes or
                        // days ago. A pubDate that does not parse is shown as its raw string.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.pubDate;
                    }
                }
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex == -1 || playlist == null) {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                } else {
                    // The counter is 1-based. Index 2 in a 10-item playlist shows with 3 and 10.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
                }
                // artist is empty here, so the artist heading, divider and text are always hidden.
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // The cached status is shown first. The progress bar stays only for an episode
                // that is still downloading.
                updateCacheStatus(item.uri);
                if (getCacheStatusFor(item.uri) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Restore progress saved for this track
                restoreSavedProgress(item.uri);
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        // item.duration is in seconds. Example: 1800 gives a bar maximum of
                        // 1,800,000 ms.
                        seekBar.setMax(item.duration * 1000);	// Convert to milliseconds
                    }
                }
                updateMenuItemVisibility();
                updateMenuItems();
                // Refresh the playback controls for the loaded track
                updatePlaybackUi();
            }
        }
    }

    private void updateCacheStatus(String fileName) {
        // While unbound, the status text is left untouched.
        if (audioCacheService != null) {
            setStatusFromCache(audioCacheService.getStatus(fileName));
        }
    }

    private int getSeekPosition() {
        // With no seek bar found, playback starts from 0.
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    private CacheItem.Status getCacheStatusFor(String fileName) {
        // Same lookup as getCacheStatus, but NONE is returned instead of a default.
        CacheItem.Status status = CacheItem.Status.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        }
        return status;
    }

    private void restoreSavedProgress(String fromUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fromUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatTime(progress));
            }
        }
    }

    private void updateMenuItemVisibility() {
        // Shows the "current track" entry only when the service is bound, a track is loaded, the
        // service holds this playlist and the playlist's current index is a different one. The
        // menu is invalidated only on change.
        if (gotoCurrentTrackItem != null) {
            boolean itemVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = false;
            if (audioService != null && trackIndex != -1) {
                if (isPlayingThisPlaylist() && !isCurrentTrack()) {
                    isVisible = true;
                }
            }
            if (itemVisible != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches the shared playlist if none is held yet. The saved or intent-supplied index is
        // then loaded before any service is bound.
        if (playlist == null) {
            playlist = Podcast39100_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Play mode is re-read on each start, so preference changes made elsewhere apply on
        // return.
        playerType = PodcastPreferences.getPlayMode(this);

        // The playback service is only bound here, with a START action and player type 2. It is
        // explicitly started later, when playback is requested through startAndBindService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYER_TYPE", 2);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound with BIND_IMPORTANT. If it is already bound, both
        // cache files are reloaded in the same order as in onServiceConnected.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.loadCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39100_cache.dat");
            }
        }

        if (audioServiceReceiver == null) {
            // Lists the playback broadcasts AudioServiceReceiver handles. CATEGORY_DEFAULT is
            // added to each filter.
            IntentFilter filter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.STATE_CHANGED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            // The downloader filter, which AudioCacheServiceReceiver's sibling
            // FileDownloaderReceiver serves.
            IntentFilter filter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            // The cache service filter. It includes LOADED and DOWNLOADING so menus can follow
            // cache loads and new downloads.
            IntentFilter filter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DELETED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ERROR");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.LOADED");
            filter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Shows the cached position right away. The live position follows once the playback
        // service connects.
        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before unbinding, because the service reference is cleared just
        // below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (serviceBound) {
            // Unbinding only ends this screen's binding. A service started for playback keeps
            // running.
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start. This also
        // ends progressUpdater, which checks seekBar.
        statusText = null;
        seekBar = null;
    }

    @Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);
            Playlist playlist = Podcast39100_PlaylistManager.getCurrentPlaylist();
            // The current playlist is kept when the manager has none.
            if (playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the displayed episode unchanged.
            if (index != -1) {
                loadTrack(index);
            }
		}
	}

	/**
	 * One NavigationHelper is shared by all instances and backs isParentReachable.
	 */
	private static NavigationHelper parentChecker = new NavigationHelper();

	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container as onCreate once the delayed load fires.
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


}
