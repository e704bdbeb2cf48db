/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * audio folder and type extras, opens the source through openAudio, creates a media store entry in
 * the folder for the type, streams the audio into it and then sets that entry as the default. The
 * action stays ERROR unless every step up to setting the default completes, and one local
 * broadcast is sent after each handled intent, whether or not the copy worked.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound: copies its audio
 * into the matching public folder through the media store and sets the copy as the default for
 * RINGTONE_TYPE. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.MelroLio.TonyRobbinsMotivationalApp.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone; an unknown type also goes to the Ringtones folder
        // but sets none of the three IS_ flags.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Replaced by RINGTONE_SET only once the default has been set.
        String action = BROADCAST_ERROR;
        try {
            InputStream in = openAudio(item, audioFolder);
            // The copy keeps the source's file name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The type comes from the name's extension, for example "talk.mp3" gives "mp3" and
            // then "audio/mpeg"; an unknown extension gives null, handled below.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            String folder;
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    folder = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    folder = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    folder = Environment.DIRECTORY_RINGTONES;
                    break;
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Exactly one of these flags is true for a known type, so the system lists the copy as
            // that kind of sound and not as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 the media store places the file itself; before, the app writes it
            // and registers its path.
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the media store refuses the entry; out then stays null
                // and nothing is copied.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folder);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try {
                // When there is no entry the copy is skipped, but both streams are still closed in
                // the finally block.
                if (uri != null) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                // out is null on the Android 10 path when the insert failed.
                if (out != null) {
                    out.close();
                }
                in.close();
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException ex) {
            // Includes a missing write-settings permission and a media store that refuses the file.
            ex.printStackTrace();
        }
        // Sent outside the try, so listeners get ERROR for any failure the catch handles,
        // including a null item.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * The asset (under audioFolder when one is set), the local file, or the remote address.
     */
    private InputStream openAudio(AudioItem item, String audioFolder) throws IOException {
        // Checked in order: asset first, then local file; anything else is opened as a URL. With
        // audioFolder "audio" and uri "ep1.mp3" the asset read is "audio/ep1.mp3"; a null or empty
        // folder reads from the assets root.
        if (item.isAsset()) {
            String assetName = item.uri;
            if ((audioFolder != null) && !"".equals(audioFolder)) {
                assetName = audioFolder + "/" + assetName;
            }
            return getAssets().open(assetName);
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // A uri that is not a valid URL throws MalformedURLException, an IOException that
        // onHandleIntent turns into ERROR.
        return new URL(item.uri).openStream();
    }
}
