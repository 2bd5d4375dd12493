/*
 * Robolectric tests of AudioService playback, order of track changes and its state broadcasts. The
 * shadow media player is told what the two stream URLs hold (1 s each, ready after 10 ms), and a
 * local broadcast receiver records every STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR intent
 * in order. Each test drives the service through onStartCommand and then moves the main looper's
 * clock, so preparing, playing and track ends happen only when advance lets time pass.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Only the media info registered in setUp describes these two URLs; the tests check them
     * through getCurrentItem().uri.
     */
    private static final String FIRST = "http://127.0.0.1:8765/stream/first";
    private static final String SECOND = "http://127.0.0.1:8765/stream/second";
    /**
     * Playlist owner: the notification's content intent must open this class, and a PLAY naming it
     * as playlist id waits for that playlist to load.
     */
    private static final String OWNER = "com.calteto.dangdut.indonesia.full.streaming.About63184";

    /**
     * Filled in arrival order by the receiver; states() and the error test read it back in that
     * order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's part: what the two data sources hold (1 s each, ready after 10 ms).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(1000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(1000, 10));
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        filter.addAction(AudioService.NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Two AUDIO_FILE tracks titled "First" and "Second"; the titles come back as the
        // now-playing text and in the error message.
        playlist = new Playlist.PlaylistExpander(OWNER, "Test/radio_playlist_1")
                .expand(new String[] {FIRST, SECOND}, new String[] {"First", "Second"},
                        new String[] {"", ""}, new String[] {"AUDIO_FILE", "AUDIO_FILE"})
                .build();
        // START binds it, as the screens do; the screen then hands its playlist over.
        Intent start = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START");
        // START is delivered at creation; the instance the tests use is the one the binder hands
        // back, as the screens would see it.
        service = Robolectric.buildService(AudioService.class, start).create().get();
        service = (AudioService) ((ServiceBinder) service.onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
    }

    /**
     * An index below 0 sends no EXTRA_TRACK_INDEX; idle then runs what is already posted without
     * moving the clock, so a 10 ms prepare is still pending.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (index >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * STATE_CHANGED states only, in order, e.g. "[Preparing, Playing]" after a PLAY and 20 ms.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts)
            if (AudioService.STATE_CHANGED.equals(intent.getAction()))
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        return states;
    }

    /** The playlist manager's worker thread hands the loaded playlist over, as a LOAD ends. */
    private void managerLoads(final Playlist loaded) throws InterruptedException {
        // onPlaylistLoaded is called off the main thread; join makes sure it has returned before
        // advance runs what it posted.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(loaded);
            }
        });
        worker.start();
        worker.join();
        advance(20);
    }

    /**
     * Moves the main looper clock on by ms and runs every task due by then; 20 ms covers the 10 ms
     * prepare delay.
     */
    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesAndStops() {
        send(AudioService.ACTION_PLAY, 1);
        advance(20);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Second", service.getNowPlayingText());
        assertEquals(SECOND, service.getCurrentItem().uri);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(AudioService.ACTION_PAUSE, -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(AudioService.ACTION_STOP, -1);
        assertEquals("[Preparing, Playing, Paused, Stopped]", states().toString());
        // After STOP the position reads -1 and the service has left the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void movesOnAtTheEndByTheRepeatMode() {
        send(AudioService.ACTION_PLAY, 0);
        advance(1100); // the first ends: the second follows
        assertEquals(SECOND, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        advance(1100); // the last ends with repeat off: stop
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 1);
        advance(1100); // repeat all: back to the first
        assertEquals(FIRST, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void broadcastsErrorForASourceThatFails() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(FIRST), new IOException("unreachable"));
        send(AudioService.ACTION_PLAY, 0);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.ERROR, last.getAction());
        assertEquals("Unable to play First", last.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        service.setPlaylist(null);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, service, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, OWNER);
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());
        managerLoads(playlist);
        assertEquals(playlist, service.getPlaylist());
        assertEquals(SECOND, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // Without a track index, the loaded playlist plays from its current track.
        service.setPlaylist(null);
        // Without an index the service plays the playlist's current track, which the first half of
        // the test left at the second.
        play.removeExtra(AudioService.EXTRA_TRACK_INDEX);
        service.onStartCommand(play, 0, 2);
        managerLoads(playlist);
        assertEquals(SECOND, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
