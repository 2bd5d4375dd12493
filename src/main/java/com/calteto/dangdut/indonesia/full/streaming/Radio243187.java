/*
 * Drives a radio playlist screen: it shows the tracks of a playlist in a RecyclerView, hands that
 * playlist to a bound AudioService for playback, and mirrors the service's state in the play,
 * pause, title and time controls. The playlist is either built at once from resource arrays or,
 * when Playlist.isExpandable says so, obtained from Radio243187_PlaylistManager, which is driven
 * by intents and answers with local broadcasts caught by PlaylistManagerReceiver. onStart binds
 * the service and registers three local receivers, and onStop undoes both. Per-track context menu
 * entries lead to ringtone setting through a chain of permission checks, to sharing, to cache
 * downloads and to a track info lookup run by background tasks behind managed dialogs. The
 * playlist field is shared with the service, and many handlers call isPlayingCurrentPlaylist
 * before they touch playback.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item click and item
 * context menu listener for the PlaylistAdapter it creates in refreshAdapter, so list and button
 * events arrive in the methods below.
 */
public class Radio243187 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private final Handler uiHandler = new Handler();

    private static boolean isFirstLaunch = true;
    // Singleton parent checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Display rotation read at the end of onCreate; it stays -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Resource id used to look up the app name for the share text fallbacks; -1 means not yet
     * known, and onCreate fills it once from ActivityIdProvider.getActivityId.
     */
    int appNameRes = -1;

    /**
     * A single Toast, created lazily by showToast and then reused, so quick successive shuffle or
     * repeat changes swap the text of one toast object instead of making a new one each time.
     */
    private Toast toast = null;

    /**
     * Set when bindService is called and cleared only in onStop, so an onStart that runs while the
     * connection is still on its way does not bind a second time; onServiceConnected sets
     * serviceBound but leaves this flag alone.
     */
    private boolean bindPending = false;

    /*
     * Updates the seek bar and time text once per second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no service the runnable does nothing and does not post itself again, which ends
            // the once-per-second loop until updateProgressUi posts it anew.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition reports -1 when there is no position; the time text then falls
                    // back to 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The next tick is posted only while playing, so pausing or stopping lets the
                    // loop end on its own; the seek bar's message queue carries the next run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L); // Schedule the next update for 1 second from now
                    }
                    // Returning here keeps the seek bar branch and the text-only branch below from
                    // both running in one tick.
                    return;
                }

                // Layouts without a seek bar reach this branch: only the time text moves, and the
                // next tick is posted through the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L); // Schedule the next update for 1 second from now
                }
            }
        }
    };

    // Playlist
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager instead of built in
     * place; it enables the refresh action, the save in onStop and the reload in onRestart, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are present;
     * onServiceConnected and refreshAdapter check it and clear it after use, and a pending
     * autoPlayIndex takes priority over it.
     */
    private boolean needsInitialSelect;
    /**
     * Found in onCreate; its adapter is a PlaylistAdapter, which onClick, playTrack, the receivers
     * and the cache sync cast to or redraw.
     */
    protected RecyclerView recyclerView;
    /**
     * Scroll positions for saveListPosition and restoreListPosition are read and set through this
     * manager.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept so the expand animation can be started and stopped; it is null
     * before the menu exists or when the item was removed, in which case startRefreshAnimation
     * defers through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    // Progress bar
    private boolean startProgressWhenReady;
    // Retained instance stuff
    private boolean needRefreshAction;
    private boolean retainingInstance;
    // Track info
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog body: captured in onSaveInstanceState while the
     * dialog shows, applied again by onPrepareDialog, and reset to 0 whenever new info is
     * displayed.
     */
    int trackInfoScrollY;
    /**
     * Title text for the track info dialog; like the album, artist, year, shoutcast and
     * description fields below, it is written by setTrackInfo, saved and restored across
     * recreation, and read by onPrepareDialog, where a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated each time onCreateDialog builds that dialog
     * and searched for its text views by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose info lookup is under way; non-null means the progress dialog should start or is
     * running a lookup. It is saved as a parcelable, so after recreation onPrepareDialog can start
     * the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals it gets empty info instead of a
     * lookup task. Declared volatile, so a write from any thread is seen by the others; it is
     * saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    // Requesting permissions
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Together with PERMISSION_REQUEST_RINGTONE above, the codes 1 to 3 serve both as the
     * requestPermissions request code and as the selector for which ringtone type
     * handleStoragePermission and onRequestPermissionsResult apply.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult matches on it.
     */
    private static final int PERMISSION_REQUEST_CODE_SYSTEM = 50;
    /**
     * Request in progress while a permission dialog or the settings screen is up; -1 in either
     * field means none. Both fields are set together and reset together once the request finishes
     * or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    // Views
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; the blink runnable skips its toggle while this is still
     * null.
     */
    private TextView timeCurrentView;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack drop it to null, and
     * updateProgressUi writes the now playing text only while it is null, so the title is written
     * once after those points.
     */
    private TextView trackTitleView;
    /**
     * Control buttons, found in onCreate after the controls stub is inflated and found again by
     * updatePlayControls if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Player UI stuff
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Colour for the control icons and texts; applyToolbarTheme overwrites it when a toolbar theme
     * or a swatch colour is available.
     */
    private int controlColor = -536870913;
    /**
     * Set from controlColor in applyToolbarTheme, then replaced by the theme's secondary colour
     * when a toolbar theme exists.
     */
    private int controlColorTint = -536870913;
    /**
     * Background colour of the music controls, set in onToolbarSwatchReady when a swatch is
     * available.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state and compared against the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    // Service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;

    // Ringtone/sound
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled and alarmEnabled, these flags gate both the context menu
     * entries and their handlers in onContextItemSelected.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    // Sharing
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuVisible = true;
    // Blinking of the time text while paused
    private boolean visible = false;
    /**
     * Each run of the runnable flips the time view between visible and invisible, which makes the
     * time blink while paused; stopBlinking halts it and forces the view visible again.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }

        }

    });

    /**
     * Track requested by the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service consumes it
     * and sets it back to -1.
     */
    private int autoPlayIndex = -1;

    // Binder
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs when a bind started in onStart or playTrack completes: it stores the service,
        // refreshes the controls, then reconciles the two playlists and serves any pending
        // auto-play or initial-select request.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
            // The binder carries a reference to the service object; the null checks that follow
            // cover the case where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Update display
            updateProgressUi();

            // A connection that finds this playlist paused starts the blinking time right away,
            // matching what the Paused state broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it; only when that list is
                // the same playlist does the screen adopt the service's object, so both share one
                // current index and playback state. A different non-empty list is left alone and
                // nothing is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the playlist already held by the service
                        playlist = servicePlaylist;
                        // The value 3 is the same player type that the PLAY and START intents
                        // carry as their PLAYER_TYPE extra; auto-play is switched off as well when
                        // the playlist is adopted or handed over.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }

                } else {
                    // Hand the displayed playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play index wins over the initial-select request; the return
                // skips the track 0 branch, and both requests are cleared so refreshAdapter does
                // not replay them.
                if (autoPlayIndex >= 0) {
                    // Auto-play track
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsInitialSelect = false;
                    return;
                }
                if (needsInitialSelect) {
                    // Play the first track
                    playTrack(0);
                    needsInitialSelect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its old reference until onDestroy clears
            // it.
            serviceBound = false;
        }

    };

    /**
     * True only when both a service and a displayed playlist exist and the service holds the same
     * playlist; service broadcasts, the prev and next buttons and the progress display are routed
     * by this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the current
     * playback state for the items of the displayed playlist; its result tells onPostExecute
     * whether the list must be redrawn. The activity field must be set before execute, since
     * doInBackground reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Radio243187 activity;

        @Override
        protected final Boolean doInBackground(final Object... argv) {
            Playlist currentPlaylist = activity.playlist;
            boolean isCacheUpdated = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Observe caching policy
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Get current item
                    boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, and playingCurrentList also blocks the current-item update at the end
                    // of the loop.
                    AudioItem currentItem = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    isCacheUpdated = false;

                    // The loop stops early once the task is cancelled, as onStop does; null items
                    // are skipped.
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String uri = playlistItem.uri;
                        boolean isCurrentItem = playlistItem.isSameAs(currentItem);

                        // Check status of playlist item and update it if necessary
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Example: a record marked cached whose file is gone becomes
                            // incomplete; a record in DOWNLOADED that is not yet marked cached
                            // becomes complete if its file exists, or falls back to NONE if not.
                            // Both cases flag the list for redraw.
                            if (cacheItem.cached) {
                                // Check for deleted or missing files
                                if (!(storageAvailable && activity.isCachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    isCacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                isCacheUpdated = true;
                            }

                            // The state comes from the record fetched above, before any setState
                            // call in this iteration, so a change just made is not seen here.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when auto-download is allowed
                            // and the item is cacheable and not a live stream; otherwise a PLAYING
                            // or STREAMING mark left on an item that is not the one now playing
                            // from this list becomes STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(playlistItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentList || !isCurrentItem)) {
                                // Item is no longer the one being played
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                isCacheUpdated = true;
                            }
                        }

                        // Update status for current item as it may not be present in the cache database
                        if (playingCurrentList && isCurrentItem) {
                            // For the item now playing from this list the state comes from the
                            // service: playing while streaming gives STREAMING, other playing
                            // gives PLAYING, paused gives PAUSED, and a service that is neither
                            // playing nor paused leaves the record untouched through continue.
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setState(uri, newState);
                            isCacheUpdated = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run: records are matched
                    // against disk, but no playback state is written.
                    int total = activity.playlist.size();
                    isCacheUpdated = false;
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setComplete(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            isCacheUpdated = true;
                        }
                    }
                }
            }

            // False when the playlist or the cache service is missing, or when no record changed.
            return isCacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean isCacheUpdated) {
            // Cancelled passes and passes that changed nothing skip the redraw.
            if (!isCancelled() && isCacheUpdated && activity.recyclerView != null) {
                // Signal update to adapter for change in cache status
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Connection for AudioCacheService: on connect it stores the service and marks it bound, then
     * calls setCurrentFile with audio_cache.dat before mergeAndDelete with this screen's own cache
     * file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio243187_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Disconnect clears the bound flag and the cache binding but keeps the
            // audioCacheService reference.
            cacheServiceBound = false;
            cacheBinding = null;
        }

    };

    /**
     * Cache service used directly when set; the download and delete handlers fall back to starting
     * the service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Local broadcast manager from onCreate, used by onStart and onStop to register and unregister
     * the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheServiceBound;
    private CacheBinding cacheBinding;

    /**
     * Handles the control buttons and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play hands the displayed playlist to the service first and then sends the play
                // action with that playlist's current index, or 0 without a playlist, so the
                // service starts the track the list has selected.
                if (audioService != null) {
                    // Start playback of current track
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Send the play intent
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause playback
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service plays this list, the service moves the track; otherwise only
                // the displayed playlist's cursor moves and the rows are redrawn, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    // Change track of current playlist
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    // Change track of current playlist on display
                    playlist.previous();

                    // Signal update to adapter for reordered playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Same routing as prev, with a MANUAL advance on the displayed list when the
                // service plays something else.
                if (isPlayingCurrentPlaylist()) {
                    // Change track of current playlist
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    // Change track of current playlist on display
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    // Signal update to adapter for reordered playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle: {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; only SEQUENTIAL turns
                // into SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Dispatches context menu picks by group id; the item id is the track index, as set by
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 cannot be a track index, so such items go straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; the lookup itself starts
        // in onPrepareDialog when that dialog is shown.
        if (groupId == ContextMenuType.TRACK_INFO) {
            // Look up the track info while showing a progress dialog
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(Dialogs.PROGRESS_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case ContextMenuType.RINGTONE:
                // Ringtone, notification and alarm picks first need the write-settings permission;
                // if it is missing, requestWriteSettingsPermission asks for it and
                // onActivityResult resumes. With it granted, handleStoragePermission checks the
                // storage permission and finally calls setAsRingtoneOrSound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case ContextMenuType.NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case ContextMenuType.ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                }
                break;
            case ContextMenuType.SHARE:
                // Sharing builds the same listening text that the toolbar share action uses, here
                // for the picked track; the app name is used when that text comes out empty.
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, appNameRes));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Groups 11 to 19 are handled by literal number, and the item id is the track index.
            // Only the ContextMenuType groups are added in onCreateItemContextMenu.
            case 11:
                // Download the track and play it once downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download-and-play accepts only cacheable items that are not live streams.
                    // The play intent for the picked index is wrapped in a service PendingIntent
                    // and handed over with the download request.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two request codes are drawn: this one for the autoplay PendingIntent and
                        // another below for the playlist load PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX", Radio243187_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE", title);
                        }
                        // A service PendingIntent that loads this screen's playlist file rides
                        // along as an extra, next to the playlist id and the manager prefix.
                        Intent loadIntent = Radio243187_PlaylistManager.createLoadIntent(this, "Radio243187_playlist.json");
                        playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means the play request could not be prepared; the
                        // error toast is shown and no download starts.
                        if (autoplayIntent != null) {
                            // The bound cache service is called directly; without it the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent as extra.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Plain download: the same eligibility check, with AUTOPLAY false on the
                        // intent path and no PendingIntent.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it the pick does nothing.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the picked track.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the track if it is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause and stop act only when the picked index is the current track of the
                    // list the service is playing; other picks are ignored.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the track if it is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Remove the track from the cache, stopping it first if it is playing
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    // If the picked track is the one playing, playback stops and its stored
                    // progress is reset to 0 when the cache service exists; for any other track
                    // the reset needs the cache service. The rows are redrawn whenever either path
                    // ran.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Delete uses the bound cache service when present, else a DELETE intent
                        // carrying the item URI.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true below.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Applies the mode to the displayed list and to the service's list, which may be the same
     * object, then stores it under PLAYLIST_MODE as the enum name so getPlaylistMode can read it
     * back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist;
        SharedPreferences preferences;

        // Update the shuffle mode in the playlist on display, if applicable
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Update shuffle mode on service, if applicable
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Put shuffle mode in preferences
        preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // shows.
                editor.commit();
            }

        }

        // Show toast if applicable
        if (toastMessage != null && toastMessage.length() > 0) {
            // The menu items pass null, so only the indicator taps show a toast.
            showToast(toastMessage);
        }

    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through setRepeatMode and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        SharedPreferences preferences;

        // Update the repeat mode on service, if applicable
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the repeat mode in the playlist on display, if applicable
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Put repeat mode in preferences
        preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }

        }

        // Show toast if applicable
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Runs its checks in a fixed order and stops at the first failure with a toast: storage
     * mounted, playlist present, a valid index with an item, not a live stream, and phone service
     * when a ringtone is wanted. Only after all pass does SetRingtoneService get the item, the
     * playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        Intent intent;

        // Bail out if external storage is not available
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Bail out if unable to get a valid playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Bail out if unable to get a valid audio item from the playlist
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        // isValidIndex is checked first, so an out-of-range index such as -1 left by a reset
        // request yields the could-not-get-item toast instead of a lookup.
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Bail out if audio item is from a live stream
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Bail out if setting the ringtone and device has no phone service
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Notification and alarm sounds are allowed on devices without phone service; only
            // TYPE_RINGTONE needs it.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start service to perform ringtone save
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);

    }

    /**
     * Names the sound type for the error toasts; any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

    }

    /**
     * Inflates the toolbar menu, then trims it: share is removed unless shareMenuVisible, and
     * refresh is kept only when needRefreshAction, in which case a deferred refresh animation is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate just the action bar menu items
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Always show the share action in the toolbar
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) { // Note: duplicate of above
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh action and store reference for animation start/stop
        if (needRefreshAction) {
            // The item is stored so later start and stop calls of the expand animation can reach
            // it.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expands the refresh action view as the animation. Example: when expandPlaylist runs before
     * the menu exists, refreshItem is null, so startProgressWhenReady is set and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Start animation immediately
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start animation when menu is available
            startProgressWhenReady = true;
        }

    }

    /**
     * The pending flag is cleared even without an item, so a stop that arrives before the menu
     * prevents a later start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Stop animation immediately
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the text first so it reaches the saved state even when the title view is missing from
     * the layout.
     */
    private void setTrackTitle(String title) {

        // Update ivar
        statusText = title;

        // Update UI
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Finds the time view on first use; without one the call does nothing.
     */
    private void setTimeText(String title) {

        // Update UI
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(title);
        }

    }

    /**
     * The playlist is set on the manager through the static setCurrentPlaylist before the SAVE
     * intent is started; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.action.SAVE", null, this, Radio243187_PlaylistManager.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243187_playlist.json");
        Radio243187_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A bare playlist with this screen's name, the class name as id, the stored
     * shuffle mode and repeat OFF is set as the manager's current one first. The PLAYLIST_EXPANDED
     * handler, or an ERROR broadcast with ERROR_EXPANDING status, stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243187_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio243187/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio243187_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243187_track_files);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243187_track_titles);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243187_track_descriptions);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243187_track_types);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243187_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillisecs as the
     * MAX_AGE_MILLISECS extra; onCreate passes one day, or 0 while track info is shown or pending.
     * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.action.LOAD", null, this, Radio243187_PlaylistManager.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243187_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Preference file under a fixed name, separate from the per-activity getPreferences file that
     * holds the list position; the shuffle and repeat modes are stored here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the stored first visible row, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences;
        int listIndex;

        // Get preferences to retrieve item index in the list view
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {

            // Scroll list to last index
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }

    }

    private void saveListPosition() {

        // Save scroll position and playlist state if valid
        if (layoutManager != null) {

            // Get the first fully visible item to store
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Get preferences for writing
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously; this runs from onPause and just before a
                    // refresh.
                    editor.commit();
                }
            }

        }

    }

    // ------------------------------------------------------------------------
    // Activity
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before the buttons are looked up, the
        // saved state is restored before the playlist load picks its age limit, and the intent
        // extras are read only on a fresh start.
        super.onCreate(savedInstanceState);

        // Create broadcast manager for purpose of receiving local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup toolbar
        setToolbarTitle(R.string.Radio243187_activity_title);

        // Init views for use
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is set to GONE so it takes no space.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as click listener; a layout without the button is
        // tolerated.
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

        // Create the playlist UI
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // If content does not change size of layout, this improves performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; the -1 check keeps an id that is already known.
        if (appNameRes == -1) {
            appNameRes = ActivityIdProvider.getActivityId(this);
        }

        // Restore saved state
        boolean isShowingTrackInfo;
        if (savedInstanceState != null) {
            // The local copy also turns true while a track info fetch was pending, so the playlist
            // load below skips the one-day allowance in that case too.
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item lets the progress dialog start its lookup again when it is
            // shown after recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored refresh flags let onCreateOptionsMenu decide on the refresh item and start
            // a pending animation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        // Get intent parameters
        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            // Get the auto-play parameter if it exists
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load/expand a playlist if applicable
        needsInitialSelect = false;
        // If the manager is already loading or expanding, no new request is sent; only the flags
        // and the refresh animation are brought in line, and the result still arrives through
        // PlaylistManagerReceiver.
        if (!Radio243187_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243187_track_types, R.array.Radio243187_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built from the same four resource arrays expandPlaylist names, with the same
                // name, source, modes and class-name id.
                expander.name = "Radio243187/radio_playlist_2";
                expander = expander.addTracks(this, R.array.Radio243187_track_files, R.array.Radio243187_track_titles, R.array.Radio243187_track_descriptions, R.array.Radio243187_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Check if playlist was expandable
            if (savedInstanceState == null) {
                // With saved state the flags were already restored above, so they are recomputed
                // only on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio243187_track_types, R.array.Radio243187_track_files);
            }
            // Start animated refresh action
            if (Radio243187_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show advertisements (if available)
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation comes from the default display of the window manager service; a null
        // display leaves lastRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply theme to toolbar icons
        applyToolbarTheme(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 is a sentinel for no colour: the control colour is then taken from the toolbar theme's
     * text colour, and left as it was if there is no toolbar theme. Any other value is used
     * directly, as onToolbarSwatchReady does with its dark swatch.
     */
    private void applyToolbarTheme(int baseAudioColor) {
        // Without a given color, derive it from the toolbar theme
        if (baseAudioColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                baseAudioColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = baseAudioColor;
            }
        } else {
            controlColor = baseAudioColor;
        }

        // Set control color tint to that same value by default
        controlColorTint = controlColor;

        // Override the tint from the toolbar theme if one is set
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // The tint is recomputed from the toolbar theme's secondary colour, with controlColor
        // passed as the second argument.
        if (toolbarTheme != 0) {
            controlColorTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        // Tint images in this view
        ImageView play = (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour.
        if (play != null) { play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) { pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }

        // Update text colors
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) { trackTitle.setTextColor(controlColor); }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) { timeCurrent.setTextColor(controlColor); }

        // Update stop button color
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) { stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }

    }

    /**
     * Handles toolbar items; retVal stays false for unhandled items and for the shuffle entries,
     * which then also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The item shows the no_current_track toast and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.refresh:
                // Save the current list position and expand the playlist again
                saveListPosition();
                // The list position was saved just before, so refreshAdapter can scroll back once
                // the rebuilt list arrives.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.share: {
                AudioItem serviceItem;
                String nowPlayingText, message;

                // Share the playing item if the service has one, otherwise the current playlist item
                message = "";
                // With a service track, the text comes from the service's now playing text,
                // skipping empty text and the no_track placeholder, with a remote item's URI
                // appended. Example: now playing "Song" on a remote item gives the listening_to
                // text for Song, a space and the URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the displayed list's current item is described
                    // instead, if one is selected.
                    message = buildListeningText(playlist.getCurrentItem());
                }

                // Fall back to the app name
                if (message.length() == 0) {
                    // The app name from appNameRes is the last resort for the shared text.
                    message = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, appNameRes));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);

                retVal = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop the audio service
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                retVal = true;
                break;
            default:
                break;
        }

        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Writes the keys onCreate reads back; the key names must stay identical on both sides,
     * including LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store currently getting track info data if applicable
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save track info
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise no
        // TrackInfoScrollY entry is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // Save refresh action state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        // Binds the service with the START action and player type 3, registers three local
        // receivers for service, ringtone and playlist manager broadcasts, and refreshes the
        // progress display; onStop reverses each step.
        super.onStart();

        // Connect the service, but only if not already bound or waiting for the binding
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBound and bindPending together keep repeated onStart calls from stacking binds.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register broadcast receivers
        if (audioReceiver == null) {
            // Receivers are created only when absent, so each is registered once between onStart
            // and onStop; LocalBroadcastManager delivers only broadcasts sent within this app.
            IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Receive broadcasts from the SetRingtoneService
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET_ACTION);
            filter.addAction(SetRingtoneReceiver.RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Receive broadcasts from the PlaylistManager
            IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure the displayed progress is accurate
        updateProgressUi();

    }

    @Override
    public void onPause() {
        // Saving the list position here covers any way of leaving the screen, since onPause runs
        // before onStop and destruction.
        super.onPause();

        // Save the current list position
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // a cache sync, unbinds the service, unregisters the receivers and drops cached views so
        // they are looked up again on return.
        super.onStop();

        // Save the current playlist to disk
        if (playlistExpandable && !Radio243187_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) lets the sync loop's isCancelled check end it, and a cancelled AsyncTask
        // does not reach onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (serviceBound || bindPending) {
            // Unbinding also covers a bind still waiting for its connection, and it resets
            // bindPending so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Invalidate views
        trackTitleView = null;
        // The seek bar is dropped too; resetProgress finds it again when needed.
        seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    public void onDestroy() {

        // Stop background operations
        if (trackInfoTask != null) {
            // Background lookups are cancelled and the pending item and service reference are
            // dropped before the superclass finishes destruction.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable screen the manager's status decides the next step: EXPANDED
        // triggers a fresh expansion, SAVED a load that accepts a day-old file, and any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.reset();

            // Check the PlaylistManager status
            PlaylistStatus currentStatus = Radio243187_PlaylistManager.readStatus(this);

            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }

        }
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances, with the "material" key.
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no swatch colour, so the controls background stays as it is; the dark swatch value
     * then drives applyToolbarTheme, where -1 again means take the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int colorHSV, int colorHSVDark) {
        // Use the swatch color as background of the music controls
        if (colorHSV != -1) {
            swatchColor = colorHSV;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(colorHSVDark);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ids for the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    static final class Dialogs {
        static final int TRACK_INFO = 2;
        static final int PROGRESS_TRACK_INFO = 3;
    }

    /**
     * Group ids given to menu.add in onCreateItemContextMenu and matched in onContextItemSelected.
     */
    static final class ContextMenuType {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Position formatting is delegated to TimeFormatter.format, which updateProgressUi also calls
     * directly.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio243187_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reacts to playlist manager broadcasts: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING status ends the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // Starts true and turns false when there is no service or the service holds a
            // different non-null playlist; a service with no playlist keeps it true, so the new
            // list is handed to that service.
            boolean loadedPlaylistIsCurrent = true;

            if ("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if service is playing the same playlist that was just loaded
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    loadedPlaylistIsCurrent = false;
                }

                // The loaded list gets repeat OFF and the stored shuffle mode, replacing whatever
                // the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio243187_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new list
                    // and passes the list on; the rows are then redrawn and the list saved again,
                    // since its current index or state may have changed.
                    syncServicePlaylist(playlist);

                    // Signal update to adapter for changes in playlist content
                    refreshAdapter();

                    // Resave playlist as state changes may have occurred
                    savePlaylist();

                    // loadedPlaylistIsCurrent can be true only with a non-null audioService, given
                    // how it was computed above.
                    if (loadedPlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded playlist, the list is rebuilt from resources
                // instead.
                expandPlaylist();
                return;
            }

            // Same installation as for LOADED but without the resave and progress refresh, since
            // expandPlaylist already asks the manager to save after expanding; the refresh
            // animation stops whether or not a playlist was produced.
            if ("com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if service is playing the same playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    loadedPlaylistIsCurrent = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio243187_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (loadedPlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only the ERROR action passes this test; PLAYLIST_SAVED and any other action end here
            // without effect.
            if (!"com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calteto.dangdut.indonesia.full.streaming.Radio243187.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf requires the extra to be an exact PlaylistStatus constant name;
                    // other text throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop refresh animation on failure
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }

                }
            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public static final String RINGTONE_SET_ACTION = "com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET";
        public static final String RINGTONE_ERROR_ACTION = "com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR";

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action)) {

            } else if (RINGTONE_ERROR_ACTION.equals(action)) {

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            // Ignore events if user is not currently playing from the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // text, and on a missing extra as well.
                String value = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
                intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing takes the service's now playing text as title, shows the pause
                    // button, stops blinking and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped zeroes the progress and shows play; the title is blanked unless
                        // it already reads no_track.
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing restarts the progress loop through updateProgressUi.
                        updateProgressUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking time.
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Refresh list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after any state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar, both bar and text move to the broadcast position; without one
                // only the text does.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(seekPosition));
                return;
            }

            if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing title text
                String nowPlayingText = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
                // Example: text "Song" while the service is stopped and the title shows something
                // other than no_track becomes blank; empty or missing text becomes the no_track
                // string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR passes this test; there the message, when present, replaces the title,
            // and TRACK_CHANGED has no effect here.
            if (!"com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }

    }

    /**
     * Creates the adapter on first use, passing this activity as click and context listener, or
     * swaps the playlist into the existing adapter. After restoring the scroll position it serves
     * a pending auto-play or initial-select request, but only if the service is stopped, or paused
     * on another list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Update adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio243187));

        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }

        }

        // Restore the list index
        restoreListPosition();

        // Start the requested track if nothing else is playing
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayIndex 2 while the service plays another list does not start
                // track 2, yet the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;

            } else {
                // Without a pending initial select nothing else happens here.
                if (!needsInitialSelect) {
                    return;
                }
                boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(0);
                }
            }
            needsInitialSelect = false;

        }

    }

    /**
     * Prefers the stored PLAYLIST_MODE, then the displayed list's mode, then the service's, then
     * SEQUENTIAL; valueOf throws on a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Selects the index on the displayed list, then reads the item through the adapter, so the
     * adapter must be showing that same list. The service gets the playlist and a PLAY intent with
     * the index; without a binding, the same intent is used to bind and the controls update later
     * in onServiceConnected.
     */
    private void playTrack(final int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the audio item from the playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // Play the audio item if valid
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Send the play intent
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the view makes the next updateProgressUi write the new track's title.
            trackTitleView = null;

            // Bind the service if it's not already bound
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();

        }

    }

    private void updatePlayControls(boolean playVisible) {
        // Pause shows only when playVisible is true and this list is the service's; in every other
        // case play shows. Example: a Paused broadcast passes false, so play appears.
        boolean isPlayingCurrentPlaylist = playVisible && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return; // Bail out if position invalid
        }

        // Play the selected track
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        // Below API level M writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }

    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // External storage counts as available only in the MEDIA_MOUNTED state, so a read-only
        // mount fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the per-track menu, giving each entry the track index as item id and a
     * ContextMenuType group; nothing is added for an invalid index. Track info needs a non-null
     * item, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {

        AudioItem item;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuType.TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Check if enabled and device supports option for each
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(ContextMenuType.RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuType.NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuType.ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuType.SHARE, index, 0, R.string.audio_context_menu_share);
            }

        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the system write-settings screen: a granted permission resumes the stored
        // request through handleStoragePermission, otherwise the request is dropped.
        if (requestCode == PERMISSION_REQUEST_CODE_SYSTEM) {
            // Handle result of settings permission request
            if (canWriteSettings()) {
                // Continue the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Reset request vars
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant resumes the ringtone request with the stored track index; a denial does nothing
        // visible. The stored request is cleared in every case, including codes passed to the
        // superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset request vars
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, while cancel, another button or dismissing the dialog
     * drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        // Store request vars
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Display a confirmation dialog
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset request vars
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calteto.dangdut.indonesia.full.streaming"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE_SYSTEM);
                                break;

                            default:
                                // Reset request vars
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }
                ,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset request vars
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

    }

    /**
     * Three outcomes: without the storage permission, either an explanation dialog leads to the
     * system request or the request goes out directly, and onRequestPermissionsResult finishes it;
     * with the permission, the ringtone type is applied at once and the stored request is cleared.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {

        // Store request vars
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if an explanation should be shown before prompting user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display a dialog with explanation and request permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Reset request vars
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    // The stored code is reused here, so the result arrives under
                                    // the same request code this method was given.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Radio243187.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        // Reset request vars
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }
                        ,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Reset request vars
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Continue processing the request
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset request vars
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Entry point for lookup results, which may come from a task; it clears the task and pending
     * item right away so a later save does not restart the lookup, then posts the dialog swap to
     * the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus result) {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide progress dialog first
                    removeDialog(Dialogs.PROGRESS_TRACK_INFO);

                    // Info is set before the dialog is shown because onPrepareDialog reads these
                    // fields, and the scroll starts at the top for a new item.
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(Dialogs.TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from an item and an optional stream status. Example: item title
     * "Radio" and song title "Hit" give "Radio", two line separators, then "Hit"; the status block
     * lists online state, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are blanked, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamStatus result) {
        String shoutcast;
        if (result != null && result != StreamStatus.empty()) {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                    item.title + newline + newline + result.getSongTitle() :
                    item.title;

            // Add stream metadata
            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline +
                    getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));

        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the managed dialogs: the track info dialog inflates a fresh content view, and both OK
     * and cancel clear showingTrackInfo. The progress dialog is indeterminate; cancelling it while
     * a lookup runs cancels the task and removes the dialog, so the next showDialog builds it
     * anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case Dialogs.TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case Dialogs.PROGRESS_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogParam) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(Dialogs.PROGRESS_TRACK_INFO);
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
     * Runs each time a managed dialog is shown, including after recreation. For track info it
     * fills each section, hiding heading, underline and text when the value is null or empty; for
     * the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Dialogs.TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(
                                            R.string.track_has_no_title
                                    )
                    );
                }

                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistTitleUnderline = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistTitleUnderline != null) {
                        artistTitleUnderline.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistTitleUnderline != null) {
                        artistTitleUnderline.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumTitleUnderline = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumTitleUnderline != null) {
                        albumTitleUnderline.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumTitleUnderline != null) {
                        albumTitleUnderline.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearTitleUnderline = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearTitleUnderline != null) {
                        yearTitleUnderline.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearTitleUnderline != null) {
                        yearTitleUnderline.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTitleUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTitleUnderline != null) {
                        shoutcastTitleUnderline.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastTitleUnderline != null) {
                        shoutcastTitleUnderline.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTitleUnderline = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTitleUnderline != null) {
                        descriptionTitleUnderline.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Scroll the scroll view to the last position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after this pass, once the description
                        // text has been applied to the view.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (descriptionTitleUnderline != null) {
                        descriptionTitleUnderline.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == Dialogs.PROGRESS_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use LiveStreamInfoTask unless their URI matches lastBadHtml, in
                // which case empty info is shown without a task.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // Live stream metadata
                        pendingItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onStreamStatus(StreamStatus result) {
                                showTrackInfo(item, result);
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // Unable to get data, show empty track info
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onStreamStatus(StreamStatus result) {
                        showTrackInfo(item, result);
                    }
                };

                // Assets are opened from the app's assets with the playlist folder as prefix.
                // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or empty
                // folder opens "a.mp3".
                if (item.isAsset()) {
                    // Local asset
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {
                        // Get the asset descriptor based on URI and playlist folder
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;

                    } catch (IOException e) {
                        // An asset that cannot be opened still ends in a dialog: empty info is
                        // posted, which also removes the progress dialog.
                        e.printStackTrace();

                        // Handle failure
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // HTTP stream
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                // Remaining items are queried by StreamInfoTask with their URI.
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // No item to look up
            if (uiHandler != null) {
                // With nothing to look up, the progress dialog is removed, posted so the removal
                // happens after this prepare call returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Dialogs.PROGRESS_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * A null URI counts as not new, so it never starts a live lookup.
     */
    private boolean isNewBadHtml(String triggerUrl) {
        return triggerUrl != null && !triggerUrl.equals(lastBadHtml);
    }

    /**
     * One listener serves both buttons, which is why callers switch on the button id; a dialog
     * dismissed by cancelling reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();

    }

    private void showToast(String message) {
        // Empty or null messages are dropped without creating the toast.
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

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // When the time view exists, the helper is stopped and the view forced visible, undoing an
        // invisible blink phase.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up here, so it becomes available to the progress loop and
        // position broadcasts after the first reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCachedFileExists(String path) {
        // A null or empty name, or no cache service, counts as missing; otherwise the service maps
        // the name to a path that is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /*
     * Gives the service the given playlist, keeping the playing track selected in it
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service holds a different
        // playlist it is left untouched; the same playlist in another object has its current track
        // carried over before the service takes the new list, and with no service list the new one
        // is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Nothing to prepare before the comparisons below.
                Playlist.prepare();
                // isEqualTo is an identity check, so only the screen's own instance counts.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the copy's own index is -1 or points at another item than the service's
                    // current one, that item is searched for. Example: found at 6 by indexOf, or
                    // by indexOfUri when only the URI matches, so 6 becomes the new current index;
                    // an index that ends up invalid leaves the selection as it was.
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
                // The playback state is copied whenever the service had a list, including the case
                // where both objects are the same.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Brings the controls up to date with the service, for this screen's list only: the title when
     * its view was dropped, the time from the current position, a restarted progress loop while
     * playing, and the play or pause button.
     */
    private void updateProgressUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Update track title text
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The loop is posted on the time view; without one no tick is scheduled.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L); // Schedule the next update for 1 second from now
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Describes an item for sharing, wrapped in the listening_to string in every case. Example:
     * title "Song" with only artist "Artist" and year "Year" gives "Song (Artist, Year)"; a remote
     * item adds a space and its URI; no title falls back to the URI; a null item gives empty inner
     * text.
     */
    private String buildListeningText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // For example, title "Song" with album "Album" and artist "Artist" becomes "Song
                // (Album, Artist)". A shareable URI is then appended after a space.
                if (hasAlbum || hasArtist || hasYear) {
                    // Append the extra fields in parentheses
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }

                // Add the item URI if it can be shared
                nowPlayingText = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.uri :
                        title;

            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

}
