package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets, from its AssetFileDescriptor,
 * which is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoTask(AudioItem item, Callback callback) {
        super(item, callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String songTitle;
        String bitrate;
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        } catch (RuntimeException ex) {
            // setDataSource throws IllegalArgumentException for a file it cannot read.
            ex.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (songTitle == null && bitrate == null) {
            return TrackMetadata.empty();
        }
        // The retriever gives bits per second; the dialog shows kbit/s. An asset is always at hand.
        return new TrackMetadata(songTitle != null ? songTitle : "", 1, 0, 0, 0, 0,
                bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0);
    }
}
