/*
 * Runs SetRingtoneService through ServiceHost against a local HttpServer that serves AUDIO only at
 * /ep1.mp3. The tests check both outcomes: a RINGTONE_SET broadcast with a media store row and a
 * byte-for-byte copy of the file, or an ERROR broadcast with no default ringtone set. setUp starts
 * a server on a free port for each test and tearDown stops it. setAsRingtone makes one request and
 * keeps the action of the first broadcast in answer, which the tests then assert on.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * The service copies an episode from a server on 127.0.0.1, registers the copy and makes it the
 * default ringtone, then tells the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The service's extras and broadcast actions are its prefix plus a short name, so these
     * strings must match the ones the service uses.
     */
    private static final String PREFIX = "com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.";
    /**
     * The copied file must equal these bytes exactly.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private HttpServer server;
    private String base;
    private String answer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep1.mp3", exchange -> {
            // The declared length equals the body length, so the client reads exactly eight bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            // Closing the body ends the exchange. Without it the client waits for more data.
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private void setAsRingtone(String uri) throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // As Podcast39100.setAsRingtone starts it.
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Episode 1";
        builder.type = AudioItem.Type.REMOTE_FILE;
        AudioItem item = builder.build();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The service is created and its binders registered before startService, so drain can hand
        // the recorded intent to a live instance.
        ServiceHost host = new ServiceHost(SetRingtoneService.class);
        // The receiver is registered before the start, so neither answer can arrive unheard.
        List<Intent> answers = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        app.startService(intent);
        // The work runs on the service's own thread; its broadcast arrives through the main looper.
        host.await(() -> !answers.isEmpty());
        // Only the first broadcast counts. If both actions arrived, the earlier one decides the
        // result.
        answer = answers.get(0).getAction();
        // Unregistering the receiver and destroying the service keeps them from carrying over into
        // the other test.
        host.destroy();
    }

    @Test
    public void setsTheEpisodeAsRingtone() throws Exception {
        setAsRingtone(base + "/ep1.mp3");
        assertEquals(PREFIX + "RINGTONE_SET", answer);

        Context context = RuntimeEnvironment.getApplication();
        // The service stores this URI as the default ringtone, and it points at the media store
        // row it registered.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = context.getContentResolver().query(ringtone, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The request used TYPE_RINGTONE, so the row must be marked as a ringtone and not as an
        // alarm.
        assertEquals(1, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        assertEquals(0, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM)));
        assertEquals("Episode 1", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        // The DATA column holds the path of the copy the service wrote.
        File copy = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
        cursor.close();
        assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void reportsAnErrorWhenTheAudioCannotBeRead() throws Exception {
        // No context is registered for /missing.mp3, so the server answers 404 and the download
        // fails.
        setAsRingtone(base + "/missing.mp3");
        assertEquals(PREFIX + "ERROR", answer);
        Context context = RuntimeEnvironment.getApplication();
        // A failed copy must leave the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
