package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The episode list and the episode screen, started as Android starts them, with the app's real
 * services hosted by ServiceHost and the episodes served from 127.0.0.1 through a playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39100Test {

    private static final String PLAYLIST_FILE = "Podcast39100_playlist.json";
    private static final String[] NAMES = {"One", "Two"};
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private HttpServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/icy.mp3")) {
                // 16 bytes of audio, then a metadata block of 2 x 16 bytes.
                exchange.getResponseHeaders().set("icy-br", "128");
                exchange.getResponseHeaders().set("icy-metaint", "16");
                answer(exchange, 200, ("0123456789abcdef\u0002" + String.format("%-32s", "StreamTitle='Live song';")).getBytes("UTF-8"));
            } else if (path.equals("/slow.mp3")) {
                // Declares 10 MB and sends 1000 bytes every 20 ms, until the client goes away.
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 10000000);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 500; i++) {
                        out.write(AUDIO, 0, 1000);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    // the download was cancelled
                }
            } else {
                answer(exchange, path.equals("/missing.mp3") ? 404 : 200, AUDIO);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // As on a device: storage is mounted, and MediaPlayer takes every address and file as
        // 10 s of audio.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // The app's static state outlives a test.
        Podcast39100_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast39100_cache.dat", null);
        host = new ServiceHost(AudioService.class, AudioCacheService.class, Podcast39100_PlaylistManager.class,
                FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        // Stopped screens unregister their receivers from the LocalBroadcastManager, which outlives a test.
        for (int i = opened.size() - 1; i >= 0; i--)
            opened.get(i).pause().stop().destroy();
        host.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Writes the list's playlist file, saved now, with episodes One and Two at the given paths of
     * the local server.
     */
    private void writePlaylist(String... paths) throws IOException {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            items.append(i > 0 ? "," : "").append("{\"uri\":\"").append(url(paths[i])).append("\",\"title\":\"")
                    .append(NAMES[i]).append("\",\"description\":\"About ").append(NAMES[i])
                    .append("\",\"pubDate\":\"2024-01-15\",\"type\":\"REMOTE_FILE\"}");
        }
        String json = "{\"id\":\"Podcast39100/podcast_playlist_1041072_456237_39100\",\"timestamp\":"
                + System.currentTimeMillis() + ",\"items\":[" + items + "]}";
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), PLAYLIST_FILE))) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RecyclerView list(Podcast39100 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static int rows(Podcast39100 activity) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private static View row(Podcast39100 activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private Podcast39100 openList(int rows) throws InterruptedException {
        ActivityController<Podcast39100> controller = Robolectric.buildActivity(Podcast39100.class).setup();
        opened.add(controller);
        Podcast39100 activity = controller.get();
        host.await(() -> rows(activity) == rows);
        return activity;
    }

    /**
     * Taps the row, and opens the episode screen with the intent that the tap started.
     */
    private Podcast39100_Episode openEpisode(Podcast39100 list, int position) {
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39100_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast39100_Episode> controller =
                Robolectric.buildActivity(Podcast39100_Episode.class, intent).setup();
        opened.add(controller);
        host.drain();
        return controller.get();
    }

    /**
     * Long-presses the row, as a user opens its context menu, and picks the item with this title;
     * false when the menu has no such item.
     */
    private static boolean pick(Podcast39100 activity, int position, int titleId) {
        row(activity, position).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (activity.getString(titleId).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                return true;
            }
        }
        dialog.dismiss();
        return false;
    }

    @Test
    public void listShowsTheSavedPlaylistAndRefreshExpandsTheResourceEpisodes() throws Exception {
        writePlaylist("/1.mp3", "/2.mp3");
        Podcast39100 activity = openList(2);
        assertEquals("One", text(row(activity, 0), R.id.item_title));
        assertEquals("Two", text(row(activity, 1), R.id.item_title));

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> rows(activity) == 3 && Podcast39100_PlaylistManager.readStatus(activity) == LoadStatus.SAVED);
        assertFalse(refresh.isActionViewExpanded());
        String[] titles = app.getResources().getStringArray(R.array.Podcast39100_track_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(activity, i), R.id.item_title));
        }
    }

    @Test
    public void tapOpensTheEpisodeScreenWithItsDetailsAndSavedPosition() throws Exception {
        writePlaylist("/1.mp3", "/2.mp3");
        // A position saved while the cache service ran with the list's cache file.
        AudioCacheService cache = host.get(AudioCacheService.class);
        cache.loadCache("audio_cache.dat");
        cache.setProgress(url("/2.mp3"), 5000);
        Podcast39100 activity = openList(2);
        assertEquals("0:05", text(row(activity, 1), R.id.item_position));

        Podcast39100_Episode episode = openEpisode(activity, 1);
        assertEquals("Two", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2024"));
        assertEquals("About Two", text(episode, R.id.description_text));
        assertEquals("0:05", text(episode, R.id.time_current));
    }

    @Test
    public void playOnTheEpisodeScreenPlaysThroughAudioServiceAndTheScreenFollowsItsState() throws Exception {
        writePlaylist("/1.mp3", "/2.mp3");
        Podcast39100_Episode episode = openEpisode(openList(2), 1);
        AudioService service = host.get(AudioService.class);

        episode.findViewById(R.id.play).performClick();
        host.drain();
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        play(3100);
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(app.getString(R.string.cache_status_playing), text(episode, R.id.status_text));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);

        episode.findViewById(R.id.pause).performClick();
        host.drain();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(app.getString(R.string.cache_status_paused), text(episode, R.id.status_text));

        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        host.drain();
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        host.drain();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aLiveStreamPlaysFromTheEpisodeScreenWhileTheCacheServiceIsNotConnected() throws Exception {
        writePlaylist("/icy.mp3");
        File file = new File(app.getFilesDir(), PLAYLIST_FILE);
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8")
                .replace("REMOTE_FILE", "LIVE_STREAM").getBytes("UTF-8"));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Podcast39100_Episode episode = openEpisode(openList(1), 0);

        episode.findViewById(R.id.play).performClick();
        host.drain();
        assertEquals(AudioService.PlaybackState.Preparing, host.get(AudioService.class).getPlaybackState());
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsOwnPositionAndOffersDelete() throws Exception {
        writePlaylist("/1.mp3", "/2.mp3");
        Podcast39100 list = openList(2);
        assertTrue(pick(list, 0, R.string.audio_context_menu_stream));
        host.drain();
        play(3100);
        assertTrue(host.get(AudioService.class).getPosition() >= 2000);

        Podcast39100_Episode episode = openEpisode(list, 1);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        host.await(() -> app.getString(R.string.cache_status_downloaded).equals(text(episode, R.id.status_text)));
        // No position was ever stored for it.
        assertEquals(-1, host.get(AudioCacheService.class).getProgress(url("/2.mp3")));
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void inDownloadAndPlayModePlayDownloadsTheEpisodeThenPlaysTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        writePlaylist("/1.mp3", "/2.mp3");
        Podcast39100_Episode episode = openEpisode(openList(2), 1);
        AudioService service = host.get(AudioService.class);

        episode.findViewById(R.id.play).performClick();
        host.await(() -> service.trackIndex == 1);
        play(200);
        assertTrue(service.isPlaying());
        assertTrue(service.isCached());
        assertTrue(host.get(AudioCacheService.class).isDownloaded(url("/2.mp3")));
    }

    @Test
    public void contextMenuDownloadsPlaysPausesStopsDeletesAndSharesAnEpisode() throws Exception {
        writePlaylist("/1.mp3", "/2.mp3");
        Podcast39100 activity = openList(2);
        AudioCacheService cache = host.get(AudioCacheService.class);
        AudioService service = host.get(AudioService.class);

        assertTrue(pick(activity, 0, R.string.audio_context_menu_download));
        host.await(() -> app.getString(R.string.cache_status_downloaded).equals(text(row(activity, 0), R.id.item_status)));
        String path = cache.getFilePath(url("/1.mp3"));
        assertEquals(AUDIO.length, new File(path).length());
        assertFalse(pick(activity, 0, R.string.audio_context_menu_download));

        assertTrue(pick(activity, 0, R.string.audio_context_menu_play));
        host.drain();
        play(200);
        assertTrue(service.isPlaying());
        assertTrue(service.isCached());
        assertTrue(pick(activity, 0, R.string.audio_context_menu_pause));
        host.drain();
        assertTrue(service.isPaused());
        assertTrue(pick(activity, 0, R.string.audio_context_menu_stop));
        host.drain();
        assertTrue(service.isStopped());

        assertTrue(pick(activity, 0, R.string.audio_context_menu_delete));
        host.await(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(path).exists());

        assertTrue(pick(activity, 1, R.string.audio_context_menu_stream));
        host.drain();
        play(1200);
        assertTrue(service.isStreaming());
        assertEquals(1, service.trackIndex);
        assertTrue(pick(activity, 1, R.string.audio_context_menu_rewind));
        host.drain();
        assertTrue(service.getPosition() < 1000);

        assertTrue(pick(activity, 1, R.string.audio_context_menu_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Two (Jan 15, 2024) " + url("/2.mp3")),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuDownloadAndPlayPlaysTheDownloadedFile() throws Exception {
        writePlaylist("/1.mp3", "/2.mp3");
        Podcast39100 activity = openList(2);
        AudioCacheService cache = host.get(AudioCacheService.class);
        AudioService service = host.get(AudioService.class);

        assertTrue(pick(activity, 1, R.string.audio_context_menu_download_and_play));
        host.await(() -> cache.isDownloaded(url("/2.mp3")));
        host.await(() -> service.trackIndex == 1);
        play(200);
        assertTrue(service.isPlaying());
        assertTrue(service.isCached());
    }

    @Test
    public void contextMenuShowsTheTrackInfoDialogWithTheLoadedDetails() throws Exception {
        writePlaylist("/icy.mp3");
        Podcast39100 activity = openList(1);

        assertTrue(pick(activity, 0, R.string.track_info_dialog_title));
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("One\n\nLive song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("About One", text(dialog, R.id.description_text));
    }

    @Test
    public void episodeAndListMenusCancelDownloadsAndTheEpisodeMenuDeletesSharesAndGoesToTheCurrentTrack() throws Exception {
        writePlaylist("/slow.mp3", "/2.mp3");
        Podcast39100 list = openList(2);
        AudioCacheService cache = host.get(AudioCacheService.class);
        Podcast39100_Episode first = openEpisode(list, 0);
        assertTrue(shadowOf(first).clickMenuItem(R.id.download));
        host.await(() -> cache.getStatus(url("/slow.mp3")) == CacheItem.Status.DOWNLOADING);
        assertTrue(shadowOf(first).clickMenuItem(R.id.cancel_download));
        host.await(() -> app.getString(R.string.cache_status_cancelled).equals(text(first, R.id.status_text)));
        assertTrue(pick(list, 0, R.string.audio_context_menu_download));
        host.await(() -> cache.getStatus(url("/slow.mp3")) == CacheItem.Status.DOWNLOADING);
        assertTrue(pick(list, 0, R.string.audio_context_menu_cancel_download));
        host.await(() -> app.getString(R.string.cache_status_cancelled).equals(text(row(list, 0), R.id.item_status)));

        Podcast39100_Episode episode = openEpisode(list, 1);
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        host.await(() -> app.getString(R.string.cache_status_downloaded).equals(text(episode, R.id.status_text)));
        String path = cache.getFilePath(url("/2.mp3"));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
        host.await(() -> app.getString(R.string.status_deleted).equals(text(episode, R.id.status_text)));
        assertFalse(new File(path).exists());

        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, "Two (Jan 15, 2024) " + url("/2.mp3")),
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        assertTrue(pick(list, 0, R.string.audio_context_menu_stream));
        host.drain();
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("One", text(episode, R.id.title_text));
        assertEquals("1 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void listControlsPlayPauseStepAndStopAndTheRepeatItemsStoreTheMode() throws Exception {
        writePlaylist("/1.mp3", "/2.mp3");
        Podcast39100 activity = openList(2);
        AudioService service = host.get(AudioService.class);

        activity.findViewById(R.id.play).performClick();
        host.drain();
        play(200);
        assertTrue(service.isPlaying());
        assertEquals(0, service.trackIndex);
        host.await(() -> row(activity, 0).findViewById(R.id.item_state).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.next).performClick();
        host.drain();
        assertEquals(1, service.trackIndex);
        activity.findViewById(R.id.prev).performClick();
        host.drain();
        assertEquals(0, service.trackIndex);
        play(200);
        activity.findViewById(R.id.pause).performClick();
        host.drain();
        assertTrue(service.isPaused());
        activity.findViewById(R.id.stop).performClick();
        host.drain();
        assertTrue(service.isStopped());

        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", app.getSharedPreferences(
                "com.MelroLio.TonyRobbinsMotivationalApp.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", app.getSharedPreferences(
                "com.MelroLio.TonyRobbinsMotivationalApp.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void aMissingPlaylistFileIsExpandedFromTheResourcesAndSaved() throws Exception {
        Podcast39100 activity = openList(3);
        host.await(() -> Podcast39100_PlaylistManager.readStatus(activity) == LoadStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), PLAYLIST_FILE).exists());
        assertEquals(app.getResources().getStringArray(R.array.Podcast39100_track_titles)[0],
                text(row(activity, 0), R.id.item_title));
    }

    @Test
    public void anEmptyPlaylistShowsNoRowsAndTheControlsPlayNothing() throws Exception {
        writePlaylist();
        Podcast39100 activity = openList(0);
        host.await(() -> host.get(AudioService.class).getPlaylist() != null);
        for (int id : new int[]{R.id.play, R.id.next, R.id.prev}) {
            activity.findViewById(id).performClick();
            host.drain();
        }
        assertTrue(host.get(AudioService.class).isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadShowsItsErrorInTheListAndOnTheEpisodeScreen() throws Exception {
        writePlaylist("/missing.mp3");
        Podcast39100 list = openList(1);
        AudioCacheService cache = host.get(AudioCacheService.class);
        Podcast39100_Episode episode = openEpisode(list, 0);

        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        host.await(() -> ShadowToast.getTextOfLatestToast() != null
                && app.getString(R.string.cache_status_error).equals(text(row(list, 0), R.id.item_status)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(url("/missing.mp3")));
        assertEquals(app.getString(R.string.error_message, ShadowToast.getTextOfLatestToast()),
                text(episode, R.id.status_text));
        assertFalse(cache.isDownloaded(url("/missing.mp3")));
    }
}
