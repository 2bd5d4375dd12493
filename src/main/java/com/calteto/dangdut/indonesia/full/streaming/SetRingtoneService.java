/*
 * Handles each request on the IntentService worker thread. onHandleIntent checks the parcelled
 * AudioItem, copy streams its bytes into the public folder that matches the sound type, and then a
 * MediaStore audio row flagged for that type is inserted and made the system default. Each outcome
 * the code handles ends in one call to finish. Callers pass the item, an optional asset folder and
 * a RingtoneManager type as intent extras.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio (a packaged asset, a file or a remote file) to shared storage and makes
 * it the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET or ERROR, and
 * tells the user with a toast. A live stream is refused.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys and broadcast actions all share this class-name prefix, so they cannot clash with
     * names used by other components.
     */
    private static final String PREFIX = "com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Action names of the two local broadcasts that finish sends; neither carries extras.
     */
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    /**
     * IntentService needs a no-argument constructor; the string names its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent and a missing item extra both end in the generic error message.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(AUDIO_ITEM) : null;
        if (item == null) {
            finish(false, R.string.player_ringtone_error);
            return;
        }
        if (item.type.isLiveStream()) {
            finish(false, R.string.player_ringtone_live_stream);
            return;
        }
        // Defaults to TYPE_RINGTONE when no type is given; any value other than notification or
        // alarm is also copied into the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            File file = copy(item, intent.getStringExtra(AUDIO_FOLDER), type);
            ContentValues values = new ContentValues();
            // DATA points the new media row at the copied file's path, so the media store indexes
            // that file.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
            // For the three known types only the matching flag is true, so TYPE_ALARM sets only
            // IS_ALARM, and IS_MUSIC is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert can return null; the code then falls through to the error message below.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                // The system ignores a sound it cannot read: check that it took it.
                if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                    finish(true, R.string.player_ringtone_set);
                    return;
                }
            }
        } catch (IOException e) {
            // told below
        } catch (RuntimeException e) {
            // no media store or settings access: told below
        }
        finish(false, R.string.player_ringtone_error);
    }

    // Copies the audio into the public folder of its kind of sound.
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own public folders; every other type value uses
        // the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The folder must already exist or be created by mkdirs; otherwise the IOException ends in
        // the error outcome.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        // The copy takes the last path segment of the item URI, so "asset/song.mp3" gives song.mp3
        // and an empty name falls back to "sound"; a file of the same name already in the folder
        // is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File target = new File(dir, name != null && name.length() > 0 ? name : "sound");
        InputStream in;
        // Assets resolve against the optional folder, so folder "audio" and uri "a.mp3" open
        // audio/a.mp3; remote items are streamed from their URL; anything else is a local path,
        // with a file: scheme reduced to its path.
        if (item.isAsset())
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        else if (item.isRemote())
            in = new URL(item.uri).openStream();
        else
            in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KiB chunks until read reports the end of the stream.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                // The nested finally blocks close the output and then the input even when reading
                // or writing throws.
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
    }

    /**
     * Picks the MIME type from the extension, ignoring case, so Tone.M4A gives audio/mp4; any
     * extension not listed is treated as audio/mpeg.
     */
    private static String mimeType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".ogg"))
            return "audio/ogg";
        if (lower.endsWith(".wav"))
            return "audio/wav";
        if (lower.endsWith(".m4a") || lower.endsWith(".aac"))
            return "audio/mp4";
        return "audio/mpeg";
    }

    private void finish(boolean set, final int messageId) {
        // A local broadcast reaches only receivers registered inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
        // The toast is posted to the main looper because onHandleIntent runs on a worker thread;
        // it uses the application context because the service may stop before the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
