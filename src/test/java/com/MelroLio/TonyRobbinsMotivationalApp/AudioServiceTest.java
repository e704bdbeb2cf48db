/*
 * Drives AudioService the way the system would, by starting it with intents and draining the
 * ServiceHost, while Robolectric's ShadowMediaPlayer plays registered media info in place of real
 * streams. Playback time passes only when the main looper's clock is advanced, so each prepared,
 * paused or completed state comes from a set number of milliseconds. STATE_CHANGED,
 * POSITION_CHANGED and TRACK_CHANGED broadcasts are collected for the assertions. tearDown clears
 * the manager's static current playlist and the cache map for audio_cache.dat, since both outlive
 * a single test.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.MelroLio.TonyRobbinsMotivationalApp.";
    /**
     * Port 1 addresses are only keys for the shadow player's media info.
     */
    private static final String[] URIS = {"http://127.0.0.1:1/1.mp3", "http://127.0.0.1:1/2.mp3"};
    /**
     * Times in milliseconds: each track lasts 10 s and takes 100 ms to prepare.
     */
    private static final int DURATION = 10000;
    private static final int PREPARATION = 100;

    private final Application context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        }
        // AudioService is started on its own, so the test holds the instance it drives.
        host = new ServiceHost(AudioCacheService.class, Podcast39100_PlaylistManager.class);
        service = host.start(AudioService.class);
        broadcasts = host.listen(PKG + "broadcast.STATE_CHANGED", PKG + "broadcast.POSITION_CHANGED",
                PKG + "broadcast.TRACK_CHANGED");
    }

    @After
    public void tearDown() {
        host.destroy();
        Podcast39100_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private static Playlist playlist() {
        // Two remote tracks titled One and Two, with empty descriptions.
        return new Playlist.Expander("Podcast39100/podcast_playlist", "Podcast").setTracks(URIS,
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"REMOTE_FILE", "REMOTE_FILE"}).build();
    }

    private Intent intent(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        // The service repeats this value in its STATE_CHANGED broadcast.
        intent.putExtra(PKG + "extra.PLAYER_TYPE", 2);
        return intent;
    }

    private void send(Intent intent) {
        context.startService(intent);
        // Draining after startService lets the command take effect before the test checks state.
        host.drain();
    }

    private static void play(long millis) {
        // Advancing the main looper's clock runs the shadow player's callbacks due in that span;
        // PREPARATION + 3000 is 100 ms of preparation and then about 3000 ms of playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String broadcast) {
        return ServiceHost.last(broadcasts, broadcast);
    }

    @Test
    public void playsPausesAndStopsATrack() {
        service.setPlaylist(playlist());
        send(intent(service.getPlayAction(), 1));
        // No time has passed since PLAY, so the player has not finished preparing.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        play(PREPARATION + 3000);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().state);
        assertEquals("Two", service.getNowPlayingText());
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(PKG + "extra.STATE"));
        assertEquals(2, state.getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        assertEquals(URIS[1], ((AudioItem) state.getParcelableExtra(PKG + "extra.CURRENT_ITEM")).uri);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));

        send(new Intent(service.getPauseAction(), null, context, AudioService.class));
        assertTrue(service.isPaused());
        Intent position = last("POSITION_CHANGED");
        assertEquals(URIS[1], position.getStringExtra(PKG + "extra.FILE"));
        int paused = position.getIntExtra(PKG + "extra.SEEK_POSITION", 0);
        // Following the 3100 ms step above, at least 3000 ms have been played.
        assertTrue(paused >= 3000);

        // PLAY of the paused track goes on from where it was.
        send(intent(service.getPlayAction(), 1));
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= paused);

        send(new Intent(service.getStopAction(), null, context, AudioService.class));
        assertTrue(service.isStopped());
        // After a stop the position reads -1 and the title falls back to the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aTrackPausedWhilePreparingStaysPausedUntilPlay() {
        service.setPlaylist(playlist());
        send(intent(service.getPlayAction(), 0));
        send(new Intent(service.getPauseAction(), null, context, AudioService.class));
        // 1100 ms is enough for preparation to complete, yet the earlier PAUSE keeps the track
        // from starting.
        play(PREPARATION + 1000);
        assertTrue(service.isPaused());
        assertTrue(service.isReady());

        send(intent(service.getPlayAction(), 0));
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsADownloadedTrackFromItsFileAndStreamsTheOthers() {
        AudioCacheService cache = host.get(AudioCacheService.class);
        cache.loadCache("audio_cache.dat");
        // No file is written; the shadow player needs only media info registered for the path.
        String path = new File(context.getFilesDir(), "2.mp3").getPath();
        AudioCacheService.getCacheMap("audio_cache.dat").setPath(URIS[1], path);
        // Marks the record for the second track as downloaded, so playing it uses the file path.
        cache.updateEntry(URIS[1], true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        service.setPlaylist(playlist());

        send(intent(service.getPlayAction(), 1));
        play(PREPARATION);
        assertTrue(service.isPlaying());
        assertTrue(service.isCached());
        assertFalse(service.isStreaming());

        // The first track has no cache record, so it is streamed.
        send(new Intent(service.getPreviousAction(), null, context, AudioService.class));
        play(PREPARATION);
        assertEquals(0, service.trackIndex);
        assertFalse(service.isCached());
        assertTrue(service.isStreaming());
    }

    @Test
    public void movesOnAtATracksEndByTheRepeatMode() {
        Playlist playlist = playlist();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(playlist);
        send(intent(service.getPlayAction(), 1));
        play(PREPARATION);
        broadcasts.clear();

        // DURATION + PREPARATION is 10100 ms, one full play plus a restart; ONE_TRACK replays
        // index 1 without a TRACK_CHANGED, since the list was cleared above.
        play(DURATION + PREPARATION);
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
        assertEquals(null, last("TRACK_CHANGED"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(DURATION + PREPARATION);
        // ALL_TRACKS wraps from the last track, index 1, back to index 0.
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(DURATION + PREPARATION);
        assertEquals(1, service.trackIndex);
        // With OFF the end of the last track stops playback, and the index stays at 1.
        play(DURATION + PREPARATION);
        assertTrue(service.isStopped());
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void playsATrackWaitingForItsPlaylistOnceTheManagerHasExpandedIt() throws InterruptedException {
        String[] files = context.getResources().getStringArray(R.array.Podcast39100_track_files);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1]), new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.sourcePath = "Podcast39100/podcast_playlist";
        // Has a source path but no tracks, so PLAY naming its id must wait for the expansion.
        Playlist base = builder.build();
        Podcast39100_PlaylistManager.setCurrentPlaylist(base);
        Intent play = intent(service.getPlayAction(), 1);
        play.putExtra(PKG + "extra.PLAYLIST_ID", base.id);
        send(play);

        String extra = PKG + "PlaylistManager.extra.";
        // The EXPAND request carries the resource ids of the track files, titles, descriptions and
        // types.
        context.startService(new Intent(Podcast39100_PlaylistManager.getPrefix() + "action.EXPAND", null, context,
                Podcast39100_PlaylistManager.class).putExtra(extra + "FILES_RES_ID", R.array.Podcast39100_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Podcast39100_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast39100_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast39100_track_types));
        // The track becomes active only once the manager has filled in the playlist.
        host.await(() -> service.isActive());
        assertEquals(files[1], service.getCurrentItem().uri);
    }

    @Test
    public void playsATrackOfAPlaylistItDoesNotHoldOnceTheManagerHasLoadedIt() throws InterruptedException {
        Podcast39100_PlaylistManager.setCurrentPlaylist(playlist());
        context.startService(new Intent(Podcast39100_PlaylistManager.getPrefix() + "action.SAVE", null, context,
                Podcast39100_PlaylistManager.class).putExtra(PKG + "PlaylistManager.extra.FILENAME", "saved.json"));
        host.await(() -> Podcast39100_PlaylistManager.readStatus(context) == LoadStatus.SAVED);
        // Clearing the current playlist leaves the saved file as the only copy the service can
        // load.
        Podcast39100_PlaylistManager.setCurrentPlaylist(null);

        // As the download-and-play intent carries it.
        Intent play = intent(service.getPlayAction(), 1);
        play.putExtra(PKG + "extra.PLAYLIST_ID", playlist().id);
        // IdGenerator.nextId gives each pending intent its own request code.
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(),
                Podcast39100_PlaylistManager.createLoadIntent(context, "saved.json"), PendingIntent.FLAG_IMMUTABLE));
        context.startService(play);
        host.await(() -> service.isActive());
        play(PREPARATION);

        assertTrue(service.isPlaying());
        // A freshly built playlist() is compared with isSamePlaylist because it is a different
        // object.
        assertTrue(service.getPlaylist().isSamePlaylist(playlist()));
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }
}
