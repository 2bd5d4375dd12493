/*
 * Runs SetRingtoneService under Robolectric against a content provider registered for the "media"
 * authority, and records the action of each local broadcast it sends. setUp registers that
 * provider and the receiver before every test. run builds the service's intent, calls
 * onHandleIntent directly and then idles the main looper so that queued broadcasts reach the
 * receiver. One test expects a file to be copied into the public ringtones directory, inserted as
 * a ringtone row and made the default ringtone. The other expects a live stream to produce only an
 * error broadcast and to leave the store and the default untouched.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The host's part: the system's media store, which records rows and knows they are audio. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows in insert order; a row's position plus one is the id appended to the uri that
         * insert returns.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Any query the service makes gets no cursor.
            return null;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Action of every local broadcast received, in arrival order; tests compare its toString with
     * a one-element list such as "[RINGTONE_SET]".
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private Context context;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches only if all its categories appear in the filter, so broadcasts
        // carrying the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Test/radio_playlist_1");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent runs on the test thread, so the whole job has finished when it returns;
        // no startService is involved.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so without this idle the
        // broadcasts list would still be empty at the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File tone() throws Exception {
        File source = new File(context.getCacheDir(), "tone.mp3");
        FileOutputStream out = new FileOutputStream(source);
        // Four bytes, which is the length the copy check expects.
        out.write(new byte[] {1, 2, 3, 4});
        out.close();
        return source;
    }

    @Test
    public void setsAFileAsTheRingtone() throws Exception {
        run(new AudioItem(tone().getAbsolutePath(), "Tone", "", null, null, null, AudioItem.Type.AUDIO_FILE));

        // Exactly one broadcast, and it is RINGTONE_SET.
        assertEquals("[" + SetRingtoneService.RINGTONE_SET + "]", broadcasts.toString());
        // The copy keeps the source's name, tone.mp3, under the public Ringtones directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone.mp3");
        assertEquals(4, copy.length());
        assertEquals(copy.getAbsolutePath(), mediaStore.rows.get(0).getAsString("_data"));
        assertTrue(mediaStore.rows.get(0).getAsBoolean("is_ringtone"));
        // The default ringtone must be the uri that the provider's first insert returned.
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusesALiveStream() throws Exception {
        // readable like a file, but a live stream has no end to copy
        run(new AudioItem(tone().getAbsolutePath(), "Live", "", null, null, null, AudioItem.Type.LIVE_STREAM));
        // A live stream gives only ERROR, even though its path points at a readable file.
        assertEquals("[" + SetRingtoneService.ERROR + "]", broadcasts.toString());
        assertTrue(mediaStore.rows.isEmpty());
        // The default ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
