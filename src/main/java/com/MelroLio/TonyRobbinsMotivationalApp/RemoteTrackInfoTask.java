package com.MelroLio.TonyRobbinsMotivationalApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (/7.html) of a live stream's server. Its body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title, separated by commas. The page text is kept as html for the callback.
 */
public class RemoteTrackInfoTask extends TrackInfoLoader<String> {

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public RemoteTrackInfoTask(AudioItem item, Callback callback) {
        super(item, callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // The server sends the audio instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                html = readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return TrackMetadata.empty();
        }
        return parse(html);
    }

    private static TrackMetadata parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (matcher.find()) {
            // The song title may itself hold commas, so it takes the rest of the line.
            String[] fields = matcher.group(1).trim().split(",", 7);
            if (fields.length == 7) {
                try {
                    return new TrackMetadata(fields[6],
                            Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[0].trim()),
                            Integer.parseInt(fields[4].trim()),
                            Integer.parseInt(fields[2].trim()),
                            Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[5].trim()));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return TrackMetadata.empty();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
