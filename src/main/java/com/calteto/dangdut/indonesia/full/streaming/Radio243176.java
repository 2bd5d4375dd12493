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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calteto.dangdut.indonesia.full.streaming.AudioService.PlaybackState;
import com.calteto.dangdut.indonesia.full.streaming.CacheItem.CacheState;
import com.calteto.dangdut.indonesia.full.streaming.Playlist.AdvanceMode;
import com.calteto.dangdut.indonesia.full.streaming.Playlist.PlaylistSource;
import com.calteto.dangdut.indonesia.full.streaming.Playlist.RepeatMode;
import com.calteto.dangdut.indonesia.full.streaming.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener and both PlaylistAdapter listeners, so
 * refreshPlaylistView passes this same instance to the adapter for row clicks and row context
 * menus.
 */
public class Radio243176 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Ids for the legacy showDialog API: DIALOG_TRACK_INFO shows gathered metadata, and
	 * DIALOG_GET_TRACK_INFO is the progress dialog shown while a TrackInfoTask fetches it.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and retries
	 * the pending sound request only if writing settings is now allowed.
	 */
	protected static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * Bundle key for the track whose info was still being fetched, so a recreated activity
	 * restarts the fetch.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
	/**
	 * Maximum age of the saved playlist file for a normal load: 24 * 60 * 60 * 1000 = 86,400,000
	 * milliseconds, one day.
	 */
	private static final long CACHE_TTL_NORMAL = 24 * 60 * 60 * 1000L;
	/**
	 * Maximum age passed instead of the normal one when onCreate finds that a track info dialog
	 * was showing or being fetched before recreation.
	 */
	private static final long CACHE_TTL_COLD = 0;
	/**
	 * Group id of the track info context item; onContextItemSelected checks it before switching on
	 * the numbered action groups.
	 */
	protected static final int CTX_MENU_GROUP_TRACK_INFO = 6;
	private static boolean sFirstLaunch = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	/**
	 * Shared by every instance, so the reachability check in isParentReachable runs against one
	 * checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * ARGB colors for the player controls; applyToolbarColor replaces both with theme or swatch
	 * colors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * starts the progress once the item is found, and the flag is saved across recreation.
	 */
	private boolean progressStartPending;

	private Playlist playlist;
	/**
	 * True when the track resources need expanding by the playlist manager; decides whether the
	 * playlist is loaded, saved and refreshable or built in place.
	 */
	private boolean playlistExpandable;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * bindRequested stays true from bindService until onStop, so onStart does not bind again while
	 * a connection is pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Links the activity's playlist with the service once bound, then runs any auto-play request
	 * that arrived before the service was available.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updatePlaybackUi();
			// If paused on resume, stop blinking.
			if (audioService != null && isPlaylistPlaying() &&
					audioService.getState() == PlaybackState.Paused) {
				stopBlinking();
			}
			// Ensure that the service uses the same playlist instance.
			if (playlist != null && audioService != null) {
				// A non-empty playlist in the service that is the same logical playlist replaces
				// the activity's copy, so both sides share one index and one set of modes.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else {
					// The service has no tracks yet, so it is given the activity's playlist
					// instead.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// An explicit track from the launching intent wins over a generic pending
				// auto-play; the return skips the track-0 branch so only one play request is sent.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Pending auto-play without a chosen track starts from the first track.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		// Only clears the flag; audioService keeps its last reference until onDestroy nulls it.
		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private CacheBinding cacheBinding;

	/**
	 * Connection for the cache service; on connect it points the service at the shared
	 * audio_cache.dat file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file name is set first, then the per-activity file name is passed
			// to mergeAndDelete.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio243176_cache.dat");
			isCachingEnabled();
		}
		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
			isCachingEnabled();
		}
	};

	/**
	 * One Toast is reused by showToast so a new message replaces the text of the previous one
	 * instead of stacking.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Fixed switches for the row context menu: only sharing is on, so groups 1 to 3 are never
	 * added by onCreateItemContextMenu with these values.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareIcon = true;
	/**
	 * -1 marks the app name resource as not yet looked up; the share fallback text uses it.
	 */
	int appNameRes = -1;
	/**
	 * Each tick flips the time view between visible and invisible, so the elapsed time blinks
	 * while the timer runs.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the UI thread, and used to post dialog
	 * work from track info callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the time text then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");	// no position available
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					// Without a seek bar the loop runs on the time view instead, updating only the
					// text.
					isTimeDisplayEnabled();
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");	// no position available
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Keeps the refresh menu item; true only for expandable playlists and saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Track index requested by the launching intent, -1 when none; cleared once it is played or
	 * skipped.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedForConfigChange;

	// Fixed feature switches.
	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static boolean isAlbumArtEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Builds the analytics event name by lower-casing the type: "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio243176_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared checker with the "material"
		// argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// The activity layout holds the recycler, the ad area and the stub replaced by
		// radio_controls.
		setContentView(R.layout.audio_main);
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
	public void onCreate(Bundle savedInstanceState) {
		// The superclass sets up the content view and toolbar, so every findViewById below runs
		// after it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio243176_activity_title);
		// The control stub is swapped for radio_controls; NO_ID makes the inflated root keep the
		// id from its own layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Get corresponding button references.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Buttons are looked up only when not yet set and wired only when present, so layouts
		// missing one of them still work.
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

		// The recycler is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name as not yet set, so it is looked up only once.
		if (appNameRes == -1)
			appNameRes = ActivityIdProvider.getActivityId(this);
		// Whether the track info dialog was showing decides the playlist
		// cache age used below.
		boolean isTrackInfoDialogShowing = false;
		// Restores track info dialog values, the status text and the refresh flags; a saved state
		// means onCreate is running after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = 
				savedInstanceState.getBoolean("ShowingTrackInfo");
			isTrackInfoDialogShowing = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A fetch still in progress counts as a showing dialog, which selects the zero cache
			// age below.
			if (pendingTrackItem != null)
				isTrackInfoDialogShowing = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
				.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restored status text goes through setTrackTitle so the title view shows it again.
			if (statusText != null)
				setTrackTitle(statusText);
			progressStartPending =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The auto-play extra is read only on first creation, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// With no playlist-manager load running, an expandable playlist is loaded from its saved
		// file and a fixed one is built from resources at once.
		if (!Radio243176_PlaylistManager.isLoading(this)) {
			// Check if it is expandable.
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio243176_track_types,
				R.array.Radio243176_track_files);
			// Expandable playlists get the refresh menu item and load through the manager; the
			// result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: a restored track info dialog gives a maximum age of 0, otherwise
				// 86,400,000 ms.
				long ttl = isTrackInfoDialogShowing ? CACHE_TTL_COLD : CACHE_TTL_NORMAL;
				loadPlaylist(ttl);
			}
			else {
				// Builds the playlist directly from the files, titles, descriptions and types
				// arrays, with repeat off and the current shuffle mode.
				Playlist.PlaylistExpander pl =
					new Playlist.PlaylistExpander(this);
				pl.name = "Radio243176/radio_playlist_1";
				Playlist.PlaylistExpander expander = pl.addTracks(
					this,
					R.array.Radio243176_track_files,
					R.array.Radio243176_track_titles,
					R.array.Radio243176_track_descriptions,
					R.array.Radio243176_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				// The id is the class name, the same id expandPlaylist gives, so playlists built
				// either way carry one id.
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// A load is already running, so none is started; on fresh creation the expandable flag
			// is recomputed, while after recreation the restored flags stand.
			if (savedInstanceState == null) {
				// Check if it is expandable.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio243176_track_types,
					R.array.Radio243176_track_files);
			}
			// If the menu is not built yet this only sets progressStartPending, which
			// onCreateOptionsMenu picks up.
			if (Radio243176_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		// The rotation is stored only when a default display exists; otherwise it stays -1.
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen the manager's saved status decides: EXPANDED re-expands, SAVED
		// reloads with the normal age, any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistSaveStatus = Radio243176_PlaylistManager.readStatus(this);
			if (playlistSaveStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistSaveStatus == PlaylistStatus.SAVED) {
				loadPlaylist(CACHE_TTL_NORMAL);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row and the playback state are saved here so refreshPlaylistView
		// can scroll back.
		saveListPosition();
		// Cleared on every pause; only onRetainCustomNonConfigurationInstance sets it again.
		retainedForConfigChange = false;
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change before delegating.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
		// -1 means the swatch had no background color, so only the text color is applied.
		if (toolbarBgColor != -1) {
			this.toolbarColor = toolbarBgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColor(toolbarTextColor);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save state to Bundle
		if (pendingTrackItem != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		// The last bad stream address and the track info values are saved even when no dialog
		// shows, so a restore finds them.
		outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll position is read from the live dialog view only while it shows; otherwise the key
		// is absent and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
				trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Player type is read from the podcast preferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind audio service if it is not.
		if (!serviceBound && !bindRequested) {
			// Binding goes through an intent with the START action and player type 3, so the same
			// intent also reaches the service's start handling.
			bindRequested = true;
			Intent startIntent = new Intent(
				"com.calteto.dangdut.indonesia.full.streaming.audio.action.START", null,
				this, AudioService.class);
			startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE",
				3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop unregisters and nulls them, so each start
		// registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Does nothing until the service connects; onServiceConnected calls it again.
		updatePlaybackUi();
	}



	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving one.
		if (playlistExpandable) {
			if (!Radio243176_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// A running cache sync is cancelled with interruption so it cannot update the list after
		// the screen stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding covers a bind still pending, since bindRequested is set before the connection
		// arrives.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these view references makes later calls look them up again with findViewById,
		// and updatePlaybackUi rewrites the title when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		// The refresh progress is collapsed and its pending flag cleared, so a new start begins
		// without it.
		hideRefreshProgress();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if writing is now allowed, the stored request
		// continues into the storage permission check, otherwise it is dropped.
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both the sound type and the track index must still be stored, since cancel paths
				// reset them to -1.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					requestRingtoneAccess(pendingPermissionRequest, pendingTrackIndex);
			}
			else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type passed by requestRingtoneAccess, so 1 sets a
		// ringtone, 2 a notification sound and 3 an alarm when the first grant succeeds.
		switch (requestCode) {
		// Request codes 1 to 3 are the sound types passed by requestRingtoneAccess.
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared after every result, including codes handed to the superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareIcon set, share is forced into the toolbar with the share icon; otherwise
		// the item is removed.
		if (showShareIcon) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh item exists only for expandable playlists; its reference lets show and hide
		// progress expand or collapse it, and a pending start is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu,false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;
        	switch (item.getItemId()) {
			// This screen keeps no current-track view, so the item only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;
			}

			// The list position is saved before expanding, so the refreshed list can scroll back
			// to it.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				eventHandled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;
			}

			// Share text prefers the service's now-playing text, adding the track uri for remote
			// items, then the playlist's current item, then the app name.
			case R.id.share: {
				String text = "";
				// The now-playing text is skipped when empty or equal to the no-track text.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0)
							text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// getShareText already wraps its result in the listening_to string.
					text = getShareText(playlist.getCurrentItem());
				}
				// Example: no service track and no current index leaves text empty, so the app
				// name fills the listening_to string.
				String shareText = text.length() == 0
					? getString(R.string.listening_to, ActivityIdProvider.getAppName(this, appNameRes)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				eventHandled = true;
				break;
			}

			// Shuffle items leave eventHandled false, so the item also goes to the superclass.
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}

			// Stop is sent as an intent to the service instead of a direct call.
			case R.id.stop: {
				// Stop the service.
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				eventHandled = true;
				break;
			}
        	}
		return (eventHandled || super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the row position as their item id and the action as their group id,
		// as added in onCreateItemContextMenu.
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			// Group 6 is track info; every other group is dispatched by number below.
			if (groupId != CTX_MENU_GROUP_TRACK_INFO) {
				switch (groupId) {
				// Sound types 1 to 3 need write-settings access first; without it the user is
				// asked, and the request resumes in onActivityResult.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings())
							requestRingtoneAccess(1, itemId);
						else
							setRequestWriteSettings(1, itemId);
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings())
							requestRingtoneAccess(2, itemId);
						else
							setRequestWriteSettings(2, itemId);
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings())
							requestRingtoneAccess(3, itemId);
						else
							setRequestWriteSettings(3, itemId);
					}
					break;
				case 4:
					// Shares one row's details through an ACTION_SEND chooser, or shows a toast
					// when the row or playlist is missing.
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) {
								String text = getShareText(track);
								String shareText = text.length() == 0
									? getString(R.string.listening_to, ActivityIdProvider.getAppName(this, appNameRes)) : text;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case 11:
					// Download into the cache, then play.
					if (playlist != null) {
						// Downloads a cacheable non-live track, then plays it through a
						// PendingIntent the cache side fires later.
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;
							// The play intent names the track, player type 3, the playlist id, the
							// manager prefix and the title when one exists.
							Intent playIntent = new Intent(
								"com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY", null,
								this, AudioService.class);
							playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX",
								itemId);
							playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE",
								3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX",
								Radio243176_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE",
									title);
							}
							// A second PendingIntent starts a load of the saved playlist JSON file
							// and rides along in the play intent.
							Intent loadIntent = Radio243176_PlaylistManager.createLoadIntent(this,
								"Radio243176_playlist.json");
							playIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							// Each PendingIntent gets its own code from RequestCodes
							// because PendingIntents that differ only in extras match as equal.
							// With a shared code and flag 0 the system would hand back an earlier
							// intent carrying an old track index.
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							// A null PendingIntent means the play request could not be built, so
							// the user gets an error toast.
							if (service != null) {
								// With a cache service reference the download starts directly;
								// otherwise a DOWNLOAD intent carries the same uri, autoplay flag
								// and PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, service);
								}
								else {
									Intent downloadIntent = new Intent(
										"com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI",
										track.uri);
									downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY",
										true);
									downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT",
										service);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download into the cache only.
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							// Download-only requests send autoplay false when going through an
							// intent.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(
									"com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI",
									track.uri);
								downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY",
									false);
								startService(downloadIntent);
							}
							else {
								audioCacheService.download(track.uri);
							}
						}
					}
					break;
				// Cancelling needs a live cache service reference; without one nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
							audioCacheService.cancelDownload(track.uri);
					}
					break;
				// Groups 14 and 15 both play the row's track.
				case 14:
				case 15:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service plays this playlist and the row is its
				// current track, so other rows cannot stop unrelated playback.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Resets stored playback progress to 0; the current track of this playlist is also
				// stopped first.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// The current-track branch stops playback even without a cache service,
						// while other rows need the cache service to change anything.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
							changed = true;
						}
						// The adapter is redrawn only when something changed.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					// Remove from the cache.
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							// Removal from the cache goes through a DELETE intent when no cache
							// service reference is held.
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent(
									"com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI",
									track.uri);
								startService(deleteIntent);
							}
							else {
								audioCacheService.deleteCachedFile(track.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null) {
				// The track is stored before showDialog because onPrepareDialog reads
				// pendingTrackItem to start the fetch.
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					pendingTrackItem = track;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			// Any non-negative item id counts as handled, including groups whose feature flag is
			// off.
			return true;
		}
		// Items with id -1 go to the superclass.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on each showDialog, so the info view is refilled from the fields and the progress
		// dialog starts a new fetch every time it appears.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Fills the info view only while the flag and view both exist, as after a restore.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty or null title shows the track-has-no-title text.
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				// Hide artist, album, year unless we have values.
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are shown together when its value
				// is non-empty and hidden together otherwise; album, year, stream and description
				// follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeadingView != null)
						descHeadingView.setVisibility(View.VISIBLE);
					if (descLineView != null)
						descLineView.setVisibility(View.VISIBLE);
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description text is laid out;
						// example: a saved scroll of 240 returns the view to y 240.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descHeadingView != null)
						descHeadingView.setVisibility(View.GONE);
					if (descLineView != null)
						descLineView.setVisibility(View.GONE);
					if (descText != null)
						descText.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GET_TRACK_INFO:
			// A fetch is started only for a pending track; its callback shows the info dialog.
			if (pendingTrackItem != null) {
				final AudioItem trackItem = pendingTrackItem;
				// Live streams are queried only when their uri differs from lastBadHtml; a repeat
				// of that uri skips the network and shows an empty status.
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						TrackInfoTask.Callback taskCallback =
							new TrackInfoTask.Callback() {
								@Override
								public void onStreamStatus(StreamStatus status) {
									showTrackInfoDialog(trackItem, status);
								}
							};
						LiveStreamInfoTask streamInfoTask =
							new LiveStreamInfoTask(taskCallback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfoDialog(trackItem, StreamStatus.empty());
					}
				}
				else {
					// Non-live tracks use an asset reader for bundled files and a stream reader
					// for everything else.
					pendingTrackItem = trackItem;
					TrackInfoTask.Callback taskCallback =
						new TrackInfoTask.Callback() {
							@Override
							public void onStreamStatus(StreamStatus status) {
								showTrackInfoDialog(trackItem, status);
							}
						};
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask =
							new AssetInfoTask(taskCallback);
						trackInfoTask = assetInfoTask;
						try {
							String fileName = trackItem.uri;
							String dirname = playlist.folder;
							// Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String assetPath = dirname != null && !"".equals(dirname) ?
								dirname + "/" + fileName : fileName;
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException ioe) {
							// A missing asset still shows the info dialog, filled from the track's
							// own title and description with an empty status.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfoDialog(trackItem, StreamStatus.empty());
									}
								});
						}
					}
					else {
						StreamInfoTask streamInfoTask =
							new StreamInfoTask(taskCallback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					}
				}
			}
			else {
				// With nothing pending, as after recreation once a fetch finished, the progress
				// dialog is removed in a posted step instead of inside onPrepareDialog.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The track info dialog is built once per dialog id and then reused by showDialog
			// until removed.
			LayoutInflater li = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag so a later recreation does not
							// show the dialog again.
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
				.create();
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next showDialog builds a fresh one; with no task it stays.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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

	@Override
	public void onDestroy() {
		// The running info task is cancelled so its callback does not post dialogs for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Clearing audioService here is what ends the service reference; onServiceDisconnected
		// leaves it set.
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Play hands the activity's playlist to the service and asks for its current index, or
			// 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					// setPlaylist is called even when playlist is null.
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					Intent intent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
					int positionInList = playlist != null ?
						playlist.getCurrentIndex() : 0;
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX",
						positionInList);
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE",
						3);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// With this playlist playing, previous and next go to the service; otherwise they
				// only move the playlist's own index and redraw the rows.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
						audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Only the local index changes here; nothing starts playing.
					playlist.previous();
					// Notify data refresh directly (we're actually
					// already on the UI thread here).
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null)
				    	adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					// Notify data refresh directly (we're actually
					// already on the UI thread here).
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null)
				    	adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between sequential and shuffle, saving the mode and showing a toast that
				// names the new state.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL ) {
					setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
					break;
					}
					else {
						setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
					}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the
				// cycle starts from OFF and goes to ONE_TRACK.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu, so onContextItemSelected only sees valid row
		// positions from this menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			// Return because there's no track at the tapped position.
			return;
		}
		
		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			// Every item uses the row position as its item id; the group id selects the action.
			menu.add(CTX_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only on devices with a phone radio, matching the check in
		// setAsSound.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
  
	
	/**
	 * Reconciles each tracked cache entry of the playlist with the files on disk and the service's
	 * playback, returning whether the rows need redrawing; it reads the activity fields, so
	 * activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio243176 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] none) {
			
			boolean updateNeeded = false;
			
			// Needs both a playlist and a cache service; otherwise it reports no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
	
				// With a bound service the loop also updates playback states; without one only
				// file presence is checked.
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands as the
					// current track for the isSameAs check.
					AudioItem currentTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					for (int position=0; position<listSize && ! isCancelled();++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							// Only uris the cache service already tracks are checked against disk.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem item1 = activity.audioCacheService.getItem(url);
								// An entry marked cached whose file is gone, or with caching
								// turned off, is marked incomplete.
								if (item1.cached) {
									boolean isCached = cacheAllowed && activity.isCachedFile(item1.fileName);
									if (! isCached){
										activity.audioCacheService.setComplete(url, false);
										updateNeeded = true;
									}
								}
								else {
									// A DOWNLOADED entry not yet marked cached becomes complete if
									// its file exists and NONE if not, and either way the rows are
									// redrawn.
									if (item1.state == CacheState.DOWNLOADED) {
										boolean isCached = cacheAllowed && activity.isCachedFile(item1.fileName);
										if (isCached) {
											activity.audioCacheService.setComplete(url, true);
										}
										else {
											// Reset it so it won't always end up
											// looking for something that has been
											// deleted.
											activity.audioCacheService.setState(url, CacheState.NONE);
										}
										updateNeeded = true;
									}
								}
								CacheState state = item1.state;
								// QUEUED entries are downloaded when auto-download is on and the
								// track is cacheable and not live.
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheState.PLAYING ||
										state == CacheState.STREAMING) {
									// Replace PLAYING or STREAMING state if not the current
									// song.
									if (!isPlaylistPlaying || !isCurrentTrack) {
										activity.audioCacheService.setState(url, CacheState.STOPPED);
										updateNeeded = true;
									}
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaylistPlaying && isCurrentTrack) {
								// Update currently playing cache item.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(url, CacheState.PLAYING);
									}
									updateNeeded = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; playback states are left as they
					// are.
					int listSize = activity.playlist.size();
					for (int position=0; position<listSize && ! isCancelled();++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem item1 = activity.audioCacheService.getItem(url);
								if (item1.cached) {
									boolean isCached = cacheAllowed && activity.isCachedFile(item1.fileName);
									if (! isCached ){
										activity.audioCacheService.setComplete(url, false);
										updateNeeded = true;
									}
								}
								else if (item1.state == CacheState.DOWNLOADED) {
									boolean isCached = cacheAllowed && activity.isCachedFile(item1.fileName);
									if (isCached) {
										// Mark as an already cached file.
										activity.audioCacheService.setComplete(url, true);
									}
									else {
										// Reset it so it won't always end up
										// looking for something that has been
										// deleted.
										activity.audioCacheService.setState(url, CacheState.NONE);
									}
									updateNeeded = true;
								}
							}
						}
					}
					
				}
			}
			// The flag is returned boxed and unboxed in onPostExecute.
			return updateNeeded;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean) result;
			
			// The adapter is touched only on the UI thread, after a run that changed something and
			// was not cancelled.
			if (!isCancelled() && updateNeeded.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				    if (adapter != null)
				    	adapter.notifyDataSetChanged();
				}    
			    
			}
		}
	}

	/**
	 * Maps AudioService broadcasts onto the controls, ignoring all of them while the service plays
	 * a playlist other than this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This check comes first, so no broadcast touches the UI unless the service's playlist
			// is the same as the activity's.
			if (!isPlaylistPlaying()) {
				return;
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
					intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
				intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state name, so the service must send a
				// PlaybackState constant name.
				switch (PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
					// On stop the title is cleared unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing: {
					isAlbumArtEnabled();
					isTimeDisplayEnabled();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					startBlinking();
					break;
				}
				case Paused:
					updatePlayPauseButtons(false);
					stopBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the rows so their indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action)) {
				// The broadcast position sets the seek bar and time text, or only the time text
				// when there is no seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					isTimeDisplayEnabled();
					int position = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String text =
					intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text; while the service is stopped and the title
				// is not the no-track text, the title is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
					// If flag shows stopped, nothing is playing.
					text = "";
				}
				
				setTrackTitle(text);
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do; NOW_PLAYING_TEXT_CHANGED updates the title.
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action)) {
				String message =
					intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
				// Error messages replace the title only when the broadcast carries one.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist-manager results: loaded and expanded playlists replace the current one, a
	 * missing saved copy triggers an expansion, and expansion errors stop the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes, because it compares the service's
				// playlist with the old one; a service without a playlist also counts.
				boolean reloadingSamePlaylist = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Preserve the repeat and shuffle modes between different
				// playlist instances.
				RepeatMode playListRepeatMode =  getRepeatModeStatic();
				// Repeat comes from getRepeatModeStatic, which returns OFF, while shuffle carries
				// over from the current playlist.
				ShuffleMode playListOrderMode = getPlaylistMode();
				Playlist playlistLoaded = Radio243176_PlaylistManager.getPlaylist();
				if (playlistLoaded != null) {
					playlist = playlistLoaded;
					playlist.repeatMode = playListRepeatMode;
					playlist.shuffleMode = playListOrderMode;
					// The service is synced first, then the list is redrawn and the loaded
					// playlist saved back through the manager.
					syncAudioServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					// The service gets the new instance directly when it was showing this playlist
					// or none.
					if (reloadingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAlbumArtEnabled();
					isTimeDisplayEnabled();
					updatePlaybackUi();
					// If paused on resume, stop blinking.
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == PlaybackState.Paused) {
						stopBlinking();
					}
					isCachingEnabled();
				}
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is built again from resources.
				expandPlaylist();
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, except it does not save, since the expand request already asked
				// for saving, and it hides the refresh progress even when no playlist came back.
				boolean reloadingSamePlaylist = audioService != null && (
					audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Preserve the repeat and shuffle modes between different
				// playlist instances.
				RepeatMode playListRepeatMode = getRepeatModeStatic();
				ShuffleMode playListOrderMode = getPlaylistMode();
				Playlist playlistLoaded = Radio243176_PlaylistManager.getPlaylist();
				if (playlistLoaded != null) {
					playlist = playlistLoaded;
					playlist.repeatMode = playListRepeatMode;
					playlist.shuffleMode = playListOrderMode;
					syncAudioServicePlaylist(playlist);
					refreshPlaylistView();
					if (reloadingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				
				hideRefreshProgress();
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status names no PlaylistStatus constant. Only
					// ERROR_EXPANDING needs handling, to stop the refresh indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING has handling; other error statuses are ignored.
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track the
	 * service is currently on.
	 */
	private void syncAudioServicePlaylist(Playlist updatedPlaylist) {
		// When the service holds a different instance of the same logical playlist, its current
		// track is located in the new list so playback position carries over; then the new list is
		// handed to the service.
		if (audioService != null && updatedPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// Callers assign the field before calling, so this compares the service's instance
				// with the new one.
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(updatedPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service is
					// on; otherwise the item is searched for.
					int idx = audioPlaylist.getCurrentIndex();
					if (idx == -1 || ! AudioItem.areSame(audioPlaylist.getItem(idx), audioService.getCurrentItem())) {
						// Reset index
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Search is by item first, then by uri; example: the service's track
							// at index 3 of the old list found at index 5 of the new list sets
							// index 5.
							idx = updatedPlaylist.indexOf(currentItem);
							if (idx == -1) {
								idx = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
							idx = -1;
					}
					if (updatedPlaylist.isValidIndex(idx)) {
						updatedPlaylist.setCurrentIndex(idx);
					}
				}
				// The new list takes the service's playback state whenever the service had a
				// playlist.
				updatedPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no playlist or a matching one; a different logical
			// playlist returns before this.
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Display timer.
	 */
	private void setTimeText(String text) {
		// The time view is looked up lazily, so calls before the controls exist do nothing.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Display song title.
	 */
	private String statusText;
	/**
	 * The text is stored even when no title view exists, so it is saved in the bundle and shown
	 * later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void startBlinking() {
		// The blink starts only once the time view is known, and the view is made visible so the
		// cycle starts from a shown state.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Buttons show playing only when the service plays this playlist; example: true while
		// another playlist plays gives false, so the play button shows.
		isPlaying &= isPlaylistPlaying();
		// Hide play button.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		// Show pause button.
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	private void updatePlaybackUi() {
		// Nothing happens unless the service is bound and playing this playlist.
		if (audioService != null && isPlaylistPlaying()) {
			if (!audioService.hasCurrentTrack()) {
				setTimeText("0:00");
			}
			else {
				// The title is filled only when no view reference is held; onStop and playTrackAt
				// clear it to force a refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				// Starts the once-per-second position loop while playing.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressRunnable, 1000);
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlaylistPlaying() {
		// Sameness is decided by Playlist.isSamePlaylist against the service's playlist.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void applyToolbarColor(int color) {
		// -1 asks for the toolbar theme's text color; with no toolbar theme the previous primary
		// color stays.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		// The secondary color starts as the primary and is replaced by one derived from the theme
		// when a toolbar theme exists.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(primaryColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(primaryColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds the share text for a track: its title, artist, album and year,
	 * followed by its address if that can be shared.
	 */
	private String getShareText(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; only
		// album "B" gives "Song (B)"; only a year gives "Song (1999)".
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
				// The parentheses are added only when at least one detail exists, so a bare title
				// stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum) {
						if (hasYear)
							details = details + year;
					}
					else {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				// Remote items get a space and their uri appended; with no title the uri alone is
				// used.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		// The result is always wrapped in listening_to, so a null item yields that string with
		// empty text.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Shows Toast message on the screen.
	 * 
	 * @param msg
	 *            Message to display.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The Toast is created once with empty text and then only its text changes.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the audio service and the currently loaded
	 * playlist and saves it.
	 * 
	 * @param repeatMode
	 *            New repeat mode.
	 * @param message
	 *            Toast message to show, a null or empty message will not show
	 *            a message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The mode goes to the service, the current playlist and the player preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// commit writes synchronously, so the saved REPEAT_MODE is current when this returns.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE",
					repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Both the activity's and the service's playlists are set, since they can be different
		// instances.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		// Also update audioService in case playlist is same instance.
		Playlist audioServicePlaylist = audioService != null ?
			audioService.getPlaylist() : null;
		// The mode is persisted under PLAYLIST_MODE in the shared player preferences.
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE",
					shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playListModeValue = null;
		// Order of sources: the current playlist, then the service, then SEQUENTIAL when neither
		// exists.
		if (playListModeValue == null) {
			if (playlist != null)
				playListModeValue = playlist.shuffleMode;
			else if (audioService != null)
				playListModeValue = audioService.getShuffleMode();
			else
				playListModeValue = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playListModeValue;
	}

	private static RepeatMode getRepeatModeStatic() {
		// Repeat mode carried between loaded playlists is fixed at OFF.
		return RepeatMode.OFF;
	}

	/**
	 * Play track at position.
	 * 
	 * @param position
	 *            the index of the track to play.
	 */
	private void playTrackAt(int position) {
		// The index is set before playback, so the list marks the row even when the service is not
		// bound.
		if (playlist != null) {
			// Update the status.
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter, so a row the adapter cannot return starts nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			// Play the track.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(
				audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so updatePlaybackUi rewrites the title for the new track.
			trackTitleView = null;
			// Without a bound service the same play intent binds it, and onServiceConnected then
			// updates the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent,
					audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void savePlaylist() {
		// The playlist object goes through the manager's static setPlaylist, while the intent
		// carries only the file name.
		Intent intent = new Intent(
			"com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.action.SAVE", null,
			this, Radio243176_PlaylistManager.class);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
			"Radio243176_playlist.json");
		Radio243176_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	private void loadPlaylist(long maxAgeMillis) {
		// Loads Radio243176_playlist.json, passing the maximum age in milliseconds.
		Intent intent = new Intent(
			"com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.action.LOAD", null,
			this, Radio243176_PlaylistManager.class);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
			"Radio243176_playlist.json");
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}
	private void expandPlaylist() {
		// The application context is used for the expand intent.
		Intent intent = new Intent(
			"com.calteto.dangdut.indonesia.full.streaming.Radio243176.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio243176_PlaylistManager.class);
		// An empty playlist shell with name, source, modes and id is given to the manager; the
		// intent carries the array resource ids it expands from.
		Playlist.PlaylistExpander pl =
			new Playlist.PlaylistExpander(this);
		pl.name = "Radio243176/radio_playlist_1";
		pl.source = PlaylistSource.AUTOMATIC;
		pl.shuffleMode = getPlaylistMode();
		pl.repeatMode = RepeatMode.OFF;
		pl.id = this.getClass().getName();
		Radio243176_PlaylistManager.setPlaylist(pl.build());
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio243176_track_files);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio243176_track_titles);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio243176_track_descriptions);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio243176_track_types);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
			"Radio243176_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save.
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		showRefreshProgress();
	}

	private void showRefreshProgress() {
		boolean pending;
		// Expanding the action view shows progress; before the menu exists the request is only
		// remembered.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		progressStartPending = pending;
	}

	private void hideRefreshProgress() {
		// Collapsing also clears any pending start, so a later menu build does not show progress.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressStartPending = false;
	}

	/**
	 * Shows the current playlist in the list and starts a pending
	 * auto-play request.
	 */
	private void refreshPlaylistView() {
		// Without a recycler nothing is shown and auto-play stays pending.
		if (recyclerView == null) return;
		
		// The adapter is created on first use and gets the new playlist afterwards.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio243176));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls to the row index saved by saveListPosition, or 0.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// active playback of this list is not interrupted; the request is cleared either way.
			if (autoPlayTrack >= 0) {
				final boolean isPlaylistSame =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylistSame)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				// A pending auto-play without a track index starts track 0 under the same
				// condition.
				final boolean isPlaylistSame =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylistSame)) {
					playTrackAt(0);
				}
			}
			// Reached after either branch that did not return, so the request is handled once.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// Player preferences use a fixed file name, separate from the per-activity preferences
		// used for the list position.
		return getSharedPreferences(
			"com.calteto.dangdut.indonesia.full.streaming.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity class; the default row is 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(
				"listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Only if list exists.
			int firstVisibleItemIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, stored as 0 so the restore scroll stays in range.
			if (firstVisibleItemIndex == -1)
				firstVisibleItemIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Save the current track index and list index.
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(
						"listIndex",
						firstVisibleItemIndex);
					// Playback state and current track are stored alongside the row index only
					// when a playlist exists.
					if (playlist != null) {
						edit.putString("playerState",
							playlist.playbackState.name());
						edit.putInt(
							"currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so this returns true.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	private void setRequestWriteSettings(final int type, final int position) {
		// The request is stored first so the settings result can resume it.
		pendingPermissionRequest = type;
		pendingTrackIndex = position;
		
		DialogInterface.OnClickListener clickListener =
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// OK opens this package's write-settings page; onActivityResult picks up
						// the result.
						Intent intent = new Intent(
							android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
							"package:com.calteto.dangdut.indonesia.full.streaming"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			};
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			clickListener,
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			});
    }
	/**
	 * -1 in either field means no sound request is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Checks the external storage write permission.  If it is not granted,
	 * requests it (explaining why first when appropriate); otherwise sets
	 * the sound right away.
	 */
	private void requestRingtoneAccess(int type, final int position) {
		// The sound type doubles as the permission request code, so onRequestPermissionsResult can
		// map the grant back to the type.
		pendingPermissionRequest = type;
		pendingTrackIndex = position;
		// Without storage permission the request is asked for, after an explanation dialog when
		// Android advises one; with it the sound is set at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener clickListener =
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored type as the request code; cancel paths reset
								// both pending values.
								ActivityCompat.requestPermissions(Radio243176.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					};
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					clickListener,
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else {
			// Hit the method directly.
			switch (type) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Pending values are cleared after setting directly, since no permission callback
			// follows.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	private  void showConfirmDialog(String messageText,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(messageText)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void setAsSound(int position, int type) {
		// Checks run in order: storage mounted, playlist, valid index, not a live stream, and
		// telephony for ringtones; each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					// Perform setup work in an Android service.
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The work runs in SetRingtoneService, given the track, the playlist folder
					// and the sound type.
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		int textResId = R.string.ringtone;
		// Maps a RingtoneManager type to its label; callers pass only the ringtone, notification
		// or alarm type.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			textResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			textResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			textResId = R.string.alarm_sound;
			break;
		// Any other type throws IllegalArgumentException.
		default:
			throw new IllegalArgumentException("Invalid type: " +
				Integer.valueOf(ringtoneType).toString());
		}
		return getString(textResId);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		boolean hasTelephony = true;
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Checks external storage mounted state.
	 * @return
	 *          True if MEDIA_MOUNTED equals Environment.getExternalStorageState()
	 *          and false otherwise.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Whether the cached file at the given path exists.
	 */
	private boolean isCachedFile(String path) {
		// True only when the cache service exists, the name is non-empty and the resolved file
		// exists on disk.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Track info dialog state lives on the activity so onSaveInstanceState and onCreate can carry
	 * it across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when a fetch is requested and cleared when the info dialog is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, cancelled from the progress dialog's cancel and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Can run in an async non-UI thread.
	 */
	volatile String lastBadHtml;
	private boolean isNewBadHtml(String url) {
		// Any non-null uri other than the recorded one counts as new; a null uri never does.
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * Can run in an async non-UI thread.  Shows the track info dialog with
	 * the given stream status on the UI thread.
	 */
	private void showTrackInfoDialog(final AudioItem item,
		final StreamStatus status) {
		// Task and pending fields are cleared on the calling thread; dialog work is posted to the
		// UI thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog shows, and the scroll
					// starts at the top.
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
	}

	/**
	 * Updates the track info values from the track and its stream status.
	 */
	private void setTrackInfo(AudioItem item, StreamStatus status) {
		String shoutCastInfoText = "";
		if (status != null && status != StreamStatus.empty()) {
			// Stream details are added only for a status other than StreamStatus.empty().
			final String newline = System.getProperty("line.separator");
			// Example: title "Radio X" with song "Y" gives "Radio X", two line separators, then
			// "Y"; no song title keeps "Radio X".
			trackInfoTitle = status.getSongTitle().length() > 0 ?
				item.title + newline + newline + status.getSongTitle() : item.title;
			// Status text lists online or offline, current and unique listeners, peak, maximum and
			// bitrate, one per line.
			shoutCastInfoText =
				getString(status.online != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners,
						Integer.valueOf(status.currentListeners),
						Integer.valueOf(status.uniqueListeners)) + newline +
				getString(R.string.metadata_peak_listeners,
						Integer.valueOf(status.peakListeners)) + newline +
				getString(R.string.metadata_max_listeners,
						Integer.valueOf(status.maxListeners)) + newline +
				getString(R.string.metadata_bitrate,
						Integer.valueOf(status.bitrate));
		}
		else {
			trackInfoTitle = item.title;
		}
		// Artist, album and year are set to empty, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = shoutCastInfoText;
		trackInfoDescription = item.description;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions come from rows without a position and are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

}
