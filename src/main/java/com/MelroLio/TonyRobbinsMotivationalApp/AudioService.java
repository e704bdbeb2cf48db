package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind to it and start it with the
 * actions below; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.MelroLio.TonyRobbinsMotivationalApp.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.MelroLio.TonyRobbinsMotivationalApp.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.MelroLio.TonyRobbinsMotivationalApp.audio.action.STOP";
    private static final String ACTION_NEXT = "com.MelroLio.TonyRobbinsMotivationalApp.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.MelroLio.TonyRobbinsMotivationalApp.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.MelroLio.TonyRobbinsMotivationalApp.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.MelroLio.TonyRobbinsMotivationalApp.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.MelroLio.TonyRobbinsMotivationalApp.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.MelroLio.TonyRobbinsMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.MelroLio.TonyRobbinsMotivationalApp.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.MelroLio.TonyRobbinsMotivationalApp.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.MelroLio.TonyRobbinsMotivationalApp.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.MelroLio.TonyRobbinsMotivationalApp.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.MelroLio.TonyRobbinsMotivationalApp.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.MelroLio.TonyRobbinsMotivationalApp.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.MelroLio.TonyRobbinsMotivationalApp.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.MelroLio.TonyRobbinsMotivationalApp.extra.ERROR_MESSAGE";

    /**
     * The running instance, which the playlist manager's callbacks reach.
     */
    private static volatile AudioService instance;

    public PlaybackState state = PlaybackState.Stopped;
    /**
     * The playlist index of the loaded track; it is kept after a stop.
     */
    public int trackIndex = -1;
    /**
     * Which kind of screen plays through the service; the podcast screens set 2.
     */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean cached;
    private int pendingSeek = -1;
    private boolean reloadNeeded;
    private boolean keepAlive;
    private String nowPlayingText;
    /**
     * A PLAY for a playlist this service does not hold, kept until the playlist is loaded.
     */
    private Intent pendingPlayIntent;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * Called by the playlist manager, on its worker thread, when it has loaded a playlist. A play
     * that waits for a playlist with this id goes ahead with it.
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        final AudioService service = instance;
        if (service != null && loadedPlaylist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loadedPlaylist);
                }
            });
        }
    }

    /**
     * Called by the playlist manager when it has expanded a playlist; the same as a load.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        onPlaylistLoaded(expandedPlaylist);
    }

    /**
     * A playlist without the waited-for track leaves the play waiting.
     */
    private void playPending(Playlist loadedPlaylist) {
        Intent intent = pendingPlayIntent;
        if (intent != null && loadedPlaylist.id != null
                && loadedPlaylist.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID))
                && loadedPlaylist.isValidIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, 0))) {
            pendingPlayIntent = null;
            setPlaylist(loadedPlaylist);
            handlePlay(intent);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Downloaded episodes play from their files, which the cache service knows.
        bindService(new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only binds, so it does nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                sendPosition(getPosition());
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playTrack(playlist.next(Playlist.ChangeReason.MANUAL), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playTrack(playlist.previous(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist this service does not hold sends the load intent it carries and
     * waits for onPlaylistLoaded. The loaded track goes on from where it is unless a reload is
     * needed; any other track is loaded and played from SEEK_TO.
     */
    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlayIntent = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        if (index == trackIndex && isReady() && !reloadNeeded) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (!isPlaying()) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playTrack(index, seekTo);
        }
    }

    /**
     * Loads the playlist's track at index, from the downloaded file when the audio cache has it,
     * and starts preparing it. An index without an item does nothing.
     */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        boolean trackChanged = index != trackIndex;
        trackIndex = index;
        playlist.setCurrentIndex(index);
        reloadNeeded = false;
        pendingSeek = seekTo;
        cached = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String assetName = item.uri;
                if (playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
                    assetName = playlist.audioFolder + "/" + assetName;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(cached ? audioCacheService.getFilePath(item.uri) : item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        if (trackChanged) {
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            broadcastManager.sendBroadcast(intent);
        }
        setState(PlaybackState.Preparing);
    }

    /**
     * A track paused while preparing stays paused once prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        if (state != PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The finished track's position goes back to 0, then the playlist's repeat mode and playback
     * order pick the next track; at the end of the list playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        sendPosition(0);
        int next = playlist != null ? playlist.next(Playlist.ChangeReason.TRACK_ENDED) : -1;
        if (next != -1) {
            playTrack(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, getCurrentItem().title));
        broadcastManager.sendBroadcast(intent);
        setState(PlaybackState.Stopped);
        return true;
    }

    /**
     * Without keep-alive the service stops itself once playback stops.
     */
    private void stop() {
        if (isReady()) {
            sendPosition(getPosition());
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        if (!keepAlive) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The playlist is kept in step with the state; the now-playing text is broadcast when it
     * changes.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        String text = getNowPlayingText();
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.sendBroadcast(textIntent);
        }
    }

    /**
     * Tells the screens the position of the current track, which they save.
     */
    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes over the service's state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    /**
     * AudioItem.empty() when there is no track.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; 0 while no track is prepared.
     */
    public int getDuration() {
        return isReady() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (isReady()) {
            player.seekTo(position);
            sendPosition(position);
        } else {
            pendingSeek = position;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Preparing, playing or paused.
     */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /**
     * A track is prepared, so position and duration are known.
     */
    public boolean isReady() {
        return player != null && prepared;
    }

    /**
     * The current track plays from its remote address rather than from a download.
     */
    public boolean isStreaming() {
        return isActive() && !cached && getCurrentItem().isRemote();
    }

    /**
     * The current track plays from its downloaded file.
     */
    public boolean isCached() {
        return cached;
    }

    public String getNowPlayingText() {
        return isActive() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The next PLAY of the loaded track loads it again instead of going on, for example to pick up
     * a finished download.
     */
    public void setReloadNeeded(boolean reloadNeeded) {
        this.reloadNeeded = reloadNeeded;
    }

    /**
     * Keeps the service running after playback stops.
     */
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }
}
