package com.MelroLio.TonyRobbinsMotivationalApp;

/**
 * What a track info loader found out about a track: the song now playing and the stream
 * server's figures. empty() is one shared instance, and callers compare with it by reference.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    // Nonzero means the stream is online.
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    // In kbit/s.
    public final int bitrate;

    public TrackMetadata(String songTitle, int streamStatus, int currentListeners, int uniqueListeners,
                         int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle;
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * "" when no song title is known.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
