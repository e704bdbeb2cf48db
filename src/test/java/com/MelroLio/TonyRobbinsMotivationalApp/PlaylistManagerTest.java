/*
 * Tests drive the playlist manager service with intents, as the list screen does, and check the
 * broadcast that ends each request, the load status the manager stores and its static current
 * playlist. setUp hosts the service in a ServiceHost and records every broadcast under the
 * manager's prefix. send clears that record, starts the service and blocks until the newest
 * broadcast names the expected outcome. The current playlist is static and shared across tests, so
 * tearDown resets it after destroying the host.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each key is this prefix plus a name, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.MelroLio.TonyRobbinsMotivationalApp.PlaylistManager.extra.";
    private static final String FILE = "Podcast39100_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, used as the maximum age a loaded file may have.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost(Podcast39100_PlaylistManager.class);
        String prefix = Podcast39100_PlaylistManager.getPrefix() + "broadcast.";
        // ERROR is recorded too, but it never ends send's wait because its name matches none of
        // the answers the tests pass.
        broadcasts = host.listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    @After
    public void tearDown() {
        host.destroy();
        // The current playlist is static and would otherwise carry into the next test.
        Podcast39100_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Sends an action to the manager as the list screen does, and waits for the broadcast that
     * ends it.
     */
    private Intent send(String action, String filename, long maxAge, final String answer) throws InterruptedException {
        Intent intent = new Intent(Podcast39100_PlaylistManager.getPrefix() + "action." + action, null,
                context, Podcast39100_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // Only EXPAND sends the resource array ids and the save flag; SAVE and LOAD need just the
        // file name and age.
        if (action.equals("EXPAND")) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast39100_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast39100_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast39100_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast39100_track_types);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        // Cleared first so that a broadcast left from an earlier send cannot end this wait.
        broadcasts.clear();
        context.startService(intent);
        // The whole name is matched at the end, so "…PLAYLIST_NOT_LOADED" does not satisfy
        // "PLAYLIST_LOADED": its last 15 characters are "LIST_NOT_LOADED".
        host.await(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getAction().endsWith(answer));
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist.Builder template(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.sourcePath = "Podcast39100/podcast_playlist";
        return builder;
    }

    @Test
    public void expandsTheResourceTracksSavesThemAndLoadsThemBackFresh() throws InterruptedException {
        Podcast39100_PlaylistManager.setCurrentPlaylist(template(context).build());
        // With SAVE_AFTER_EXPANDING set, the request ends on PLAYLIST_SAVED rather than
        // PLAYLIST_EXPANDED.
        send("EXPAND", FILE, 0, "PLAYLIST_SAVED");
        assertEquals(LoadStatus.SAVED, Podcast39100_PlaylistManager.readStatus(context));
        Playlist expanded = Podcast39100_PlaylistManager.getCurrentPlaylist();
        String[] titles = context.getResources().getStringArray(R.array.Podcast39100_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[1], expanded.getItem(1).title);
        assertEquals(AudioItem.Type.REMOTE_FILE, expanded.getItem(1).type);

        // Read back at once with a one-day limit, the file counts as FRESH and yields a new object
        // with the same id, items and lastUpdated.
        Intent loaded = send("LOAD", FILE, ONE_DAY, "PLAYLIST_LOADED");
        assertEquals(LoadStatus.FRESH, Podcast39100_PlaylistManager.readStatus(context));
        Playlist playlist = Podcast39100_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, playlist);
        assertEquals(expanded.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(playlist.isSamePlaylist(expanded));
        assertEquals(expanded.items, playlist.items);
        assertEquals(expanded.lastUpdated, playlist.lastUpdated);
    }

    @Test
    public void aStaleFileEndsStaleAndAMissingOneNotFound() throws InterruptedException {
        Playlist.Builder builder = template(context);
        // Two days old against a one-day limit: 172800000 > 86400000, so the LOAD below is refused
        // as STALE.
        builder.timestamp = System.currentTimeMillis() - 2 * ONE_DAY;
        Podcast39100_PlaylistManager.setCurrentPlaylist(builder.build());
        // The STALE result below shows that the saved file keeps this old timestamp.
        send("SAVE", FILE, 0, "PLAYLIST_SAVED");
        assertEquals(LoadStatus.SAVED, Podcast39100_PlaylistManager.readStatus(context));

        Intent stale = send("LOAD", FILE, ONE_DAY, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.STALE, Podcast39100_PlaylistManager.readStatus(context));

        // A file that does not exist reports NOT_FOUND, both in the broadcast and in the stored
        // status.
        Intent missing = send("LOAD", "missing.json", ONE_DAY, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.NOT_FOUND, Podcast39100_PlaylistManager.readStatus(context));
    }
}
