/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls that
 * drive the bound AudioService through intents and direct calls. The service is bound in onStart
 * and unbound in onStop, and its state, position, title and error broadcasts reach the UI through
 * local receivers registered and unregistered in the same two callbacks. The playlist is either
 * built from resource arrays or loaded and expanded by the playlist manager service, which hands
 * it back through a static slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Context menu
 * actions set ringtones after two permission steps, share text, manage cached downloads and show
 * track info in managed dialogs.
 */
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
 * The activity is its own click, item click and item context menu listener, so refreshList passes
 * this twice to the PlaylistAdapter and onClick tells the buttons apart by view id.
 */
public class Radio243881 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; it chooses
     * between asking the manager service for the list and building it in place, and it is kept
     * across recreation in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next onServiceConnected, or refreshList with a stopped player, starts track 0
     * and clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Set only by onCreateOptionsMenu while needRefreshAction is true; while it is null,
     * showRefreshButton defers through progressStartPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a showRefreshButton call made before the refresh menu item existed, so
     * onCreateOptionsMenu can expand the item later; saved in the instance state.
     */
    private boolean progressStartPending;

    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; it is set true
     * together with playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * The list this screen shows; replaced by the service's own instance when both are the same
     * playlist, and by the manager's playlist after a load or an expand.
     */
    private Playlist playlist;

    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView currentTimeView;

    /**
     * Tint for the control icons and texts, recomputed by applyToolbarColors from the toolbar
     * theme or from the swatch color.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * Derived from primaryColor in applyToolbarColors.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Context menu group of a pending ringtone request (1 ringtone, 2 notification, 3 alarm), or
     * -1 for none; it lives in a field because the answer comes back later through dialog
     * callbacks, onActivityResult or onRequestPermissionsResult.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist index that goes with pendingPermissionRequest; both are set together and reset to
     * -1 together on each path that ends a request.
     */
    private int pendingTrackIndex = -1;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService so onStart does not bind twice while a connection is being set up;
     * onStop clears it along with serviceBound.
     */
    private boolean bindingInProgress = false;

    /**
     * This flag and the next three gate which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * Last accent color from onToolbarSwatchReady, used as the background of the controls.
     */
    private int toolbarColor;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Bound player service, set in onServiceConnected and cleared in onDestroy; most callers test
     * it for null before use.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection; while it is null, cache actions start AudioCacheService with an
     * intent instead of calling it.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * The visibility the next blink tick applies to the time view.
     */
    private boolean blinkVisible = false;

    private CacheBinding cacheBinding;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop, so a running sync stops at its next loop check.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; used once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Looked up once from ActivityIdProvider in onCreate; used to get the app name for share text.
     */
    int activityId = -1;

    /**
     * BlinkHelper runs this runnable on its own schedule; blinking starts when the player reports
     * Paused on this playlist and stopTimeBlink ends it with the view visible.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            
            // Each tick flips the time display between visible and invisible.
            // stopTimeBlink stops the timer and makes it visible again.
            if (currentTimeView != null) {
                // Example: with blinkVisible false the view goes invisible and the flag turns
                // true, so the next tick shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    // The audio service connection for the player
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs once bindService connects: it stores the service, refreshes the controls,
        // reconciles the two playlists and then plays any track that was requested before the
        // connection existed.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
        
            ServiceBinder sb = (ServiceBinder) binder;
            // The binder carries a reference to the service object; the later null checks on
            // audioService guard against it yielding null.
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;

            // Update the UI
            updatePlaybackUi();

            // If the player is currently paused, blink the time display.
            if (audioService != null && isPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            
            // Both lists are needed to reconcile; without a local playlist nothing is handed over
            // and pending playback waits for refreshList.
            if (playlist != null && audioService != null) {
                
                // Use the service playlist if it matches ours,
                // otherwise give ours to the service.
                Playlist local_playlist = audioService.getPlaylist();
                if (local_playlist != null && local_playlist.size() != 0) {
                    
                    // Adopting the service's instance keeps its current index and play state, so
                    // the rows and controls show what is really playing; a different, non-empty
                    // service playlist is left alone.
                    if (playlist.isSamePlaylist(local_playlist)) {
                        
                        playlist = local_playlist;

                        // Play through the current playlist
                        audioService.playerType = 3;

                        // Turn auto play off
                        audioService.setAutoPlay(false);

                        // Update the playlist in the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(local_playlist);
                        }
                    }
                }
                else {
                    
                    // The player service is empty, start with the current playlist
                    audioService.setPlaylist(playlist);

                    // Play through the current playlist
                    audioService.playerType = 3;

                    // Turn auto play off
                    audioService.setAutoPlay(false);
                }
                
                // A requested track wins over refreshPending, and both are cleared so refreshList,
                // which checks the same fields, does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    
                    // Start the requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // The connection to the audio cache service

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the audio connection.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();

            cacheServiceBound = true;
            
            // Set the file names to use for saving the cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The cache file names are set as soon as the service is available, before any
            // download request from this screen reaches it.
            audioCacheService.mergeAndDelete("Radio243881_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            // The binding is dropped with the connection so it is not used against a dead service.
            cacheBinding = null;
        }
    };

    // The progress refresher

    private Runnable progressUpdater = new Runnable() {
        // Polls the player once a second while it is playing: it shows the position on the seek
        // bar and time text, then reposts itself; once isPlaying is false it stops reposting until
        // updatePlaybackUi schedules it again.
        @Override
        public final void run() {
        
            if (audioService != null) {

                if (seekBar != null) {

                    // Show the seek and time bar
                    int position = audioService.getPosition();

                    // A position of -1 means none is known; the seek bar still receives that value
                    // and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);                    
                        setCurrentTimeText("0:00");
                    }

                    // Continue to refresh the seek bar
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // The seek bar only serves as a handler for the delay; with no seek bar
                        // the time view posts it instead.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Display just the time
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    // Continue to refresh the time
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Get the now playing text for the given audio item

    private String getNowPlayingText(AudioItem audioItem) {

        // Builds share text as the title, then album, artist and year in parentheses joined by
        // commas, then the uri for remote items. Example: title "Song", no album, artist "Band",
        // year "1999", remote uri "u" gives "Song (Band, 1999) u". Without a title the uri alone
        // is used, and with neither the text is empty; each result is passed through the
        // listening_to format string.
        String trackTitle = "";

        if (audioItem != null) {

            String from = audioItem.uri;
            boolean hasFrom = (from != null && from.length() > 0);

            String title = audioItem.title;
            boolean hasTitle = (title != null && title.length() > 0);

            String album = audioItem.album;
            boolean hasAlbum = (album != null && album.length() > 0);

            String artist = audioItem.artist;
            boolean hasArtist = (artist != null && artist.length() > 0);

            String year = audioItem.year;
            boolean hasYear = (year != null && year.length() > 0);

            if (hasTitle) {

                trackTitle = title;

                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {

                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }
                    
                    trackTitle += ")";
                }

                // Only remote items get their uri appended, after a space.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += from;
                }
            }
            else if (hasFrom) {

                trackTitle = audioItem.uri;
            }
        }
        
        // Get the current playing text
        return getString(R.string.listening_to, trackTitle);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio243881_activity_title);
	}

    /**
     * Final gate before setAsRingtone: checks write access to external storage, shows a rationale
     * dialog or the system prompt when it is missing, and acts at once when it is already granted.
     */
    private void checkStoragePermission(int permissionRequestCode, int requestCode) {

        // The codes are kept in fields because both the rationale dialog and the system permission
        // prompt answer asynchronously. pendingTrackIndex holds the playlist index of the chosen
        // item.
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = requestCode;

        // Three outcomes follow: rationale dialog, direct request, or immediate action; the first
        // two finish later in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again once the user has seen it.

                String message = getString(R.string.file_save_permission_request);
                
                // showPermissionDialog attaches this listener to both buttons, so the id tells OK
                // from Cancel; OK requests the permission with the stored code so the answer
                // arrives under the same case in onRequestPermissionsResult.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                    
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                
                                ActivityCompat.requestPermissions(Radio243881.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionRequest);
                
                                break;
                            }
                    
                            default: {
                                
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                
                                break;
                            }
                        }
                    }
                };
                
                // A back press or touch outside the dialog ends the request the same way as
                // Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                    
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showPermissionDialog(message, listener, cancelListener);
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionRequestCode);
            }
        }
        else {

            // We have permission
            switch (permissionRequestCode) {
                // Codes other than 1, 2 and 3 do nothing here but still clear the pending fields
                // below.
                default:
                    break;
                
                case 1: { // Ringtone
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                
                case 2: { // Notification sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                
                case 3: { // Alarm sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after acting so a later permission result cannot reuse the index.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Only the first result is checked because each request asks for a single permission; an empty
	 * result array, as when the request is interrupted, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1: { // Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: { // Notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: { // Alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending fields are cleared for every request code, including those handed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
    
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {

		// Do nothing
	}

	// Request permission to write or change system settings

	private void requestWriteSettings(int permissionRequestCode, int requestCode) {

		// Explains why system settings access is needed and, on OK, opens the system screen where
		// the user allows this app to change settings; the flow resumes in onActivityResult under
		// request code 50.
		pendingPermissionRequest = permissionRequestCode;
		pendingTrackIndex = requestCode;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int id) {

				switch (id) {
					case DialogInterface.BUTTON_POSITIVE: {

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri must name this app so the settings screen opens on its
						// own entry.
						intent.setData(Uri.parse("package:com.calteto.dangdut.indonesia.full.streaming"));
						startActivityForResult(intent, 50);

						break;
					}

					default: {
						
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;

						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {

				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * The settings screen gives no useful result code, so for request code 50 the permission is
	 * checked again with canWriteSettings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 50: {

				// See if we have permission to write settings
				if (canWriteSettings()) {
					// Both fields must still be set; if the request was cleared meanwhile, nothing
					// continues.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		// Every result, code 50 included, is also passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the controls and list, restores the state written by onSaveInstanceState, reads the
	 * autoplay extra on a fresh start, and then builds the playlist from resources or asks the
	 * manager service for it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title
		setToolbarTitle(R.string.Radio243881_activity_title);

		// Show the audio controls box
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {

			// The stub is swapped for the radio controls layout; setInflatedId with NO_ID leaves
			// the inflated view with its own id.
			stub.setLayoutResource(R.layout.radio_controls);

			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play, pause and stop buttons all call back into onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityId == -1) {
			activityId = ActivityIdProvider.getActivityId(this);
		}

		// True if track info is shown or being fetched
		boolean trackInfoPending;

		// Read the instance state if we have one
		if (savedInstanceState != null) {

			// The keys read here must match those written in onSaveInstanceState; a restored
			// pendingItem means a track info fetch was running, which also counts as track info
			// pending.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
				// The saved title is shown right away, before the player reconnects.
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}
		else {
			trackInfoPending = false;
		}

		// Find out where we came from
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not play the
		// autoplay track again.
		if (intent != null && savedInstanceState == null) {

			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// If the playlist can be expanded, load the stored playlist
		// (at most a day old, unless track info is showing).
		// Otherwise build the playlist from the resources.

		refreshPending = false;
		// While the manager is already loading or expanding, the playlist arrives later through
		// PlaylistManagerReceiver and no request is started here.
		boolean isLoadingOrExpanding = Radio243881_PlaylistManager.isLoadingOrExpanding(this);

		if (!isLoadingOrExpanding) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio243881_track_types, R.array.Radio243881_track_files);

			if (playlistExpandable) {

				// The playlist contains net tracks.
				needRefreshAction = true;
				// Example: with no track info showing, the maximum age is 1000 × 60 × 60 × 24 =
				// 86,400,000 ms, one day; while track info is shown or pending, 0 is passed
				// instead.
				long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? (1000L * 60 * 60 * 24) : 0L;

				loadPlaylistFromFile(maxAgeMillis);
			}
			else {

				// Use the builtin playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The built-in list takes the same name, modes and id as the expander in
				// expandPlaylist.
				expander.name = "Radio243881/radio_playlist_7";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio243881_track_files, R.array.Radio243881_track_titles, R.array.Radio243881_track_descriptions, R.array.Radio243881_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaybackMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				// refreshList creates the adapter here; with no player bound yet it returns before
				// any autoplay.
				refreshList();
			}
		}
		else {

			// The playlist is being loaded or expanded in another
			// process. Just start showing the action when the playlist is ready.

			if (savedInstanceState == null) {
				// On a fresh start both flags are computed here so the refresh action can show;
				// after recreation the restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio243881_track_types, R.array.Radio243881_track_files);
			}

			boolean isExpanding = Radio243881_PlaylistManager.isExpanding(this);
			// Only an expansion shows progress; a plain load does not.
			if (isExpanding) {

				// Show the progress action
				showRefreshButton();
			}
		}

		// Set the volume control keys to music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set the ad layout
		LinearLayout content_ad_layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The ad is loaded again in onDelayedAdLoad.
		AdManager.loadAd(this, content_ad_layout);

		// Try to get the current rotation
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set the colors from the toolbar theme.

		applyToolbarColors(-1);
	}

	// Load the playlist from file

	private void loadPlaylistFromFile(long maxAgeMillis) {

		// Asks the manager service to read the saved playlist file if it is no older than
		// maxAgeMillis; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
		// latter falls back to expandPlaylist. The action and extra names must match those the
		// manager and PlaylistManagerReceiver use.
		Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.action.LOAD",
				null, this, Radio243881_PlaylistManager.class);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243881_playlist.json");
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	// Show the track info for the given audio item

	private void showTrackInfo(final AudioItem audioItem, final StreamStatus status) {

		// Clear the pending track info data
		pendingTask = null;
		// Called from the info task callbacks: it clears the pending fetch first, so later
		// callbacks for the item are ignored, then on the main thread closes the progress dialog
		// and opens the info dialog.
		pendingItem = null;

		// Show the new data
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public final void run() {

					// Dismiss the progress dialog
					removeDialog(3);

					// setTrackInfo fills the fields onPrepareDialog reads when showDialog(2) runs,
					// so it must come first; the scroll offset is reset for the new content.
					setTrackInfo(audioItem, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	// Fill the track info fields from the item and its stream status

	private void setTrackInfo(AudioItem audioItem, StreamStatus status) {

		// Fills the fields the info dialog shows. With a non-empty status the title gains the
		// current song, and the status text gets online state, listener, peak, maximum and bitrate
		// lines. Artist, album and year are emptied in both branches, so onPrepareDialog hides
		// those sections.
		String shoutcastText;

		if (status != null && status != StreamStatus.empty()) {
			String property_separator = System.getProperty("line.separator");

			String shoutcastTitle = status.getSongTitle();
			// Example: title "Radio A" with song "Tune" gives "Radio A", two line separators, then
			// "Tune"; an empty song title leaves just "Radio A".
			if (shoutcastTitle.length() > 0) {
				trackInfoTitle = audioItem.title + property_separator + property_separator + shoutcastTitle;
			}
			else {
				trackInfoTitle = audioItem.title;
			}

			// online is tested against zero, so any non-zero value reads as online.
			shoutcastText = getString(status.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline);

			shoutcastText += property_separator + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
			shoutcastText += property_separator + getString(R.string.metadata_peak_listeners, status.peakListeners);
			shoutcastText += property_separator + getString(R.string.metadata_max_listeners, status.maxListeners);
			shoutcastText += property_separator + getString(R.string.metadata_bitrate, status.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Binds to the player unless a binding exists or is under way, and registers the three local
	 * receivers; each is registered only while its field is null and onStop unregisters and nulls
	 * it, so registrations stay paired.
	 */
	@Override
	public void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {

			bindingInProgress = true;

			// Bind to the audio service
			Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START", null, this, AudioService.class);

			// The start intent carries player type 3, the value the rest of this class also writes
			// to audioService.playerType.
			intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the local broadcast receivers
		if (audioServiceReceiver == null) {

			// These five actions match the broadcasts AudioServiceReceiver tests for.
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {

				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter();

			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter();

			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// If audioService remains from an earlier binding the controls refresh now; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {

		super.onResume();

	}
	
	@Override
	 public void onPause() {
	  // The list position is saved on every pause and read back by refreshList.
	  super.onPause();
	  
	  saveListPosition();
	  
	  retainingInstance = false;
	 }
	
	/**
	 * Saves an expandable playlist unless the manager is busy with it, stops the cache sync,
	 * unbinds, unregisters the receivers and drops looked-up views so they are found again after a
	 * restart.
	 */
	@Override
	public void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!(Radio243881_PlaylistManager.isSavingOrExpanding(this))) {

				// Save the playlist
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindingInProgress is included because onServiceConnected does not clear it, so it stays
		// true after a successful bind.
		if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Nulling these makes the next use look them up again; a null trackTitleView also makes
		// updatePlaybackUi set the title from the player.
		seekBar = null;
		trackTitleView = null;
		
		// hideRefreshButton also clears progressStartPending.
		hideRefreshButton();
	}

	/**
	 * Writes the keys onCreate reads back; the scroll offset is taken from the live dialog view
	 * only while track info is showing.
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
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks the configuration change; onPause clears the flag again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return from the background, an expandable playlist follows the manager's last status:
	 * EXPANDED expands again and SAVED reloads a file at most a day old; other statuses leave the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {

			AdManager.reset();

			final PlaylistStatus status = Radio243881_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				// Expand and refresh the playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {

				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, as in onCreate.
				loadPlaylistFromFile(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Cancels a running info task and drops the item before the activity goes away, so late
	 * callbacks find no matching pendingItem and return.
	 */
	@Override
	public void onDestroy() {
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout content_ad_layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, content_ad_layout);
	}

	// Load and expand the playlist resource.

	private void expandPlaylist() {

		// Starts a full refresh through the manager service and shows the progress action; the
		// manager answers with PLAYLIST_EXPANDED or an ERROR broadcast carrying a status.
		final Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243881_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio243881/radio_playlist_7";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// The playlist built from the expander's settings goes into the manager's static slot
		// before the service starts; it is not put in the intent.
		Radio243881_PlaylistManager.setLastPlaylist(expander.build());

		// The four resource ids describe the tracks to expand; the same arrays build the built-in
		// list in onCreate.
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243881_track_files);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243881_track_titles);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243881_track_descriptions);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243881_track_types);

		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243881_playlist.json");
		// The manager saves the result itself, so the EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		showRefreshButton();
	}

	// Handles the player control buttons

	@Override
	public void onClick(View view) {

		// Play, pause and stop go to the player as intents; previous and next go to the player
		// only while it plays this list; the two indicators change modes.
		if (view == null) {
			return;
		}

		final int id = view.getId();
		final Intent intent;


		if (id == R.id.play) {

			if (audioService != null) {

				// Handing the list over on each play makes the player play this list from its
				// current index, or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);

				// Play through the current playlist
				audioService.playerType = 3;

				// The action string comes from the service itself and the intent names its class,
				// so startService delivers it to the running service.
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause) {

			if (audioService != null) {

				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.stop) {

			if (audioService != null) {

				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		
		else if (id == R.id.prev) {

			// isPlaylistPlaying is false when audioService is null, so audioService is set inside
			// this branch.
			if (isPlaylistPlaying()) {

				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {

				// With the player on another list, only this list's cursor moves and the rows are
				// redrawn; nothing plays.
				playlist.previous();

				// Notify the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {

				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		else if (id == R.id.next) {

			if (isPlaylistPlaying()) {

				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {

				playlist.next(Playlist.AdvanceMode.MANUAL);

				// Notify the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {

				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		else if (id == R.id.indicator_shuffle) {

			Playlist.ShuffleMode shuffleMode = getPlaybackMode();
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
			// off.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat) {

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle starts
			// from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
			}
		}
	}

	// Handle the click on the list item

	@Override
	public final void onItemClick(int index) {

		// If we had an invalid view, do nothing
		if (index < 0) {
			return;
		}

		// playTrack also makes this list the player's playlist.
		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Populate the context menu for a list item

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {

		// The group id names the action and the item id carries the row index, which
		// onContextItemSelected reads back; an invalid index gets no entries.
		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				// The track info entry needs an item to show; without one only the generic header
				// appears.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone also needs telephony, the same rule setAsRingtone applies.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Handle the context menu selection

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the playlist index and the group id carries the action, as set by
		// onCreateItemContextMenu.
		final int index = item.getItemId();
		// Every handled group returns true even when it does nothing; an id of -1 and unknown
		// groups go to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent = null;

		switch (groupId) {
			default:
				return super.onContextItemSelected(item);

			case 1: // Ringtone
			{
				// Do nothing if we can't set ringtones 
				if (!ringtoneEnabled) {
					return true;
				}

				// API >= 23 : get user permission to write system settings
				if (canWriteSettings()) {
					// Order matters: the settings permission comes first, and only once it is
					// granted does the storage check run, as it does again from onActivityResult.
					checkStoragePermission(1, index);
				}
				else {
					requestWriteSettings(1, index);
				}
				
				return true;
			}

			case 2: // Notification
			{
				// Do nothing if we can't set the notification sound
				if (!notificationEnabled) {
					return true;
				}

				// API >= 23 : get user permission to write system settings
				if (canWriteSettings()) {
					checkStoragePermission(2, index);
				}
				else {
					requestWriteSettings(2, index);
				}
				
				return true;
			}

			case 3: // Alarm
			{
				// Do nothing if we can't set the alarm sound
				if (!alarmEnabled) {
					return true;
				}

				// API >= 23 : get user permission to write system settings
				if (canWriteSettings()) {
					checkStoragePermission(3, index);
				}
				else {
					requestWriteSettings(3, index);
				}

				return true;
			}

			case 4: { // Share

				// Do nothing if we can't share
				if (!shareEnabled) {
					return true;
				}

				// The share text comes from getNowPlayingText, with the app name as fallback when
				// it is empty.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {

						String trackName = getNowPlayingText(audioItem);

						// Fall back to just app text if getting the now playing text failed
						if (trackName.length() == 0) {
							trackName = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, activityId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackName);
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}

				if (intent != null) {
					startActivity(intent);
				}
				return true;
			}

			case 6: // Track info
			{
				AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
				if (audioItem != null) {
					// pendingItem must be set before showDialog(3), because onPrepareDialog for
					// dialog 3 reads it to start the fetch.
					pendingItem = audioItem;
					showDialog(3);
				}
				return true;
			}

			case 11: // Play cached file
			{
				AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
				// The cache service downloads the file and then fires cache_pendingIntent, which
				// starts AudioService with a PLAY intent for this index; live streams and items
				// that cannot be cached are ignored.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist local_playlist = playlist;
					String trackTitle = audioItem.title;

					intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY", null, this, AudioService.class);

					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", index);
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);

					if (local_playlist != null) {
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID", local_playlist.id);
					}

					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX", Radio243881_PlaylistManager.getActionPrefix());

					if (trackTitle != null && !trackTitle.isEmpty()) {
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE", trackTitle);
					}

					// Create the playlist load intent to call when the
					// player and cache services start

					Intent load_intent = Radio243881_PlaylistManager.createLoadIntent(this, "Radio243881_playlist.json");

					// PendingIntents that differ only in their extras match each other, so this
					// one and the cache PendingIntent each get their own code from
					// RequestCodes.next.
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));

					// and call the cache service if it's running.

					PendingIntent cache_pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (cache_pendingIntent != null) {

						// A bound cache service is called directly; otherwise it is started with
						// the uri, autoplay and the PLAY PendingIntent as extras.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, cache_pendingIntent);
						}
						else {

							// Start the service
							Intent serviceIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT", cache_pendingIntent);

							startService(serviceIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {

						Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				return true;
			}

			case 12: { // Download to cache

				AudioItem pendingAudioItem = playlist != null ? playlist.getItem(index) : null;
				// Same eligibility rule as the play case; here the download only fills the cache
				// and plays nothing.
				if (pendingAudioItem != null && pendingAudioItem.isCacheable() && !pendingAudioItem.type.isLiveStream()) {

					if (audioCacheService != null) {
						audioCacheService.download(pendingAudioItem.uri);
					}
					else {
						// Start the service
						intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", pendingAudioItem.uri);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
				return true;
			}

			case 13: // Cancel the download
			{
				// Cancelling needs a bound cache service; without one the request is dropped.
				if (playlist != null && audioCacheService != null) {
					AudioItem downloadAudioItem = playlist.getItem(index);
					if (downloadAudioItem != null) {
						audioCacheService.cancelDownload(downloadAudioItem.uri);
					}
				}
				return true;
			}

			// Groups 14 and 15 both just play the row.
			case 14:
			case 15: {

				playTrack(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16: // Pause
			{
				boolean isPlaylistActive = false;

				if (audioService != null && playlist != null) {
					// Pause acts only when the player holds this playlist and the row is its
					// current track; otherwise the choice does nothing. Stop below follows the
					// same rule.
					isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isPlaylistActive) {

						// Set the player type
						audioService.playerType = 3;

						// Turn auto play off
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			}

			case 17: // Stop
			{
				boolean isPlaylistActive = false;

				if (audioService != null && playlist != null) {
					isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isPlaylistActive) {

						// Set the player type
						audioService.playerType = 3;

						// Turn auto play off
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;
			}

			case 18: { // Clear

				if (audioService != null && playlist != null) {

					boolean modified = false;

					// Clearing resets the row's cached progress to 0; if the row is this list's
					// current track in the player, playback stops first. Rows are redrawn only
					// when something changed.
					boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isPlaylistActive) {

						// Set the player type
						audioService.playerType = 3;
						
						// Turn auto play off
						audioService.setAutoPlay(false);

						// Stop playback
						audioService.stopPlayback();

						// Release the cache entry if there is a cache service
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(index), 0);
						}
						modified = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(index), 0);
						modified = true;
					}

					if (modified) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case 19: // Delete
			{
				// Deleting goes straight to a bound cache service or starts it with a DELETE
				// intent carrying the uri.
				if (playlist != null) {
					AudioItem delete_pendingItem = playlist.getItem(index);
					if (delete_pendingItem != null) {

						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(delete_pendingItem.uri);
						}
						else {

							// Start the service
							Intent serviceIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", delete_pendingItem.uri);

							startService(serviceIntent);
						}
					}
				}
				return true;
			}
		}
	}

	// Callback for prepare options menu
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	// Callback for create options menu
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// Share and refresh are kept or removed by their flags; refreshMenuItem is kept for
		// showRefreshButton, which is replayed here when progress was requested before the menu
		// existed.
		MenuInflater inflater = getMenuInflater();

		// Inflate the main menu
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshButton();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items that set handled return true; the rest, the two shuffle items included, also reach the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		final Playlist.ShuffleMode shuffleMode;
		final Playlist.RepeatMode repeatMode;
		String message = null;

		boolean handled = false;

		switch (item.getItemId()) {

			default:
				break;

			case R.id.goto_current_track: {

				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();

				handled = true;
				break;
			}

			case R.id.refresh: {

				// Saved first so refreshList can restore the position when the expanded list
				// arrives.
				saveListPosition();

				// Refresh again
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {

				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = null;
				setShuffleMode(shuffleMode, message);
				break;
			}

			case R.id.shuffle_mode_on: {

				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = null;
				setShuffleMode(shuffleMode, message);
				break;
			}

			case R.id.repeat_mode_off: {

				// Repeat modes change only with a playlist present; otherwise the item falls
				// through to the superclass.
				if (playlist != null) {

					repeatMode = Playlist.RepeatMode.OFF;
					message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {

				if (playlist != null) {

					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {

				if (playlist != null) {

					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			}

			case R.id.stop: {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.share: {

				String trackTitle = "";
				
				// The share text prefers the player's now-playing text, skipping the no_track
				// string, plus the uri of a remote item; otherwise the local current item is used,
				// and the app name is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {

					String playerTitle = audioService.getNowPlayingText();
					if (playerTitle != null &&
							playerTitle.length() > 0 &&
							!playerTitle.equals(getString(R.string.no_track))) {

						trackTitle = getString(R.string.listening_to, playerTitle);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += audioItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {

						AudioItem audioItem = playlist.getCurrentItem();
						trackTitle = getNowPlayingText(audioItem);
					}
				}
				
				// If the title is still empty, use the app text
				if (trackTitle.length() == 0) {

					trackTitle = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, activityId));
				}

				// Create the message
				Intent message_intent = new Intent(android.content.Intent.ACTION_SEND);
				message_intent.setType("text/plain");
				message_intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
				
				startActivity(message_intent);				
				
				handled = true;
				break;
			}

		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// Save the playlist

	private void savePlaylist() {

		// Start the service
		Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.action.SAVE", null, this, Radio243881_PlaylistManager.class);

		// The playlist travels through the manager's static setLastPlaylist slot; the intent
		// carries only the file name.
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio243881_playlist.json");
		Radio243881_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}
	
	// Get the SharedPreferences for the player activity
	private SharedPreferences getPlayerPreferences() {
		// One preferences file holds the modes written by setShuffleMode and setRepeatMode and
		// read by getPlaybackMode.
		return getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.AudioActivity", MODE_PRIVATE);
	}

	
	// Called when the toolbar colors are known
	@Override
	protected void onToolbarSwatchReady(int accentColor, int titleTextColor) {

		// An accent of -1 means no color, so the background is left alone; the icons and texts are
		// still recolored with the given text color.
		if (accentColor != -1) {
			toolbarColor = accentColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(titleTextColor);
	}

	// Show / hide the refresh progress on the refresh action.
	// If the action item doesn't exist yet, show it once it is created.

	private void showRefreshButton() {

		// If the menu item does not exist yet, the request is kept in progressStartPending and
		// replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}

	private void hideRefreshButton() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag stops a later onCreateOptionsMenu from showing progress that is no
		// longer wanted.
		progressStartPending = false;
	}

	// SetRingtoneReceiver
	// Handles the broadcast from the ringtone service

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Both ringtone results are received and left without effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// Nothing to do
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR".equals(action)) {

				// Nothing to do
			}
		}
	}

	// Merge the new playlist with the service playlist and give it to the service

	private void mergePlaylist(Playlist local_playlist) {

		// Carries the player's current track and play state into a new list before handing it
		// over. If the player's list is not equal but is the same playlist, its current item is
		// looked up in the new list, first as an item, then by uri. Example: the player plays item
		// X at index 4 and X sits at index 6 in the new list, so index 6 becomes current.
		if (audioService != null && local_playlist != null) {
			Playlist service_playlist = audioService.getPlaylist();

			if (service_playlist != null) {

				Playlist.prepare();

				// isEqualTo compares with the field playlist; both callers pass that same object.
				if (!service_playlist.isEqualTo(playlist)) {

					// Only compatible playlists are merged.
					if (!service_playlist.isSamePlaylist(local_playlist)) {
						// An unrelated player playlist is kept, and the new list is not handed
						// over.
						return;
					}

					int currentTrack = service_playlist.getCurrentIndex();
					// The stored index is trusted only when it is set and points at the item the
					// player is actually playing; otherwise the item is searched for.
					if (currentTrack == -1 || ( ! AudioItem.areSame(service_playlist.getItem(currentTrack), audioService.getCurrentItem()))) {

						// The current track for the service is different from the
						// saved track. Find the service's track in the new playlist.
						AudioItem selectedTrack = audioService.getCurrentItem();
						if (selectedTrack != null) {
							currentTrack = local_playlist.indexOf(selectedTrack);
							if (currentTrack == -1) {
								currentTrack = local_playlist.indexOfUri(selectedTrack.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}

					// An index still -1 or out of range leaves the new list's current index
					// unchanged. When the player had a list its play state is copied over, and in
					// each case that gets this far the player receives the new list with player
					// type 3.
					if (local_playlist.isValidIndex(currentTrack)) {

						// Update the internal playlist
						local_playlist.setCurrentIndex(currentTrack);
					}
				}

				// Take over the playback state of the player service
				local_playlist.playbackState = audioService.getState();
			}

			// Give the manager playlist to the player service
			audioService.setPlaylist(local_playlist);

			// Set the player type
			audioService.playerType = 3;
		}
	}

	// PlaylistManagerReceiver
	// Handles the broadcast from the playlist manager service

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Receives the manager results registered in onStart.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// isPlaying, computed before playlist is replaced, is true when the player has no list
			// or plays the same playlist as the old one.
			if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Call the audio service to use the new playlist
				final boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				// Always use the manager playlist.
				final Playlist managerPlaylist = Radio243881_PlaylistManager.getLastPlaylist();
				// The manager's list replaces this screen's list with repeat off and the stored
				// shuffle mode; an empty slot leaves everything as it was.
				if (managerPlaylist != null) {

					playlist = managerPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					// Refresh the entire list
					refreshList();

					// Save the new playlist
					savePlaylist();

					// mergePlaylist has already handed the list over when the player held a
					// compatible list; this also covers a player that had none. The list is saved
					// just before, so the file holds the merged current index.
					if (isPlaying) {
						audioService.setPlaylist(playlist);

						// Set the player type
						audioService.playerType = 3;
					}

					// Set the correct button and service state
					updatePlaybackUi();

					// As in onServiceConnected, a paused player on this list makes the time blink.
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {

						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Start the playlist refresh
				expandPlaylist();
			}

			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Call the audio service to use the new playlist
				final boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				// Always use the manager playlist.
				final Playlist managerPlaylist = Radio243881_PlaylistManager.getLastPlaylist();
				// Same steps as the loaded case except the save, which the manager did because
				// expandPlaylist asked for SAVE_AFTER_EXPANDING; progress is hidden even when the
				// slot was empty.
				if (managerPlaylist != null) {

					playlist = managerPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					// Refresh the entire list
					refreshList();

					if (isPlaying) {
						audioService.setPlaylist(playlist);

						// Set the player type
						audioService.playerType = 3;
					}
				}

				// Remove the progress indicator
				hideRefreshButton();
			}

			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Do nothing
			}

			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243881.PlaylistManager.broadcast.ERROR".equals(action)) {

				// We had an error. Disable the progress indicator
				String status_str = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
				// The status must be a PlaylistStatus name, as valueOf throws on any other string;
				// only an expansion error stops the progress display.
				if (status_str != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(status_str);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Restore the listview scroll position
	private void restoreListPosition() {

		// Scrolls to the index saveListPosition stored, or to the top when none is stored.
		int listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {

			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// Save the listview scroll position
	private void saveListPosition() {

		// Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
		// play state and current index; commit writes synchronously before onPause returns.
		int listIndex = 0;
		if (layoutManager != null) {

			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {

				SharedPreferences.Editor prefs_editor = prefs.edit();
				if (prefs_editor != null) {

					prefs_editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						prefs_editor.putString("playerState", playlist.playbackState.name());
						prefs_editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefs_editor.commit();
				}
			}
		}
	}
	
	// Recolor the player
	private void applyToolbarColors(int toolbarTextColor) {

		// -1 means take the text color from the toolbar theme; any other value is used as given.
		// The icons are tinted with SRC_IN so only their shapes take the color.
		if (toolbarTextColor == -1) {

			// Set the text color from the toolbar theme
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else {

			// Set the text color from the value passed in
			primaryColor = toolbarTextColor;
		}

		// The secondary color starts equal to the primary and is derived from the toolbar theme
		// when one is set.
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {

			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {

			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	private String statusText;

	// Check that a cached file exists

	private boolean cachedFileExists(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for it.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Brings the cache states of the playlist items in line with
	// the downloaded files and the player state.

	final class CacheSyncTask extends AsyncTask {

		/**
		 * The task brings each playlist item's cache record in line with the files on disk and the
		 * player state. owner must be set before execute, since doInBackground reads its fields
		 * directly on a worker thread. A true result means a record changed, and onPostExecute
		 * then redraws the rows.
		 */
		Radio243881 owner;

		@Override
         protected final void onCancelled() {
         
            // Just return when the job has been cancelled.
        }

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean cache_changed = false;

			// Without a playlist or a cache service nothing is checked and the result is false.
			if (owner.playlist != null && owner.audioCacheService != null) {

				boolean download_allowed = CachePolicy.isCacheEnabled();
				boolean background_download_allowed = CachePolicy.isAutoDownloadEnabled();

				if (owner.audioService != null) {

					// Only when the player holds this list can an item be the playing one;
					// otherwise an empty item is compared, and is_current_playlist stays false.
					boolean is_current_playlist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					// Get the currently playing track if there is one
					AudioItem playing_item = null;
					if (is_current_playlist) {
						playing_item = owner.audioService.getCurrentItem();
					}
					else {
						playing_item = AudioItem.empty();
					}

					final int track_count = owner.playlist.size();

					// isCancelled is checked per item, so a cancel from onStop ends the loop after
					// the current item.
					for (int i = 0; i < track_count && ! isCancelled(); ++i) {

						AudioItem playlist_item = owner.playlist.getItem(i);
						if (playlist_item == null) {
							continue;
						}

						final String uri = playlist_item.uri;

						boolean is_currently_playing = playlist_item.isSameAs(playing_item);

						if (owner.audioCacheService.isTracked(uri)) {

							CacheItem cache_item = owner.audioCacheService.getItem(uri);
							// A record marked cached is cleared when caching is off or the file is
							// gone. A DOWNLOADED record not yet marked cached becomes complete if
							// the file exists and NONE otherwise, and counts as a change either
							// way.
							if (cache_item.cached) {
								// Check the existence of the download
								if ( ! (download_allowed && owner.cachedFileExists(cache_item.fileName))) {
									owner.audioCacheService.setComplete(uri, false);
									cache_changed = true;
								}
							}
							else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
								// Check the existence of the download
								if (download_allowed && owner.cachedFileExists(cache_item.fileName)) {
									owner.audioCacheService.setComplete(uri, true);
								}
								else {
									owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								
								cache_changed = true;
							}

							CacheItem.CacheState state = cache_item.state;

							// Queued items join the download queue only when background downloads
							// are allowed and the item is cacheable and not live.
							if (background_download_allowed && state == CacheItem.CacheState.QUEUED) {

								if (playlist_item.isCacheable() && ! playlist_item.type.isLiveStream()) {

									// Add the item to the queue.
									owner.audioCacheService.download(playlist_item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || 
									  state == CacheItem.CacheState.STREAMING)) {
								// PLAYING or STREAMING is kept only for the item really being
								// played from this list; every other such record becomes STOPPED.
								if (!is_current_playlist || !is_currently_playing) {
									owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									cache_changed = true;
								}
							}
						}

						// The current item's state follows the player: STREAMING or PLAYING while
						// playing, PAUSED when paused, unchanged when stopped.
						if (is_current_playlist && is_currently_playing) {

							// Set the current state according to the
							// player service state.

							if (owner.audioService.isPlaying()) {

								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}

								cache_changed = true;
							}
							else if (owner.audioService.isPaused()) {

								owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								cache_changed = true;
							}
						}
					}
				}
				else {

					// Without a player service, only check the downloads.

					final int track_count = owner.playlist.size();

					// Without a player only the file checks run, by the same rules; each tracked
					// item that gets past the continues counts as a change.
					for (int i = 0; i < track_count && ! isCancelled(); ++i) {

						AudioItem playlist_item = owner.playlist.getItem(i);
						if (playlist_item == null) {
							continue;
						}

						final String uri = playlist_item.uri;

						if (owner.audioCacheService.isTracked(uri)) {

							CacheItem cache_item = owner.audioCacheService.getItem(uri);
							if (cache_item.cached) {
								// Check the existence of the download
								if (download_allowed && owner.cachedFileExists(cache_item.fileName)) {
									continue;
								}

								// Clear the cache flag
								owner.audioCacheService.setComplete(uri, false);
							}
							else {
								if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								// Check the existence of the download
								if (download_allowed && owner.cachedFileExists(cache_item.fileName)) {

									// Make sure the state has 'downloaded' set
									owner.audioCacheService.setComplete(uri, true);
								}
								else {

									// Clear the cache state
									owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							cache_changed = true;
						}
					}
				}
			}

			return Boolean.valueOf(cache_changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {

			Boolean cache_changed = (Boolean)result;
			// Skipped after cancellation, so a task cancelled in onStop does not touch the views.
			if ( ! isCancelled() && cache_changed && owner.recyclerView != null) {

				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}	
	}

	/**
	 * Item whose track info is being fetched; callbacks compare it by identity and drop results
	 * for any other item. It is saved across recreation as a parcelable.
	 */
	AudioItem pendingItem;

	/**
	 * Holds the uri of the live stream whose status fetch failed last, set in onError and cleared
	 * on success; volatile so a write is seen across threads.
	 */
	volatile String lastBadHtml;

	/**
	 *  Return true if the given html differs from the last bad html.
	 *  @param html the new html
	 */
	private boolean differsFromLastHtml(String html) {
		// A null value never counts as different.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Refresh the list from the playlist

	private void refreshList() {

		// Attaches the playlist to the adapter, creating it on first use, restores the scroll
		// position and then handles a pending autoplay or refresh. Playback starts only when the
		// player is stopped, or paused on another playlist, so a playing player is not
		// interrupted; autoPlayTrack is dropped even when it is not played.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			final Context context = this;
			recyclerView.setAdapter(new PlaylistAdapter(context, this, this, playlist, R.layout.audio_list_row_radio243881));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved scroll position
		restoreListPosition();
		
		// Without a playlist or player, pending playback waits for onServiceConnected, which
		// checks the same fields.
		if (playlist == null || audioService == null) {
			return;
		}
		
		if (autoPlayTrack >= 0) {

			boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
			(audioService.isPaused() && ! matches)) {
			
 				playTrack(autoPlayTrack);
			}
			
			autoPlayTrack = -1;
		}
		else if (refreshPending) {

			boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
			(audioService.isPaused() && ! matches)) {
			
				// Start the first track.

				playTrack(0);
			}
		}
		else {
			// With nothing pending the method ends here; both other branches reach the line
			// clearing refreshPending.
			return;
		}

		refreshPending = false;
	}

	// AudioServiceReceiver

	// Handles the broadcast from the audio playback service

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Turns player broadcasts into UI updates, but only while the player holds this playlist;
		 * broadcasts about any other list are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// If we're not the current playlist, just return
			if (isPlaylistPlaying() == false) {
				return;
			}

			if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
				intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);
				// The state extra must be an AudioService.PlaybackState name; valueOf throws on
				// any other value and on null.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {

					case Playing: {

						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Stopped: {
						// onStop drops seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopTimeBlink();
						
						// Clear the title
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {

							// The title is cleared only when it does not already show the no_track
							// text.
							setTrackTitle("");
						}
						break;
					}

					case Preparing: {

						if (audioService != null) {

							// Preparing shows the new track's title before playback begins and
							// already shows the pause button.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					case Paused: {

						// Paused shows the play button and starts the blink, which Playing,
						// Stopped and Preparing each stop.
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;
					}
				}

				// Update the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so they match the new player state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// A missing position extra counts as 0 and shows 0:00.
					int position = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string; while the player is stopped, any other
				// text is blanked unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {

					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Clear the title while the player is stopped.

						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				// Just set the title to the text
				setTrackTitle(text);
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED".equals(action)) {

				// Do nothing for now
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action)) {

				// An error message replaces the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
    
    /**
     * These fields are filled by setTrackInfo, saved and restored with the instance state, and
     * read by onPrepareDialog for dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; its OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once by onCreateDialog(2); managed dialogs are created once and reused, so
     * onPrepareDialog fills this same view on each show.
     */
    private View trackInfoView;
    
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;

	/**
	 * Dialog 2 fills the info view; dialog 3, the progress dialog, starts the fetch. Because
	 * onPrepareDialog runs on every showDialog call, each showDialog(3) starts a new fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: { // Show track info

				// Each section below, artist, album, year, status and description, shows its
				// heading, line and text when its field is non-empty and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {
						String trackTitle = trackInfoTitle;
						if (trackTitle == null || trackTitle.length() <= 0) {
							trackTitle = getString(R.string.track_has_no_title);
						}

						textView.setText(trackTitle);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {

								// The scroll is posted so it runs after layout, once the
								// description has its height; this restores trackInfoScrollY after
								// recreation.
								final Runnable runnable = new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								};
								scrollView.post(runnable);
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: { // Get track info

				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {

					// Live streams fetch stream status, assets read metadata from the packaged
					// file, and anything else reads it from the uri.
					if (audioItem.type.isLiveStream()) {

						// Get the Shoutcast metadata

						boolean changed = differsFromLastHtml(audioItem.uri);
						// No change means the last status fetch for this uri failed, so the
						// network is skipped and only the basic info is shown.
						if (changed) {

							final TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {

								public void onCancelled(AudioItem item) {
								}

								@Override
								public void onError(String url, int code) { AudioItem item = audioItem;

									// A different pendingItem means this fetch was cancelled or
									// replaced, so its result is dropped.
									if (Radio243881.this.pendingItem != item) {
										return;
									}

									// Remember the failed stream and show the basic track info
									lastBadHtml = item.uri;

									showTrackInfo(item, StreamStatus.empty());
								}

								@Override
								public void onStreamStatus(StreamStatus status) { AudioItem item = audioItem;

									if (Radio243881.this.pendingItem != item) {
										return;
									}

									lastBadHtml = null;

									showTrackInfo(item, status);
								}
							};

							pendingItem = audioItem;

							LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
							pendingTask = task;

							// The uri is the task's only argument; results come back through
							// listener.
							task.execute(new String[]{audioItem.uri});
						}
						else {

							// The stream failed before, just show the basic track info
							showTrackInfo(audioItem, StreamStatus.empty());
						}
						break;
					}

					pendingItem = audioItem;

					final TrackInfoTask.Callback info_listener = new TrackInfoTask.Callback() {

						public void onCancelled(AudioItem item) {
						}

						@Override
						public void onError(String url, int code) { AudioItem item = audioItem;

							if (Radio243881.this.pendingItem != item) {
								return;
							}

							showTrackInfo(item, StreamStatus.empty());
						}

						@Override
						public void onStreamStatus(final StreamStatus status) { final AudioItem item = audioItem;

							if (Radio243881.this.pendingItem != item) {
								return;
							}

							showTrackInfo(item, status);
						}
					};

					// Get metadata from the asset
					if (audioItem.isAsset()) {

						AssetInfoTask task = new AssetInfoTask(info_listener);
						pendingTask = task;

						try {
							String path = audioItem.uri;
							final String folder = playlist.folder;
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder uses the uri alone.
							if (folder != null && ! "".equals(folder)) {
								path = folder + "/" + path;
							}

							// openFd throws IOException, for example for a missing asset; the
							// catch then shows the basic info instead.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (final IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {

										showTrackInfo(audioItem, StreamStatus.empty());
									}
								});
							}

						}
						break;
					}

					// Get metadata from the URL

					StreamInfoTask task = new StreamInfoTask(info_listener);
					pendingTask = task;

					task.execute(new String[]{audioItem.uri});
				}
				else {
					// With no item, the progress dialog is removed on a later pass of the main
					// loop, since onPrepareDialog runs while the dialog is being shown.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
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
	}

	/**
	 * Ids other than 2 and 3 go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
			default: {

				dialog = super.onCreateDialog(id);
				break;
			}

			case 2: { // Show track info

				// Load the track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Create the dialog
				android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
				alert.setTitle(R.string.track_info_dialog_title);
				alert.setView(trackInfoView);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {

						// Either closing path marks the info dialog as gone so it is not reopened
						// after recreation.
						showingTrackInfo = false;
					}
				};

				alert.setPositiveButton(android.R.string.ok, listener);
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				alert.setOnCancelListener(cancelListener);
				dialog = alert.create();
				
				break;
			}

			case 3: { // Get track info

				final ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate because the info tasks report no progress.
				progressDialog.setIndeterminate(true);

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						// Cancel the task and return
						if (pendingTask != null) {
							// removeDialog discards the managed dialog, so the next showDialog(3)
							// builds a fresh one and starts a new fetch.
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}

				};
				progressDialog.setOnCancelListener(cancelListener);

				break;
			}
		}

		return dialog;
	}

	// Set the shuffle mode for the playlist and report
	// the change with the given toast message.

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// Update the playlist shuffle state
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// The mode is set on both this list and the player's list, then stored under
		// PLAYLIST_MODE, which getPlaybackMode reads first. A null or empty message shows no
		// toast, as with the menu items.
		Playlist local_playlist = (audioService != null ? audioService.getPlaylist() : null);
		if (local_playlist != null) {
			local_playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {

			SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {

				prefs_editor.putString("PLAYLIST_MODE",
						shuffleMode.name());

				prefs_editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}	
	}

	// Set the repeat mode for the playlist and report
	// the change with the given toast message.

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// The player is told through setRepeatMode while the local list field is set directly; the
		// mode name is stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {

			SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {

				prefs_editor.putString("REPEAT_MODE", repeatMode.name());

				prefs_editor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}
	
	// Show a toast at the bottom of the screen.

	private void showToast(String text) {

		// Empty text shows nothing; otherwise the single toast is created once and only its text
		// replaced.
		if (text == null || text.length() <= 0) {
			return;
		}
		
		if (toast == null) {
			toast = Toast.makeText(Radio243881.this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	// Handle the set ringtone request.

	private void setAsRingtone(int position, int type) {

		// Refuses, each with a toast, when external storage is not mounted, there is no playlist,
		// the index is invalid, the item is a live stream, or a ringtone is asked for without
		// telephony; otherwise SetRingtoneService gets the item, folder and type and reports back
		// through SetRingtoneReceiver.
		if (isExternalStorageMounted() == false) {
			Toast toast = Toast.makeText(Radio243881.this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (playlist != null) {

			AudioItem pending_item = null;
			if (playlist.isValidIndex(position)) {
				pending_item = playlist.getItem(position);
			}

			if (pending_item != null) {

				boolean is_internet_stream = pending_item.type.isLiveStream();

				if (is_internet_stream) {
					Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				if ((!hasTelephony()) && type == RingtoneManager.TYPE_RINGTONE) {
					Toast toast = Toast.makeText(Radio243881.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				// Set the ringtone.

				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", pending_item);
				setRingtoneIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			}
			else {
				Toast toast = Toast.makeText(Radio243881.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(Radio243881.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	// Check if the storage is writeable

	private static boolean isExternalStorageMounted() {

		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	// Get the name of the ringtone type

	private String getRingtoneTypeName(int ringtoneType) {

		// Only the three RingtoneManager types used in this class have names; any other throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
	}

	// Show a permission request dialog

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		// The same click listener serves OK and Cancel and tells them apart by button id;
		// dismissing by back press goes to cancelListener.
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Radio243881.this);

		alertBuilder.setMessage(message);
		
		alertBuilder.setPositiveButton(android.R.string.ok, listener);
		alertBuilder.setNegativeButton(android.R.string.cancel, listener);
		alertBuilder.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	private void setTrackTitle(String text) {

		// The text is kept in statusText so onSaveInstanceState can restore it after recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void playTrack(int index) {

		// Moves this list's cursor to index, then, when the adapter has an item there and the
		// player is present, hands the list to the player and starts the play action for that
		// index; without a player only the cursor moves.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
		
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null) {
			// The item comes from the adapter, so a list with no adapter plays nothing.
			audioItem = playlistAdapter.getItem(index);
		}

		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);

			// Play through the current playlist
			audioService.playerType = 3;
			
			// Turn auto play off
			audioService.setAutoPlay(false);

			// Start playing the index
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear the title view
			trackTitleView = null;

			// trackTitleView was just nulled, so updatePlaybackUi sets the title from the player;
			// when not bound, the play intent is reused to bind and onServiceConnected refreshes
			// the controls.
			if (serviceBound == false) {
				bindingInProgress = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	// Stop blinking the time display and show it

	private void stopTimeBlink() {
		
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Found lazily because the controls come from the ViewStub inflated in onCreate.
	 */
	private void setCurrentTimeText(String text) {
		
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			
			currentTimeView.setText(text);
		}
	}

	/**
	 * Exactly one of play and pause ends up visible: pause when playing is true and the player
	 * holds this list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// Set the play and pause buttons based on whether the player is playing
		boolean isPlaying = (playing && isPlaylistPlaying());

		// Show the pause button when the current track is playing,
		// which is the opposite of the button action.
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {

			if (isPlaying) {

				playButton.setVisibility(View.GONE);
			}
			else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {

			if (isPlaying) {

				pauseButton.setVisibility(View.VISIBLE);
			}
			else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Update the title, time and buttons if the service plays our playlist
	
	private void updatePlaybackUi() {

		// Acts only while the player holds this list. With a current track it sets the title only
		// when trackTitleView is null, shows the position and, if playing, schedules
		// progressUpdater one second later.
		if (audioService != null && isPlaylistPlaying()) {
			
			// If we're playing, show the playback progress
			boolean is_ready = audioService.hasCurrentTrack();

			if (is_ready) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress_position = audioService.getPosition();
				setCurrentTimeText(progress_position != -1 ? TimeFormatter.format(progress_position) : "0:00");

				boolean playing = audioService.isPlaying();

				if (playing && currentTimeView != null) {
					
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}

			else {
				setCurrentTimeText("0:00");
			}

			// Update the Play and Pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// True if the audio service plays this activity's playlist
	private boolean isPlaylistPlaying() {
		// Null on either side gives false.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Get the shuffle mode for the playlist
	private Playlist.ShuffleMode getPlaybackMode() {
		// Takes the mode stored by setShuffleMode first, then this list's mode, then the player's,
		// and SEQUENTIAL last; a stored name that is not a ShuffleMode makes valueOf throw.
		Playlist.ShuffleMode playback_mode = null;
		String stored_mode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (stored_mode != null) {
			playback_mode = Playlist.ShuffleMode.valueOf(stored_mode);
		}

		if (playback_mode == null) {
			if (playlist != null) {
				playback_mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {

					// Get the current shuffle mode
					playback_mode = audioService.getShuffleMode();

				}
				else {
					playback_mode = Playlist.ShuffleMode.SEQUENTIAL;
					
				}
			}
		}

		return playback_mode;
	}

	// Check the permission to change system settings

	private boolean canWriteSettings() {

		// Below API level M there is no runtime grant for writing system settings, so the result
		// is true there.
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {

		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		final boolean enabled = telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return enabled;
	}
}
