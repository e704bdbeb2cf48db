package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndTheShuffleOrder() {
        String[] three = {"a", "b", "c"};
        Playlist playlist = new Playlist.Expander("id", "title")
                .setTracks(three, three, three, new String[]{"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
        Playlist.ChangeReason manual = Playlist.ChangeReason.MANUAL;
        Playlist.ChangeReason ended = Playlist.ChangeReason.TRACK_ENDED;

        // In order, repeat off: the ends of the list stop the moves and keep the current track.
        assertEquals(0, playlist.next(manual));
        assertEquals(1, playlist.next(ended));
        assertEquals(2, playlist.next(manual));
        assertEquals(-1, playlist.next(ended));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(1, playlist.previous());
        assertEquals(0, playlist.previous());
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // One track: a track that ends plays again; the user still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(ended));
        assertEquals(1, playlist.next(manual));

        // All tracks: the list starts over at both ends.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(ended));
        assertEquals(2, playlist.previous());

        // Shuffle: every other track once from the current one, then the end, or the start again.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        Set<Integer> played = new HashSet<>();
        played.add(1);
        int second = playlist.next(ended);
        played.add(second);
        int third = playlist.next(ended);
        played.add(third);
        assertEquals(3, played.size());
        assertEquals(-1, playlist.next(ended));
        assertEquals(second, playlist.previous());
        assertEquals(third, playlist.next(manual));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(1, playlist.next(ended));
        assertNotEquals(-1, playlist.previous());
    }
}
