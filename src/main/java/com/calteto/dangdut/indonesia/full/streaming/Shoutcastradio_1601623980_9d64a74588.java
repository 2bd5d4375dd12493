package com.calteto.dangdut.indonesia.full.streaming;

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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own click listener for the control buttons and as both item-click and context-menu
 * listener for the PlaylistAdapter it creates in refreshList, so list taps arrive in onItemClick
 * and long-press menus are built in onCreateItemContextMenu.
 */
public class Shoutcastradio_1601623980_9d64a74588 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult matches it. It lies outside the codes 1, 2
     * and 3 that the storage permission request uses for ringtone, notification and alarm.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: showDialog with one of these reaches onCreateDialog the first
     * time and onPrepareDialog on every showing, and removeDialog discards the built dialog so the
     * next showDialog builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * Context menu group ids select the action in onContextItemSelected, while the menu item id
     * carries the playlist index of the track. onCreateItemContextMenu adds groups 1 to 4 and 6;
     * the download, play, pause, stop and delete groups are handled in onContextItemSelected as
     * well.
     */
    private static final int CONTEXTMENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GROUP_PLAY = 14;
    private static final int CONTEXTMENU_GROUP_PLAY_DOWNLOADED_TRACK = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP = 17;
    private static final int CONTEXTMENU_GROUP_PRIORITIZE_DOWNLOAD = 18;
    private static final int CONTEXTMENU_GROUP_DELETE_DOWNLOAD = 19;

    private static boolean isFirstLaunch = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int swatchColor;
    private String statusText;
    /**
     * Set from the binder when playbackConnection connects and cleared in onDestroy; the code that
     * uses it checks it for null, because commands can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled when cacheConnection connects. While it is null, the context menu download and delete
     * actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text for the track info dialog. The background info tasks or setTrackInfo fill these fields,
     * onPrepareDialog copies them into trackInfoView, and onSaveInstanceState together with
     * onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing the wait
     * dialog, the finishing callback or a cancel clears it, and it is saved in the instance state.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the wait dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri by isNewBadHtml; a live stream whose uri equals it gets an empty
     * status instead of a new query. It is written to and read from the instance state, and
     * volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded and expanded by the playlist manager service rather than
     * built in place; onStop then saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection that finds both playlist and service
     * plays track 0, and both clear it after that one use. onCreate resets it to false.
     */
    private boolean needsInitialSelect;
    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found, and it is kept in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only then, and its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds -1 until onCreate fills it from ActivityIdProvider; the share actions pass it to
     * getAppName for the fallback text.
     */
    int appNameRes = -1;
    /**
     * A ringtone, notification or alarm request waiting on a permission step: code 1, 2 or 3
     * together with the chosen track index, or -1 for none. Finished and refused steps reset both
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon and text color for the control bar, overwritten by applyToolbarColors; controlColorTint
     * is derived from it there.
     */
    private int controlColor = -536870913;
    private int controlColorTint = -536870913;
    /**
     * bindPending is raised as soon as bindService is called, so onStart does not bind a second
     * time before the connection arrives; onStop unbinds when either flag is set and lowers both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink, flipped on each blink tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from background task
     * callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by whichever of the service connection or refreshList first reaches it with both
     * playlist and service available.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the playback service. On connect it refreshes the controls and then reconciles
     * playlists: a service already holding the same playlist lends its instance to this screen, a
     * service with no playlist or an empty one receives ours, and a service busy with a different
     * playlist keeps it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service through serviceReference.get(). The code below treats
            // the result as possibly null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Refreshing right after binding makes the controls reflect the service's current
            // state without waiting for its next broadcast.
            updateProgressUi();
            // A paused state found on connection starts the blinking time here, without waiting
            // for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Both sides now share one Playlist object, so index and mode changes made
                        // on this screen are seen by the service.
                        playlist = currentPlaylist;
                        // Player type 3 matches the value this screen puts into its play and start
                        // intents; autoplay is switched off on the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An autoplay index from the launching intent wins over needsInitialSelect; both
                // are cleared so a later refreshList does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsInitialSelect = false;
                    return;
                }
                if (needsInitialSelect) {
                    playTrack(0);
                    needsInitialSelect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service: the binder's service becomes audioCacheService, the shared file
     * name is set, and then the file named after this screen is passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Shoutcastradio_1601623980_9d64a74588_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // cacheBinding is dropped together with the bound flag, while audioCacheService keeps
            // its reference.
            cacheBinding = null;
        }
    };

    // Toggles the elapsed time on and off while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is looked up lazily by setTimeText, so a tick before that lookup
            // does nothing.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first tick hides the time and the next shows it,
                // alternating for as long as blinkHelper runs.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run writes the position and reposts
     * itself only if isPlaying is still true, so the chain ends by itself when playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 is the service's value for no position; the time then reads 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Shoutcastradio_1601623980_9d64a74588.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Shoutcastradio_1601623980_9d64a74588.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A title gets artist, album and year in parentheses,
     * joined by commas and skipping empty parts: title Song, artist A, empty album and year 1999
     * give Song (A, 1999), and a year alone gives Song (1999). An item with no title uses its uri
     * alone. The result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows the title; the title is non-empty here, so the
                // separating space is always added.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A null item yields the listening_to string around an empty text.
        return getString(com.calteto.dangdut.indonesia.full.streaming.R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, entered once writing settings is allowed. With storage
     * permission granted it runs setAsSound at once for code 1 ringtone, 2 notification or 3
     * alarm, then clears the pending pair. Otherwise it asks, through a rationale dialog when the
     * system suggests one, and onRequestPermissionsResult finishes the job under the same code.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        // The pair is stored first so the dialog listener and onRequestPermissionsResult can read
        // it after this method returns.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.calteto.dangdut.indonesia.full.streaming.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the pending action and asks the system;
                        // every other outcome drops it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals requestCode here, so the system result
                                // arrives under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Shoutcastradio_1601623980_9d64a74588.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // When no rationale is needed the system prompt appears at once, and the pending pair
            // stays set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing
     * maxAgeMillis as its maximum age. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist instead. onCreate
     * passes 0 while track info is open and one day otherwise; onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1601623980_9d64a74588_PlaylistManager.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Shoutcastradio_1601623980_9d64a74588_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from a background task callback. The task and pending item are cleared at once, and
     * the dialog work is posted to uiHandler so it runs on the UI thread: the wait dialog is
     * removed, the info fields are filled with the scroll reset to the top, and the info dialog is
     * shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT);
                    setTrackInfo(audioItem, streamStatus);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * the same object. It stores the mode's name under PLAYLIST_MODE in the app preferences with a
     * synchronous commit, and shows the message only when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode for the repeat mode, but the service is updated through its own
     * setRepeatMode and the name goes under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the info fields for a live stream. With a status that is not the StreamStatus.empty()
     * instance, a song title is appended after a blank line: item title Radio and song Tune give
     * Radio, two line breaks, then Tune. The stream section then lists online state, current and
     * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * blanked so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, StreamStatus streamStatus) {
        String shoutcastInfo;
        if (streamStatus != null && streamStatus != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = streamStatus.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamStatus.getSongTitle()
                    : audioItem.title;
            shoutcastInfo = getString(streamStatus.online != 0
                    ? com.calteto.dangdut.indonesia.full.streaming.R.string.metadata_status_online
                    : com.calteto.dangdut.indonesia.full.streaming.R.string.metadata_status_offline) + lineSeparator
                    + getString(com.calteto.dangdut.indonesia.full.streaming.R.string.metadata_current_listeners,
                    Integer.valueOf(streamStatus.currentListeners), Integer.valueOf(streamStatus.uniqueListeners)) + lineSeparator
                    + getString(com.calteto.dangdut.indonesia.full.streaming.R.string.metadata_peak_listeners,
                    Integer.valueOf(streamStatus.peakListeners)) + lineSeparator
                    + getString(com.calteto.dangdut.indonesia.full.streaming.R.string.metadata_max_listeners,
                    Integer.valueOf(streamStatus.maxListeners)) + lineSeparator
                    + getString(com.calteto.dangdut.indonesia.full.streaming.R.string.metadata_bitrate,
                    Integer.valueOf(streamStatus.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog any other way reaches the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause while playing and play otherwise, but playback counts only when the service
     * holds this screen's playlist, so a service playing another playlist leaves the play button
     * visible here. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, every non-null
     * uri counts as new.
     */
    private boolean isNewBadHtml(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not write system settings. The pending pair
     * is stored, and only the positive button opens the system screen; onActivityResult picks the
     * request up again under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(com.calteto.dangdut.indonesia.full.streaming.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Positive opens the system write-settings screen and keeps the pending action for
                // onActivityResult. Negative, any other button and cancel drop it.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen show the switch for this app.
                        intent.setData(Uri.parse("package:com.calteto.dangdut.indonesia.full.streaming"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Points the service at the freshly loaded playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens, and a service without a playlist
        // simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist equals the old local one, the new playlist is handed
                // over keeping its own index. Otherwise it must be the same playlist in another
                // version, or the method returns and the service keeps what it has.
                if (!audioPlaylist.isEqualTo(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept while its item is still the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: when the old index no longer points at
                    // the playing item and that item sits at 2 in the new list, index 2 becomes
                    // current; a search that finds nothing gives -1, which isValidIndex rejects.
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // playbackState travels with the playlist, so saveListPosition and the list see the
                // service's state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Player type 3 goes along with the handover, as in the other places on this screen
            // that give the service a playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is created on first use and reused afterwards, with each message replacing
     * its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons with SRC_IN, and the title and time text. A color of
     * -1 means take the text color of the toolbar theme; if the theme attribute is missing,
     * controlColor keeps its previous value. controlColorTint is then derived from controlColor
     * through the theme's secondary color, or equals it when there is no theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.calteto.dangdut.indonesia.full.streaming.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.controlColorTint = this.controlColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.calteto.dangdut.indonesia.full.streaming.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.controlColorTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }

        ImageView imageButton;
        imageButton = (ImageView) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageButton = (ImageView) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and a ringtone request has a phone; the first failed
     * check shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.calteto.dangdut.indonesia.full.streaming.R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony; notification and alarm sounds pass this
                    // check on any device.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                com.calteto.dangdut.indonesia.full.streaming.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        com.calteto.dangdut.indonesia.full.streaming.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.calteto.dangdut.indonesia.full.streaming.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.calteto.dangdut.indonesia.full.streaming.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use; until it can be found the text is dropped.
     */
    private void setTimeText(String str) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(str);
        }
    }

    /**
     * Starts a track. The local index moves first; then, only when the adapter has an item at that
     * position and the service is known, the playlist goes to the service and a play intent with
     * TRACK_INDEX is sent.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateProgressUi read the service's now-playing
            // text again, since it sets the title only while this reference is null.
            this.trackTitleView = null;
            // When the connection had dropped, the play intent doubles as the bind intent and the
            // connection callback refreshes the UI; otherwise the UI refresh happens here.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state and compared
     * with the no_track string by AudioServiceReceiver.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = com.calteto.dangdut.indonesia.full.streaming.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = com.calteto.dangdut.indonesia.full.streaming.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameRes = com.calteto.dangdut.indonesia.full.streaming.R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Gives radio_event: the activity type name in lower case plus a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A
     * descriptor with name, id, current shuffle mode and repeat off goes into the manager's static
     * holder before the intent is sent, so it is in place when the service handles EXPAND.
     * SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file, and the
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1601623980_9d64a74588_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Shoutcastradio_1601623980_9d64a74588/radio_playlist_11";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Shoutcastradio_1601623980_9d64a74588_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_files);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_titles);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_descriptions);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_types);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Shoutcastradio_1601623980_9d64a74588_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows this.playlist: the first call creates the adapter with this screen as both of its
     * listeners, later calls swap the adapter's playlist, and the saved scroll position is
     * reapplied either way.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    com.calteto.dangdut.indonesia.full.streaming.R.layout.audio_list_row_shoutcastradio_1601623980_9d64a74588));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // Autoplay starts only when the service is stopped, or paused on another playlist, so a
        // service that is playing is left alone; && binds before ||, so a stopped service plays
        // regardless of playlist. Once service and playlist exist, the autoplay index and
        // needsInitialSelect are cleared whether or not a track started.
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!needsInitialSelect) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            needsInitialSelect = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from this screen's own
     * getPreferences file that keeps the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode in order of precedence from this screen's playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int i = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and the layout
     * manager answers -1, plus the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The blink may stop on its hidden phase, so the time is made visible again.
     */
    private void stopTimeBlink() {
        if (this.blinkHelper != null && this.timeCurrentView != null) {
            this.blinkHelper.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tests only that the service holds the same playlist as this screen, not that it is playing;
     * most UI updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so the answer there is
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is returned.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Also clears any recorded request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void startTimeBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Does nothing unless the service holds this playlist. With a current track it sets the title
     * while the title view is unknown, writes the time, and, if playing, schedules progressUpdater
     * one second later; without one the time shows 0:00. The play/pause buttons then follow the
     * service.
     */
    private void updateProgressUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this.playlist to the manager's static holder and then asks the manager to save it to
     * the JSON file; the holder is set first so the service finds the playlist when it handles
     * SAVE.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1601623980_9d64a74588_PlaylistManager.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Shoutcastradio_1601623980_9d64a74588_playlist.json");
        Shoutcastradio_1601623980_9d64a74588_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other tap plays the track at that position.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu gets entries only for a valid index. The info entry needs an item at the index and
     * the ringtone entry also needs a phone; every entry carries the track index as its item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTMENU_GROUP_TRACK_INFO, index, 0, com.calteto.dangdut.indonesia.full.streaming.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.calteto.dangdut.indonesia.full.streaming.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXTMENU_GROUP_SET_RINGTONE, index, 0, com.calteto.dangdut.indonesia.full.streaming.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXTMENU_GROUP_SET_NOTIFICATION, index, 0,
                        com.calteto.dangdut.indonesia.full.streaming.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXTMENU_GROUP_SET_ALARM, index, 0, com.calteto.dangdut.indonesia.full.streaming.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXTMENU_GROUP_SHARE, index, 0, com.calteto.dangdut.indonesia.full.streaming.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.calteto.dangdut.indonesia.full.streaming.R.string.Shoutcastradio_1601623980_9d64a74588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(com.calteto.dangdut.indonesia.full.streaming.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed and a request is still
     * pending, it continues to the storage permission step with the same code and track; if not,
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The play button sends the current index, or 0 without a playlist; pause and stop pass
     * straight to the service. Previous and next go to the service only when it holds this
     * playlist; otherwise the local index moves and the list redraws, so the list marks the newly
     * chosen track.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.calteto.dangdut.indonesia.full.streaming.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == com.calteto.dangdut.indonesia.full.streaming.R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (viewId == com.calteto.dangdut.indonesia.full.streaming.R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (viewId == com.calteto.dangdut.indonesia.full.streaming.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.calteto.dangdut.indonesia.full.streaming.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (viewId == com.calteto.dangdut.indonesia.full.streaming.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.calteto.dangdut.indonesia.full.streaming.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (viewId == com.calteto.dangdut.indonesia.full.streaming.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode
                // that getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.calteto.dangdut.indonesia.full.streaming.R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.calteto.dangdut.indonesia.full.streaming.R.string.audio_shuffle_is_off));
                return;
            } else if (viewId == com.calteto.dangdut.indonesia.full.streaming.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first press turns on single-track repeat.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.calteto.dangdut.indonesia.full.streaming.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.calteto.dangdut.indonesia.full.streaming.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.calteto.dangdut.indonesia.full.streaming.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu item ids carry track indexes, so an id of -1 goes straight to the superclass. The group
     * picks the action, and each handled group returns true even when its conditions stop it from
     * doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case CONTEXTMENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // The fetch itself starts in onPrepareDialog for DIALOG_WAIT, which reads
                        // pendingItem.
                        showDialog(DIALOG_WAIT);
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Writing system settings is asked for first, then storage; request code 1
                    // stands for the ringtone through both steps, while the notification and alarm
                    // groups below use 2 and 3.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Share builds its text with buildListeningText; a missing playlist or item shows a
            // toast and no share sheet opens.
            case CONTEXTMENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            // An empty share text falls back to the listening_to string around the
                            // app name.
                            String contentSharing = listeningText.length() == 0
                                    ? getString(com.calteto.dangdut.indonesia.full.streaming.R.string.listening_to,
                                    ActivityIdProvider.getAppName(this, appNameRes)) : listeningText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", contentSharing);
                        } else {
                            Toast.makeText(this, com.calteto.dangdut.indonesia.full.streaming.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.calteto.dangdut.indonesia.full.streaming.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download-and-play for a cacheable, non-live item: a PendingIntent for the service's
            // PLAY action with the index, player type, playlist id, manager prefix and title is
            // given to the cache service as its autoplay intent. Inside it, a second PendingIntent
            // wraps a load intent for this screen's playlist JSON file.
            case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes.next, so
                        // an existing PendingIntent with an equal intent is not returned with its
                        // old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1601623980_9d64a74588_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1601623980_9d64a74588_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1601623980_9d64a74588_playlist.json");
                        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, com.calteto.dangdut.indonesia.full.streaming.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_DOWNLOAD:
                // A plain download has the same eligibility checks and goes out with AUTOPLAY
                // false when the cache service is not connected.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_STOP_DOWNLOAD:
                // Cancelling needs the connected cache service; without it the action does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_PLAY:
            // Both play groups start the track through playTrack, whether or not it was
            // downloaded.
            case CONTEXTMENU_GROUP_PLAY_DOWNLOADED_TRACK:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXTMENU_GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case CONTEXTMENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // For the current track, playback stops before the item's progress is set to 0;
            // another track only gets the progress reset, which needs the cache service. The list
            // redraws when either path changed something.
            case CONTEXTMENU_GROUP_PRIORITIZE_DOWNLOAD:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_DELETE_DOWNLOAD:
                // Deleting goes to a connected cache service directly, otherwise as a DELETE
                // intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the screen: inflates the control bar from its stub, wires the play, pause and stop
     * buttons, sets up the list, restores saved state, then starts or joins the playlist load. The
     * autoplay extra is read only on a fresh start.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.calteto.dangdut.indonesia.full.streaming.R.string.Shoutcastradio_1601623980_9d64a74588_activity_title);

        // inflate music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.calteto.dangdut.indonesia.full.streaming.R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id of its own root view.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // init media buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list keeps a fixed size, and the layout manager is kept for saving and restoring the
        // scroll position.
        this.recyclerView = (RecyclerView) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameRes == -1) {
            this.appNameRes = ActivityIdProvider.getActivityId(this);
        }

        boolean hasTrackInfoState;
        // An open info dialog or a pending info fetch both count as track info state, which
        // changes the maximum age of the playlist load below.
        if (bundle != null) {
            hasTrackInfoState = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasTrackInfoState;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasTrackInfoState = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfoState = false;
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only when there is no saved state, so recreation after
        // rotation does not start the track again.
        if (intent != null && bundle == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsInitialSelect = false;
        // Three cases: with no load running, an expandable playlist starts a load, and a fixed
        // playlist is built here from the resource arrays and shown at once; a load already
        // running is left to finish, its result reaching the receiver that onStart registers.
        if (!Shoutcastradio_1601623980_9d64a74588_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_types,
                    com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Reload from scratch while track info is being shown, otherwise accept a day-old copy
                this.startPlaylistLoad(!this.showingTrackInfo && !hasTrackInfoState ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Shoutcastradio_1601623980_9d64a74588/radio_playlist_11";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this,
                        com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_files,
                        com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_titles,
                        com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_descriptions,
                        com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                // While a load runs, expandability is recomputed only on a fresh start; after
                // recreation the saved flags stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_types,
                        com.calteto.dangdut.indonesia.full.streaming.R.array.Shoutcastradio_1601623980_9d64a74588_track_files);
            }
            // An expansion in progress keeps the refresh animation going across recreation.
            if (Shoutcastradio_1601623980_9d64a74588_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ad
        AdManager.loadAd(this, (LinearLayout) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.contentAdLayout));

        // Get initial orientation
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Update UI
        this.applyToolbarColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields and scroll position; OK and cancel both clear
     * showingTrackInfo. Cancelling the wait dialog cancels the running task with interruption and
     * removes the dialog, so the next showing builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.calteto.dangdut.indonesia.full.streaming.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.calteto.dangdut.indonesia.full.streaming.R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.calteto.dangdut.indonesia.full.streaming.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is shown as a toolbar action or removed; the refresh item is kept only when
     * needRefreshAction is set, and a refresh animation requested earlier starts once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.calteto.dangdut.indonesia.full.streaming.R.menu.radio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.calteto.dangdut.indonesia.full.streaming.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.calteto.dangdut.indonesia.full.streaming.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.calteto.dangdut.indonesia.full.streaming.R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(com.calteto.dangdut.indonesia.full.streaming.R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.calteto.dangdut.indonesia.full.streaming.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Display ad
        AdManager.loadAd(this, (LinearLayout) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled and the service reference dropped before the superclass tears the
     * screen down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // handled decides whether the superclass also sees the item.
        switch (item.getItemId()) {
            case com.calteto.dangdut.indonesia.full.streaming.R.id.goto_current_track:
                // The go-to-current-track item only shows the no_current_track message.
                Toast.makeText(this, com.calteto.dangdut.indonesia.full.streaming.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.calteto.dangdut.indonesia.full.streaming.R.id.refresh:
                // Save our currently visible position
                this.saveListPosition();
                // Expanding replaces the list, and refreshList then returns to the position saved
                // just before.
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.calteto.dangdut.indonesia.full.streaming.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.calteto.dangdut.indonesia.full.streaming.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.calteto.dangdut.indonesia.full.streaming.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.calteto.dangdut.indonesia.full.streaming.R.id.share: {
                String contentSharing = "";
                // Share prefers the service's now-playing text, skipping it when it equals the
                // no_track string, and adds the uri for a remote item. Without a current service
                // track, the local current item is described by buildListeningText, and an empty
                // result falls back to the app name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(com.calteto.dangdut.indonesia.full.streaming.R.string.no_track))) {
                        contentSharing = getString(com.calteto.dangdut.indonesia.full.streaming.R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (contentSharing.length() > 0) {
                            contentSharing = contentSharing + " ";
                        }
                        contentSharing = contentSharing + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    contentSharing = buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = contentSharing.length() == 0
                        ? getString(com.calteto.dangdut.indonesia.full.streaming.R.string.listening_to, ActivityIdProvider.getAppName(this, this.appNameRes))
                        : contentSharing;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case com.calteto.dangdut.indonesia.full.streaming.R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so they are also passed to the
                // superclass.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.calteto.dangdut.indonesia.full.streaming.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.calteto.dangdut.indonesia.full.streaming.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved each time the screen leaves the
        // foreground.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section of the info dialog follows one rule: its heading, line and text
                // views are shown when the field has text and set to GONE when it is null or
                // empty. The title is filled in on every showing, with track_has_no_title as
                // fallback.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.title_text);
                    if (textView != null) {
                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(com.calteto.dangdut.indonesia.full.streaming.R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the previous position
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its new text; trackInfoScrollY is read when the runnable runs.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT: {
                // Picks how to fetch info for pendingItem: a live stream gets LiveStreamInfoTask
                // unless its uri matches lastBadHtml, in which case an empty status is shown; an
                // asset is read through an AssetFileDescriptor by AssetInfoTask; any other item
                // goes to StreamInfoTask with its uri. Each task's callback closes the wait dialog
                // and shows the info dialog.
                final AudioItem currentItem = this.pendingItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (this.isNewBadHtml(currentItem.uri)) {
                            this.pendingItem = currentItem;
                            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new LiveStreamInfoTask.Callback() {
                                @Override
                                public void onStreamStatus(StreamStatus streamStatus) {
                                    showTrackInfo(currentItem, streamStatus);
                                }
                            });
                            this.trackInfoTask = liveTask;
                            liveTask.execute(new String[]{currentItem.uri});
                            return;
                        }
                        this.showTrackInfo(currentItem, StreamStatus.empty());
                        return;
                    }
                    this.pendingItem = currentItem;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WAIT);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : currentItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (currentItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String filename = currentItem.uri;
                            String folder = this.playlist.folder;
                            // Assets are opened under the playlist folder when one is set: folder
                            // radio and uri a.mp3 open radio/a.mp3, while a null or empty folder
                            // opens a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // An asset that cannot be opened still ends in the info dialog,
                            // showing the item's own title and description with an empty stream
                            // section.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WAIT);
                                        showTrackInfo(currentItem, StreamStatus.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask htmlTask = new StreamInfoTask(callback);
                    this.trackInfoTask = htmlTask;
                    htmlTask.execute(new String[]{currentItem.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the wait dialog is taken down
                // again.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Result of the storage prompt: codes 1, 2 and 3 run setAsSound for the saved track when
        // the first result is granted, other codes go to the superclass, and the pending pair is
        // cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: a stored status of EXPANDED expands again, SAVED reloads
        // the saved file with a one-day maximum age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Shoutcastradio_1601623980_9d64a74588_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when set, so onCreate reads null otherwise.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is taken from the live info view only while it is shown; otherwise
        // no value is written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START intent unless bound or already binding, registers
     * the three local receivers once each, and refreshes the controls. onStop unbinds and
     * unregisters, nulling the receivers so the next onStart registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent startIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds when bound or binding, and unregisters and nulls the receivers. Clearing the title
     * view and seek bar references makes later code look them up again, so the next
     * updateProgressUi rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable
                && !Shoutcastradio_1601623980_9d64a74588_PlaylistManager.isSaving(this)) {
            this.savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A primary swatch of -1 leaves the control bar background unchanged; the secondary color goes
     * to applyToolbarColors, where -1 means fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.swatchColor = primaryColor;

            // Update the background
            LinearLayout musicControls = (LinearLayout) findViewById(com.calteto.dangdut.indonesia.full.streaming.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub and the recycler list that onCreate
        // looks up; the recycler is used without a null check.
        setContentView(com.calteto.dangdut.indonesia.full.streaming.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both take the manager's current
     * playlist, reset repeat to OFF with the current shuffle mode, sync it into the service and
     * redraw the list; LOADED also saves it and refreshes the controls, while EXPANDED stops the
     * refresh animation. NOT_LOADED falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Were we playing our playlist before it was reloaded?
                boolean wasPlayingThisPlaylist = true;
                // Counts as yes unless there is no service or the service holds a different
                // playlist; a service with no playlist at all also counts as yes.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1601623980_9d64a74588_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Each newly delivered playlist gets repeat OFF and the current shuffle mode.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistState();
                    // The service receives the new object only when it was on this playlist, so
                    // another playlist it is busy with is left in place.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading yields no playlist, expanding from the resource arrays takes over.
                expandPlaylist();
                return;
            }
            if ("com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1601623980_9d64a74588_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop the animation
                stopRefreshAnimation();
                return;
            }
            if (!"com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calteto.dangdut.indonesia.full.streaming.Shoutcastradio_1601623980_9d64a74588.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast carries a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name outside the enum, and ERROR_EXPANDING, the
                // only status with an effect, ends the refresh animation.
                String statusName = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback service broadcasts, ignoring all of them unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
                intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with progress at zero;
                // Stopped resets progress and clears the title unless it shows no_track; Playing
                // refreshes the controls, which starts the progress polling; Paused shows play and
                // starts the blink. The list redraws after a state change so rows follow playback.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(com.calteto.dangdut.indonesia.full.streaming.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. While the service is stopped
                // and the title holds something other than no_track, a new text is blanked
                // instead, so a stopped player shows an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.calteto.dangdut.indonesia.full.streaming.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.calteto.dangdut.indonesia.full.streaming.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message into the title line.
                String message = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list the task reads; it is dereferenced
         * without checks, so it must be set before execute.
         */
        Shoutcastradio_1601623980_9d64a74588 activity;

        /**
         * Runs off the UI thread and returns whether any cache state changed. For each tracked
         * item, a cached item whose file is missing or whose caching is off is marked incomplete,
         * and a DOWNLOADED item becomes complete when its file exists with caching on, otherwise
         * NONE.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is the comparison
                    // item, and playlistsMatch being false turns every tracked PLAYING or
                    // STREAMING item into STOPPED.
                    AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading when auto download is on and
                                // the item is cacheable and not live; a PLAYING or STREAMING state
                                // on any tracked item other than the service's current track
                                // becomes STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track then mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged and does not count as a change.
                            if (playlistsMatch && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks apply; items whose state already
                    // matches the disk are skipped with continue and leave changed untouched.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the task ran to the end, found a change and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldRefresh = (Boolean) result;
            if (!isCancelled() && shouldRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
