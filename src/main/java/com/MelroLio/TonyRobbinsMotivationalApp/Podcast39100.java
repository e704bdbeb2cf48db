/*
 * Shows a podcast episode list and controls playback through AudioService and downloads through
 * AudioCacheService, both bound while the screen is started. The playlist is either built directly
 * from four parallel resource arrays or loaded, expanded and saved by the playlist manager
 * service, whose results come back as local broadcasts. The activity, the audio service and the
 * cache service share the playlist instance, and much of the code reconciles its current index and
 * state with what the service plays. onStart must bind the services and register the four
 * receivers before most actions work, and onStop undoes all of it. Each row has a context menu for
 * download, stream, transport, share and track-info actions, plus a permission flow for setting a
 * track as a system sound.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own click listener for the transport buttons, and as the track-click and
 * context-menu listener for PlaylistAdapter, which refreshAdapter builds with this activity in
 * both listener positions.
 */
public class Podcast39100 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnCreateTrackContextMenuListener {

    /**
     * Set in audioConnection.onServiceConnected from the binder's service reference and cleared in
     * onDestroy. The bind completes asynchronously after onStart, so nearly every playback path
     * checks it for null first.
     */
    private AudioService audioService;
    private Podcast39100.AudioServiceReceiver audioReceiver;

    /**
     * Started means a bind was requested and bound means the connection arrived; onStart binds
     * again only when both are false, and onStop resets both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Nulled in onStop after unbinding. Download, delete and rewind actions fall back to sending
     * intents to AudioCacheService, or do nothing, while it is null.
     */
    private AudioCacheService audioCacheService;
    private Podcast39100.AudioCacheServiceReceiver cacheReceiver;

    private Podcast39100.SetRingtoneReceiver ringtoneReceiver;

    private Podcast39100.PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate. All four receivers are registered on it in onStart and unregistered in
     * onStop, so they only hear in-process broadcasts while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each startCacheStatusTask call without cancelling the task it replaces; onStop
     * cancels only the most recent one.
     */
    private Podcast39100.CacheStatusTask cacheStatusTask;

    /**
     * Inflated in onCreateDialog for the details dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info strings below are filled by populateTrackInfo, saved and restored through the
     * instance state bundle, and rendered by onPrepareDialog, which hides each section whose
     * string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, saved as a
     * Parcelable so a lookup can restart after recreation, and cleared when a result, failure or
     * cancel arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Private static and never changed in this class, so the download entries depend only on the
     * cache status checks in onCreateTrackContextMenu.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Passed to the playlist manager for load, expand and save, and to createLoadIntent, so every
     * path reads and writes the same saved playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast39100_playlist.json";
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * The running track-info loader; the progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo and the failure callbacks clear it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Set by the live-stream loader callback when no metadata came back, and compared by
     * hasChangedHtml to skip a repeat fetch. Volatile so a write from the callback is seen by the
     * main thread. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable in onCreate. When true the list comes from the manager
     * service, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and audioConnection start track 0 if the service is idle; onCreate
     * sets it false.
     */
    private boolean startFromBeginning;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared on
     * every onPause.
     */
    private boolean retainingConfig;

    int appStore = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request that arrived before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and it is saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is meant to be on screen; OK and cancel clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackSource playlistSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, including audio error messages; saved and restored so the
     * title survives recreation even when the view was not found.
     */
    private String statusText;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * write-settings and storage permission round trips; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by setRepeatMode so quick repeat changes replace the text of one toast instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;

    /**
     * Same pair as the cache flags above, for the audio service; onServiceDisconnected clears only
     * audioServiceBound, which lets playTrackAt bind again.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;

    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * Control the per-row Share entry in the context menu and the toolbar share action;
     * onCreateOptionsMenu removes the share item when shareMenuEnabled is false.
     */
    private boolean shareInListEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by blinkTimer on each run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables that loader callbacks post here
     * run their dialog and toast work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Taken from the launching intent's AutoPlayTrack extra, -1 meaning none. Whichever of
     * refreshAdapter and audioConnection first sees both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. Callers pass a fresh
     * IdGenerator id as request code, because with flags 0 a matching earlier PendingIntent would
     * be returned with its old extras and play the wrong track.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, the manager's prefix and a non-empty title. It also embeds a
     * PendingIntent for the playlist manager's load action on PLAYLIST_FILENAME, giving whoever
     * fires this intent a way to reload the saved list.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39100_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TITLE", title);
        }
        Intent loadIntent = Podcast39100_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A new id per call keeps this load PendingIntent from matching an earlier one.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Builds share text as title, then the present parts of artist, album and date in parentheses,
     * then the uri, all placed into the listening_to string. For example a title Ep1 with no
     * artist, album Talks and a pubDate gives "Ep1 (Talks, <abbreviated date>) <uri>"; with no
     * parts the parentheses are left out. A null item yields listening_to with an empty argument.
     */
    private String describeItem(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String dateStr = audioItem.pubDate;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (dateStr != null && dateStr.length() > 0);
                if (haveArtist || haveAlbum || haveDate) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveDate) {
                            // pubDate is parsed by DateParser and shown as an abbreviated date
                            // without time, in the device's format.
                            Date date = DateParser.parse(dateStr);
                            title = title + ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveDate) {
                            Date date = DateParser.parse(dateStr);
                            title = title + ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date date = DateParser.parse(dateStr);
                        title = title + DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + audioItem.uri;
            } else {
                title = "";
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Records the request, then, if WRITE_EXTERNAL_STORAGE is already granted, applies the track
     * at once as ringtone (1), notification (2) or alarm (3) and clears the pending pair.
     * Otherwise it asks for the permission, first showing a rationale dialog when the platform
     * says one is due; the answer arrives in onRequestPermissionsResult, which reads
     * pendingTrackIndex. A granted call with any other code only clears the pair.
     */
    private void handleStoragePermissionResult(final int requestCode, final int trackIndex) {
        // Stored before asking, because the index is needed again after the asynchronous
        // permission answer.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives this one listener to both buttons, so
                                // the switch on which separates OK from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast39100.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or an outside touch clears the pending
                                // request just as Cancel does.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * it should accept. The outcome arrives at playlistReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts a fresh expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.action.LOAD",
                null, this, Podcast39100_PlaylistManager.class);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called from loader callbacks. It clears the task and pending item right away, then posts the
     * dialog switch to handler so the progress dialog is removed and the details dialog shown on
     * the main thread. trackInfoScrollY is reset so a new description opens at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_GET_TRACK_INFO);
                                 populateTrackInfo(item, metadata);
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_DETAILS);
                                 hasChangedHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name as REPEAT_MODE
     * in a shared preferences file, and shows toastText only when non-empty; the menu callers pass
     * null to skip the toast. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.MelroLio.TonyRobbinsMotivationalApp.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. The check against
     * TrackMetadata.empty() is by reference, so only that shared instance counts as no metadata.
     * With metadata, the current song is appended after a blank line and a five-line block of
     * status, listeners, peak, maximum and bitrate is built; otherwise that block is empty and
     * onPrepareDialog hides it. Artist, album and year are always cleared here.
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata metadata) {
        String nl = System.getProperty("line.separator");

        if (metadata != null && metadata != TrackMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero streamStatus is reported as online.
            int statusId = metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoShoutcast = getString(statusId) + nl +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener is attached to OK and Cancel; it receives the button id in which. The
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClick,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();

    }

    /**
     * Returns false when the cache service is missing or the key is empty. The record's path is
     * resolved by the cache service.
     */
    private boolean isCacheFileExisting(AudioCacheService audioCacheService, String key) {
        if (audioCacheService != null && key != null && key.length() > 0) {
            File file = new File(audioCacheService.getFilePath(key));
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the argument is non-null and differs from lastBadHtml. onPrepareDialog passes the
     * item uri and, when this is false, shows the details without a network lookup.
     */
    private boolean hasChangedHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Explains the need, then on OK opens the system screen for modifying system settings for this
     * package with REQUEST_CODE_MANAGE_WRITE_SETTINGS. The pending pair stays set until
     * onActivityResult checks canWriteSettings and continues with the storage check; Cancel or
     * dismissal clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.MelroLio.TonyRobbinsMotivationalApp"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded list to the audio service. When the service holds a different
     * instance of the same playlist, the fresh list's current index is pointed at the track the
     * service is playing; when the service holds a different playlist, nothing is changed and the
     * service keeps its list. Otherwise the fresh list takes the service's playback state and is
     * installed. With no service list it is installed directly.
     */
    private void syncPlaylist(Playlist freshPlaylist) {
        if (audioService != null && freshPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkInitialized();
                // recreate is false only when the activity still holds the service's own instance,
                // or an instance equal to it field by field. It is true when playlist is null.
                // Callers assign playlist = freshPlaylist before calling, so this compares the
                // fresh list against the service's list.
                boolean recreate = (playlist != audioPlaylist) &&
                        !(playlist != null &&
                                ObjectUtils.equal(audioPlaylist.name, playlist.name) &&
                                ObjectUtils.equal(audioPlaylist.id, playlist.id) &&
                                ObjectUtils.equal(audioPlaylist.detailClassName, playlist.detailClassName) &&
                                ObjectUtils.equal(audioPlaylist.audioFolder, playlist.audioFolder) &&
                                ObjectUtils.equal(audioPlaylist.playbackOrder, playlist.playbackOrder) &&
                                ObjectUtils.equal(audioPlaylist.updateMode, playlist.updateMode) &&
                                ObjectUtils.equal(audioPlaylist.repeatMode, playlist.repeatMode) &&
                                ObjectUtils.equal(audioPlaylist.lastUpdated, playlist.lastUpdated) &&
                                ObjectUtils.equal(audioPlaylist.items, playlist.items) &&
                                ObjectUtils.equal(audioPlaylist.sourcePath, playlist.sourcePath));
                if (recreate) {
                    if (audioPlaylist.isSamePlaylist(freshPlaylist)) {
                        // The service's own index is kept when it still points at the playing
                        // item; otherwise the playing item is searched for in the fresh list.
                        int trackIndex = audioPlaylist.getCurrentIndex();
                        if (trackIndex == -1 ||
                                !audioService.getCurrentItem().isSameItem(audioPlaylist.getItem(trackIndex))) {
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if (currentTrack != null) {
                                trackIndex = -1;
                                if (freshPlaylist.items != null) {
                                    int size = freshPlaylist.items.size();
                                    // First an equals match over the fresh items, then a lookup by
                                    // uri, so a track whose other fields changed in the reload is
                                    // still found. For example a playing item at index 3 of the
                                    // old list that moved to index 4 and changed its description
                                    // ends with trackIndex 4 through indexOf.
                                    for (int i = 0; i < size; i++) {
                                        if (currentTrack.equals(freshPlaylist.items.get(i))) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                                if (trackIndex == -1) {
                                    trackIndex = freshPlaylist.indexOf(currentTrack.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // An index of -1 or past the end leaves the fresh list's own current index
                        // unchanged.
                        if (freshPlaylist.isValidIndex(trackIndex)) {
                            freshPlaylist.setCurrentIndex(trackIndex);
                        }
                    } else {
                        return;
                    }
                }
                // Copying the state keeps the list's Playing, Paused or Stopped marker, which the
                // context menu reads, consistent with the service.
                freshPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(freshPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, so onSaveInstanceState can carry
     * it to the next instance.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /*
    * Selects the track and asks the audio service to play it, resuming from the cached position if there is one.
    *
    * @param newTrackIndex index of track to play.
    */
    private void playTrackAt(int newTrackIndex) {
        // The local current index moves even when no service is bound and nothing starts playing.
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(newTrackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setReloadNeeded(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TRACK_INDEX", newTrackIndex);
            if (audioCacheService != null) {
                // A stored progress of 0 or more is sent as SEEK_TO so playback resumes where the
                // cache service recorded it; a negative value means nothing was recorded.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // The cached view is dropped so the next setTrackTitle looks it up again.
            titleView = null;
            // Rebinds when onServiceDisconnected has cleared audioServiceBound while audioService
            // still holds its last reference.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and the device has telephony when the type is a
     * ringtone; the first failure shows a toast. Otherwise SetRingtoneService receives the item,
     * the audio folder and the RingtoneManager type, and reports back through ringtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, so callers must pass one of those types.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Publishes a template playlist (source path, manual updates, current playback order, repeat
     * off, episode detail class) through the manager's static current playlist, then asks the
     * manager service to expand it from the four resource arrays and save the result to
     * PLAYLIST_FILENAME. The result comes back as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING, and both hide the progress shown here.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast39100_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.sourcePath = "Podcast39100/podcast_playlist_1041072_456237_39100";
        builder.updateMode = Playlist.UpdateMode.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100_Episode";
        Podcast39100_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39100_track_files);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39100_track_titles);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39100_track_descriptions);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39100_track_types);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the PlaylistAdapter on first use, otherwise hands it the current playlist and cache
     * service, then restores the saved scroll position. With both playlist and service present it
     * may start playback: autoPlayTrack wins over startFromBeginning, and playback starts only if
     * the service is stopped, or paused on another playlist, so a track of this list that is
     * playing or paused is not interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setTrackSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(trackIndex);
                }
                // The auto-play request is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Neither request is set, so nothing is started or cleared.
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * Returns SEQUENTIAL; new and expanded playlists and both manager results take their order
     * from here.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder pbo = Playlist.PlaybackOrder.SEQUENTIAL;
        if (pbo == null) {
            if (playlist != null) {
                pbo = playlist.playbackOrder;
            } else if (audioService != null) {
                pbo = audioService.getPlaybackOrder();
            } else {
                pbo = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return pbo;
    }

    /**
     * Always OFF; playlistReceiver applies it to every loaded or expanded list, replacing any
     * repeat mode the list carried.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the index stored by saveListPosition from this activity's private preferences, default
     * 0, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Caches the time view lookup; does nothing when the layout has no such view.
     */
    private void setTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's state
     * name and current index, in the activity's preferences. onPause and the refresh action call
     * it so restoreScrollPosition can bring the list back after the adapter is refreshed.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION) {
                listPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listPos);
                    if (playlist != null) {
                        editor.putString(PREF_STATE, playlist.state.name());
                        editor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist by isSamePlaylist; it gates
     * audioReceiver and decides whether prev and next go to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the result is true;
     * from API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Runs a fresh CacheStatusTask; called after each service connection and after a cache file
     * LOADED broadcast.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.execute();
    }

    /**
     * Treats the device as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED passes, so read-only storage fails here, while CacheStatusTask also
     * accepts MEDIA_MOUNTED_READ_ONLY.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view to show progress when the item exists; before
     * onCreateOptionsMenu has run it records the request in refreshInProgress so the menu can
     * replay it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view and clears any deferred request, so a later menu creation does not
     * show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Hands the current playlist to the manager through its static holder and asks it to save to
     * PLAYLIST_FILENAME; the PLAYLIST_SAVED reply is ignored by playlistReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.action.SAVE",
                null, this, Podcast39100_PlaylistManager.class);
        intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast39100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row; only TRACK_INDEX travels in the intent while
     * the playlist goes through the manager's static holder. CLEAR_TOP reuses an episode screen
     * already in the back stack, and AdManager.launch performs the start. Negative positions are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast39100_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast39100_PlaylistManager.setCurrentPlaylist(playlist);
            AdManager.launch(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * The group id is the action and the item id is the list position. onContextItemSelected reads
     * both back. Apart from Share and Track info, entries are added only while the cache service
     * is bound.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote items not yet downloaded get download, stream and transport entries;
                // local or downloaded items take the else branch with play controls and delete.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadMenuEnabled) {
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.Status status = audioCacheService.getStatus(uri);
                            // Download is offered only when the status is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED and PLAYING. Download-and-play is also left
                            // out for STREAMING.
                            canDownload = status != CacheItem.Status.QUEUED &&
                                    status != CacheItem.Status.DOWNLOADING &&
                                    status != CacheItem.Status.DOWNLOADED &&
                                    status != CacheItem.Status.PLAYING;
                        }
                        if (canDownload) {
                            CacheItem.Status status = audioCacheService.getStatus(item.uri);
                            if (status != CacheItem.Status.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while this item's status is DOWNLOADING.
                    String uri = item.uri;
                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.Status status = audioCacheService.getStatus(uri);
                        canStream = status != CacheItem.Status.STREAMING &&
                                status != CacheItem.Status.DOWNLOADING &&
                                status != CacheItem.Status.DOWNLOADED &&
                                status != CacheItem.Status.PLAYING;
                    }
                    if (canStream) {
                        menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Transport entries apply only to the row that is the current item of the list
                    // the service is playing.
                    boolean playingThisItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    if (playingThisItem && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playingThisItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        // Rewind appears when the playing row is past position 0, or for any other
                        // row with saved progress above 0, which GROUP_SEEK resets.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_SEEK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_SEEK, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingThisItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    // Uses the state stored on the playlist rather than asking the service. Play
                    // is offered unless this row is current and Playing; Pause also covers
                    // Preparing, and Stop anything but Stopped.
                    AudioService.PlaybackState state = playlist.state;
                    if (!playingThisItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (playingThisItem) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_SEEK, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_SEEK, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for a downloaded file.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share and Track info are added for every valid row whether or not the cache service
            // is bound.
            if (shareInListEnabled) {
                menu.add(GROUP_SHAREABLE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.track_info_dialog_title);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39100_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static NavigationHelper with the "material" key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here: with the permission now granted and a
     * request pending, the flow continues with the storage check; a denial clears the pending
     * pair. Every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermissionResult(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons send action intents to the service class through startService and need a
     * bound service. Play first installs this list in the service and plays its current index, or
     * 0 with no list. Prev and next go to the service only while it plays this list; otherwise
     * they just move the local current index and redraw the rows, so nothing starts playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int listIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.TRACK_INDEX", listIndex);
                    intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String status;
                Playlist.PlaybackOrder order = getPlaybackOrder();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    order = Playlist.PlaybackOrder.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.PlaybackOrder.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                String status;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        status = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, status);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        status = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, status);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        status = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, status);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * The item id carries the list position and the group id the action, as
     * onCreateTrackContextMenu set them. Groups 1 to 3 go through the write-settings and storage
     * permission flow before setAsRingtone, and only when their flag allows it. Handled groups
     * return true; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            handleStoragePermissionResult(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            handleStoragePermissionResult(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            handleStoragePermissionResult(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                case GROUP_SHAREABLE:
                    if (shareInListEnabled) {
                        Intent intent = null;
                        String text;
                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(listIndex);
                            if (entry != null) {
                                text = describeItem(entry);
                                if (text.length() == 0) {
                                    // Fallback share text is the store link for appStore.
                                    text = getString(R.string.listening_to, StoreLink.getUrl(this, appStore));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                text = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            text = getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            // A fresh request code per download keeps each auto-play PendingIntent
                            // separate, so several queued downloads each play their own track.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent intent = buildPlayPendingIntent(this, playlist,
                                    listIndex, track.title, requestCode);
                            if (intent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY true and the PendingIntent to fire.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithAutoplay(track.uri, false, true, intent);
                                } else {
                                    Intent serviceIntent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", track.uri);
                                    serviceIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                }
                            } else {
                                String text = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            Intent intent;
                            // Download without auto-play: a DOWNLOAD intent with AUTOPLAY false
                            // when the cache service is unbound, a direct call otherwise. Live
                            // streams and non-remote items are skipped.
                            if (audioCacheService == null) {
                                intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", track.uri);
                                intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(track.uri, false);
                            }
                        }
                    }
                    break;
                // Stream and Play both go through playTrackAt, which also resumes from the
                // progress saved in the cache service.
                case GROUP_STREAM:
                case GROUP_PLAY:
                    playTrackAt(listIndex);
                    break;
                // Pause and Stop act only when the row is the current item of the list the service
                // plays, so a menu opened on another row does nothing.
                case GROUP_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingNow = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(listIndex);
                            if (isPlayingNow) {
                                audioService.playerType = 2;
                                audioService.setReloadNeeded(true);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingNow = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(listIndex);
                            if (isPlayingNow) {
                                audioService.playerType = 2;
                                audioService.setReloadNeeded(true);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Rewind seeks the service to 0 when the row is playing, and resets the saved
                // progress to 0 so playTrackAt will not resume from it later. Rows are redrawn
                // only when something changed, and nothing happens without a bound audio service.
                case GROUP_SEEK:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            boolean isPlayingNow = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(listIndex);
                            if (isPlayingNow) {
                                audioService.playerType = 2;
                                audioService.setReloadNeeded(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null) {
                            // Without the cache service the delete goes out as a DELETE intent;
                            // the DELETED broadcast later shows a toast.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFile(track.uri);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    // Cancel needs the bound cache service; no intent fallback is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog, title and refresh state from the bundle, reads
     * AutoPlayTrack, then obtains the playlist. If the manager is not already loading, an
     * expandable list is requested from the manager service, while a fixed list is built in place
     * from four parallel resource arrays and shown at once. If the manager is loading, only the
     * refresh flags are set and the list arrives later through playlistReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39100_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // appStore is set only once. -1 means not set yet. It is later passed to
        // StoreLink.getUrl for share text.
        if (appStore == -1) {
            appStore = StoreLink.getStore(this);
        }
        boolean justConfigured = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running; the restored progress dialog
            // restarts it in onPrepareDialog.
            justConfigured = pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a deferred progress request so onCreateOptionsMenu can show it once the
            // refresh item exists.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startFromBeginning = false;
        if (!Podcast39100_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                long age = 0;
                // Age 0 is sent while a track-info dialog or lookup is being restored. Otherwise
                // the age is one day.
                if (!showingTrackInfo && !justConfigured) {
                    age = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistIfStale(age);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.sourcePath = "Podcast39100/podcast_playlist_1041072_456237_39100";
                builder.loadState = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] entryFiles = resources.getStringArray(R.array.Podcast39100_track_files);
                String[] entryTitles = resources.getStringArray(R.array.Podcast39100_track_titles);
                String[] entryDescriptions = resources.getStringArray(R.array.Podcast39100_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Podcast39100_track_types);
                builder.items = null;
                builder.loadState = Playlist.Builder.State.LOADING;
                boolean cancelled = false;
                // The four arrays must all exist and have equal length; otherwise builder.items
                // stays null.
                if (entryFiles != null && entryTitles != null && entryDescriptions != null && trackTypes != null) {
                    if (entryFiles.length == entryTitles.length &&
                            entryFiles.length == entryDescriptions.length &&
                            entryFiles.length == trackTypes.length) {
                        builder.items = new ArrayList<>(entryFiles.length);
                        for (int trackNum = 0; trackNum < entryFiles.length; trackNum++) {
                            if (builder.loadState == Playlist.Builder.State.CANCELLED) {
                                cancelled = true;
                                break;
                            }
                            String entryFile = entryFiles[trackNum];
                            // valueOf throws IllegalArgumentException when a track type string is
                            // not an AudioItem.Type name.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[trackNum]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = entryFile;
                            itemBuilder.title = entryTitles[trackNum];
                            itemBuilder.description = entryDescriptions[trackNum];
                            itemBuilder.type = trackType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                }

                if (!cancelled) {
                    // The timestamp and LOADED state mark the list as built now.
                    builder.timestamp = System.currentTimeMillis();
                    builder.loadState = Playlist.Builder.State.LOADED;
                }
                builder.updateMode = Playlist.UpdateMode.MANUAL;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClass = "com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during loading, the refresh action follows whether the list is
            // expandable; after recreation the restored flags already hold.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running shows its progress again.
            if (Podcast39100_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The details dialog inflates the info layout and clears
     * showingTrackInfo on OK or cancel. The progress dialog cancels the running loader on back and
     * removes itself, so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_DETAILS:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
                );
                result = builder.create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Share is pinned to the toolbar or removed. Refresh is kept only when needRefreshAction is
     * set, and a deferred progress request is replayed once refreshMenuItem exists. It ends in the
     * base class's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any running track-info loader and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items and otherwise falls through to the superclass.
     * goto_current_track always returns true and shows a toast when this list has no current track
     * in the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.PlaybackOrder order = item.getItemId() == R.id.shuffle_mode_on ?
                        Playlist.PlaybackOrder.SHUFFLE : Playlist.PlaybackOrder.SEQUENTIAL;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentlyPlayingTrack = playlist.getCurrentIndex();
                    if (isPlayingList && currentlyPlayingTrack != -1) {
                        Intent intent = new Intent(this, Podcast39100_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentlyPlayingTrack);
                        Podcast39100_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                    }
                }
                if (!result) {
                    String text = getString(R.string.no_current_track);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.share:
                result = true;
                String text = "";
                // Share text prefers the service's now-playing text plus the playing uri while the
                // service is active, then a description of this list's current item, and finally a
                // store link.
                if (audioService != null && audioService.isActive()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentlyPlayingTrack = audioService.getCurrentItem();
                    if (currentlyPlayingTrack != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentlyPlayingTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    text = describeItem(currentTrack);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StoreLink.getUrl(this, appStore));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.refresh:
                result = true;
                // The scroll position is saved first so the refreshed list can scroll back to it.
                saveListPosition();
                startPlaylistExpansion();
                break;
            case R.id.preferences:
                result = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause and clears retainingConfig, which a configuration
     * change sets again after this point.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the details dialog it copies the track-info fields into the views, showing each optional
     * section (heading, divider line, text) only when its string is non-empty. For the progress
     * dialog it starts the loader for pendingTrackItem: live streams skip the lookup when
     * hasChangedHtml is false, asset items are opened from the app's assets, and other items use
     * the remote metadata loader. With no pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_DETAILS) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View labelView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
                            @Override
                            public void onResult(TrackInfoLoader task, final AudioItem item,
                                                 String html, TrackMetadata metadata) {
                                // Compared by reference with the empty sentinel, as in
                                // populateTrackInfo; any other result opens the details.
                                if (metadata != TrackMetadata.empty()) {
                                    showTrackInfo(item, metadata);
                                } else {
                                    // The failing value is remembered so hasChangedHtml can skip
                                    // another fetch for the same live stream.
                                    lastBadHtml = html;
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             String message = getString(R.string.track_info_error, item.title);
                                                             Toast.makeText(Podcast39100.this,
                                                                     message, Toast.LENGTH_LONG).show();
                                                             removeDialog(DIALOG_GET_TRACK_INFO);
                                                         }
                                                     }
                                        );
                                    }
                                }
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(item, callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Skipping the fetch still opens the details, built from the item's own
                        // title and description only.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
                        @Override
                        public void onResult(TrackInfoLoader task, final AudioItem item,
                                             String html, TrackMetadata metadata) {
                            if (metadata != TrackMetadata.empty()) {
                                showTrackInfo(item, metadata);
                            } else {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         String message = getString(R.string.track_info_error, item.title);
                                                         Toast.makeText(Podcast39100.this,
                                                                 message, Toast.LENGTH_LONG).show();
                                                         removeDialog(DIALOG_GET_TRACK_INFO);
                                                     }
                                                 }
                                    );
                                }
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(item, callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String audioFolder = playlist.audioFolder;
                            // Assets in a folder are addressed as audioFolder/uri; a null or empty
                            // folder means the assets root. openFd throws IOException when the
                            // asset is missing or stored compressed, which lands in the catch
                            // below.
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        String message = getString(R.string.track_info_error, item.title);
                                        Toast.makeText(Podcast39100.this,
                                                message, Toast.LENGTH_LONG).show();
                                    }
                                }
                                );
                            }
                        }
                    } else {
                        String trackUri = item.uri;
                        ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(item, callback);
                        trackInfoTask = task;
                        task.execute(trackUri);
                    }
                }
            } else if (handler != null) {
                // With nothing pending, for example a lookup that ended before recreation, the
                // restored progress dialog is removed on the next pass of the main loop.
                handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     pendingTrackItem = null;
                                     removeDialog(DIALOG_GET_TRACK_INFO);
                                 }
                             }
                );
            }
        }
    }

    /**
     * goto_current_track is visible only while the service plays this list and it has a current
     * index; supportInvalidateOptionsMenu after a service connection or playlist load re-runs this
     * check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean goToVisible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentlyPlayingTrack = playlist.getCurrentIndex();
                if (isPlayingList && currentlyPlayingTrack != -1) {
                    goToVisible = true;
                }
            }
            gotoCurrent.setVisible(goToVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from handleStoragePermissionResult; a grant applies
     * pendingTrackIndex with the matching type. An empty grantResults, as when the request is
     * interrupted, counts as a denial. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, coming back to the screen re-checks the manager's last status:
     * EXPANDED re-runs expansion, SAVED reloads the file with a one-day age limit, and any other
     * status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onRestart();
            LoadStatus result = Podcast39100_PlaylistManager.readStatus(this);
            if (result == LoadStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (result == LoadStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves everything onCreate reads back. The scroll offset is written only while the details
     * dialog is showing; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, and starts and binds the cache service, each only when no bind is
     * pending or active; starting the cache service keeps it running after onStop unbinds. When
     * the cache service is already bound its files are reloaded instead. The four receivers are
     * registered only when their fields are null, so repeated starts do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioServiceBound && !audioServiceStarted) {
            this.audioServiceStarted = true;
            Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarted) {
            this.cacheServiceStarted = true;
            Intent intent = new Intent("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                // The general cache file is loaded first and the list's own file merged into it,
                // the same order the connection callback uses.
                audioCacheService.loadCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39100_cache.dat");
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast39100.AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast39100.AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast39100.SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast39100.PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * pass, unbinds both services, detaches the adapter's track source, saves the cache if
     * changed, unregisters all receivers and drops cached views. hideRefreshProgress also clears
     * any deferred progress request.
     */
    @Override
    public void onStop() { // Stop Activity
        super.onStop();
        if (this.playlistExpandable && !Podcast39100_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The adapter stops reading from the cache service before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setTrackSource(null);
        }
        // Runs before audioCacheService is nulled below, because it needs the live reference.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        // A swatch value of -1 keeps the previous toolbar color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code for the write-settings screen; it stays apart from the codes 1 to 3 used for
     * runtime permission requests.
     */
    private final static int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on them together with the literal
     * cases 1 to 3, so they must differ from those and from each other.
     */
    private final static int GROUP_SHAREABLE = 4;
    private final static int GROUP_TRACK_INFO = 6;
    private final static int GROUP_DOWNLOAD_PLAY = 11;
    private final static int GROUP_DOWNLOAD_ONLY = 12;
    private final static int GROUP_CANCEL_DOWNLOAD = 13;
    private final static int GROUP_STREAM = 14;
    private final static int GROUP_PLAY = 15;
    private final static int GROUP_PAUSE = 16;
    private final static int GROUP_STOP = 17;
    private final static int GROUP_SEEK = 18;
    private final static int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs shown through showDialog and removeDialog.
     */
    private final static int DIALOG_TRACK_DETAILS = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;


    /**
     * Keys in this activity's private preferences, written by saveListPosition; PREF_LIST_INDEX is
     * read back by restoreScrollPosition.
     */
    private final static String PREF_LIST_INDEX = "listIndex";
    private final static String PREF_STATE = "playerState";
    private final static String PREF_TRACK_INDEX = "currentTrack";

    /**
     * Each run sets the time view to the state held in blinkVisible and then flips it, so
     * successive runs alternate visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Updates the seek bar and time text from the service position and reposts itself one second
     * later while the service is playing; a position of -1 shows 0:00. It stops once playback is
     * not playing, and does nothing without a service or seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, reconciles the playlist with the service: an empty service list receives this
     * list, and when the service already holds the same playlist the activity adopts the service's
     * instance so both see one current index and state. It then starts a cache status pass,
     * honours a pending auto-play or start-from-beginning request, and rebuilds the options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setReloadNeeded(true);
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // After this the activity and the service work on one instance, so an
                        // index change by either side is seen by both.
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setReloadNeeded(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                startCacheStatusTask();
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference, which lets
            // playTrackAt bind again.
            audioServiceBound = false;
        }
    };

    /**
     * Loads the general and list cache files, flags the audio service for reload when it is
     * playing this list, gives the adapter the cache as track source and starts a status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39100_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (playingSamePlaylist) {
                    audioService.setReloadNeeded(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setTrackSource(audioCacheService);
            }
            startCacheStatusTask();
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter stops reading from the lost cache service; audioCacheService itself is
            // cleared only in onStop.
            cacheServiceBound = false;
            playlistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setTrackSource(null);
            }
        }
    };

    /**
     * Background pass that brings the cache service's records in line with the files on storage
     * and with what the audio service is doing, returning whether any record changed.
     * onPostExecute redraws the list only when something changed and the task was not cancelled.
     * The loops check isCancelled on every step, so a cancel from onStop ends a long pass early.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // onStop and onDestroy null the fields on the main thread while this pass runs, so it
            // works on the services as they were when it began.
            final AudioCacheService audioCacheService = Podcast39100.this.audioCacheService;
            final AudioService audioService = Podcast39100.this.audioService;

            if (playlist != null && audioCacheService != null) {
                // Read-only media also counts here, since the pass only checks whether files
                // exist.
                boolean mounted = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mounted = true;
                }
                // Queued items are downloaded only when ConnectionUtils.isDownloadAllowed returns
                // true.
                final boolean allowMobile = ConnectionUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so isSameItem below
                    // is false for every item.
                    AudioItem currentTrack = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount &&
                            !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String from = item.uri;
                            boolean playing = item.isSameItem(currentTrack);
                            if (audioCacheService.containsItem(from)) {
                                CacheItem cacheItem = audioCacheService.getItem(from);
                                // A record marked in cache whose file is gone, or whose storage is
                                // not mounted, is marked as not in cache.
                                if (cacheItem.inCache) {
                                    boolean exists = false;
                                    if (mounted &&
                                            isCacheFileExisting(audioCacheService, from)) {
                                        exists = true;
                                    }
                                    if (!exists) {
                                        audioCacheService.updateEntry(from, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record not marked in cache is repaired: marked
                                    // in cache if the file exists, otherwise reset to NONE. Either
                                    // way counts as a change.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = false;
                                        if (mounted &&
                                                isCacheFileExisting(audioCacheService, from)) {
                                            exists = true;
                                        }
                                        if (exists) {
                                            audioCacheService.updateEntry(from, true);
                                        } else {
                                            audioCacheService.setStatus(from, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                // Queued remote, non-live items are handed to download when
                                // allowed.
                                if (allowMobile && cacheItemStatus == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheItemStatus == CacheItem.Status.PLAYING ||
                                        cacheItemStatus == CacheItem.Status.STREAMING) {
                                    if (!playingThisList || !playing) {
                                        audioCacheService.setStatus(from, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record is set to STREAMING, PLAYING or PAUSED
                            // from the service; other service states leave it as it is.
                            if (playingThisList) {
                                if (playing) {
                                    if (audioService.isPlaying()) {
                                        CacheItem.Status status;
                                        if (audioService.isStreaming()) {
                                            status = CacheItem.Status.STREAMING;
                                        } else {
                                            status = CacheItem.Status.PLAYING;
                                        }
                                        audioCacheService.setStatus(from, status);
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        CacheItem.Status status = CacheItem.Status.PAUSED;
                                        audioCacheService.setStatus(from, status);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount &&
                            !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String from = item.uri;
                            if (audioCacheService.containsItem(from)) {
                                CacheItem cacheItem = audioCacheService.getItem(from);
                                if (cacheItem.inCache) {
                                    boolean exists = false;
                                    if (mounted &&
                                            isCacheFileExisting(audioCacheService, from)) {
                                        exists = true;
                                    }
                                    if (!exists) {
                                        audioCacheService.updateEntry(from, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = false;
                                        if (mounted &&
                                                isCacheFileExisting(audioCacheService, from)) {
                                            exists = true;
                                        }
                                        if (exists) {
                                            audioCacheService.updateEntry(from, true);
                                        } else {
                                            audioCacheService.setStatus(from, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object booleanResult) {
            // doInBackground always returns a Boolean, so the cast and unboxing cannot fail.
            Boolean changedResult = (Boolean) booleanResult;
            if (!this.isCancelled()) {
                if (changedResult && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both replace playlist with the manager's
     * current one, force repeat off and sequential order, sync it into the service and refresh the
     * list; LOADED also saves it back. NOT_LOADED starts a fresh expansion, and ERROR only hides
     * progress for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. Since && binds tighter
                // than ||, the condition reads: no service, or a service list that is a different
                // playlist. A bound service with no list therefore counts as playing this list.
                boolean appIsNowPlayingList = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    appIsNowPlayingList = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaybackOrder order = getPlaybackOrder();
                Playlist savedPlaylist = Podcast39100_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;

                    syncPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // When the service was playing this list, the fresh instance replaces the
                    // service's list.
                    if (appIsNowPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean appIsNowPlayingList = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    appIsNowPlayingList = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaybackOrder order = getPlaybackOrder();
                Playlist newPlaylist = Podcast39100_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = mode;
                    playlist.playbackOrder = order;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (appIsNowPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.Podcast39100.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // LoadStatus constant. Only ERROR_EXPANDING changes the UI.
                    LoadStatus st = LoadStatus.valueOf(status);
                    switch (st) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache broadcasts: STATUS_CHANGE redraws the rows, DELETED shows a toast when the
     * uri belongs to this list, LOADED for either cache file starts a status pass and redraws, and
     * ERROR shows its message when non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(from);
                    }
                }
                return;
            }
            if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI");
                if (from != null && from.length() > 0 && playlist != null) {
                    if (playlist.indexOf(from) != -1) {
                        String text = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast39100.this, text, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                return;
            }
            if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast39100_cache.dat")) {
                        startCacheStatusTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }
            if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            if ("com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast39100.this, error, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }

    }

    /**
     * Ignores every broadcast unless the service is playing this list. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and time text (0 when the extra is missing), and
     * ERROR puts the message in the title, where statusText keeps it across recreation.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeStr = FormatUtils.formatTime(position);
                    setTimeText(timeStr);
                }
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.MelroLio.TonyRobbinsMotivationalApp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
