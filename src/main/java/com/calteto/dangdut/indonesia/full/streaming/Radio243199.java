/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls, a
 * track title and an elapsed-time label, all driven by a bound AudioService. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded, expanded and saved
 * by Radio243199_PlaylistManager through service intents whose outcomes come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop undoes both. AudioServiceReceiver and a one-second progressUpdater keep
 * the controls in step, but only while isPlayingCurrentPlaylist holds. Row context menus start
 * track-info lookups shown through managed dialogs 3 and 2, and ringtone setting behind a
 * write-settings and storage-permission sequence tracked by pendingRequestCode and
 * pendingTrackIndex.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calteto.dangdut.indonesia.full.streaming.Playlist.AdvanceMode;
import com.calteto.dangdut.indonesia.full.streaming.Playlist.PlaylistExpander;
import com.calteto.dangdut.indonesia.full.streaming.Playlist.PlaylistSource;
import com.calteto.dangdut.indonesia.full.streaming.Playlist.RepeatMode;
import com.calteto.dangdut.indonesia.full.streaming.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshList receives this activity three times in its constructor, so row
 * taps arrive at onItemClick and row context menus at onCreateItemContextMenu. The control buttons
 * wired in onCreate arrive at onClick, which dispatches on the view id.
 */
public class Radio243199
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * passes it this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate resolves it through ActivityIdProvider.
     */
    int appNameRes = -1;
    /**
     * The playlist this screen shows and edits. It stays null until onCreate builds one from
     * resources or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies one.
     * onServiceConnected swaps in the service's own instance when isSamePlaylist matches, so both
     * sides then share one object and its current index.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code of the ringtone-type action waiting on a permission, one of the PERMISSION_SET_
     * constants, or -1 when none waits. It is set and cleared together with pendingTrackIndex by
     * requestSaveAudio, requestWriteSettingsPermission, the dialog listeners, onActivityResult and
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    /**
     * The list position of the track being set, or -1 when none is pending.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF, about 87 percent opaque. applyToolbarColor replaces it from the
     * swatch or the toolbar theme; when the theme attribute is missing and no swatch arrives, this
     * starting value is what tints the controls.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarSecondaryColor = 0xDFFFFFFF;
    private int controlsColor;

    /**
     * serviceBound turns true in onServiceConnected, bindRequested as soon as bindService is
     * called. onStop unbinds when either is set, so a bind still connecting is also undone.
     * onStart binds only when both are false, while playTrack checks serviceBound alone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean playlistExpandable;

    /**
     * Phase of the blink: the BlinkHelper runnable shows the elapsed-time label when this is true,
     * hides it when false, and flips the flag on each run.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means nothing to play. Whichever of onServiceConnected or refreshList first
     * runs with both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played the next time onServiceConnected or refreshList finds both a
     * playlist and a service; either of them resets it to false.
     */
    private boolean refreshPending;

    /**
     * Marks that the framework asked to retain a non-configuration instance, as during a
     * configuration change; onPause resets it to false.
     */
    private boolean retainingInstance;

    private String statusText;

    /**
     * Remembers a request to show refresh progress made while refreshItem did not exist yet.
     * onCreateOptionsMenu replays it once the item is found, and it survives recreation under the
     * StartProgressWhenActionReady key.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable on
     * a fresh start and is restored from NeedRefreshAction after recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    private int displayRotation = -1;

    /**
     * Registered in onStart for the five audio-service actions and unregistered in onStop, so it
     * updates views only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays a playlist other than this screen's,
            // so another screen's playback does not change these buttons, the seek bar or the
            // title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
                intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing counts as playing for the buttons, so pause is shown while the
                    // track loads; the seek bar and label restart from zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        // Stop toolbar blink animation
                        if (timeCurrentView != null && blinkHelper != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset time tracker
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused keeps the last position on screen and starts blinking the
                    // elapsed-time label to mark the pause; the Preparing, Playing and Stopped
                    // cases stop the blink and make the label visible again.
                    case Paused:
                        updatePlayButtons(false);

                        // Start toolbar blink animation
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi refreshes title and time and posts progressUpdater, which
                        // then polls the position every second until the service stops playing.
                        syncPlaybackUi();

                        updatePlayButtons(true);

                        // Stop toolbar blink animation
                        if (timeCurrentView != null && blinkHelper != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset to zero; the null check covers a layout without that view.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        // Stop toolbar blink animation
                        if (timeCurrentView != null && blinkHelper != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A real track name is blanked on stop while the no_track text is left in
                        // place. NOW_PLAYING_TEXT_CHANGED applies the same rule, so a title
                        // broadcast arriving after the stop does not bring the old name back.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }
                // Every state change rebinds all rows so per-row playing indicators match the
                // service; recyclerView is assigned in onCreate, before onStart can register this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION value feeds the seek bar and TimeFormatter, so bar and
                // label agree; a missing extra reads as 0. When the seek bar is absent only the
                // label is updated.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // Title choice: an empty or missing text gives the no_track string; a real text
                // arriving while the service is Stopped and a real title is on screen gives an
                // empty title; otherwise the new text is shown. For example, "Song B" during
                // playback sets "Song B".
                if (newText == null || newText.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    } else {
                        trackTitle = newText;
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action)) {
                // Errors take over the title slot; a null message leaves the current title
                // untouched.
                String errorMsg = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    private AudioService audioService;
    /**
     * Used by onStart and playTrack to bind and by onStop to unbind. On connect it also reconciles
     * the two playlists and starts any pending auto-play or refresh.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException; the
            // service instance is read from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            // Reconciliation: when the service holds a non-empty list that isSamePlaylist matches,
            // that instance replaces the local one and goes to the adapter, so index and state are
            // shared. When the service holds no list or an empty one, it receives this screen's
            // list. A non-empty list belonging to another screen is left alone and this screen
            // keeps its own.
            if (playlist != null && audioService != null) {
                final Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        // The value 3 for playerType, usually with setAutoPlay(false), is written
                        // at each point where this activity hands a playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // With the service connected, a requested auto-play track or a pending refresh of
                // track 0 starts here; both flags are cleared so refreshList does not start it a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private CacheBinding cacheBinding;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * On connect the cache service gets audio_cache.dat as its current file and is asked to
     * mergeAndDelete the screen-specific file; on disconnect both the bound flag and cacheBinding
     * are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio243199_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private AudioCacheService audioCacheService;

    /**
     * start and stop are called from AudioServiceReceiver, onServiceConnected and
     * PlaylistManagerReceiver; the runnable only alternates the label's visibility through
     * timeBlinkVisible and does nothing while the label has not been looked up.
     */
    private BlinkHelper blinkHelper =
            new BlinkHelper(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (timeCurrentView != null) {
                                if (timeBlinkVisible) {
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                } else {
                                    timeCurrentView.setVisibility(View.INVISIBLE);
                                }
                                timeBlinkVisible = !timeBlinkVisible;
                            }
                        }
                    });

    /**
     * Polls the service position and reposts itself one second later only while isPlaying holds,
     * so the loop ends by itself on pause or stop. A position of -1 shows as 0:00 and is also
     * written to the seek bar. When seekBar is null the repost goes through timeCurrentView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * URI of the last live stream whose info lookup came back null or empty. differsFromLastHtml
     * compares against it so that same URI is not queried again, and it is kept across recreation
     * under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The row whose info lookup is running behind progress dialog 3. It is saved under
     * GettingTrackInfo, and a restored value makes any playlist load started in onCreate use a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;

    public Radio243199() {
    }

    /**
     * Builds "radio_event": "Radio" lowercased to "radio", then "_" and "event" appended.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Puts a fresh expander-built playlist into the manager, with this screen's name, the stored
     * shuffle mode, repeat off and this class name as id, then starts EXPAND with the four track
     * resource arrays and the JSON file name. SAVE_AFTER_EXPANDING asks for the result to be
     * written. The reply reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, either of
     * which hides the progress shown at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio243199_PlaylistManager.class);
        final PlaylistExpander expander = new PlaylistExpander(this);

        // Options
        expander.name = "Radio243199/radio_playlist_4";

        expander.source = PlaylistSource.AUTOMATIC;

        // Shuffle mode
        expander.shuffleMode = getPlaylistMode();

        // Set repeat mode
        expander.repeatMode = RepeatMode.OFF;

        // Owning activity class name
        expander.id = getClass().getName();

        // Build playlist and hand it to the playlist manager
        Radio243199_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio243199_track_files);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio243199_track_titles);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio243199_track_descriptions);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio243199_track_types);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
                "Radio243199_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to LOAD Radio243199_playlist.json, passing maxAgeMillis under
     * MAX_AGE_MILLISECS; callers pass 0 or 86,400,000 (24 × 3600 × 1000, one day). The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.action.LOAD",
                null, this, Radio243199_PlaylistManager.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
                "Radio243199_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The local current index moves even when nothing can be played. Playback starts only when the
     * adapter has an item at position and a service reference exists: the service first receives
     * this playlist, then a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", position);
            startService(intent);
            // syncPlaybackUi rewrites the title only when trackTitleView is null, so clearing it
            // here lets the new track's title replace the old one.
            trackTitleView = null;
            // Without a bound service the same play intent is reused to bind, and
            // onServiceConnected syncs the views; when bound, the views are synced at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service plays this screen's playlist. It shows the position, or 0:00
     * for -1 or when the service has no current track, schedules progressUpdater one second out
     * while playing, and sets the buttons from isPlaying.
     */
    private void syncPlaybackUi() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String timeString;
            if (position != -1) {
                timeString = TimeFormatter.format(position);
            } else {
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
     * title and onCreate can restore it.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * The label is looked up on first use and cached in timeCurrentView; a layout without
     * time_current makes this a no-op.
     */
    private void setCurrentTimeText(String newTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newTime);
        }
    }

    /**
     * Play and pause swap visibility: pause shows only when playing is true and the service plays
     * this screen's playlist. For example, while another screen's list plays, playing may be true
     * here yet play stays visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null view is ignored; otherwise the view id picks one of the control actions below.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play does nothing until a service reference exists. It hands over this playlist first,
        // then asks to play its current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While this playlist plays, prev and next go to the service. Otherwise only the local
            // cursor moves and the rows redraw, and the next play press starts from that index;
            // with no playlist a toast explains.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from getPlaylistMode, so the stored preference wins over the
            // playlist field; SEQUENTIAL turns into SHUFFLE and any other value into SEQUENTIAL.
            ShuffleMode mode = getPlaylistMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // null mode counts as OFF, so the first tap turns on single-track repeat.
            RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * True only when both references exist and isSamePlaylist matches; the audio receiver,
     * syncPlaybackUi, updatePlayButtons and the prev and next buttons are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Lookup order: the PLAYLIST_MODE preference, then the local playlist's field, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPlayerPreferences();
        final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be the same
     * object, then persists it under PLAYLIST_MODE with a synchronous commit so getPlaylistMode
     * returns it from then on; a null or empty message skips the toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter but straight into the local field, and is persisted
     * under REPEAT_MODE with commit; the menu items pass null, so they show no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order and each failure shows a long toast and returns: storage mounted,
     * playlist present, valid index with an item, not a live stream, and telephony when the type
     * is a ringtone. After the checks the item, the playlist folder and the type go to
     * SetRingtoneService. ringtoneTypeName throws for a type other than the three RingtoneManager
     * ones.
     */
    private void setAsRingtone(int position, int type) {
        boolean useExternal = hasExternalStorage();
        if (!useExternal) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(
                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the RingtoneManager type to its display string for the messages above; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Uses a fixed preferences file name, unlike getPreferences in restoreScroll and saveScroll,
     * whose file is tied to this activity's class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved listIndex, or 0 when none was saved; refreshList calls it after each
     * adapter change.
     */
    private void restoreScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, so 0 is stored instead. The playlist's playback state and current index
     * are written in the same commit.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio243199_activity_title);
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 means none, and the controls strip keeps its background. The title color is
     * passed to applyToolbarColor in every case, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textTitleColor) {
        if (swatchColor != -1) {
            controlsColor = swatchColor;
            final LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColor(textTitleColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up views, restores saved state and obtains a playlist in one of three ways: wait for a
     * manager already busy, load the saved JSON when the track list is expandable, or build it
     * from resource arrays at once. Binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio243199_activity_title);

        boolean wasShowingTrackInfo = false;
        boolean hadPendingItem = false;

        // The controls come from inflating radio_controls into the music_controls stub; NO_ID lets
        // the inflated root keep the id it has in its own layout.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {

            // Set layout to include playback controls
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);

            // Attempt to inflate
            final View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are wired here; each lookup is cached in its field, which
        // updatePlayButtons reuses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in the receiver, playTrack and
        // onClick, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; share actions use it for the app name when no track text is available.
        if (appNameRes == -1) {
            appNameRes = ActivityIdProvider.getActivityId(this);
        }

        // Recreation restores the title, refresh-action flags, expandability and track-info dialog
        // fields; the keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            // Status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh action state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist expandability
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // Track info dialogs
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hadPendingItem = (pendingItem != null);
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // Track to play automatically, if requested
        final Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so rotating the screen does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // 0 when a track-info dialog was showing or loading, otherwise 86,400,000 ms, one day (24
        // × 3600 × 1000); only the load started below uses it.
        final long maxAgeMillis =
                (wasShowingTrackInfo || hadPendingItem) ? 0 : (24 * 3600 * 1000);

        // Use the playlist manager's playlist if it has one
        boolean isSavedPlaylist = Radio243199_PlaylistManager.isLoadingOrExpanding(this);

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast later delivers the playlist. Expandability is recomputed only on a fresh
        // start, and refresh progress is shown while an expansion runs.
        if (isSavedPlaylist) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio243199_track_types,
                                R.array.Radio243199_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show refresh progress while the playlist is being expanded
            if (Radio243199_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // With no manager work running, an expandable list is loaded from its saved JSON file,
            // while a non-expandable one is built now from the four resource arrays and shown
            // directly through refreshList.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio243199_track_types,
                            R.array.Radio243199_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(maxAgeMillis);
            } else {

                PlaylistExpander expander = new PlaylistExpander(this);

                // Options
                expander.name = "Radio243199/radio_playlist_4";

                // Create playlist with the specified contents
                expander = expander.addTracks(this,
                        R.array.Radio243199_track_files,
                        R.array.Radio243199_track_titles,
                        R.array.Radio243199_track_descriptions,
                        R.array.Radio243199_track_types);

                expander.source = PlaylistSource.AUTOMATIC;

                // Shuffle mode
                expander.shuffleMode = getPlaylistMode();

                // Set repeat mode
                expander.repeatMode = RepeatMode.OFF;

                // Owning activity class name
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads into the content layout
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ads into the content layout
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service and registers three local receivers, each guarded by its null field
     * so a repeated start does not register it twice; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent is used only for binding; BIND_AUTO_CREATE creates the service if
            // needed, and bindRequested blocks a second bind while this one connects.
            final Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
            iFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        iFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        iFilter);
            }
        }
        // If the service is not connected yet this returns without effect, and onServiceConnected
        // repeats the sync.
        syncPlaybackUi();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save current scroll location
        saveScroll();
        // Cleared on every pause; only onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, unregisters all three receivers and drops cached views so the next
     * start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio243199_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Any requested binding is undone, even one still connecting. The flags are reset so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null trackTitleView also lets syncPlaybackUi write the current title again after the
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * For expandable lists the manager's stored status decides the refresh: EXPANDED triggers a
     * new expansion and SAVED a load accepting a copy up to one day old; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio243199_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    /**
     * Cancels a running info lookup and drops the pending item and the service reference before
     * the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Pins share to the action bar or removes it, and keeps refreshItem only when
     * needRefreshAction holds, replaying a deferred progress request once the item exists; without
     * it the refresh item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; every other item, including the two shuffle items, also
     * reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            // Shows the no_current_track message on every press.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshList's restoreScroll
            // returns to it when the new list arrives.
            case R.id.refresh:
                saveScroll();
                this.expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Example: with "Song A" playing from a remote item, the text is listening_to
            // formatted with "Song A", then a space and the item's uri. Without a current service
            // track it comes from describeItem for the local current item; when still empty, the
            // app name fills listening_to.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to, ActivityIdProvider.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Stop counts as handled even when no service reference exists.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Formats the title with album, artist and year in parentheses, comma separated and skipping
     * blanks; a remote item appends a space and its uri, and an item without a title uses its uri
     * alone. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". The result is
     * then passed to listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries carry the row position as item id and the action as group: 6 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share. Each optional entry follows its allowed flag,
     * and the ringtone one also needs telephony; an invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The position is read back from the item id set in onCreateItemContextMenu and the group id
     * picks the action. Each group below ends as handled; an unknown group, or an id equal to
     * INVALID_POSITION, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one path: without write-settings access
                // the settings dialog comes first and onActivityResult resumes with
                // requestSaveAudio; with it, the storage permission is checked next.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSaveAudio(PERMISSION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSaveAudio(PERMISSION_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSaveAudio(PERMISSION_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            ActivityIdProvider.getAppName(this, appNameRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The item is kept in pendingItem and progress dialog 3 is shown; onPrepareDialog
                // then starts the lookup.
                case 6:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: a play intent for this row is wrapped in a PendingIntent,
                // together with a second PendingIntent that reloads the playlist JSON, and both
                // travel with the download request. The connected cache service receives it
                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent. Live streams
                // and items that are not cacheable are skipped.
                case 11:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // The two PendingIntents get separate codes from RequestCodes.next;
                            // PendingIntents that differ only in their extras are matched as one
                            // by the system.
                            int music_request_code = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            String trackTitle = item2.title;
                            int trackType = 3;
                            final Intent startIntent =
                                    new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", trackType);
                            if (playlist != null) {
                                startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX",
                                    (Radio243199_PlaylistManager.getActionPrefix()));
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE",
                                        trackTitle);
                            }
                            final Intent playlistIntent = Radio243199_PlaylistManager.createLoadIntent(this,
                                    "Radio243199_playlist.json");
                            startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            playlistIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this,
                                    music_request_code,
                                    startIntent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.uri, false,
                                            true,
                                            playIntent);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI",
                                            item2.uri);
                                    intent.putExtra(
                                            "com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", true);
                                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Download only: the same cache path as group 11, with AUTOPLAY false and no play
                // intent.
                case 12:
                    if (playlist != null) {
                        if (playlist != null) {
                            final AudioItem item2 = playlist.getItem(position);
                            if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI",
                                            item2.uri);
                                    intent.putExtra(
                                            "com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the connected cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row, like a tap on it.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and reset act on the service only when the row is the current track
                // of the playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (playingCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (playingCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset stops the row if it is playing, then sets its stored progress, keyed by
                // getItemKey, to 0; the rows redraw only when one of these steps ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (playingCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(position), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(position),
                                        0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the row's cached file through the connected cache service, or sends a
                // DELETE intent to start it.
                case 19:
                    if (playlist != null) {
                        if (playlist != null) {
                            final AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item2.uri);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI",
                                            item2.uri);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }


    /**
     * The three PERMISSION_SET_ codes serve both as requestPermissions request codes and as the
     * action keys that requestSaveAudio maps to a RingtoneManager type;
     * REQUEST_CODE_MODIFY_SETTINGS marks the write-settings screen's result and differs from all
     * three.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_MODIFY_SETTINGS = 50;

    /**
     * Both outcomes of SetRingtoneService are received, and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Loaded and expanded lists replace the local playlist, a failed load starts an expansion, a
     * save is ignored and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Decided before the local playlist is replaced: the service is updated when it
                // exists and holds no list or one matching the current local list by
                // isSamePlaylist. A service playing another screen's list keeps it.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Modes to apply to the loaded playlist
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode =
                        getPlaylistMode();

                // Retrieve loaded playlist
                Playlist newList = Radio243199_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The loaded list gets repeat OFF and the stored shuffle mode, whatever it was
                    // saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new list
                    // before the rows redraw, and savePlaylist then hands the list with its new
                    // modes to the manager to write.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy exists, so expandPlaylist builds the list and starts
                // EXPAND.
                expandPlaylist();
            } else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Modes to apply to the expanded playlist
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode =
                        getPlaylistMode();

                // Retrieve newly loaded playlist
                Playlist newList = Radio243199_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the load case, savePlaylist is not called here, since the expansion
                    // request already set SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do

            } else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString =
                        intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on, to stop the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Takes no action on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Keys match the ones onCreate reads. The info dialog's scroll offset is read from its
     * ScrollView only while the dialog is marked as showing; otherwise no offset is saved and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * With the storage permission granted, the ringtone type is applied at once and the pending
     * pair cleared. Otherwise the pair stays set: a rationale dialog asks first when the system
     * suggests one, or the permission is requested directly, and onRequestPermissionsResult
     * receives the code and reads pendingTrackIndex.
     */
    private void requestSaveAudio(final int saveRequestCode, final int position) {
        pendingRequestCode = saveRequestCode;
        pendingTrackIndex = position;
        final boolean permissionGranted =
                (ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
        if (permissionGranted) {
            switch (saveRequestCode) {
                case PERMISSION_SET_RINGTONE:
                    setAsRingtone(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setAsRingtone(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM_SOUND:
                    setAsRingtone(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            final boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingRequestCode, which still
                                // holds saveRequestCode while this dialog is open.
                                ActivityCompat.requestPermissions(Radio243199.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio243199.this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        saveRequestCode);
            }
        }
    }

    /**
     * The list goes into the manager's static slot before the SAVE intent is sent; the
     * PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243199.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio243199_PlaylistManager.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
                "Radio243199_playlist.json");
        Radio243199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll. A pending auto-play or refresh starts only when the service is stopped, or
     * paused on another playlist, so playback already under way is not interrupted; once playlist
     * and service both exist the request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio243199));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((!currentPlaylist && audioService.isPaused()))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((!currentPlaylist && audioService.isPaused()))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Hands the playlist to the audio service, keeping the current track in sync
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to this activity's playlist but
                // isSamePlaylist still matches it, the current track is carried over to the new
                // list. When isSamePlaylist fails too, the early return leaves the service
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise that current item is looked up in the new list, first by
                    // indexOf and then by uri. Example: the service plays uri U, found at index 5
                    // in the new list, so 5 becomes current there. An invalid result leaves the
                    // new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands refreshItem's action view when the menu exists; before that, startProgressWhenReady
     * defers the request to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean telephony = false;
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            telephony = true;
        }
        return telephony;
    }

    /**
     * Before API 23 write-settings access comes with the app, so true is returned; from API 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending pair, then asks for confirmation: OK opens the system write-settings
     * screen for this package with REQUEST_CODE_MODIFY_SETTINGS, while Cancel or dismissal clears
     * the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @SuppressLint({"NewApi", "LocalSuppress"})
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent requestIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.calteto.dangdut.indonesia.full.streaming"));
                        startActivityForResult(requestIntent, REQUEST_CODE_MODIFY_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        AlertDialog confirmDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * The grant is re-read with canWriteSettings instead of taken from resultCode; when granted
     * and a pair is pending, requestSaveAudio continues to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveAudio(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending pair is cleared after every result, whether granted, denied or for another
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 picks the toolbar theme's text color; if the theme attribute resolves to 0, toolbarColor
     * keeps its previous value. The secondary color is derived from it when the theme exists.
     * Play, pause and stop icons are tinted with SRC_IN and the title and time texts recolored.
     */
    private void applyToolbarColor(int textTitleColor) {
        if (textTitleColor == -1) {
            // No swatch color; fall back to the toolbar theme's text color
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textTitleColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarColor = textTitleColor;
            }
        } else {
            toolbarColor = textTitleColor;
        }

        toolbarSecondaryColor = toolbarColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarSecondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView, so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll; OK or cancel clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @SuppressLint({"NewApi", "LocalSuppress"})
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(
                                            final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog discards the instance, so the next showDialog(3)
                            // creates a fresh dialog and onPrepareDialog starts a new lookup.
                            removeDialog(3);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each section, artist, album, year, stream statistics and description, is shown
     * with its heading and line only when its text is non-empty and hidden as a whole otherwise; a
     * missing title shows track_has_no_title.
     */
    @SuppressLint({"NewApi", "LocalSuppress"})
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:

                // Skipped when the info dialog is not marked as showing or its view has not been
                // built.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Configure title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Configure artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Configure album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Configure year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Configure shoutcast info
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Configure description text
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description is laid out; it
                            // restores trackInfoScrollY, which is 0 for a freshly opened dialog.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Case 3 starts the lookup: live streams use LiveStreamInfoTask unless the uri
                // equals lastBadHtml, in which case the empty status is shown at once; assets open
                // a file descriptor for AssetInfoTask; other items use StreamInfoTask.
                final AudioItem item2 = pendingItem;
                if (item2 != null) {
                    if (item2.type.isLiveStream()) {
                        if (differsFromLastHtml(item2.uri)) {
                            pendingItem = item2;
                            LiveStreamInfoTask task = new LiveStreamInfoTask(
                                    new TrackInfoTask.Callback() {

                                        @Override
                                        public void onStreamStatus(StreamStatus streamInfo) {
                                            // A null or empty status records the uri in
                                            // lastBadHtml, so the next request for the same stream
                                            // skips the lookup.
                                            if (streamInfo == null || streamInfo == StreamStatus.empty()) {
                                                lastBadHtml = item2.uri;
                                            }
                                            showTrackInfo(item2, streamInfo);
                                        }

                                    });
                            trackInfoTask = task;
                            task.execute(item2.uri);
                        } else {
                            showTrackInfo(item2, StreamStatus.empty());
                        }
                    } else {
                        pendingItem = item2;
                        TrackInfoTask.Callback listener =
                                new TrackInfoTask.Callback() {
                                    @Override
                                    public void onTrackInfo(TrackInfo trackInfo) {
                                        showTrackInfo(item2, trackInfo);
                                    }

                                };
                        if (item2.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileUri = item2.uri;
                                String folderPath = playlist.folder;
                                final String assetUri;
                                // Asset path: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                if (folderPath != null && !"".equals(folderPath)) {
                                    assetUri =
                                            folderPath
                                                    + "/"
                                                    + fileUri;
                                } else {
                                    assetUri = fileUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An asset that cannot be opened clears the task and pending item
                                // and posts a null info result, so the dialog still appears with
                                // the item's own title.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item2, (TrackInfo) null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item2.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example after the lookup was cancelled, the
                    // progress dialog is removed in a later message instead of during its own
                    // preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not different.
     */
    private boolean differsFromLastHtml(final String html) {
        return (html != null
                && !html.equals(lastBadHtml));
    }

    /**
     * Needs the connected cache service and a non-empty name; the path comes from getFilePath and
     * must exist on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Clears task and pending state at once, then through handler swaps progress dialog 3 for info
     * dialog 2. Example: item title "Radio X" with song "Song" gives "Radio X", two line
     * separators, then "Song". The status lists online state, listeners, peak, maximum and
     * bitrate, one per line; artist, album and year are blanked.
     */
    private void showTrackInfo(final AudioItem item2, final StreamStatus trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status;
                    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
                        String title = item2.title;
                        String nowPlayingtext = trackInfo.getSongTitle();
                        String div = System.getProperty("line.separator");
                        trackInfoTitle = nowPlayingtext.length() > 0 ? title + div + div + nowPlayingtext
                                : title;
                        String text = getString(
                                (trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status = text + div;

                        // Total and unique listeners
                        String listeners = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        status += listeners + div;

                        // Other shoutcast statistics
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        status +=
                                peakListeners + div
                                        + maxListeners + div
                                        + bitrate;
                    } else {
                        trackInfoTitle = item2.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item2.uri);
                }
            });
        }
    }

    /**
     * Prefers the TrackInfo title when non-empty, otherwise the item title; a null TrackInfo
     * leaves artist, album and year empty, and the stream statistics are cleared in both cases.
     */
    private void showTrackInfo(final AudioItem item2, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = item2.title;
                    if (trackInfo != null) {
                        String infoTitle = trackInfo.title;
                        trackInfoTitle = infoTitle != null && infoTitle.length() > 0 ? infoTitle : title;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                    } else {
                        trackInfoTitle = title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoDescription = item2.description;

                    trackInfoShoutcast = "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Runs in the background over each item of radio's playlist, reconciling the cache service's
     * records with the cache settings, files on disk and current playback, and returns whether any
     * record changed; onPostExecute then redraws the rows. Each loop checks isCancelled, so
     * onStop's cancel ends it between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio243199 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean playlistRemoved = false;
            // Needs both a playlist and the cache service, else returns false. cachePermitted
            // holds CachePolicy.isCacheEnabled and cachePermitted2 holds isAutoDownloadEnabled.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cachePermitted = CachePolicy.isCacheEnabled();
                boolean cachePermitted2 = CachePolicy.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean currentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, currentPlaylist is false and the
                    // row-state step at the end of the loop is skipped for every row.
                    AudioItem currentAudioItem = currentPlaylist ?
                            radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    playlistRemoved = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean simulate = item.isSameAs(currentAudioItem);
                            if (radio.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
                                // A record flagged cached whose file is missing, or with caching
                                // off, is marked incomplete; a DOWNLOADED record not yet flagged
                                // becomes complete when its file exists and resets to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachePermitted && radio.hasCachedFile(cacheItem.fileName))) {
                                        radio.audioCacheService.setComplete(trackUri, false);
                                        playlistRemoved = true;
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    if (cachePermitted && radio.hasCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setComplete(trackUri, true);
                                    } else {
                                        radio.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistRemoved = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED rows that can be cached start
                                // downloading; PLAYING or STREAMING records for rows that are not
                                // the current track are reset to STOPPED.
                                if (cachePermitted2 && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !simulate)) {
                                    radio.audioCacheService.setState(trackUri,
                                            CacheItem.CacheState.STOPPED);
                                    playlistRemoved = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused; otherwise continue leaves its record
                            // unchanged.
                            if (currentPlaylist && simulate) {
                                AudioCacheService audioCacheService2;
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        audioCacheService2 = radio.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService2 = radio.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService2 = radio.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService2.setState(trackUri, newState);
                                playlistRemoved = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; rows whose records
                    // already agree are skipped by continue and do not count as a change.
                    int count = radio.playlist.size();
                    playlistRemoved = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (radio.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    if (cachePermitted && radio.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setComplete(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachePermitted && radio.hasCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setComplete(trackUri, true);
                                    } else {
                                        radio.audioCacheService.setState(trackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistRemoved = true;
                            }
                        }
                    }
                }
            }
            return playlistRemoved;
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
