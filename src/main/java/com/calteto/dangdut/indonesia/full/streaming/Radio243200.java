/*
 * Drives a radio playlist screen: it shows a Playlist in a RecyclerView, binds AudioService to
 * play it, and mirrors the service's state in the play, pause, title and time controls. onCreate
 * either builds the playlist from resource arrays or asks Radio243200_PlaylistManager to load or
 * expand it. The manager's replies come back through PlaylistManagerReceiver, which swaps in the
 * new playlist and hands it to the service. onStart binds the service and registers local
 * receivers; onStop saves, unbinds and unregisters. Menu and list actions become service intents,
 * cache requests, share intents, permission-gated sound requests, or a track info fetch shown
 * through dialogs 3 then 2.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Radio243200 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean isFirstLaunch = true;

    // Parent activity
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means unset. onCreate replaces it with ActivityIdProvider.getActivityId.
     */
    int appNameRes = -1;

    // Request type used for permissions callback
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, remembers which sound to set (1 ringtone, 2 notification,
     * 3 alarm) and for which playlist position while a permission dialog, a runtime request or the
     * write-settings screen is open. -1 in both means nothing is pending, and the paths that end a
     * request reset both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Starts as STREAM and is replaced in onStart with the value stored through
     * PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Status text and info strings
    private String statusText;
    /**
     * Contents of the track info dialog (id 2): showTrackInfoDialog fills them, onPrepareDialog
     * copies them into the views, and onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Service objects
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a second onStart from registering a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only when cacheConnection connects. Context menu actions that need the cache fall back
     * to sending an intent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    // Cache sync task
    private CacheSyncTask cacheTask;

    // Info dialog objects
    private View trackInfoView;

    /**
     * Set when a track info request starts and cleared when its result is shown, the fetch fails,
     * the progress dialog is cancelled or the activity is destroyed. It is saved as a parcelable
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem; // Item we are displaying info for.
    TrackInfoTask pendingTask;  // Task doing that
    /**
     * Compared against a stream uri by isNewBadHtml; a live stream whose uri equals it is shown
     * with an empty status and no fetch. It is restored from saved state in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * True when the playlist comes through the playlist manager (load, expand, save) rather than
     * straight from resources; it decides whether onRestart refreshes and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; onServiceConnected and updateAdapter consume it once both the playlist
     * and the service exist.
     */
    private boolean playOnLoad;  // true if we should play the first track when the playlist loads
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate; the methods that call recyclerView.getAdapter() expect onCreate to have
     * run with a layout that contains R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only when needRefresh keeps the item in the menu; showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view as a spinner.
     */
    private MenuItem refreshItem; // Refresh menu item

    // Status and variables used for binding the service
    private boolean serviceBound = false;
    /**
     * bindPending marks a bindService call that has not been undone; serviceBound is set when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still waiting to connect is also released.
     */
    private boolean bindPending = false;

    // Feature active states
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the context menu entries and their handlers. Nothing in this class
     * assigns them after construction, so with these values only the share entry is offered.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Startup options
    private boolean showShareAction = true;
    /**
     * Read from the launch intent's AutoPlayTrack extra on a fresh start and reset to -1 once
     * onServiceConnected or updateAdapter has acted on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Set by showRefreshProgress when the refresh item does not exist yet; it is saved in instance
     * state and replayed by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;  // Whether to start refresh progress when menu item ready
    private boolean needRefresh;     // Whether the refresh action is shown
    /**
     * The playlist on screen. It is replaced by the service's copy when the service already holds
     * the same playlist, and by the manager's copy after a load or expand.
     */
    private Playlist playlist;

    private CacheBinding cacheBinding;

    // UI elements
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton stopButton;

    // Toast used for various messages
    private Toast toast = null;

    // Theme color to be used on controls and indicators
    private int themeColor = 0xdfffffff;
    /**
     * Starting values until applyToolbarTheme derives them from the toolbar theme or the swatch
     * status color.
     */
    private int themeColorDark = 0xdfffffff;
    private int swatchColor; // Color to be used for background of player controls

    /**
     * Filled from the default display in onCreate; stays -1 until then.
     */
    private int rotation = -1; // Current rotation

    /**
     * Build human readable description of track, for use in sharing
     */
    private String describeTrack(AudioItem audioItem)
    {
        String description = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of album, artist or year is
                // present, and the parts keep the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }

                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }

                    else if (hasYear) // No album or artist, but does have year
                        title += year;

                    title += ")";
                }

                // Remote items get their uri after a space so the shared text includes the stream
                // address.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                description = title;
            }

            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    description = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Process permission request result from user
     */
    private void processPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // If request is cancelled, the result arrays are empty.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Codes this activity did not issue go to the base class.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every code, granted or not, so a later result cannot act on a stale track
        // index.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * ServiceConnection manages binding and unbinding the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        /**
         * Retrieve the service from its binder and bind the playlist to it.
         *
         * @param className Name of the service class
         * @param service   Binder object
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service instance out of the binder's serviceReference; the following steps
            // test it for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handover so buttons, title and time reflect the service's
            // current state as soon as it connects.
            syncPlaybackState();

            // Set blinker status
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            // If the service has the same playlist, use the service's copy; if it has none, give it ours.
            if (playlist != null && audioService != null)
            {
                Playlist playlist2 = audioService.getPlaylist();
                // An empty or missing service playlist receives ours; a matching one replaces
                // ours, keeping the service's current index and state, and the adapter is rebound
                // to it. A different playlist is left playing untouched.
                if (playlist2 == null || playlist2.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Each handover in this class sets the same player type value 3 and turns auto
                    // play off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                else if (playlist.isSamePlaylist(playlist2))
                {
                    playlist = playlist2;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist2);
                }

                // The launch-intent track wins over playOnLoad: with AutoPlayTrack=2, track 2
                // starts, autoPlayTrack and playOnLoad are both cleared, and the return skips the
                // index-0 start below.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                    return;
                }

                if (playOnLoad)
                {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }
        }

        /**
         * Actions we take when the audio service is disconnected.
         *
         * @param className Name of the service class.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Service connection for AudioCache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once connected, the service is pointed at the shared cache file name and given this
            // activity's own cache file name through mergeAndDelete; cacheBound tracks the
            // connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio243200_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private boolean cacheBound;

    /**
     * Polls the service position once, writes it to the seek bar and time text, and reposts itself
     * after 1000 ms while the service is playing, on the seek bar if there is one, otherwise on
     * the time view. A position of -1 means the player is idle and shows 0:00; the loop ends when
     * playback stops or the service is gone, and syncPlaybackState starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        // Display updated progress
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                // Player idle
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }

            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Blinks the current time view while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there; it removes dialog 3 and shows track info.
     */
    final private Handler handler = new Handler();

    /**
     * Each tick toggles the time view between visible and invisible. The Paused state starts it;
     * Preparing, Stopped and Playing stop it and force the view visible so it is not left hidden.
     */
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copy playlist to service and start it playing from index position
     *
     * @param position Index of the track in the playlist
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter == null ? null : adapter.getItem(position));
        // No adapter row at this position, or no service yet, ends here with only the index
        // changed.
        if (audioItem == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", position);
        startService(serviceIntent);

        titleView = null;
        // Reached when the service reference exists but the connection is not marked bound; the
        // same play intent is used to bind, and the connection callback then syncs the controls.
        if (!serviceBound) //  If service is not bound yet, bind it now
        {
            bindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        else
            syncPlaybackState();
    }

    /**
     * Show toast, reusing the current one
     *
     * @param text String to display
     */
    private void showToast(String text)
    {
        // Null or empty text shows nothing; the toast is created once and its text replaced on
        // later calls.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio243200_activity_title);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Return analytics event name.
     */
    private static String getAnalyticsEventName()
    {
        // Gives "radio_event": the lowercase type name plus the suffix.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * @inheritDoc Android class names corresponding to parents.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the style name "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Continue setting a sound once the write settings permission was granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the one requestWriteSettingsPermission uses to open the system write-settings
        // screen. The outcome is read from canWriteSettings rather than resultCode; if allowed,
        // setSoundWithPermission continues with the stored type and track and may still ask for
        // storage permission, otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
            }

            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the player controls.
     */
    @Override
    public void onClick(View view)
    {
        Intent audioIntent;

        if (view == null)
            return;
        switch (view.getId())
        {
            // Hands this activity's playlist to the service and plays its current index, or index
            // 0 without a playlist; the service then replaces whatever it was playing.
            case R.id.play:
            {
                if (audioService == null)
                    return;
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = (playlist != null ? playlist.getCurrentIndex() : 0);

                audioIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", position);
                audioIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop go straight to the service whatever playlist it holds; without a
            // service the click does nothing.
            case R.id.pause:
            {
                if (audioService == null)
                    return;
                audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
                break;
            }

            case R.id.stop:
            {
                if (audioService == null)
                    return;
                audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
                break;
            }

            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the list is redrawn to show it; no
            // playback starts. isPlayingCurrentPlaylist being true means audioService is set.
            case R.id.prev:
            {
                if (isPlayingCurrentPlaylist())
                {
                    audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Toggles by the stored mode: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, with a toast naming the new state.
            case R.id.indicator_shuffle:
            {
                if (currentPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.indicator_repeat:
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist or no mode
                // set, the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Handle context menu selections (track actions in playlist).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are playlist positions and group ids select the action. These must match the
        // ids onCreateItemContextMenu adds.
        int itemId = item.getItemId();
        // Menu items without a playlist position go to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info stores the item and opens dialog 3, whose onPrepareDialog starts the fetch;
        // the result later replaces it with dialog 2.
        if (groupId == 6) // Track info
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 pass the group id as the sound type. When the app may not yet change
            // system settings, the write-settings request comes first and onActivityResult resumes
            // from there.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            }

            case 4:
            {
                // Share builds the text with describeTrack, falling back to the app name; a
                // missing item or playlist shows an error toast and nothing is sent.
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String title = describeTrack(audioItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, appNameRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }

                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            // Download and play: builds a PLAY intent for AudioService with the track index,
            // player type, playlist id, manager prefix, title and a PendingIntent that loads the
            // saved playlist. That PLAY intent becomes the completion intent for the cache
            // service, or for an AUTOPLAY download intent when the cache service is not connected.
            // Non-cacheable items and live streams are skipped without a message.
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // with flags 0 an existing PendingIntent matching both code and intent
                        // would be returned instead of a new one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX", Radio243200_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE", title);
                        Intent loadIntent = Radio243200_PlaylistManager.createLoadIntent(this, "Radio243200_playlist.json");
                        playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }

                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Download only: same filters as above; the cache service is used directly when
            // connected, otherwise AudioCacheService is started with AUTOPLAY false.
            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }

                        else
                            cacheService.download(audioItem.uri);
                    }
                }
                break;
            }

            // Cancelling needs the connected cache service; there is no intent fallback.
            case 13: // Cancel download
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            // Both ids play the track at this position.
            case 14:
            case 15:
            {
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop from the menu act only when the service holds this playlist and this
            // position is its current index, so they do not stop a different track.
            case 16: // Pause
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: // Stop
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Remove from cache stops playback first when the item is the service's current track,
            // then sets its cache progress to 0 by item key. The whole action needs a service;
            // without a cache service only the current track is stopped. The list is redrawn only
            // when something changed.
            case 18: // Remove from cache
            {
                if (audioService != null && playlist != null)
                {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        removed = true;
                    }

                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemKey(itemId), 0);
                        removed = true;
                    }

                    if (removed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete uses the cache service when connected, otherwise a DELETE intent with the
            // item uri.
            case 19: // Delete cached file
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }

                        else
                            cacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when their flags or checks let them do nothing, so the
        // base class does not see them.
        return true;
    }

    /**
     * Populate the context menu for a playlist item.
     *
     * @param contextMenu The Menu object used for the context menu.
     * @param pos         Position of the item in the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos)
    {
        // Item ids are the playlist position and group ids name the action that
        // onContextItemSelected dispatches on. An invalid position adds nothing; a null item gets
        // the default header but no info entry; the ringtone entry also requires a phone.
        if (playlist == null || !playlist.isValidIndex(pos))
            return;

        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null)
        {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }

        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && isPhoneDevice())
            contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
    }

    /**
     * Apply theme colors to the player controls.
     *
     * @param color  New theme color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int color)
    {
        // Any int equal to -1, including opaque white 0xFFFFFFFF, triggers the theme lookup. If
        // the toolbar_theme attribute does not resolve, themeColor keeps its previous value.
        if (color == -1)
        {
            int resid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
                themeColor = color;
            }
        } else
            themeColor = color;

        // The secondary color starts as the theme color and is replaced when the toolbar theme
        // resolves. Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's
        // shape and replaces its color; title and time text get the same color.
        themeColorDark = themeColor;
        int resid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resid != 0)
            themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resid), themeColor);

        ImageView playArt = (ImageView) findViewById(R.id.play);
        if (playArt != null)
            playArt.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseArt = (ImageView) findViewById(R.id.pause);
        if (pauseArt != null)
            pauseArt.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(themeColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(themeColor);

        ImageView stopArt = (ImageView) findViewById(R.id.stop);
        if (stopArt != null)
            stopArt.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Initialize activity when created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before anything that registers a receiver; onStart and onStop rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio243200_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up once here and routed to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = ActivityIdProvider.getActivityId(this);

        boolean gettingInfo = false; // True when track info was being shown or fetched
        // Restores the info dialog, refresh and status state written by onSaveInstanceState; the
        // keys must match the ones written there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Look for start up parameters passed in intent.
        Intent intent = getIntent();
        // Launch options are read only on a fresh start, so recreation after rotation does not
        // repeat the auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // When the manager is not already loading or expanding, the playlist is either requested
        // from it (expandable) or built here. When it is busy no new request is sent, and the
        // playlist arrives later through PlaylistManagerReceiver.
        if (!Radio243200_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243200_track_types, R.array.Radio243200_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Don't accept a cached playlist if track info was being shown or fetched.
                long allowedAge = (showingTrackInfo || gettingInfo ? 0L : DateUtils.DAY_IN_MILLIS);
                // Example: normally a saved copy up to DAY_IN_MILLIS (86,400,000 ms) old is
                // accepted; with the info dialog showing or a fetch pending, the age is 0.
                loadPlaylist(allowedAge);
            }

            else // Build the playlist from resources
            {
                // Non-expandable playlists are assembled here from four parallel resource arrays,
                // with shuffle from the saved preference and repeat OFF; the class name is the
                // playlist id, the same one expandPlaylist sets.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio243200/radio_playlist_5";
                expander = expander.addTracks(this, R.array.Radio243200_track_files, R.array.Radio243200_track_titles, R.array.Radio243200_track_descriptions, R.array.Radio243200_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                // Populate list view with playlist data, and bind playlist to adapter
                updateAdapter();
            }
        }

        else
        {
            // Only a fresh start recomputes expandable; after recreation the saved value stands.
            // The refresh spinner is restored while expansion runs.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio243200_track_types, R.array.Radio243200_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio243200_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarTheme to take colors from the toolbar theme; onToolbarSwatchReady
        // applies swatch colors when it is called.
        applyToolbarTheme(-1);
    }

    /**
     * @inheritDoc Manage lifecycle of Activity dialogs
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched; other
        // ids go to the base class. Both are refilled by onPrepareDialog each time they are shown.
        Dialog dialog = null;
        ProgressDialog progress;

        switch (id)
        {
            case 2: // Track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: // Getting track info
            {
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress stops the fetch task and removes dialog 3, so the next
                // request creates it anew and onPrepareDialog starts a new task. With no task
                // running, cancelling only closes it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Create options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as a toolbar action with its icon when enabled, otherwise
        // removed.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
            menu.removeItem(R.id.share);

        // Keep a pointer to this, it's used to indicate we are refreshing the playlist
        if (needRefresh)
        {
            // A spinner requested before the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reload the content ad once delayed ad loading is possible.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Clean up activity when it ends.
     */
    @Override
    public void onDestroy()
    {
        // Cancels a running track info fetch and drops the references to the item and the service.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle an Options menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        // processed stays false for the shuffle items, so the base class also receives them; the
        // repeat items count as handled only when a playlist exists.
        switch (item.getItemId())
        {
            // This entry answers with the no-current-track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.stop:
            {
                AudioService service = audioService;
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the refresh so updateAdapter can restore it
                // when the expanded playlist is bound.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            case R.id.share:
            {
                // Share text: the service's now-playing text when it has a track, skipping the
                // no_track placeholder, plus the uri of a remote item; this uses the service's
                // track even if it belongs to another playlist. Otherwise the playlist's current
                // item, and last the app name.
                String title = "";
                AudioService service = audioService;
                if (service != null && service.hasCurrentTrack())
                {
                    String streamTitle = service.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, streamTitle);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += item2.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    title = describeTrack(playlist.getCurrentItem());
                if (title.length() == 0)
                    title = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, appNameRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                processed = true;
                break;
            }

            default:
                break;
        }
        return (processed || super.onOptionsItemSelected(item));
    }

    /**
     * Manage save in Pause state.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save list view position and player state
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * @inheritDoc Fill in the track info dialog, or start fetching track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        String text;
        switch (id)
        {
            case 2: // Track info
            {
                // Filled only while showingTrackInfo is set and the view exists; each section
                // below hides its heading, line and text when its value is empty.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // A missing or empty title shows the track_has_no_title text instead.
                    text = (trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    title.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistBar = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistBar != null)
                        artistBar.setVisibility(View.VISIBLE);
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistBar != null)
                        artistBar.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumBar = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumBar != null)
                        albumBar.setVisibility(View.VISIBLE);
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumBar != null)
                        albumBar.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearBar = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearBar != null)
                        yearBar.setVisibility(View.VISIBLE);
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearBar != null)
                        yearBar.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastBar != null)
                        shoutcastBar.setVisibility(View.VISIBLE);
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastBar != null)
                        shoutcastBar.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionBar = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionBar != null)
                        descriptionBar.setVisibility(View.VISIBLE);
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog has laid out the new
                        // text; trackInfoScrollY is 0 for a new result and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }

                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionBar != null)
                        descriptionBar.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
                break;
            }

            case 3: // Getting track info
            {
                // Dialog 3 starts the fetch for pendingItem. Without an item it removes itself
                // through a posted call, so the removal happens after this preparation returns.
                final AudioItem item = this.pendingItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // A live stream whose uri equals lastBadHtml is shown at once with an empty status
                // and no fetch; any other live stream goes through LiveStreamInfoTask.
                if (item.type.isLiveStream())
                {
                    if (!isNewBadHtml(item.uri))
                    {
                        showTrackInfoDialog(item, StreamStatus.empty());
                        return;
                    }

                    pendingItem = item;

                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                    {
                        @Override
                        public void onStreamStatus(StreamStatus status)
                        {
                            showTrackInfoDialog(item, status);
                        }
                    };

                    LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
                    pendingTask = liveTask;
                    liveTask.execute(new String[]{item.uri});
                }

                else
                {
                    pendingItem = item;

                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                    {
                        @Override
                        public void onStreamStatus(StreamStatus status)
                        {
                            showTrackInfoDialog(item, status);
                        }
                    };

                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when there is one: folder "radio" and uri "a.mp3" give "radio/a.mp3". This
                    // path reads playlist.folder, so it expects playlist to be set.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try
                        {
                            String itemUri = item.uri;
                            String playlistFolder = playlist.folder;
                            String assetUrl = (playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + itemUri : itemUri);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUrl)});
                        }

                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and
                            // dialog 3 is removed; no info dialog follows.
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        // Other tracks are queried by uri with StreamInfoTask; every task reports
                        // through its callback to showTrackInfoDialog.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * ActivityCompat.OnRequestPermissionResultCallback method - process the results of user permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        processPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * @inheritDoc Expand or reload the playlist if it is expandable.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist, returning to the screen refreshes it from the manager:
        // EXPANDED status expands again, SAVED reloads a copy up to a day old, and other statuses
        // do nothing.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio243200_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save current state when activity is shut down temporarily.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Writes the keys onCreate reads; a renamed key must change in both places. The dialog's
        // scroll offset is saved only while it is showing; otherwise onCreate reads the default 0.
        super.onSaveInstanceState(state);

        // Note any pending info items
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        // State of info dialog
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Bind the audio service and register receivers when activity starts.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Check type of player
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service so we can communicate with the audio player
        if (!serviceBound && !bindPending)
        {
            // Binds with a START action and player type 3; bindPending stops a second bind while
            // this one waits to connect.
            bindPending = true;
            Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts
        if (audioReceiver == null)
        {
            // Audio broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Listen for messages coming back from ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listen for messages coming back from playlist service
        if (playlistReceiver == null)
        {
            // Playlist manager replies: loaded, not loaded, saved, expanded and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Sync play/pause and track display with current AudioService
        syncPlaybackState();
    }

    /**
     * Save the playlist, unbind the service and unregister receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it; expandPlaylist
        // requests its own save after expanding.
        if (playlistExpandable && !Radio243200_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop cache sync task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds for a connected or still-pending bind and clears both flags so onStart binds
        // afresh.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Quit receiving broadcasts when stopped
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next setTitleText and Stopped broadcast look the views up again.
        titleView = null;
        seekBar = null;

        // Also clears a pending startProgressWhenReady.
        hideRefreshProgress();
    }

    /**
     * Apply the toolbar swatch color to the player controls
     */
    @Override
    protected void onToolbarSwatchReady(int color, int statusColor)
    {
        // -1 means no swatch color: the controls background is left alone, but applyToolbarTheme
        // still runs with statusColor, where -1 means take the toolbar theme color.
        if (color != -1)
        {
            swatchColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyToolbarTheme(statusColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Its layout has to provide the recycler view onCreate uses directly; the other controls
        // are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no runtime write-settings check, so the permission counts as
        // held.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Returns true if current playlist is being played by audio service.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // A true result also means audioService and playlist are both non-null.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns true if device is a phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts as a phone, and so does a missing
        // telephony service.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    /**
     * Returns shared preferences for audio settings.
     */
    private SharedPreferences getSettingsPrefs()
    {
        // Holds PLAYLIST_MODE and REPEAT_MODE; the list position and player state go to
        // getPreferences instead.
        return getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Fill in the track info and show the trackInfo dialog.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamStatus status)
    {
        // Called from the info tasks' callbacks. The pending fields are cleared first, and the UI
        // work is posted to the main-thread handler.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // With no status, the dialog shows the item title and an empty stream section.
                    // Otherwise the stream's song title follows the item title after two line
                    // separators, and the stream section lists online state, current and unique
                    // listeners, peak, maximum and bitrate on five lines.
                    if (status == null || status == StreamStatus.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    else
                    {
                        String crlf = System.getProperty("line.separator");

                        // Append stream title to track title, and build the stream status lines
                        trackInfoTitle = (status.getSongTitle().length() > 0 ? item.title + crlf + crlf + status.getSongTitle() : item.title);

                        String shoutcastDescription = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        shoutcastDescription += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + crlf;
                        shoutcastDescription += getString(R.string.metadata_peak_listeners, status.peakListeners) + crlf;
                        shoutcastDescription += getString(R.string.metadata_max_listeners, status.maxListeners) + crlf;
                        shoutcastDescription += getString(R.string.metadata_bitrate, status.bitrate);
                        trackInfoShoutcast = shoutcastDescription;
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // Top

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String html)
    {
        // True for a non-null uri that differs from lastBadHtml; null counts as not new.
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative positions are ignored.
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis Maximum age of the saved copy.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED binds the saved copy and
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.action.LOAD", null, this, Radio243200_PlaylistManager.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243200_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Initiate refresh of expandable playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243200_PlaylistManager.class);

        // Seeds the manager with a playlist carrying the same name, id and modes as the one
        // onCreate builds, but without the addTracks call; the four resource array ids and the
        // file name travel with the request, and a save after expanding is asked for.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio243200/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio243200_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243200_track_files);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243200_track_titles);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243200_track_descriptions);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243200_track_types);

        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243200_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner is hidden again by the PLAYLIST_EXPANDED reply or an ERROR_EXPANDING status.
        showRefreshProgress();
    }

    /**
     * Bind playlist to adapter, and start pending playback.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later playlists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio243200));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Get list position from preferences
        restoreScrollPosition();

        // Pending auto-play starts only when the service is stopped, or paused on a different
        // playlist, so it does not replace a paused session of this playlist. Example: service
        // paused on this same playlist with autoPlayTrack 3: nothing starts, and autoPlayTrack is
        // still cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist have = audioService.getPlaylist();
                boolean wasPlaying = playlist.isSamePlaylist(have);

                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }

            else if (playOnLoad)
            {
                Playlist have = audioService.getPlaylist();
                boolean wasPlaying = playlist.isSamePlaylist(have);

                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying))
                    playTrackAt(0);
            }

            // playOnLoad is cleared only once both playlist and service exist.
            playOnLoad = false;
        }
    }

    /**
     * Return the shuffle mode.
     */
    private Playlist.ShuffleMode currentPlaybackMode()
    {
        // The stored preference wins; without one, the playlist's mode, then the service's, then
        // SEQUENTIAL. The stored text must be a ShuffleMode name, as valueOf throws
        // IllegalArgumentException otherwise; setPlaybackMode writes mode.name().
        String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Set the shuffle mode on the playlists and store it in the preferences.
     *
     * @param mode Shuffle mode
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toast)
    {
        // Sets the mode on this playlist and on the service's playlist, which may be a different
        // object, then stores it; commit writes synchronously, so currentPlaybackMode reads the
        // new value at once.
        Playlist audioPlaylist;

        if (playlist != null)
            playlist.shuffleMode = mode;

        audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Set repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // The preference is written, but playlists created in onCreate and PlaylistManagerReceiver
        // start with repeat OFF whatever it holds.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Scroll to previously saved position in playlist.
     */
    private void restoreScrollPosition()
    {
        // Reads listIndex from the activity's own preferences, 0 when never saved, and scrolls
        // there.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    /**
     * Returns true if the given local path of a cached file exists.
     */
    private boolean isLocalFileCached(String localUrl)
    {
        // Needs the connected cache service to map the stored name to a path; it touches the disk
        // and is called from CacheSyncTask's background thread.
        return (cacheService != null && localUrl != null && localUrl.length() > 0 && new File(cacheService.getFilePath(localUrl)).exists());
    }

    /**
     * Save the list view position of the first visible item and the player state.
     */
    private void saveScrollPosition()
    {
        // Records the first fully visible row, or 0 when none is fully visible (NO_POSITION).
        // Example: top row half scrolled off and row 3 fully visible stores 3. Playback state name
        // and current index go in the same commit.
        if (layoutManager != null)
        {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION)
                listPosition = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Store the status text and show it in the title view.
     */
    private void setTitleText(String info)
    {
        // statusText is kept even when the title view is missing so it can be saved and shown
        // after recreation.
        statusText = info;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(info);
    }

    /**
     * Display the current position in current track.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Start refresh progress on the menu item, or remember to do it once the menu exists.
     */
    private void showRefreshProgress()
    {
        // Without the menu item yet, startProgressWhenReady asks onCreateOptionsMenu to start the
        // spinner later; with it, the flag is cleared.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        startProgressWhenReady = (refreshItem == null);
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false; // Turns off startup action if it is pending
    }

    /**
     * Ask the playlist manager to save the playlist
     */
    private void savePlaylist()
    {
        // The playlist itself is handed over through setCurrentPlaylist before the SAVE request is
        // sent; the intent carries only the file name.
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.action.SAVE", null, this, Radio243200_PlaylistManager.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243200_playlist.json");

        Radio243200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Return if external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Bring the audio service's playlist in line with a newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers set playlist to newPlaylist first, so isEqualTo compares the service's
        // playlist with the new one. If they differ and are not the same playlist, the service
        // keeps its own and nothing is handed over. Otherwise the new copy takes the service's
        // current index and playback state and is given to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise searches the new playlist for that item, then for its uri.
                    // Example: service at index 4 on item X, which the new copy holds at 6: the
                    // index becomes 6. -1 leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Set a track as sound once the storage permission is available.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        // Save so onRequestPermissionsResult can set the sound after granted
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        // Without storage permission, either a rationale dialog or the system request runs, using
        // the sound type as request code so processPermissionResult knows what to set; the pending
        // fields stay set for it.
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int index)
                            {
                                switch (index)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // pendingRequestType still holds the type here, since only
                                        // the negative, other and cancel paths clear it.
                                        ActivityCompat.requestPermissions(Radio243200.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return; // Permission result handler will take it from here
        }

        // With permission already held, the sound is set at once and the pending request cleared.
        switch (type)
        {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the user to allow modifying system settings.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        // The pending fields carry the request through the system settings screen to
        // onActivityResult, which resumes on code 50.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int index)
                    {
                        switch (index)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this app's package.
                                intent.setData(Uri.parse("package:com.calteto.dangdut.indonesia.full.streaming"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Start the service that sets a track as ringtone, notification or alarm sound.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        // Checked in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone for ringtones; the first failure shows its toast and stops.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Must not be a live stream
        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can only be set on a phone
        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        Intent ringIntent = new Intent(this, SetRingtoneService.class);
        ringIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringIntent);
    }

    /**
     * Turns a ringtone type into a name.
     */
    private String getSoundTypeName(int type)
    {
        // The only caller, setTrackAsSound, passes one of the three RingtoneManager types handled
        // here; any other value throws.
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Show a permission dialog with a two button response.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener, which tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; back or a touch outside goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Receiver for changes to the audio service's playback state, position, text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If we are running another playlist, ignore these
            if (!isPlayingCurrentPlaylist())
                return;

            // Only reached when the service plays this playlist, which also means audioService is
            // set. The STATE extra must be a PlaybackState name, as valueOf throws on anything
            // else.
            if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
                intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the pause button, resets time and seek bar, and stops the
                    // blinker with the time visible.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    }

                    // Stopped finds the seek bar if needed, resets time, shows play and clears a
                    // real track title; the no_track placeholder is left as it is.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    }

                    // Playing resyncs, which restarts the position polling, and shows pause.
                    case Playing:
                    {
                        syncPlaybackState();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null)
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows play and blinks the time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    }

                    default:
                        break;
                }

                // Each state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates write the seek bar when present and the time text in both
                // cases.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else
                {
                    int pos = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(pos);
                    setTimeText(time);
                }
            }

            // Get changes to now playing text
            else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. Text arriving while the service is stopped is blanked
                // unless the title already shows no_track.
                String title = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);

                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";

                setTitleText(title);
            }

            // Display new error
            else if (!"com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED gets no handling here; errors replace the title with their message
                // when one is given.
                String msg = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTitleText(msg);
            }
        } // onReceive
    } // AudioServiceReceiver

    /**
     * Show the play or pause button based on playback state.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        int display;

        // Pause is visible only while playing this playlist; in every other case play is visible.
        // Example: the service playing another playlist passes true but still shows play.
        display = (isPlaying && isPlayingCurrentPlaylist() ? View.VISIBLE : View.GONE);
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (display == View.VISIBLE)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (display == View.VISIBLE)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Receiver for messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * BroadcastReceiver - Receiver for cache update messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for playlist manager results: loaded, not loaded, saved, expanded or error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Load playlist received from manager and bind it to the adapter
            if ("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, so it compares with the old playlist: false
                // with no service or when the service holds a different playlist, true when it
                // holds none or the same one. && binds tighter than || here.
                boolean playingLatestPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingLatestPlaylist = false;

                // Loaded playlists get repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

                Playlist newPlaylist = Radio243200_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the adapter with the new playlist and save it
                    updateAdapter();
                    // The loaded copy is saved back at once.
                    savePlaylist();

                    if (playingLatestPlaylist)
                    {
                        // audioService is non-null here, since a null service made
                        // playingLatestPlaylist false.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI based on current play/pause state.
                    syncPlaybackState();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }

            // No saved playlist, so expand it
            else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the playlist is rebuilt through expandPlaylist.
                expandPlaylist();
            }

            // Playlist was expanded, bind it to the adapter
            else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a loaded playlist, but without the save, which the expand
                // request already asked for, and without the blinker update; the spinner is hidden
                // in every case.
                boolean playingLatestPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingLatestPlaylist = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

                Playlist newPlaylist = Radio243200_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    if (playingLatestPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }

            // Error occurred while trying to build the playlist
            else if (!"com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calteto.dangdut.indonesia.full.streaming.Radio243200.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, hiding the spinner.
                String temp = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
                if (temp != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    } // PlaylistManagerReceiver

    /**
     * Synchronize the player controls with the audio service.
     */
    private void syncPlaybackState()
    {
        // Only acts when the service plays this playlist. The title is set only while titleView is
        // null, as after onStop or playTrackAt; the time comes from the service with -1 shown as
        // 0:00, and polling restarts after 1000 ms while playing.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                String time = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
                setTimeText(time);

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000);
            }

            else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * An AsyncTask that brings the cache states of the playlist tracks in line with the cached files
     * and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads this activity's playlist, services and
         * isLocalFileCached from the background thread.
         */
        Radio243200 radio;

        @Override
        protected final Object doInBackground(final Object[] taskParams)
        {
            Playlist playlist = radio.playlist;

            boolean resyncUI = false;  // True if states changed and adapter needs refresh
            if (playlist != null && radio.cacheService != null)
            {
                // Both policies are read once per run.
                boolean respectCachePolicy = CachePolicy.isCacheEnabled();
                boolean downloadQueuedTracks = CachePolicy.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    boolean serviceTrackSelected = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service holds another playlist, the comparison item is
                    // AudioItem.empty() and serviceTrackSelected is false, so the mirroring step
                    // below is skipped.
                    AudioItem serviceAudioItem = (serviceTrackSelected ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = radio.playlist.size();

                    for (int track = 0; track < trackCount && !isCancelled(); ++track)
                    {
                        AudioItem audioItem = radio.playlist.getItem(track);
                        if (audioItem == null)
                            continue;
                        // URL is the cache key
                        String mediaItemUrl = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(serviceAudioItem);

                        if (radio.cacheService.isTracked(mediaItemUrl))
                        {
                            CacheItem audioCacheItem = radio.cacheService.getItem(mediaItemUrl);

                            // A file marked cached is marked incomplete unless the cache policy is
                            // on and the file exists: policy on with the file present keeps it;
                            // policy off or the file gone calls setComplete false.
                            if (audioCacheItem.cached)
                            {
                                if (!(respectCachePolicy && radio.isLocalFileCached(audioCacheItem.fileName)))
                                {
                                    radio.cacheService.setComplete(mediaItemUrl, false);
                                    resyncUI = true;
                                }
                            }

                            else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Either retain downloaded state (according to policy), or mark it uncached
                                if (respectCachePolicy && radio.isLocalFileCached(audioCacheItem.fileName))
                                    radio.cacheService.setComplete(mediaItemUrl, true);
                                else
                                    radio.cacheService.setState(mediaItemUrl, CacheItem.CacheState.NONE);
                                // Either branch of the DOWNLOADED check, complete or reset to
                                // NONE, changes state, so the list must be redrawn.
                                resyncUI = true;
                            }

                            // Queued tracks start downloading only with auto-download on and for
                            // cacheable, non-live items.
                            CacheItem.CacheState cacheState = audioCacheItem.state;
                            if (downloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    radio.cacheService.download(audioItem.uri);
                            }

                            // Tracks marked as playing that the service is not playing are stopped
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!serviceTrackSelected || !isCurrentTrack))
                            {
                                // A PLAYING or STREAMING mark on a track the service is not
                                // playing becomes STOPPED.
                                radio.cacheService.setState(mediaItemUrl, CacheItem.CacheState.STOPPED);
                                resyncUI = true;
                            }
                        }

                        // Mirror the service's playback state on its current track
                        if (serviceTrackSelected && isCurrentTrack)
                        {
                            // Playing becomes STREAMING or PLAYING by isStreaming, paused becomes
                            // PAUSED; any other service state leaves the mark and continues
                            // without a redraw.
                            AudioService tempService = radio.audioService;
                            CacheItem.CacheState newState;
                            if (tempService.isPlaying())
                                newState = (tempService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            else if (tempService.isPaused())
                                newState = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            radio.cacheService.setState(mediaItemUrl, newState);
                            resyncUI = true;
                        }
                    } // for...
                } // if service running...

                // No service is running. Only verify the downloaded states.
                else
                {
                    // Without a service only the cached and downloaded marks are checked, by the
                    // same rules as above; a track that gets past the continue checks sets
                    // resyncUI.
                    int trackCount = radio.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem item = radio.playlist.getItem(trackIndex);
                        if (item == null)
                            continue;

                        String mediaItemUrl = item.uri;

                        if (!radio.cacheService.isTracked(mediaItemUrl))
                            continue;

                        CacheItem audioCacheItem = radio.cacheService.getItem(mediaItemUrl);

                        if (audioCacheItem.cached)
                        {
                            if (respectCachePolicy && radio.isLocalFileCached(audioCacheItem.fileName))
                                continue;

                            radio.cacheService.setComplete(mediaItemUrl, false);
                        }

                        else
                        {
                            if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            // Either retain downloaded state (according to policy), or mark it uncached
                            if (respectCachePolicy && radio.isLocalFileCached(audioCacheItem.fileName))
                                radio.cacheService.setComplete(mediaItemUrl, true);
                            else
                                radio.cacheService.setState(mediaItemUrl, CacheItem.CacheState.NONE);
                        }

                        resyncUI = true;
                    }
                }
            }

            return resyncUI;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            RecyclerView.Adapter adapter;

            // doInBackground returns a boxed boolean; a cancelled run or no change skips the
            // redraw.
            boolean resyncUI = (Boolean) result;
            if (isCancelled() || !resyncUI)
                return;

            if (radio.recyclerView != null)
            {
                adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
