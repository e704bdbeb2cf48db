/*
 * Tests RemoteTrackInfoTask, ShoutcastTrackInfoTask and AssetTrackInfoTask, each an AsyncTask that
 * hands its result to a TrackInfoLoader.Callback. Each test sets up a canned input and runs one
 * task: a response from a local HttpServer, or a temp file whose tags are registered with
 * ShadowMediaMetadataRetriever. await then waits for the background work and idles the main looper
 * so the callback fires and fills the four result fields. Inputs with nothing usable must yield
 * the TrackMetadata.empty() instance itself, which is why those tests use assertSame.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Each loader against a server on 127.0.0.1 or a file, with and without something to show.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    private HttpServer server;
    private String base;
    private AudioItem item;
    /**
     * These four fields are set only by callback. await checks resultTask, so values left over
     * from an earlier run in the same test cannot pass as new ones.
     */
    private TrackInfoLoader resultTask;
    private AudioItem resultItem;
    private String resultHtml;
    private TrackMetadata result;

    private final TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
        @Override
        public void onResult(TrackInfoLoader task, AudioItem item, String html, TrackMetadata metadata) {
            resultTask = task;
            resultItem = item;
            resultHtml = html;
            result = metadata;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AudioItem.Builder builder = new AudioItem.Builder();
        // The remote test serves /7.html and the shoutcast test serves /, and both are reached
        // from this URI's host and port.
        builder.uri = base + "/;stream.mp3";
        builder.title = "Radio";
        item = builder.build();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * headers is a flat list of name and value pairs. For example, {"icy-metaint", "8", "icy-br",
     * "64"} adds two headers, and an array of odd length would throw inside the handler.
     */
    private void serve(String path, final String[] headers, final byte[] body) {
        server.createContext(path, exchange -> {
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // The length is fixed at body.length, so an empty body sends a response with no
            // content.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    private void await(AsyncTask<?, ?, TrackMetadata> task) throws Exception {
        // get blocks for up to 10 s until the background work returns, and throws TimeoutException
        // after that. The callback is posted to the main looper, so the looper must be idled
        // before the fields are read.
        task.get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // Confirms that the callback came from this task and carried the same item.
        assertSame(task, resultTask);
        assertSame(item, resultItem);
    }

    @Test
    public void remoteTaskParsesTheStatusPage() throws Exception {
        // Fields are split on commas: 12 current, 1 status, 40 peak, 500 max, 9 unique, 128
        // bitrate. Everything after the sixth comma is the title, so "Artist - Song, Live" keeps
        // its comma.
        String page = "<html><body>12,1,40,500,9,128,Artist - Song, Live</body></html>";
        serve("/7.html", new String[0], page.getBytes(StandardCharsets.UTF_8));
        await(new RemoteTrackInfoTask(item, callback).execute(item.uri));

        assertEquals("Artist - Song, Live", result.getSongTitle());
        assertEquals(1, result.streamStatus);
        assertEquals(12, result.currentListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals(page, resultHtml);
    }

    @Test
    public void remoteTaskAnswersEmptyForAPageWithoutStatusOrNoPage() throws Exception {
        // The page has no comma-separated status line to parse.
        String page = "<html><body>Server is down</body></html>";
        serve("/7.html", new String[0], page.getBytes(StandardCharsets.UTF_8));
        await(new RemoteTrackInfoTask(item, callback).execute(item.uri));
        assertSame(TrackMetadata.empty(), result);
        // The page is handed back, so the screen can keep it as the last bad one.
        assertEquals(page, resultHtml);

        // With the context removed the server answers 404, which must also give the empty result.
        server.removeContext("/7.html");
        await(new RemoteTrackInfoTask(item, callback).execute(item.uri));
        assertSame(TrackMetadata.empty(), result);
    }

    @Test
    public void shoutcastTaskReadsStreamTitleAndBitrate() throws Exception {
        byte[] meta = "StreamTitle='Artist - Song';StreamUrl='';".getBytes(StandardCharsets.UTF_8);
        // The metadata length byte counts 16-byte blocks, rounded up. Here the 41 bytes of meta
        // become (41 + 15) / 16 = 3 blocks.
        int blocks = (meta.length + 15) / 16;
        // The body is 8 audio bytes, the length byte at index 8, 48 bytes of zero-padded metadata,
        // then 8 more audio bytes: 65 bytes in all.
        byte[] body = new byte[8 + 1 + blocks * 16 + 8];
        body[8] = (byte) blocks;
        System.arraycopy(meta, 0, body, 9, meta.length);
        // icy-metaint 8 puts the length byte right after the first 8 bytes, and icy-br gives the
        // bitrate of 64.
        serve("/", new String[]{"icy-metaint", "8", "icy-br", "64"}, body);
        await(new ShoutcastTrackInfoTask(item, callback).execute(item.uri));

        assertEquals("Artist - Song", result.getSongTitle());
        assertEquals(64, result.bitrate);
        // The stream counts as up (status 1) even though no status page was read.
        assertEquals(1, result.streamStatus);
    }

    @Test
    public void shoutcastTaskAnswersEmptyForAPlainFile() throws Exception {
        // There is no icy-metaint header, so the stream carries no metadata to read.
        serve("/", new String[]{"Content-Type", "audio/mpeg"}, new byte[64]);
        await(new ShoutcastTrackInfoTask(item, callback).execute(item.uri));
        assertSame(TrackMetadata.empty(), result);
    }

    private AssetFileDescriptor openFile() throws Exception {
        // The file's 32 zero bytes are never parsed. The shadow retriever answers only from
        // metadata registered for its data source.
        File file = File.createTempFile("track", ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[32]);
        out.close();
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
    }

    @Test
    public void assetTaskReadsTheFileTags() throws Exception {
        AssetFileDescriptor afd = openFile();
        // The metadata is keyed by this descriptor, offset 0 and length, so the task must set its
        // data source from the same values for the tags to be found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode One");
        // A bitrate of 192000 is expected back as 192, so the task divides the tag by 1000.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        await(new AssetTrackInfoTask(item, callback).execute(afd));

        assertEquals("Episode One", result.getSongTitle());
        assertEquals(192, result.bitrate);
    }

    @Test
    public void assetTaskAnswersEmptyForAFileWithoutTags() throws Exception {
        // No metadata is registered for this file, so no tag is found.
        await(new AssetTrackInfoTask(item, callback).execute(openFile()));
        assertSame(TrackMetadata.empty(), result);
    }
}
