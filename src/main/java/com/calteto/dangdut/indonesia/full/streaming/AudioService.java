/*
 * Plays one Playlist through one MediaPlayer at a time. PLAY picks an index, startTrack builds a
 * fresh player and prepares it asynchronously, and onPrepared starts it; completion advances by
 * the playlist's modes, and any error stops with an ERROR broadcast. Every state change goes
 * through setState, which copies it into the playlist, broadcasts it and refreshes the foreground
 * notification. A PLAY naming a playlist not held parks its id and index, asks the playlist's
 * manager to load it, and onPlaylistLoaded resumes on the main thread through the static instance.
 * Without such a wait, stopping playback also stops the service.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of a playlist with a MediaPlayer. The radio screens bind it (START) to read its
 * state, and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT. Every change is told with a local
 * broadcast. While it has a track it runs in the foreground with a notification that reopens the
 * screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Paused is entered only from Playing.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.calteto.dangdut.indonesia.full.streaming";
    /**
     * These actions arrive in onStartCommand, both from the screens and from the notification
     * buttons.
     */
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String ERROR = PACKAGE + ".broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "playback";
    /**
     * The loading and playback notifications share this id, so each replaces the other.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the static hooks that the playlist managers call.
    private static AudioService instance;

    /** Set to 3 by every radio screen; sent back with each state change. */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    // A PLAY that waits for its playlist to be loaded (see onPlaylistLoaded).
    private boolean autoPlay;
    /**
     * An index of -1 means the loaded playlist's current index if that is valid, otherwise 0.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private BroadcastReceiver loadFailedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks reach the service through this field; onDestroy clears it only if it
        // still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        cancelPendingPlay();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without the extra keeps the earlier player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT do nothing until a playlist is set; NEXT counts as a manual
            // advance.
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        }
        // stopSelf(startId) stops only if no later start came in, and a bound service keeps
        // running until its screens unbind.
        if (state == PlaybackState.Stopped && !autoPlay)
            stopSelf(startId);
        // START_NOT_STICKY keeps a killed service from being recreated without a new intent.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only an id that differs from the held playlist's starts a load; a PLAY without an id
        // uses what is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Sent from a PendingIntent for a playlist the service does not hold: have its manager
            // load it, and play once onPlaylistLoaded hands it over.
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.player_error_nothing_to_play));
            return;
        }
        // Example: index -1 with a valid current index 4 plays 4; with no valid current index it
        // plays 0.
        if (index < 0)
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        // For the track already loaded, Paused resumes the same player, Preparing or Playing is
        // left alone, and Stopped falls through to a fresh start.
        if (index == playlist.getCurrentIndex() && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped)
                return; // already playing or preparing this track
        }
        startTrack(index);
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        cancelPendingPlay();
        // autoPlay is set before stopPlayback, which then skips stopSelf, so the service survives
        // while the playlist loads.
        autoPlay = true;
        stopPlayback();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Goes foreground at once with a loading notification; the null state leaves out the
        // buttons.
        startForeground(NOTIFICATION_ID, buildNotification(
                getString(R.string.player_loading_playlist, title != null ? title : ""), null));
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // The manager reports a file it could not load with these broadcasts.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Any of the manager's failure broadcasts ends the wait, whichever file it concerns.
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    givePlaylistUp();
                }
            };
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                // The load request is sent as a PendingIntent; a cancelled one ends the wait at
                // once.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                givePlaylistUp();
            }
        }
    }

    // The playlist a PLAY waits for cannot be loaded.
    private void givePlaylistUp() {
        // The wait is cleared first, so the receiver is unregistered before the service stops
        // itself.
        cancelPendingPlay();
        stopForeground(true);
        broadcastError(getString(R.string.player_error_playlist_not_loaded));
        stopSelf();
    }

    private void cancelPendingPlay() {
        autoPlay = false;
        pendingPlaylistId = null;
        pendingIndex = -1;
        // Only a receiver that is still registered gets unregistered, so repeated calls do nothing
        // more.
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    /** Plays item {@code index} of the playlist from its start. */
    private void startTrack(int index) {
        // The previous player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stopPlayback();
            broadcastError(getString(R.string.player_error_nothing_to_play));
            return;
        }
        // Index and current item are updated before the broadcasts, so receivers that read the
        // service or the playlist see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Example: artist X and title Y give "X - Y". An empty artist gives just Y, and no title
        // gives an empty string.
        nowPlayingText = item.artist != null && item.artist.length() > 0
                ? item.artist + " - " + item.title : (item.title != null ? item.title : "");
        // Preparing is broadcast and shown in the notification before the source is opened.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(TRACK_CHANGED));
        Intent text = new Intent(NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(text);
        // A new player for each track, with this service as its prepared, completion and error
        // listener.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Example: folder music and uri a.mp3 open music/a.mp3 from the assets; an empty
            // folder opens the uri as is.
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later on the player's
            // callback.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening or setting the source stops playback and reports the
            // track's title.
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moves on by the playlist's repeat and shuffle modes; past the end (repeat off) it stops.
        if (playlist != null)
            playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
            startTrack(playlist.getCurrentIndex());
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so the player does not then call onCompletion
        // and advance the playlist.
        return true;
    }

    // The source cannot be played: stop, then tell the screens why.
    private void failed() {
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        stopPlayback();
        broadcastError(getString(R.string.player_error_playing, title));
    }

    private void pause() {
        // A PAUSE during Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Stops and releases the player at once. */
    public void stopPlayback() {
        // The player is released and the notification dropped before Stopped is broadcast, so
        // receivers never see Stopped with a live player.
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // While a PLAY waits for its playlist, autoPlay keeps the service from stopping itself.
        if (!autoPlay)
            stopSelf(); // a bound service lives on until its screens unbind
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The held playlist gets each new state as well.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Position goes out only for Playing and Paused, where getPosition can read the player.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
            Intent position = new Intent(POSITION_CHANGED);
            position.putExtra(EXTRA_SEEK_POSITION, getPosition());
            broadcast(position);
        }
        // Every state except Stopped refreshes the foreground notification; stopPlayback removes
        // it.
        if (newState != PlaybackState.Stopped)
            startForeground(NOTIFICATION_ID, buildNotification(nowPlayingText, newState));
    }

    private NotificationCompat.Builder newBuilder() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a channel is required. It is made once, at low importance, so updates
        // make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    private android.app.Notification buildNotification(String title, PlaybackState shownState) {
        NotificationCompat.Builder builder = newBuilder().setContentTitle(title);
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the class name of the screen to reopen, flagged
            // fromNotification. With request code 0 and FLAG_UPDATE_CURRENT, each build updates
            // the same PendingIntent.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
        }
        if (shownState == null)
            return builder.build();
        builder.setContentText(getString(shownState == PlaybackState.Preparing ? R.string.player_preparing
                : shownState == PlaybackState.Playing ? R.string.player_playing : R.string.player_paused));
        // Paused offers Play, while Preparing and Playing offer Pause; Stop and Next are always
        // added.
        if (shownState == PlaybackState.Paused)
            builder.addAction(0, getString(R.string.player_play), serviceIntent(ACTION_PLAY));
        else
            builder.addAction(0, getString(R.string.player_pause), serviceIntent(ACTION_PAUSE));
        builder.addAction(0, getString(R.string.player_stop), serviceIntent(ACTION_STOP));
        builder.addAction(0, getString(R.string.player_next), serviceIntent(ACTION_NEXT));
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, AudioService.class), immutable());
    }

    private static int immutable() {
        // FLAG_IMMUTABLE exists only from API 23 (M); earlier versions get no extra flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist instance; what plays now goes on playing. */
    public void setPlaylist(Playlist playlist) {
        // Neither the player nor the state is touched; the next PLAY, PREVIOUS or NEXT uses this
        // list.
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is loaded (preparing, playing or paused). */
    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** The item last started; null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playback position in ms, -1 when no prepared track. */
    public int getPosition() {
        // Reads the player only in Playing or Paused, where it is prepared; during Preparing this
        // gives -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
            return player.getCurrentPosition();
        return -1;
    }

    /** True if the current item plays from the network. */
    public boolean isStreaming() {
        // Remote means an http or https uri, so downloadable tracks count as well as live streams.
        return currentItem != null && currentItem.isRemote();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /** Whether a PLAY waiting for its playlist still starts by itself once it is loaded. */
    public void setAutoPlay(boolean autoPlay) {
        // Turning it off drops the pending playlist id and index. Turning it on alone gives
        // onPlaylistLoaded no id to match.
        if (!autoPlay)
            cancelPendingPlay();
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by a playlist manager's worker thread after it loaded a playlist: a PLAY waiting for
     * that playlist takes it and plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so the handover runs on the same thread as the service's other
        // callbacks. instance is read when the runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoPlay && loaded != null
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    // The index is read before cancelPendingPlay resets it to -1.
                    int index = service.pendingIndex;
                    service.cancelPendingPlay();
                    service.setPlaylist(loaded);
                    // Example: a pending -1 with a valid current index 2 in the loaded list plays
                    // 2, otherwise 0.
                    if (index < 0)
                        index = loaded.isValidIndex(loaded.getCurrentIndex()) ? loaded.getCurrentIndex() : 0;
                    service.startTrack(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread when it replaced {@code before} by its expanded
     * list: a track index waiting for that playlist pointed into the old list, so the wait ends.
     */
    public static void onPlaylistExpanded(final Playlist before) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Matches by id alone, without checking autoPlay; the waiting PLAY is dropped and
                // the service stops.
                if (service != null && before != null && before.id != null
                        && before.id.equals(service.pendingPlaylistId)) {
                    service.cancelPendingPlay();
                    // The loading notification is removed before stopSelf, since no track will
                    // replace it.
                    service.stopForeground(true);
                    service.stopSelf();
                }
            }
        });
    }
}
