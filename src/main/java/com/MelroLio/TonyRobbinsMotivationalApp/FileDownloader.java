package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that downloads FROM_URI to TO_PATH over HTTP, one download at a time, and
 * reports it as local broadcasts: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE). Each broadcast carries the request's extras
 * back, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT reach the
 * receivers. A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.MelroLio.TonyRobbinsMotivationalApp.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.MelroLio.TonyRobbinsMotivationalApp.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.MelroLio.TonyRobbinsMotivationalApp.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.MelroLio.TonyRobbinsMotivationalApp.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.MelroLio.TonyRobbinsMotivationalApp.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.MelroLio.TonyRobbinsMotivationalApp.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.MelroLio.TonyRobbinsMotivationalApp.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.MelroLio.TonyRobbinsMotivationalApp.extra.ERROR_MESSAGE";

    // PROGRESS is sent at most this often, so the notification is not flooded.
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Downloads queued or running, by FROM_URI. CANCEL turns the value to true; the worker thread
     * reads it between reads from the connection.
     */
    private final ConcurrentHashMap<String, Boolean> downloads = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // CANCEL is handled here, on the main thread, so that it reaches the download that is running.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()))
            downloads.replace(fromUri, Boolean.TRUE);
        else
            downloads.put(fromUri, Boolean.FALSE);
        // CANCEL is still queued through super, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        try {
            if (isCancelled(fromUri)) {
                send(result(BROADCAST_CANCELLED, intent));
                return;
            }
            send(result(BROADCAST_DOWNLOADING, intent));

            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);

                // A web page in place of the audio file (text/html, for example) is refused
                // before anything is written.
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (contentType != null && unacceptable != null) {
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    if (unacceptable.contains(mimeType)) {
                        send(result(BROADCAST_ERROR, intent)
                                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.download_unacceptable_type, mimeType)));
                        return;
                    }
                }

                // -1 when the server does not tell the length.
                long total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long progress = 0;
                    long lastProgressTime = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled(fromUri)) {
                            out.close();
                            file.delete();
                            send(result(BROADCAST_CANCELLED, intent));
                            return;
                        }
                        out.write(buffer, 0, count);
                        progress += count;
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressTime = now;
                            send(result(BROADCAST_PROGRESS, intent)
                                    .putExtra(EXTRA_PROGRESS_BYTES, progress)
                                    .putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            send(result(BROADCAST_DOWNLOADED, intent));
        } catch (IOException e) {
            file.delete();
            send(result(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            downloads.remove(fromUri);
        }
    }

    private boolean isCancelled(String fromUri) {
        return Boolean.TRUE.equals(downloads.get(fromUri));
    }

    private Intent result(String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void send(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
