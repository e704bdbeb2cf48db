package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The episode list, started as Android starts it, with the app's real services hosted by
 * ServiceHost and episodes served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39100Test {

    static final String PKG = "com.MelroLio.TonyRobbinsMotivationalApp.";
    static final String PLAYLIST_FILE = "Podcast39100_playlist.json";
    static final byte[] AUDIO = new byte[20000];

    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    ServiceHost host;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/1.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        Podcast39100_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(AudioService.class, AudioCacheService.class, Podcast39100_PlaylistManager.class,
                FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Writes the list's playlist file, saved now, with the episodes One and Two at the given
     * addresses; MediaPlayer takes them as 10 s of audio.
     */
    static void writePlaylist(Context context, String... uris) throws IOException {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < uris.length; i++) {
            items.append(i > 0 ? "," : "").append("{\"uri\":\"").append(uris[i]).append("\",\"title\":\"")
                    .append(i == 0 ? "One" : "Two").append("\",\"description\":\"About ").append(i == 0 ? "one" : "two")
                    .append("\",\"pubDate\":\"2024-01-15\",\"type\":\"REMOTE_FILE\"}");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        String json = "{\"id\":\"Podcast39100/podcast_playlist_1041072_456237_39100\",\"timestamp\":"
                + System.currentTimeMillis() + ",\"items\":[" + items + "]}";
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), PLAYLIST_FILE))) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    static RecyclerView list(Podcast39100 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static String rowTitle(Podcast39100 activity, int position) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString();
    }

    static int rows(Podcast39100 activity) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    Podcast39100 openList(final int rows) throws InterruptedException {
        final Podcast39100 activity = Robolectric.buildActivity(Podcast39100.class).setup().get();
        host.await(() -> rows(activity) == rows);
        return activity;
    }

    @Test
    public void listShowsTheSavedPlaylistAndRefreshExpandsTheResourceEpisodes() throws Exception {
        writePlaylist(app, url("/1.mp3"), url("/2.mp3"));
        Podcast39100 activity = openList(2);
        assertEquals("One", rowTitle(activity, 0));
        assertEquals("Two", rowTitle(activity, 1));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.await(() -> rows(activity) == 3 && Podcast39100_PlaylistManager.readStatus(activity) == LoadStatus.SAVED);
        String[] titles = app.getResources().getStringArray(R.array.Podcast39100_track_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(activity, i));
        }
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    Podcast39100_Episode openEpisode(Intent intent) {
        Podcast39100_Episode episode = Robolectric.buildActivity(Podcast39100_Episode.class, intent).setup().get();
        host.drain();
        return episode;
    }

    @Test
    public void tapOpensTheEpisodeScreenWithItsDetailsAndSavedPosition() throws Exception {
        writePlaylist(app, url("/1.mp3"), url("/2.mp3"));
        host.get(AudioCacheService.class).setProgress2(url("/2.mp3"), 5000);
        Podcast39100 activity = openList(2);
        RecyclerView.ViewHolder row = list(activity).findViewHolderForAdapterPosition(1);
        assertEquals("0:05", ((TextView) row.itemView.findViewById(R.id.item_position)).getText().toString());

        row.itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast39100_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast39100_Episode episode = openEpisode(intent);
        assertEquals("Two", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2024"));
        assertEquals("About two", text(episode, R.id.description_text));
        assertEquals("0:05", text(episode, R.id.time_current));
    }

    static void play(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    @Test
    public void playOnTheEpisodeScreenPlaysThroughAudioServiceAndTheScreenFollowsItsState() throws Exception {
        writePlaylist(app, url("/1.mp3"), url("/2.mp3"));
        Podcast39100 activity = openList(2);
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        Podcast39100_Episode episode = openEpisode(shadowOf(activity).getNextStartedActivity());
        AudioService service = host.get(AudioService.class);

        episode.findViewById(R.id.play).performClick();
        host.drain();
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        play(3100);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1, service.trackIndex);
        assertEquals(android.view.View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(android.view.View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(app.getString(R.string.cache_status_playing), text(episode, R.id.status_text));
        android.widget.SeekBar seekBar = (android.widget.SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);

        episode.findViewById(R.id.pause).performClick();
        host.drain();
        assertTrue(service.isPaused());
        assertEquals(android.view.View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(app.getString(R.string.cache_status_paused), text(episode, R.id.status_text));

        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        host.drain();
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        host.drain();
        assertTrue(service.isStopped());
        assertEquals(android.view.View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }
}
