/*
 * Runs AudioCacheService and its helper services inside a ServiceHost against a local HttpServer
 * that serves a real audio body, an HTML page under an .mp3 name, and an endless slow stream.
 * setUp loads the cache named by CACHE_FILE and drains the host, so each test starts from a
 * loaded, empty cache. Tests wait on the collected broadcasts or on a record's status with
 * host.await, and clear the list before waiting on an action that already arrived once. tearDown
 * drops the in-memory map for that file name so the next test cannot reuse it.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE_FILE = "test_cache.dat";
    /**
     * The host listens for this prefix followed by DOWNLOADED, DELETED, SAVED, LOADED or ERROR.
     */
    private static final String BROADCAST = "com.MelroLio.TonyRobbinsMotivationalApp.AudioCache.broadcast.";
    /**
     * Refilled in setUp with (byte) i, so values run 0 to 127, then -128 to -1, and repeat; a
     * shifted or reordered chunk fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[100000];

    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService cacheService;
    private List<Intent> received;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", exchange -> answer(exchange, "audio/mpeg", AUDIO));
        // Only the Content-Type tells this apart from audio, and the error test expects that type
        // in the error message.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Sends 1000 bytes every 20 ms of a declared 10 MB, until the client goes away.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 10000000 bytes are declared, but the loop writes at most 500 × 1000 = 500000 bytes
            // over about 10 s, so this download never completes while a test runs.
            exchange.sendResponseHeaders(200, 10000000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
            }
        });
        // The default executor runs handlers on the dispatcher thread, where the sleeping slow
        // handler would hold up every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        // Service classes the host can provide; the cache service hands its work to the others.
        host = new ServiceHost(AudioCacheService.class, FileDownloader.class, AudioCacheSaver.class,
                AudioCacheLoader.class, AudioCacheUpdater.class);
        // Every broadcast with one of these actions is appended to received for the test to
        // inspect.
        received = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "SAVED",
                BROADCAST + "LOADED", BROADCAST + "ERROR");
        cacheService = host.get(AudioCacheService.class);
        cacheService.loadCache(CACHE_FILE);
        // Lets the load finish before any test sends a request.
        host.drain();
    }

    @After
    public void tearDown() {
        host.destroy();
        // The map is held statically by file name; passing null makes the next test's loadCache
        // start over.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        server.stop(0);
    }

    @Test
    public void downloadIsRecordedSavedAndLoadedBackByANewService() throws Exception {
        String url = url("/episode.mp3");
        // true means the request was accepted.
        assertTrue(cacheService.download(url, false));
        // The save starts once the last download has ended.
        host.await(() -> ServiceHost.last(received, "SAVED") != null);

        assertTrue(ServiceHost.last(received, "DOWNLOADED") != null);
        String path = cacheService.getFilePath(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cacheService.getStatus(url));
        assertTrue(cacheService.isDownloaded(url));
        // A request for the file already held sends no download and keeps no notification.
        assertTrue(cacheService.download(url, false));
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        // A change made while a save runs is still unsaved once that save ends.
        Thread.sleep(5);
        cacheService.setStatus(url, CacheItem.Status.PAUSED);
        received.clear();
        // The first save starts with the record PAUSED, and the status is set back to DOWNLOADED
        // while it runs.
        AudioCacheService.saveCacheIfChanged(cacheService, cacheService);
        Thread.sleep(5);
        cacheService.setStatus(url, CacheItem.Status.DOWNLOADED);
        host.await(() -> ServiceHost.last(received, "SAVED") != null);
        received.clear();
        // This second save finds the later change still unsaved, so it sends another SAVED; if
        // that change had been marked saved, the wait below would time out.
        AudioCacheService.saveCacheIfChanged(cacheService, cacheService);
        host.await(() -> ServiceHost.last(received, "SAVED") != null);

        // As in a new process: no map in memory, so the new instance reads the saved file.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        received.clear();
        // A fresh instance from the host; with the map removed, loadCache must read the saved
        // file.
        AudioCacheService restarted = host.start(AudioCacheService.class);
        restarted.loadCache(CACHE_FILE);
        host.await(() -> ServiceHost.last(received, "LOADED") != null);
        assertTrue(restarted.isDownloaded(url));
        // The same path shows that the record's path came back from the file.
        assertEquals(path, restarted.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, restarted.getStatus(url));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String url = url("/slow.mp3");
        assertTrue(cacheService.download(url, false));
        File file = new File(cacheService.getFilePath(url));
        // Waiting until bytes reach the file means the cancel hits a running download, not a
        // queued one.
        host.await(() -> cacheService.getStatus(url) == CacheItem.Status.DOWNLOADING && file.length() > 0);

        cacheService.cancelDownload(url);
        host.await(() -> cacheService.getStatus(url) == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());
        assertFalse(cacheService.isDownloaded(url));
    }

    @Test
    public void downloadedFileIsDeleted() throws Exception {
        String url = url("/episode.mp3");
        cacheService.download(url, false);
        host.await(() -> cacheService.isDownloaded(url));
        File file = new File(cacheService.getFilePath(url));
        assertTrue(file.exists());

        // A delete keeps the record and returns its status to READY.
        assertTrue(cacheService.deleteFile(url));
        host.await(() -> ServiceHost.last(received, "DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cacheService.isDownloaded(url));
        assertEquals(CacheItem.Status.READY, cacheService.getStatus(url));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String url = url("/episode.mp3");
        cacheService.download(url, false);
        host.await(() -> cacheService.isDownloaded(url));
        File file = new File(cacheService.getFilePath(url));

        assertTrue(cacheService.deleteFile(url));
        // Starting a new instance replaces the one that asked for the delete, and DELETED must
        // still be broadcast afterwards.
        host.start(AudioCacheService.class);
        host.await(() -> ServiceHost.last(received, "DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void webPageInPlaceOfAudioEndsInError() throws Exception {
        String url = url("/page.mp3");
        cacheService.download(url, false);
        host.await(() -> cacheService.getStatus(url) == CacheItem.Status.ERROR);
        assertFalse(new File(cacheService.getFilePath(url)).exists());
        assertFalse(cacheService.isDownloaded(url));
        // The message is used as the assertion text, so a failure shows what was actually
        // reported.
        String message = ServiceHost.last(received, "ERROR").getStringExtra("com.MelroLio.TonyRobbinsMotivationalApp.extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
    }

    @Test
    public void recordDroppedForRoomHasItsFileDeleted() throws IOException {
        File file = File.createTempFile("episode", ".mp3");
        List<String> deleted = new ArrayList<>();
        // With a first argument of 1, setting a status for b drops record a and deletes its file;
        // the listener gets the key, path and a flag, giving "[a true]".
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + " " + ok));
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        assertFalse(map.containsItem("a"));
        assertFalse(file.exists());
        assertEquals("[a true]", deleted.toString());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The Content-Length is the exact body length, so the client sees the whole response end.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
