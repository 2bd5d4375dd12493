/*
 * Runs a radio screen that shows a playlist in a RecyclerView and drives the bound AudioService by
 * sending it play, pause, stop, previous and next intents. The playlist is either built at once
 * from resource arrays in onCreate, or requested from Radio243201_PlaylistManager. In the second
 * case the manager's broadcast hands it back through getLastPlaylist and PlaylistManagerReceiver
 * installs it. onStart binds the service and registers three local receivers, and onStop unbinds,
 * unregisters them and saves the playlist. Row context menus fetch track info through dialog 3
 * (progress) and then dialog 2 (details), set a system sound through SetRingtoneService after two
 * permission steps, share a description, or issue cache and playback commands. Most actions check
 * that audioService or playlist is non-null before doing anything.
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

public class Radio243201 extends AndromoActivity
                           implements View.OnClickListener,
                                      PlaylistAdapter.OnItemClickListener,
                                      PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Used by onStart to register and by onStop to unregister the audio, ringtone and
     * playlist-manager receivers, so all three only receive broadcasts while the activity is
     * started.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and when the bound service already holds the same playlist; most commands do
     * nothing when it is null.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Together with the following track-info fields this is filled by the metadata callbacks or
     * showTrackInfo, read by onPrepareDialog for dialog 2, and written to and read back from the
     * saved instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when the fetch finishes or is cancelled; it is saved so a fetch
     * in progress restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and onSaveInstanceState uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    private CacheBinding cacheBinding;
    /**
     * Vertical offset of the track info scroll view, captured on save and applied by a posted
     * scrollTo when dialog 2 is prepared; reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task, if any; cancelled by the progress dialog's cancel handler and by
     * onDestroy, and set to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream's uri; when they match, the stream status query
     * is skipped and the info dialog opens with an empty status. It is kept across recreation
     * through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * command checks it first and is silently skipped while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the playlist comes from the playlist manager instead of being built directly; it
     * controls reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate. When true, the first track is played once both the adapter and the
     * service are ready; it is cleared after use.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    private CacheSyncTask cacheSyncTask;
    /**
     * The permission request code and the row index stay in these two fields across the permission
     * dialogs and the system settings screen; REQUEST_NONE and -1 mean nothing is pending.
     */
    private int pendingPermissionCode = REQUEST_NONE;
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the options menu keeps its refresh item; true when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Records that a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshAnimating;
    private MenuItem refreshItem;
    private Toast toast = null;
    private String statusText;
    /**
     * Starting value for both colors until applyToolbarColor replaces them with a themed or swatch
     * color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set once the connection arrives and bindingPending once bindService has been
     * called; onStart binds only when both are false, and onStop unbinds when either is true, so
     * bindings are not doubled.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; task callbacks use it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private int displayRotation = -1;
    private int toolbarColor;
    private static boolean isFirstLaunch = true;
    /**
     * Row to play as soon as the adapter and service are ready, taken from the "AutoPlayTrack"
     * extra on a fresh launch; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Resolved once in onCreate through ActivityIdProvider and then used to look up the app name
     * for share text.
     */
    int appNameRes = -1;

    /**
     * Picks the shuffle mode in order of precedence: the activity's playlist, then the service's
     * current mode, then SEQUENTIAL when neither is available. New playlists are built with the
     * result, so a rebuilt list keeps the user's last choice.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // No mode chosen yet
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            // Use the mode from the playlist, if available
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Runs the base ad loading first and then fills this screen's own content ad container.
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Call the superclass method to load ads
        super.onDelayedAdLoad();

        // Load the content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio243201_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A background of -1 means no swatch color, so the music controls keep their current
     * background; the text color is always passed on, and applyToolbarColor treats -1 as a request
     * to take the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    /**
     * Leaving the body empty without calling super means the base class's own handling of this
     * event is skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One checker is shared by all instances of this activity because the field is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the text in statusText even when the view cannot be found, because the state save and
     * the Stopped handling in AudioServiceReceiver compare against it. The view is looked up
     * lazily since playTrack and onStop reset the cached reference to null.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Looks the time view up lazily and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Routes the control buttons by view id. Each transport command is an intent sent with
     * startService to the bound service's own class, and all of them are dropped while no service
     * is bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        final int id = view.getId();

        // Toggle playback
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The activity's playlist is handed to the service before the play intent, so the
                // TRACK_INDEX extra refers to that list; with no playlist the index defaults to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Analytics event values (not reported here)
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist the previous command goes to the service.
            // Otherwise only the local cursor moves and the rows are redrawn, and nothing starts
            // playing. Next behaves the same way.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Go to the previous track
                playlist.previous();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Go to the next track
                playlist.next(Playlist.AdvanceMode.MANUAL);

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Only two states are used: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL, with a toast in both cases.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Turn on shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // Turn off shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
            // the cycle starts from OFF, so the first tap always selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                    // Set mode to repeat current song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    break;

                case ONE_TRACK:
                    // Set mode to repeat all songs
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                    break;

                case ALL_TRACKS:
                    // Set mode to repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise the play button shows. For example, if the service is playing another playlist,
     * this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Change the Play / Pause buttons
        boolean show = (playing) && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored, so a click on a row that is
     * being removed does nothing.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Check for invalid position
        if (position < 0)
            return;

        // Handle the item click
        playTrack(position);

        // Analytics event values (not reported here)
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and an action constant as its group id;
     * onContextItemSelected decodes them in the same way. The track info entry is added only when
     * the row has an item, and each other entry depends on its permission flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            // Set the header
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_ITEMS, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add the options
            if ((ringtoneAllowed) && hasCellularPhone())
                menu.add(RINGTONE_ITEMS, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(NOTIFICATION_ITEMS, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(ALARM_ITEMS, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(SHARE_ITEMS, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row position and the group id picks the action; an id of -1 marks an
     * entry that did not come from the row menu and goes to the superclass. Every handled group
     * returns true, even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Check the position index
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        // Handle the selection
        final int groupId = item.getGroupId();
        switch (groupId)
        {
            // Only the item is stored here; showDialog(3) makes onPrepareDialog start the actual
            // metadata fetch for pendingItem.
            case TRACK_INFO_ITEMS:
                if (playlist != null)
                {
                    // Get the audio item
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Save the audio item
                        pendingItem = audioItem;

                        // Start displaying the progress dialog
                        showDialog(3);
                    }
                }

                break;

            case RINGTONE_ITEMS:
                // Setting a system sound needs the write-settings grant first. Without it the user
                // is sent to the system settings screen, and onActivityResult resumes the flow;
                // with it the storage permission check follows at once. Notification and alarm
                // sounds use the same two steps.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                }

                break;

            case NOTIFICATION_ITEMS:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                }

                break;

            case ALARM_ITEMS:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_ALARM, position);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                }

                break;

            case SHARE_ITEMS:
                if (shareAllowed)
                {
                    Intent tellSomeoneIntent = null;

                    // Get the audio item
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Describe the item
                            String description = describeTrack(audioItem);
                            // Falls back to a "listening to" line built from the app name when no
                            // text could be built from the item.
                            if (description.length() == 0)
                            {
                                // Use the app name as the description
                                String appName = ActivityIdProvider.getAppName(this, appNameRes);
                                String idleTrack = getString(R.string.listening_to, appName);
                                description = idleTrack;
                            }

                            // Create a share intent
                            tellSomeoneIntent = new Intent(Intent.ACTION_SEND);
                            tellSomeoneIntent.setType("text/plain");
                            tellSomeoneIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Execute the action
                    if (tellSomeoneIntent != null)
                        startActivity(tellSomeoneIntent);
                }

                break;

            case LOAD_LOCAL_ITEMS:
                if (playlist != null)
                {
                    // Get the item at the selected row
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded to play
                    // locally; other rows fall through with no effect.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())  // Can't do local loads for live streams
                    {
                        // Create the PendingIntent that will start the AudioService and begin playing the track
                        PendingIntent contentIntent = null;

                        // Each of the two PendingIntents gets its own code from RequestCodes.next,
                        // so creating the second one does not match and reuse the first.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Fill the play intent
                        Intent bootIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY", null, this, AudioService.class);
                        bootIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", position);
                        bootIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            bootIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID", currentPlaylist.id);
                        bootIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX", Radio243201_PlaylistManager.getPackagePrefix());
                        if ((title != null) && !title.isEmpty())
                            bootIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE", title);

                        // Add data for building a second Intent from the service
                        // that will start the playlist manager if necessary.
                        Intent loadIntent = Radio243201_PlaylistManager.createLoadIntent(this, "Radio243201_playlist.json");
                        PendingIntent weakPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        bootIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT", weakPendingIntent);

                        // Wrap the Intent in a PendingIntent
                        contentIntent = PendingIntent.getService(this, requestCode, bootIntent, 0);
                        // If no PendingIntent came back, the user sees an error toast and the
                        // selection still counts as consumed.
                        if (contentIntent == null)
                        {
                            // Display an error toast
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // carries the uri, AUTOPLAY set to true and the play PendingIntent, so the
                        // same request reaches the cache service when it is not bound.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(audioItem.uri, false, true, contentIntent);
                        else
                        {
                            Intent serviceIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT", contentIntent);

                            startService(serviceIntent);
                        }

                        // Analytics event values (not reported here)
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            case DOWNLOAD_ITEMS:
                if (playlist != null)
                {
                    // Get the item at the selected row
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())  // Can't download live streams
                    {
                        // Plain download: same eligibility test as local loading, but AUTOPLAY is
                        // false and no PendingIntent is attached.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else
                        {
                            Intent serviceIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                    }
                }

                break;

            case DELETE_ITEMS:
                // Cancelling a download needs the bound cache service; unlike uncaching, there is
                // no intent fallback, so nothing happens while it is unbound.
                if ((playlist != null) && (audioCacheService != null))
                {
                    // Get the item at the selected row
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;

            case UNCACHE_ITEMS:
                if (playlist != null)
                {
                    // Get the item at the selected row
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deletes the cached copy through the bound cache service, or through a
                        // DELETE intent when it is not bound.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent serviceIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);

                            startService(serviceIntent);
                        }
                    }
                }

                break;

            case PAUSE_ITEMS:
                // Pauses only when the service holds this playlist and the row is its current
                // track; a pause chosen on any other row is ignored. Stop follows the same rule.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent bootIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(bootIntent);
                }

                break;

            case STOP_ITEMS:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent bootIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(bootIntent);
                }

                break;

            // On the current track of this playlist it stops playback and resets the stored
            // progress to 0. On any other row it only resets the progress, and only when a cache
            // service is bound. The list is redrawn only if something changed.
            case RELEASE_ITEMS:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // Stop playback and release the current track
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemKey(position), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemKey(position), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Both play entries take the same path as a row tap.
            case PLAY_ITEMS:
            case NOW_PLAYING:
                playTrack(position);

                // Analytics event values (not reported here)
                getEventName();
                getActivityTitleForAnalytics();

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The code and index are stored before anything else so the dialog listeners,
     * onRequestPermissionsResult and onActivityResult can pick the flow up later. There are three
     * outcomes: a rationale dialog, a direct system request, or, when storage permission is
     * already granted, setting the sound at once and clearing the pending state.
     */
    private void setSoundWithPermission(final int requestCode, final int itemIndex)
    {
        pendingPermissionCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check that we can write an external file
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We need to show a rationale for this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Create the dialog onClick listener
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button)
                    {
                        // An OnClickListener is used for all dialog buttons
                        switch (button)
                        {
                            // The user clicked Yes
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the WRITE_EXTERNAL_STORAGE permission
                                ActivityCompat.requestPermissions(Radio243201.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);

                                break;

                            // The user clicked Cancel
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset pending structures
                                pendingPermissionCode = Radio243201.REQUEST_NONE;
                                pendingItemIndex = -1;

                                break;
                        }
                    }
                };

                // Create the dialog onCancel listener
                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Reset pending structures
                        pendingPermissionCode = Radio243201.REQUEST_NONE;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, dialogClickListener, dialogCancelListener);
            }
            else
            {
                // WRITE_EXTERNAL_STORAGE permission has not been granted yet.
                // Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }

        // Go ahead and set the sound
        else
        {
            // The same types onRequestPermissionsResult passes. getSoundTypeLabel throws for any
            // other type.
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);

                    break;

                case REQUEST_NOTIFICATION:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case REQUEST_ALARM:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);

                    break;

                default:
                    break;
            }

            // Reset pending structures
            pendingPermissionCode = REQUEST_NONE;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 the write-settings grant is given at install, so only newer systems need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        pendingPermissionCode = requestCode;
        pendingItemIndex = itemIndex;

        // Create the dialog onClick listener
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int button)
            {
                // An OnClickListener is used for all dialog buttons
                switch (button)
                {
                    // The user clicked Yes
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start the permission request intent
                        Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app only, not the
                        // global list.
                        startIntent.setData(Uri.parse("package:com.calteto.dangdut.indonesia.full.streaming"));
                        // Uses REQUEST_PERMISSION (50), which does not clash with the sound codes
                        // 1 to 3, so onActivityResult can tell this return apart.
                        startActivityForResult(startIntent, REQUEST_PERMISSION);

                        break;

                    // The user clicked Cancel
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset pending structures
                        pendingPermissionCode = REQUEST_NONE;
                        pendingItemIndex = -1;

                        break;
                }
            }
        };

        // Create the dialog onCancel listener
        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Reset pending structures
                pendingPermissionCode = REQUEST_NONE;
                pendingItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, dialogClickListener, dialogCancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button argument;
     * back or an outside touch goes to the cancel listener, which clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener dialogCancelListener)
    {
        // Show a rationale for requesting permission
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create()
                .show();
    }

    /**
     * Turns a granted request back into a sound type and uses the stored row index. grantResults
     * is empty when the request was interrupted, and then nothing is set. Pending state is cleared
     * for every code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Set this item as the ringtone
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Set this item as the notification sound
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Set this item as the alarm sound
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // Reset pending structures
        pendingPermissionCode = REQUEST_NONE;
        pendingItemIndex = -1;
    }

    /**
     * Called on return from the system write-settings screen; the result code is ignored and the
     * grant is checked directly. If it was granted and a request is pending, the flow moves on to
     * the storage permission step; otherwise the pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_PERMISSION)
        {
            // Check if the permission has been granted by the user
            if (canWriteSettings())
            {
                if ((pendingPermissionCode != REQUEST_NONE) && (pendingItemIndex != -1))
                    setSoundWithPermission(pendingPermissionCode, pendingItemIndex);
            }
            else
            {
                // Reset pending structures
                pendingPermissionCode = REQUEST_NONE;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When returning to an expandable playlist, asks the manager for the stored status. EXPANDED
     * triggers a fresh expansion, SAVED reloads a copy no older than one day, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expand or load the playlist
        if (playlistExpandable)
        {
            AdManager.reset();

            // Expand or reload the playlist
            PlaylistStatus status = Radio243201_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call the superclass method first
        super.onRestoreInstanceState(savedInstanceState);

        // The saved state is restored in onCreate()
    }

    /**
     * Each key written here must match the key read back in onCreate, including the unusual
     * "LastBad7Html". The scroll offset is read from the live view only while the info dialog is
     * showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Order matters: the toolbar title needs the content view that the superclass sets, and the
     * controls must be inflated before their buttons are looked up. Saved state is restored before
     * the playlist step because the cache age passed to the loader depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the superclass method first
        super.onCreate(savedInstanceState);

        // Save references to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Needs to called after setContentView so the activity title can be found
        setToolbarTitle(R.string.Radio243201_activity_title);

        // Inflate the audio controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // Replaces the stub with the radio controls layout, and hides the stub if inflation
            // gives back no view.
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // a new one.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        // Save references to the controls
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

        // Build the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve a reference to the theme color
        if (appNameRes == -1)
            appNameRes = ActivityIdProvider.getActivityId(this);

        // Becomes true when the restored state shows the info dialog was visible or a fetch was
        // pending.
        boolean startProgress = false;

        // Restore saved state
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startProgress = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                startProgress = true;

            // Restore saved track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get arguments
        Intent startingIntent = getIntent();
        // Launch extras are read only on a fresh creation, so rotating the screen does not start
        // the requested track again.
        if (startingIntent != null && savedInstanceState == null)
        {
            // See if a specific track is requested
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Create the list of tracks
        boolean isRecreated = Radio243201_PlaylistManager.isLoadingOrExpanding(this);
        if (!isRecreated)
        {
            // Get the playlist or load it from the playlist manager
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243201_track_types, R.array.Radio243201_track_files);
            if (playlistExpandable)
            {
                // Start the proper playlist manager in the background
                needRefresh = true;

                // A restored dialog or fetch asks for a maximum cache age of 0, otherwise one day
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms); for example, a plain cold start
                // accepts a saved playlist up to a day old.
                long maxCacheAgeMillis = ((!showingTrackInfo) && (!startProgress)) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxCacheAgeMillis);
            }
            else
            {
                // Create the playlist expander
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Name, source, modes and id match the values used in expandPlaylist, so both ways
                // of building the list give the same identity, with the class name as the id.
                playlistExpander.name = "Radio243201/radio_playlist_6";
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio243201_track_files, R.array.Radio243201_track_titles, R.array.Radio243201_track_descriptions, R.array.Radio243201_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();

                // Create the playlist from the expander
                playlist = playlistExpander.build();

                // Set the adapter
                setupRecyclerAdapter();
            }
        }
        else
        {
            // Don't reset the needRefresh flag unless the activity is being
            // created for the first time
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio243201_track_types, R.array.Radio243201_track_files);
                needRefresh = playlistExpandable;
            }

            // Animate the refresh item while the playlist is still being expanded
            if (Radio243201_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Configure the volume buttons to control the music volume while the activity is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine the display rotation on startup
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Color the controls from the theme
        applyToolbarColor(-1);
    }

    /**
     * -1 is a sentinel: the color is then taken from the toolbar theme's text color. If the theme
     * attribute is missing (id 0), primaryColor keeps its previous value. The secondary color is
     * derived from the primary. Only the primary is applied here, as a SRC_IN tint on play, pause
     * and stop and as the color of both texts.
     */
    private void applyToolbarColor(int color)
    {
        // Save the primary color
        if (color == -1)
        {
            // Derive the primary color from the theme
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                primaryColor = color;
            }
        }
        else
            primaryColor = color;

        // Save the secondary color
        secondaryColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);

        // Style the transport control buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Dialogs are managed by id: 2 shows track details and 3 shows progress while they are
     * fetched. Content is filled in onPrepareDialog, which runs on every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
        // Track info
        case 2:
            // Inflate the dialog content view
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            // Display the track info
            AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
            dialog = trackInfoBuilder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                               @Override
                               public void onClick(DialogInterface dialogInterface, int whichButton)
                               {
                                   showingTrackInfo = false;
                               }
                           })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                               @Override
                               public void onCancel(DialogInterface dialogInterface)
                               {
                                   showingTrackInfo = false;
                               }
                           })
                    .create();

            break;

        // Progress while getting the track info
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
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
     * Case 2 fills the detail view; case 3 starts the metadata fetch for pendingItem. Both run
     * each time the dialog is shown, so a restored dialog 3 starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
            // Plug in the track info elements if requested
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the track_has_no_title text. The same
                    // empty-or-null test below hides the heading, divider and text of each
                    // optional field.
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast information
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the previous position if available
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the current layout pass and is
                        // applied to measured content.
                        if (scrollview != null)
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

            break;

        case 3:
        {
            // The item is captured in a final local so the callbacks use this item even if
            // pendingItem changes while the task runs.
            final AudioItem currentItem = pendingItem;
            if (currentItem != null)
            {
                // Live streams get a status query unless their uri equals lastBadHtml; in that
                // case the details open at once with an empty status.
                if (currentItem.type.isLiveStream())
                {
                    // Query the stream status unless this page is already known to be bad
                    if (isNewHtml(currentItem.uri))
                    {
                        pendingItem = currentItem;
                        StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback()
                        {
                            @Override
                            public void onStreamStatus(StreamStatus status)
                            {
                                showTrackInfo(currentItem, status);
                            }
                        };

                        // The task result comes back through showTrackInfo, which closes the
                        // progress dialog and opens the detail dialog.
                        LiveStreamInfoTask task = new LiveStreamInfoTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});

                        return;
                    }

                    showTrackInfo(currentItem, StreamStatus.empty());

                    return;
                }

                pendingItem = currentItem;

                // Fill in the track info once the metadata has been read
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year)
                    {
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);

                        // Metadata wins when it is not empty; otherwise the playlist title is
                        // used. Null artist, album or year become "" so onPrepareDialog hides
                        // those rows.
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : currentItem.title;
                        trackInfoArtist = (artist != null) ? artist : "";
                        trackInfoAlbum = (album != null) ? album : "";
                        trackInfoYear = (year != null) ? year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = currentItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Assets are read from the app package through a file descriptor; any other item
                // goes to StreamInfoTask with its uri.
                if (currentItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String fileName = currentItem.uri;
                        String folder = playlist.folder;
                        // With folder "music" and uri "a.mp3" the path is "music/a.mp3"; with a
                        // null or empty folder it is just "a.mp3".
                        String assetPath = ((folder != null) && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the posted runnable closes the progress
                        // dialog and shows only what the playlist knows about the track.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);

                                    // Show what the playlist knows about the track
                                    trackInfoTitle = currentItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = currentItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });

                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{currentItem.uri});

                return;
            }

            // Nothing to show
            if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });

            break;
        }

        default:
            break;
        }
    }

    /**
     * The refresh item is kept only when needRefresh is set. Its reference is stored so the
     * animation helpers can expand or collapse it, and an animation queued earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set up the share menu item
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Set up the refresh menu item
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Initialize variables
        boolean result = false;

        // Handle item selection
        switch (item.getItemId())
        {
            // The scroll position is saved first, so restoreScrollPosition can return to it when
            // the expanded list is attached.
            case R.id.refresh:
            {
                // Save the current scroll position
                saveScrollPosition();

                // Start the playlist manager
                expandPlaylist();

                // Analytics event values (not reported here)
                getEventName();
                getActivityTitleForAnalytics();

                // Event consumed
                result = true;

                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Event consumed
                result = true;

                break;

            // The description comes from three sources in turn: the service's now-playing text
            // plus the uri of a remote item, then the playlist's current item, then the app name.
            // For example, a now-playing text T on a remote item with uri U gives the listening_to
            // text for T, a space, then U.
            case R.id.share:
            {
                // Initialize the description
                String description = "";

                // Attempt to describe the current track
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    // Get the current track title
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder text counts as no title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, trackTitle);

                    // Append the URL of the playing item
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null)
                    {
                        if (trackItem.isRemote())
                        {
                            // Separate field with a space
                            if (description.length() > 0)
                                description += " ";

                            description += trackItem.uri;
                        }
                    }
                }

                // Fall back on the Playlist data
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Get the current track description
                    description = describeTrack(playlist.getCurrentItem());
                }

                // Fall back on the app name
                if (description.length() == 0)
                {
                    String appName = ActivityIdProvider.getAppName(this, appNameRes);
                    String idleTrack = getString(R.string.listening_to, appName);
                    description = idleTrack;
                }

                // Create a share intent
                Intent tellSomeoneIntent = new Intent(Intent.ACTION_SEND);
                tellSomeoneIntent.setType("text/plain");
                tellSomeoneIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(tellSomeoneIntent);

                // Event consumed
                result = true;

                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Event consumed
                result = true;

                break;

            // The shuffle options leave result false, so the final line also passes them to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.repeat_mode_single:
                // The repeat options only take effect and are only consumed when a playlist
                // exists; otherwise they fall through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;

            default:
                // Event not consumed
                result = false;

                break;
        }

        // Return the result
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Reuses one Toast so rapid toggles replace the text instead of queueing several toasts; null
     * or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the service and the playlist, then stores the enum name under "REPEAT_MODE" in the
     * shared app preferences file; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Update the audio service's repeat mode, if available
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update the playlist's repeat mode, if available
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Persist the mode
        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display the message, if specified
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Writes the mode to both the activity's playlist and the service's playlist, which may be the
     * same object, then stores the enum name under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update the playlist's shuffle mode, if available
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // Update the audio service's shuffle mode, if available
        if (audioService != null)
        {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
                playlist.shuffleMode = shuffleMode;
        }

        // Persist the mode
        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display the message, if specified
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. Title T with artist A and
     * year Y gives "T (A, Y)", and album B alone gives "T (B)". A remote item gets a space and its
     * uri appended, and with no title the uri alone is used. The result is always wrapped in the
     * listening_to text, so a null item still yields that text with an empty argument.
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Describe the item
        String description = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
        {
            // Start with the track title
            String composite = audioItem.title;

            // Provide contextual information for the title
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
                composite += " (";
                if (hasArtist)
                {
                    composite += artist;
                    if (hasAlbum)
                        composite += ", " + album;
                    if (hasYear)
                        composite += ", " + year;
                }
                else if (hasAlbum)
                {
                    composite += album;
                    if (hasYear)
                        composite += ", " + year;
                }
                else if (hasYear)
                    composite += year;
                composite += ")";
            }
            description = composite;

            if (audioItem.isRemote())
            {
                String url = audioItem.uri;

                if (description.length() > 0)
                    description += " ";

                description += url;
            }
        }

        // Without a title, fall back on the URL
        else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
            description = audioItem.uri;

        // Describe the item
        String trackIdle = getString(R.string.listening_to, description);
        description = trackIdle;

        // Return the result
        return description;
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxCacheAgeMillis; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxCacheAgeMillis)
    {
        // Create the playlist load intent
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.action.LOAD", null, this, Radio243201_PlaylistManager.class);

        // Define the playlist parameters
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243201_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);

        // Start the service
        startService(intent);
    }

    /**
     * Gives the manager a template playlist through its static slot and the resource array ids to
     * expand from, with SAVE_AFTER_EXPANDING set. The refresh animation runs until
     * PLAYLIST_EXPANDED arrives, or until an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // Create the playlist expansion intent
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243201_PlaylistManager.class);

        // Define the playlist parameters
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio243201/radio_playlist_6";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio243201_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243201_track_files);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243201_track_titles);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243201_track_descriptions);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243201_track_types);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243201_playlist.json");
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // Animate the refresh item
        startRefreshAnimation();
    }

    /**
     * If the menu has not been created yet, only the flag is set and onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation()
    {
        // Animate the refresh item, or remember to do so once it exists
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * The flag is cleared even with no menu item, so a queued animation does not start after the
     * work has finished.
     */
    private void stopRefreshAnimation()
    {
        // Stop the refresh item animation
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    // Set or update the list adapter and start any requested playback
    private void setupRecyclerAdapter()
    {
        // Check incoming arguments
        if (recyclerView == null)
            return;

        // Build the recycler adapter
        if (recyclerView.getAdapter() == null)
        {
            // Create the adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio243201);

            // Set the adapter on the recycler view
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Update the dataset
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // An existing adapter is kept and only its data source is swapped, so the RecyclerView
            // does not need a new adapter.
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore any saved scroll position
        restoreScrollPosition();

        // Start a requested track if the service is idle or playing another playlist
        if ((playlist != null) && (audioService != null))
        {
            // A specific requested row takes precedence over the generic autoplay of the first
            // track; both need an attached playlist and a bound service.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts only when the service is stopped, or paused on a different playlist. It
                // never interrupts playback or replaces a paused track of this playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                // The request is used up even when playback was not started, so it fires at most
                // once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;

            // Reset the autoplay flag
            autoPlayPending = false;
        }
    }

    /**
     * The adapter must already be attached because the item is read through it. The play intent is
     * also used to bind when no binding exists; when already bound the display is resynced at
     * once.
     */
    private void playTrack(int position)
    {
        // Set up the current track
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get the AudioItem
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        // Set up the audio service
        if ((audioItem != null) && (audioService != null))
        {
            // Set up the outgoing Intent
            audioService.setPlaylist(playlist);
            // The meaning of playerType 3 is not defined here; this value is set on every path
            // that hands a playlist to the service.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", position);
            startService(intent);

            // Reinitialize local variables
            trackTitleView = null;

            // Bind to the service
            if (!serviceBound)
            {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                syncPlaybackState();
        }
    }

    /**
     * Does nothing unless the service holds this playlist. A position of -1 shows "0:00". While
     * playing, progressRunnable is scheduled one second later and then keeps rescheduling itself.
     */
    private void syncPlaybackState()
    {
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // Display the track title
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Display the track position
                int trackPosition = audioService.getPosition();
                String timeText = (trackPosition != -1) ? TimeFormatter.format(trackPosition) : "0:00";
                setCurrentTimeText(timeText);

                // Start the progress updates
                if (audioService.isPlaying() && (currentTimeView != null))
                    currentTimeView.postDelayed(progressRunnable, 1000);
            }
            else
                setCurrentTimeText("0:00");

            // Change the Play / Pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * One named preferences file holds the repeat and shuffle modes; the scroll state uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row stored by saveScrollPosition, or to row 0 when nothing was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * Saving the scroll position here covers every way of leaving the screen.
     */
    @Override
    public void onPause()
    {
        // Call the superclass method
        super.onPause();

        // Save the current scroll position
        saveScrollPosition();

        // Reset the retained instance flag
        retainedInstance = false;
    }

    @Override
    public void onResume()
    {
        // Call the superclass method
        super.onResume();
    }

    /**
     * The flag is raised only while the instance is being kept across a configuration change and
     * is lowered again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remember that this instance is retained
        retainedInstance = true;

        // Get the super method's retained instance
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Nulling audioService also ends the progress updates, because progressRunnable stops
     * rescheduling once it sees null.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any running track info task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The player type is refreshed before binding. The binding intent carries the START action and
     * player type, and receivers are created only when their fields are null. The final sync does
     * nothing until a service is attached; onServiceConnected runs it again.
     */
    @Override
    public void onStart()
    {
        // Call the superclass method
        super.onStart();

        // Determine the active player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to a new service instance if necessary
        if ((!serviceBound) && (!bindingPending))
        {
            bindingPending = true;
            Intent startIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for local broadcasts
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Set up the ringtone receiver
        if (setRingtoneReceiver == null)
        {
            // Register for ringtone set notifications
            IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Set up the playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Restore the playback display
        syncPlaybackState();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding it, which would
     * duplicate the work. Receivers and the binding are released, and cached view references are
     * dropped so they are looked up again after restart.
     */
    @Override
    public void onStop()
    {
        // Call the superclass method
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Radio243201_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop the cache syncing task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service if bound
        if (serviceBound || bindingPending)
        {
            // Both flags are cleared together so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // Unregister the receiver if registered
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Cancel ringtone set notifications
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Cancel playlist load notifications
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references
        trackTitleView = null;
        seekBar = null;

        // Stop the action button animation
        stopRefreshAnimation();
    }

    /**
     * The manager takes the playlist from its static slot, so setLastPlaylist must be called
     * before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.action.SAVE", null, this, Radio243201_PlaylistManager.class);
        intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243201_playlist.json");
        Radio243201_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE disables the
     * ringtone features.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state; false if either side is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean samePlaylist = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return samePlaylist;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone for ringtones. Each failure shows a toast and stops. On success
     * SetRingtoneService receives the item, folder and sound type.
     */
    private void setSoundFromItem(int itemIndex, int soundType)
    {
        // Check the external storage state
        if (!isExternalStorageMounted())
        {
            // soundType must be one of the three RingtoneManager types, or getSoundTypeLabel
            // throws.
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

            return;
        }

        // Get the audio item
        if (playlist != null)
        {
            AudioItem audioItem = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
            if (audioItem != null)
            {
                // Setting a live stream as a sound makes no sense
                if (audioItem.type.isLiveStream())
                {
                    String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                    return;
                }

                // A ringtone needs a phone
                if ((!hasCellularPhone()) && (soundType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    return;
                }

                // Create the Intent
                Intent intent = new Intent(this, SetRingtoneService.class);

                // Include the item and ringtone type
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE", soundType);

                // Start the service
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to label strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;

                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Forces the time text visible so it is not left hidden in the middle of a blink.
     */
    private void stopBlinking()
    {
        if ((blinkHandler != null) && (currentTimeView != null))
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
            blinkHandler.start();
    }

    /**
     * The seek bar is looked up lazily because onStop drops the reference.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    // Make the given playlist the service's playlist, keeping the current track where possible
    private void setPlaylistFromService(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing changes.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // See if the audio service's playlist needs to be replaced
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // Only handle the same playlist with a changed structure
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Restore the current track
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by uri. For example, if the current track moved from row 2 to row 5,
                    // both lookups return 5.
                    if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())))
                    {
                        // Attempt to find the current track's index
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Copy the playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // Save the playlist to the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both branches are empty, so
     * neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing is done for these broadcasts
            String action = intent.getAction();
            if ("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Installs playlists delivered by the manager, starts an expansion when no saved list exists,
     * and ends the refresh animation when expanding finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the incoming action
            String action = intent.getAction();

            // Use the playlist if it is loaded correctly
            if ("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check whether the audio service has no playlist or the same one
                boolean serviceIsActive = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Radio243201.this.playlist)));

                // Get the playlist details
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still in the field, so the shuffle choice carries
                // over to the new list; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = Radio243201.this.getPlaylistMode();

                // Get the playlist from the playlist manager
                Playlist playlist = Radio243201_PlaylistManager.getLastPlaylist();
                if (playlist != null)
                {
                    // Save the required playlist info into the received playlist
                    Radio243201.this.playlist = playlist;
                    Radio243201.this.playlist.repeatMode = repeatMode;
                    Radio243201.this.playlist.shuffleMode = shuffleMode;

                    // Set the active playlist to match the received playlist, if necessary
                    setPlaylistFromService(Radio243201.this.playlist);

                    // Define the list adapter if necessary
                    Radio243201.this.setupRecyclerAdapter();

                    // Save the received playlist
                    Radio243201.this.savePlaylist();

                    // Allow the audio service to keep track of the received playlist
                    if (serviceIsActive)
                    {
                        Radio243201.this.audioService.setPlaylist(Radio243201.this.playlist);
                        Radio243201.this.audioService.playerType = 3;
                    }

                    // Sync up the user interface
                    syncPlaybackState();
                    // A paused current track makes the time text blink, as in onServiceConnected.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            }

            // Expand the playlist if it is not loaded
            else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();

            // Use the playlist if it is expanded correctly
            else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check whether the audio service has no playlist or the same one
                boolean serviceIsActive = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Radio243201.this.playlist)));

                // Get the playlist details
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio243201.this.getPlaylistMode();

                // Get the playlist from the playlist manager
                Playlist playlist = Radio243201_PlaylistManager.getLastPlaylist();
                if (playlist != null)
                {
                    // Save the required playlist info into the received playlist
                    Radio243201.this.playlist = playlist;
                    Radio243201.this.playlist.repeatMode = repeatMode;
                    Radio243201.this.playlist.shuffleMode = shuffleMode;

                    // Set the active playlist to match the received playlist, if necessary
                    setPlaylistFromService(Radio243201.this.playlist);

                    // Define the list adapter if necessary
                    Radio243201.this.setupRecyclerAdapter();

                    // Allow the audio service to keep track of the received playlist
                    if (serviceIsActive)
                    {
                        Radio243201.this.audioService.setPlaylist(Radio243201.this.playlist);
                        Radio243201.this.audioService.playerType = 3;
                    }
                }

                // The playlist has finished being expanded
                stopRefreshAnimation();
            }

            else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }

            // Stop the refresh animation if expanding failed
            else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243201.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
                // Only an expansion error stops the animation. PlaylistStatus.valueOf throws on a
                // name it does not know.
                if ((status != null) && (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING))
                    stopRefreshAnimation();
            }
        }
    }

    /**
     * Updates the controls from service broadcasts and ignores them all unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check receiving parameters
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            // Process the intent
            if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the new value
                String stateString = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
                intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a known state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch(state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears the title line unless it already shows the no_track
                        // text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");

                        break;

                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Handle any adapter changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so their markers match the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek bar and current time text
                if (seekBar != null)
                {
                    // Without the extra the position falls back to 0 and the time reads "0:00".
                    int seekPosition = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Set the track title, or a placeholder if no track is loaded
                String trackTitle = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. A real title that arrives while stopped is
                // blanked unless the line already reads no_track.
                if ((trackTitle != null) && (trackTitle.length() != 0))
                {
                    if (audioService != null)
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                                trackTitle = "";
                }
                else
                    trackTitle = getString(R.string.no_track);
                setTrackTitle(trackTitle);
            }
            else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action))
            {
                // Show the error message
                String errorMessage = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
                // Errors take over the title line; a missing message leaves the title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives cache service broadcasts and does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Brings the cache service's records in line with the files on disk and with what the service
     * is playing. It returns a Boolean, and onPostExecute redraws the list when that is true. The
     * activity field must be assigned before execute, because doInBackground reads everything
     * through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio243201 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // Update the adapter with the new info, if necessary
            Boolean changesMade = (Boolean) result;
            // A cancelled run never touches the list, even if it made changes.
            if ((!isCancelled()) && (changesMade))
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Synchronize the cache states with the playlist
            Playlist playlist = activity.playlist;
            boolean changesMade = false;
            // Without a playlist or a bound cache service the task reports no changes.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // Get the global cache options
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean startCaching = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Prepare local variables
                    boolean localPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item is compared, so no row
                    // counts as now playing.
                    AudioItem localItem = (localPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listCount = activity.playlist.size();
                    for (int i = 0; (i < listCount) && (!isCancelled()); i++)
                    {
                        // Get the list row item
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null)
                        {
                            // See if the currently-playing audio item and this audio item are the same
                            String source = listItem.uri;
                            boolean nowPlaying = listItem.isSameAs(localItem);

                            if (activity.audioCacheService.isTracked(source))
                            {
                                // Get the cached item
                                CacheItem cachedItem = activity.audioCacheService.getItem(source);
                                if (cachedItem.cached)
                                {
                                    // Drop the cached flag if the cached file is gone
                                    boolean mediaFound = storageAvailable && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());
                                    if (!mediaFound)
                                    {
                                        activity.audioCacheService.setComplete(source, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Mark a finished download as cached, or reset it if the file is gone
                                    boolean mediaFound = storageAvailable && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());
                                    // A finished download becomes cached if its file exists, or
                                    // returns to NONE if not; both outcomes count as a change.
                                    if (mediaFound)
                                        activity.audioCacheService.setComplete(source, true);
                                    else
                                        activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);

                                    changesMade = true;
                                }

                                // Start caching queued items if allowed
                                CacheItem.CacheState state = cachedItem.state;
                                // The state was captured before the updates above, so a queued
                                // item starts downloading only when automatic downloads are
                                // enabled and the item is cacheable and not a live stream.
                                if ((startCaching) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream())
                                        activity.audioCacheService.download(listItem.uri);
                                }

                                // Stop items marked as playing that are not being played
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    if ((!localPlaying) || (!nowPlaying))
                                    {
                                        activity.audioCacheService.setState(source, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                            }

                            // Synchronize the state of the playing item
                            if ((localPlaying) && (nowPlaying))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(source, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(source, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setState(source, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                changesMade = true;
                            }
                        }
                    }
                }

                // There is no audio service
                else
                {
                    // Without a service only the file checks run; a cached item whose file is
                    // present is skipped.
                    int listSize = activity.playlist.size();
                    for (int i = 0; (i < listSize) && (!isCancelled()); i++)
                    {
                        // Get the list row item
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null)
                        {
                            String source = listItem.uri;
                            if (activity.audioCacheService.isTracked(source))
                            {
                                // Get the cached item
                                CacheItem cachedItem = activity.audioCacheService.getItem(source);
                                if (cachedItem.cached)
                                {
                                    // Drop the cached flag if the cached file is gone
                                    boolean mediaFound = storageAvailable && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());
                                    if (mediaFound)
                                        continue;
                                    activity.audioCacheService.setComplete(source, false);
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Mark a finished download as cached, or reset it if the file is gone
                                    boolean mediaFound = storageAvailable && (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());
                                    if (mediaFound)
                                        activity.audioCacheService.setComplete(source, true);
                                    else
                                        activity.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                changesMade = true;
                            }
                        }
                    }
                }
            }

            // Return the result
            return changesMade;
        }
    }

    /**
     * Clears the task and pending item at once, then posts the dialog changes to the handler's
     * thread. The status fills the title and the details text; an empty status shows only the
     * playlist's own text.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatus status)
    {
        // Clean up and continue
        trackInfoTask = null;
        pendingItem = null;

        // Display the content on the UI thread
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Plug in the stream information
                    if ((status != null) && (status != StreamStatus.empty()))
                    {
                        // Add the song title to the track title
                        String newline = System.getProperty("line.separator");
                        // With item title "Station" and song "Tune" the title becomes "Station",
                        // two line breaks, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = (status.getSongTitle().length() > 0) ? (audioItem.title + newline + newline + status.getSongTitle()) : audioItem.title;

                        // Format the status lines
                        String onlineTrack = getString((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, status.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, status.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, status.bitrate);

                        trackInfoShoutcast = onlineTrack + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrateText;
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
    }

    /**
     * Null gives false, and so does a uri equal to lastBadHtml; any other uri gives true.
     */
    private boolean isNewHtml(String html)
    {
        // True for a page that is not the last known bad one
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops once playback stops
     * or the service reference is null. A position of -1 is passed to the seek bar as it is and
     * shown as "0:00".
     */
    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Display the new track position if still available
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    else
                        setCurrentTimeText("0:00");

                    // With no seek bar the next update is posted on the time view instead.
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * The binder is cast to ServiceBinder and the service is read from its reference. After
     * syncing the display, this reconciles playlists and then carries out any pending autoplay
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Force an update to UI elements based on the playback state
            syncPlaybackState();

            // Blink while paused
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            // Check for changes in the playlist
            if ((playlist != null) && (audioService != null))
            {
                Playlist playlist = audioService.getPlaylist();
                // If the service already has a non-empty playlist with the same identity, its
                // object is adopted so both sides share the current index and state. A non-empty
                // playlist of a different identity is left alone. A null or empty one is replaced
                // with ours.
                if ((playlist != null) && (playlist.size() != 0))
                {
                    if (Radio243201.this.playlist.isSamePlaylist(playlist))
                    {
                        // Use the service's playlist
                        Radio243201.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the playlist view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else
                {
                    // Save the playlist to the audio service
                    audioService.setPlaylist(Radio243201.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Play the track if requested
                if (autoPlayTrack >= 0)
                {
                    // The requested row takes precedence over the generic autoplay of the first
                    // track, and both flags are cleared after use.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the service reference stays, so later checks on audioService
        // still pass until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it is pointed at the shared cache file, and the
     * per-activity cache file is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;

            // Load the cache files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio243201_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheConnected = false;
            cacheBinding = null;
        }
    };
    /**
     * Each run flips the time text between visible and invisible; stopBlinking forces it back to
     * VISIBLE.
     */
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Context menu group ids, which onContextItemSelected switches on; they must stay distinct
     * from each other.
     */
    private final static int TRACK_INFO_ITEMS = 6;
    private final static int RINGTONE_ITEMS = 1;
    private final static int NOTIFICATION_ITEMS = 2;
    private final static int ALARM_ITEMS = 3;
    private final static int SHARE_ITEMS = 4;
    private final static int LOAD_LOCAL_ITEMS = 11;
    private final static int DOWNLOAD_ITEMS = 12;
    private final static int DELETE_ITEMS = 13;
    private final static int PLAY_ITEMS = 14;
    private final static int NOW_PLAYING = 15;
    private final static int PAUSE_ITEMS = 16;
    private final static int STOP_ITEMS = 17;
    private final static int RELEASE_ITEMS = 18;
    private final static int UNCACHE_ITEMS = 19;
    /**
     * REQUEST_NONE marks that no permission flow is pending; the other codes are both permission
     * request codes and pending markers.
     */
    private final static int REQUEST_NONE = -1;
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION = 2;
    private final static int REQUEST_ALARM = 3;
    /**
     * Activity result code for the write-settings screen, kept apart from the sound codes 1 to 3.
     */
    private final static int REQUEST_PERMISSION = 50;
}
