package com.MelroLio.TonyRobbinsMotivationalApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the server for the metadata it can send along with the audio (Icy-MetaData: 1). The
 * answer names the bitrate in icy-br and, every icy-metaint bytes of audio, sends a metadata
 * block whose StreamTitle is the song now playing. Only the first block is read.
 */
public class ShoutcastTrackInfoTask extends TrackInfoLoader<String> {

    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

    public ShoutcastTrackInfoTask(AudioItem item, Callback callback) {
        super(item, callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String songTitle = "";
        int bitrate = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                String br = connection.getHeaderField("icy-br");
                if (br != null) {
                    // Some servers list several rates, as in "128,128".
                    bitrate = Integer.parseInt(br.split(",")[0].trim());
                }
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInt > 0) {
                    in.skipBytes(metaInt);
                    // The length byte counts the block in units of 16 bytes.
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
                    if (matcher.find()) {
                        songTitle = matcher.group(1);
                    }
                }
                in.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException ex) {
            ex.printStackTrace();
            return TrackMetadata.empty();
        }
        if (songTitle.length() == 0 && bitrate == 0) {
            return TrackMetadata.empty();
        }
        // The server answered with the stream, so it is online; it names no listener counts.
        return new TrackMetadata(songTitle, 1, 0, 0, 0, 0, bitrate);
    }
}
