package com.calteto.dangdut.indonesia.full.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calteto.dangdut.indonesia.full.streaming.stations.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of each radio screen, tried as a user would: through its list, its controls and its
 * menus, with the stations of the stand-in and the real services behind them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {
    /**
     * Each screen saves its playlist in its files directory under its simple class name plus this
     * suffix.
     */
    private static final String PLAYLIST_FILE_SUFFIX = "_playlist.json";

    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Radio243176.class},
                {Radio243187.class},
                {Radio243192.class},
                {Radio243199.class},
                {Radio243200.class},
                {Radio243201.class},
                {Radio243881.class},
                {Radio243882.class},
                {Radio243883.class},
                {Radio244324.class},
                {Shoutcastradio_1601623980_9d64a74588.class},
        });
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Reassigned when a test reopens the screen; the helpers below always read the current one.
     */
    private Activity screen;

    public RadioScreensTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openScreen() throws Exception {
        Host.start();
        screen = Host.open(screenClass, new Intent(RuntimeEnvironment.getApplication(), screenClass));
    }

    @After
    public void close() {
        Host.stop();
    }

    @Test
    public void tappingAStationPlaysIt() {
        int row = row(":" + StationServer.PORT + "/stream/");
        Host.tapRow(screen, row);
        // Right after the tap, the stream is still preparing, yet the title already shows.
        assertEquals(AudioService.PlaybackState.Preparing, Host.audioService().getState());
        assertEquals(title(row), text(R.id.track_title));

        // 500 ms prepares the stream, and the further 2500 ms of play show as whole seconds, 0:02.
        Host.advance(Host.PREPARATION_MILLIS + 2500);
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService().getState());
        assertEquals(title(row), Host.audioService().getCurrentItem().title);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausePlayAndStopButtons() {
        // Each press also advances the main looper by PREPARATION_MILLIS, so resuming has time to
        // take effect.
        playRow(row(":" + StationServer.PORT + "/stream/"));
        press(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService().getState());
        press(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService().getState());
        press(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService().getState());
    }

    @Test
    public void stopMenuStops() {
        // Row 0 is whatever station a screen lists first; any station will do here.
        playRow(0);
        Host.menu(screen, "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService().getState());
    }

    @Test
    public void shareSendsThePlayingStation() {
        int row = row(":" + StationServer.PORT + "/stream/");
        playRow(row);
        Host.menu(screen, "Share");
        String sent = sentText();
        assertTrue(sent, sent.startsWith("Listening to " + title(row)));
    }

    @Test
    public void shareSendsTheAppNameWhenNothingPlays() {
        // Nothing has played, so the shared text names the app.
        Host.menu(screen, "Share");
        assertEquals("Listening to " + screen.getString(R.string.app_name), sentText());
    }

    @Test
    public void repeatAndShuffleMenusSetTheMode() {
        playRow(0);
        Host.menu(screen, "Repeat all");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService().getPlaylist().repeatMode);
        Host.menu(screen, "Shuffle on");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService().getShuffleMode());
        Host.menu(screen, "Shuffle off");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.audioService().getShuffleMode());
    }

    @Test
    public void shuffleAndRepeatButtonsSaySoAndMoveOn() {
        playRow(0);
        // Each indicator press moves one step and toasts the new mode. Shuffle toggles between on
        // and off, while repeat goes to ONE_TRACK on the first press and to ALL_TRACKS on the
        // second.
        press(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService().getShuffleMode());
        press(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService().getPlaylist().repeatMode);

        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService().getPlaylist().repeatMode);
        press(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.audioService().getShuffleMode());
    }

    @Test
    public void stoppingBeforeTheServiceConnectsUnbinds() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Counts connections first, since the screen opened before the test already holds one.
        int bound = app.getBoundServiceConnections().size();
        // Only create and start run, so stop comes while the new binding is still pending; stop
        // must release it, bringing the count back.
        ActivityController<? extends Activity> second = Robolectric.buildActivity(screenClass).create().start();
        assertEquals(bound + 1, app.getBoundServiceConnections().size());
        second.stop();
        assertEquals(bound, app.getBoundServiceConnections().size());
        second.destroy();
    }

    @Test
    public void refreshExpandsSavesAndIsReusedWithinADay() {
        // The screen opened before the test has already saved its playlist; deleting it, and
        // asserting that it existed, makes Refresh expand anew.
        File saved = new File(screen.getFilesDir(), screenClass.getSimpleName() + PLAYLIST_FILE_SUFFIX);
        assertTrue(saved.delete());
        int before = Host.startedActions().size();
        Host.menu(screen, "Refresh");
        // startedActions keeps every intent's action in order, so before indexes the first intent
        // sent after Refresh.
        assertTrue(Host.startedActions().get(before).endsWith("action.EXPAND"));
        assertTrue(saved.exists());
        List<String> stations = titles();
        assertTrue(stations.toString(), stations.contains(stationTitle(1)));
        assertTrue(stations.toString(), stations.contains(stationTitle(2)));

        before = Host.startedActions().size();
        // Reopening within the day must load the saved file first, never expand, and show the same
        // list.
        screen = Host.open(screenClass, new Intent(RuntimeEnvironment.getApplication(), screenClass));
        List<String> actions = Host.startedActions().subList(before, Host.startedActions().size());
        assertTrue(actions.toString(), actions.get(0).endsWith("action.LOAD"));
        for (String action : actions) {
            assertFalse(actions.toString(), action.endsWith("action.EXPAND"));
        }
        assertEquals(stations, titles());
    }

    @Test
    public void trackInfoShowsTheStationsListenersAndTitle() throws Exception {
        // An open connection to a stream counts as a listener for the status page; it stays open
        // until the dialog shows.
        InputStream listener = new URL("http://127.0.0.1:" + StationServer.PORT + "/stream/test").openStream();
        try {
            Host.contextMenu(screen, row(":" + StationServer.PORT + "/stream/"), "Track info");
            Host.waitFor(new Host.Condition() {
                @Override
                public boolean holds() {
                    return Host.dialogTexts().contains("Listeners:");
                }
            });
        } finally {
            listener.close();
        }
        String dialog = Host.dialogTexts();
        assertTrue(dialog, dialog.contains(StationServer.TITLE));
        assertTrue(dialog, dialog.contains("Listeners: 1 (1 unique)"));
    }

    /** Without a status page a screen either says it cannot (a toast) or shows the station alone. */
    @Test
    public void trackInfoWithoutStatusPageShowsNoStatus() {
        final int row = row(":" + StationServer.PORT_WITHOUT_STATUS + "/stream/");
        // The screen either toasts or shows a dialog with the station, so the wait accepts
        // whichever comes first.
        Host.contextMenu(screen, row, "Track info");
        Host.waitFor(new Host.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getLatestToast() != null || Host.dialogTexts().contains(title(row));
            }
        });
        if (screenClass == Radio243192.class) {
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals("", Host.dialogTexts());
        } else {
            // the other screens show what their list knows of the station, without a status
            String dialog = Host.dialogTexts();
            assertTrue(dialog, dialog.contains(title(row) + "\n" + "Description"));
            assertFalse(dialog, dialog.contains("Listeners:"));
        }
    }

    /** Five screens show the tags of a file; the other six show what their list knows of it. */
    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // The saved playlist is rewritten with every LIVE_STREAM entry turned into AUDIO_FILE,
        // then the screen is reopened, so the stations come back as files.
        File saved = new File(screen.getFilesDir(), screenClass.getSimpleName() + PLAYLIST_FILE_SUFFIX);
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        Files.write(saved.toPath(), json.replace("LIVE_STREAM", "AUDIO_FILE").getBytes("UTF-8"));
        screen = Host.open(screenClass, new Intent(RuntimeEnvironment.getApplication(), screenClass));
        final int row = row(":" + StationServer.PORT_WITHOUT_STATUS + "/stream/");
        String uri = list().getItem(row).uri;
        // The shadow retriever answers these tags only for this exact uri.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Host.contextMenu(screen, row, "Track info");
        Host.waitFor(new Host.Condition() {
            @Override
            public boolean holds() {
                return Host.dialogTexts().contains(title(row));
            }
        });
        String dialog = Host.dialogTexts();
        boolean showsTags = Arrays.asList(Radio243192.class, Radio243199.class, Radio243201.class,
                Radio243882.class, Shoutcastradio_1601623980_9d64a74588.class).contains(screenClass);
        assertEquals(dialog, showsTags, dialog.contains("Artist\nTag Artist") && dialog.contains("Year\n1999"));
    }

    @Test
    public void rowShareSendsThatStation() {
        int row = row(":" + StationServer.PORT_WITHOUT_STATUS + "/stream/");
        Host.contextMenu(screen, row, "Share");
        String sent = sentText();
        assertTrue(sent, sent.startsWith("Listening to " + title(row)));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRow() throws Exception {
        // start ran before the test and opened a screen; a fresh stop and start let this screen
        // open alone with the extra.
        Host.stop();
        Host.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass).putExtra("AutoPlayTrack", 2);
        screen = Host.open(screenClass, intent);
        Host.advance(Host.PREPARATION_MILLIS);
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService().getState());
        assertEquals(title(2), Host.audioService().getCurrentItem().title);
    }

    /**
     * Taps a row and waits out the preparation, failing at once if play did not start.
     */
    private void playRow(int row) {
        Host.tapRow(screen, row);
        Host.advance(Host.PREPARATION_MILLIS);
        assertEquals(AudioService.PlaybackState.Playing, Host.audioService().getState());
    }

    private void press(int button) {
        screen.findViewById(button).performClick();
        Host.advance(Host.PREPARATION_MILLIS);
    }

    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /**
     * Takes the next started activity, so each call consumes one intent; it fails unless that
     * intent is ACTION_SEND.
     */
    private String sentText() {
        Intent sent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** @return the title the stand-in gives stream n of the screen's playlist file */
    private String stationTitle(int n) {
        // For example, Radio243176 and n = 1 give radio243176 stream 1.
        return screenClass.getSimpleName().toLowerCase() + " stream " + n;
    }

    private PlaylistAdapter list() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String title(int row) {
        return list().getItem(row).title;
    }

    private List<String> titles() {
        String[] titles = new String[list().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = title(i);
        }
        return Arrays.asList(titles);
    }

    /** @return the first row whose station's address holds part */
    private int row(String part) {
        // Scans from the top and returns the first match; when nothing matches it fails and lists
        // every title.
        for (int i = 0; i < list().getItemCount(); i++) {
            if (list().getItem(i).uri.contains(part)) {
                return i;
            }
        }
        throw new AssertionError("No station at " + part + " in " + titles());
    }
}
