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

import java.io.File;
import java.io.IOException;

@SuppressWarnings("ConstantConditions")
public class Radio244324 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

	private static ParentChecker parentChecker = new ParentChecker();
	private boolean retainingInstance;

	private LocalBroadcastManager broadcastManager;

	// A reference to the audio service
	private AudioService audioService;

	int appNameRes = -1;

	// A broadcast receiver that listens for changes in the audio service state
	private AudioServiceReceiver audioServiceReceiver;

	// A broadcast receiver that listens for set ringtone results
	private SetRingtoneReceiver setRingtoneReceiver;

	// A broadcast receiver that listens for playlist manager broadcasts
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Contains audio item information and a link to the audio file
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean playFirstTrackPending;

	// A display that shows status like "now playing"
	private TextView trackTitleView;
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	// The current player mode
	private PlayerType playerMode = PlayerType.STREAM;

	// A toast used to give the user feedback
	private Toast toast = null;

	// The shared preference keys for the playback modes
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// The toolbar icon color
	private int toolbarIconColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	// A bound service for background audio
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Options for allowing the user to set the track as a ringtone, notification or alarm
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	// Options for allowing the user to share the track
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// An audio file caching service
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheBinding cacheBinding;

	// The first track to play once the service connects
	private int autoPlayTrack = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean blinkVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;

	// A handler for scheduling work on the main thread
	private final Handler handler = new Handler();

	// A BlinkHelper is used for the blink timer displays
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
	{

		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// The current display rotation (0, 1, 2 or 3)
	private int displayRotation = -1;

	private static boolean firstLaunch = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio244324_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Show full title
		setToolbarTitle(R.string.Radio244324_activity_title);

		// Set the resource for the music controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own root id instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Link the player buttons to this activity
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Get the view that shows the tracks
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Set the layout manager for the recycler (vertical layout)
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the station id
		if(appNameRes == -1) {
			appNameRes = ActivityIdProvider.getActivityId(this);
		}

		// Get saved information
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null) {

			// Restore recent track info requests
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Set the item that is getting track info
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Update the status text
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitleText(statusText);
			}

			// Set whether the action bar shows progress
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Check for the auto-play flag
		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// playFirstTrackPending only becomes true elsewhere; each creation starts with it cleared.
		playFirstTrackPending = false;

		// Load the saved playlist (or expand if this is the first time)
		if(!Radio244324_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable lists are loaded or built by the playlist manager. Fixed lists are built
			// here from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio244324_track_types, R.array.Radio244324_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;

				// Try to load any saved playlist
				long maxAgeMillis = showingTrackInfo || gettingTrackInfo
					? 0 : 1000 * 60 * 60 * 24; // One day (24 hours)
				loadPlaylist(maxAgeMillis);
			} else {

				// Create the track list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio244324/radio_playlist_10";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
					R.array.Radio244324_track_files, R.array.Radio244324_track_titles,
					R.array.Radio244324_track_descriptions, R.array.Radio244324_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaybackMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();

				// Show the list of tracks
				refreshTrackList();
			}
		} else { // Playlist is being loaded or expanded
			// On a fresh start while the manager is busy, the expandable flag is recomputed. After
			// a restore, the values read from the bundle are kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio244324_track_types, R.array.Radio244324_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio244324_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Show the volume controls configured for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// Theme the toolbar
		applyToolbarTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColorOpaque, int textColor) {

		// Save a reference to the color
		if(vibrantColorOpaque != -1) {
			toolbarColor = vibrantColorOpaque;

			// Color the music controls
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the theme color the controls
		applyToolbarTheme(textColor);
	}

	private void applyToolbarTheme(int textColor) {

		// Save a reference to the icon color
		if(textColor == -1) {
			final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				toolbarIconColor = textColor;
			}
		} else {
			toolbarIconColor = textColor;
		}

		// Apply a matching accent color
		toolbarAccentColor = toolbarIconColor;
		final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(theme != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
		}

		// Apply the icon color to the transport controls
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply the icon color to the title
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(toolbarIconColor);
		}

		// Apply the icon color to the current time view
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(toolbarIconColor);
		}

		// Apply the icon color to the stop view
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the options menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Handle the share menu
		if(shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Update the refresh action
		if(needRefreshAction) {
			// The refresh item is kept only for expandable playlists; otherwise it is removed and
			// refreshMenuItem is set to null.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:

				// Create the track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:

				// Show progress while the track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the query and drops the dialog, so
						// the next request builds a fresh one.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save any track being queried
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save the info dialog state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is shown; otherwise the last
		// stored value is written.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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

		// Save whether the action bar shows progress
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Handle menu item selection
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		final int itemId = item.getItemId();

		// Shuffle is off
		if(itemId == R.id.shuffle_mode_off) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
		}

		// Shuffle is on
		else if(itemId == R.id.shuffle_mode_on) {
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
		}

		// Repeat mode=off
		else if(itemId == R.id.repeat_mode_off) {
			if(playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}

		// Repeat mode=all
		else if(itemId == R.id.repeat_mode_all) {
			if(playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}

		// Repeat mode=single
		else if(itemId == R.id.repeat_mode_single) {
			if(playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}

		// Check for a refresh
		else if(itemId == R.id.refresh) {

			// Save the scroll position
			saveListScroll();

			// Expand the playlist
			expandPlaylist();

			handled = true;
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		// Check for go to current track
		else if(itemId == R.id.goto_current_track) {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}

		// Check for share
		else if(itemId == R.id.share) {
			handled = true;
			String nowPlaying = "";
			// Share text comes from the service's current track if it has one, otherwise from the
			// local current item. If both give nothing, the station name is used.
			if(audioService != null && audioService.hasCurrentTrack()) {
				final String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				final AudioItem item1 = audioService.getCurrentItem();
				if(item1 != null && item1.isRemote()) {
					if(nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item1.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item1 = playlist.getCurrentItem();
				nowPlaying = buildTrackLabel(item1);
			}
			if(nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, appNameRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

			// Share via
			startActivity(intent);
		}

		// Check for stop action
		else if(itemId == R.id.stop) {

			// Stop playing
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	// Update the play, pause and stop buttons
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean isPlayingAndAudioService = isPlaying && isPlayingThisPlaylist();

		// Hide the play button when playing
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingAndAudioService) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingAndAudioService) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Load the playlist in a separate thread
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.action.LOAD",
			null, this, Radio244324_PlaylistManager.class);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio244324_playlist.json");
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Save the playlist in a separate thread
	private void savePlaylist() {
		Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.action.SAVE",
			null, this, Radio244324_PlaylistManager.class);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio244324_playlist.json");
		// The playlist reaches the manager through the static last-playlist slot before the
		// service starts. The filename must match the one used by load and expand.
		Radio244324_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	// Expand the playlist in a separate thread
	private void expandPlaylist() {
		Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio244324_PlaylistManager.class);

		// Create the expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio244324/radio_playlist_10";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The slot is seeded with an empty list built with the same name, id and modes, so the
		// expander has its settings.
		Radio244324_PlaylistManager.setLastPlaylist(expander.build());

		// Expand the playlist
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", R.array.Radio244324_track_files);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio244324_track_titles);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio244324_track_descriptions);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio244324_track_types);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", "Radio244324_playlist.json");

		// Save the playlist once it is expanded
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Update the UI to show BUSY
		startRefreshAnimation();
	}

	// Starts the refresh animation
	private void startRefreshAnimation() {
		// When the refresh item does not exist yet, the request is kept in progressWhenReady and
		// replayed by onCreateOptionsMenu.
		progressWhenReady = false;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			progressWhenReady = true;
		}
	}

	// Stops the refresh animation
	private void stopRefreshAnimation() {
		// progressWhenReady is cleared even with no menu item, so a later onCreateOptionsMenu does
		// not restart the animation.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	// Refresh the track list after the data is loaded or expanded
	private void refreshTrackList() {

		// Bind the list data to the adapter
		if(recyclerView == null) {
			return;
		}
		// The adapter is created once; later refreshes only swap its playlist.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist, R.layout.audio_list_row_radio244324));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list scroll position, if known
		restoreListScroll();

		// Check for a pending track to play
		if(playlist == null || audioService == null) {
			return;
		}
		// An auto-play track starts only when the service is stopped, or is paused on another
		// playlist. It never interrupts playback of this list.
		if(autoPlayTrack >= 0) {
			boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped()
				|| audioService.isPaused() && !isPlayingThisPlaylist) {

				// Restart the playing track
				playTrack(autoPlayTrack);
			}

			// Note: 0 is a valid track number
			autoPlayTrack = -1;
		} else if(playFirstTrackPending) {
			boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped()
				|| audioService.isPaused() && !isPlayingThisPlaylist) {
				playTrack(0);
			}
		} else {
			return;
		}
		playFirstTrackPending = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Retry write permission request
		if(requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {

			// Handle the write permission request
			if(canWriteSettings()) {

				// Handle the permissions callback
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestWriteStorageThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else { // !canWriteSettings()

				// Clear the pending values to allow retry
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		}

		// Propagate the activity result
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Check for an expanded playlist
		if(playlistExpandable) {

			// Notify the ad manager
			AdManager.reset();

			// Check playlist read status
			final PlaylistStatus READ_STATUS = Radio244324_PlaylistManager.readStatus(this);
			if(READ_STATUS == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(READ_STATUS == PlaylistStatus.SAVED) {

				// Load the playlist
				loadPlaylist(1000 * 60 * 60 * 24); // One day (24 hours)
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get the player mode
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the intent filter if it does not exist
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Create the intent filter if it does not exist
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}


		// Restore the UI
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the content ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the scroll position
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if(playlistExpandable && !Radio244324_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the cache sync task, if any
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind when bound or still binding; unbinding a connection that was never bound throws
		// IllegalArgumentException.
		if(serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the activity restarts.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {

		// Cancel the track info task and dispose of it
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		// Destroy the activity
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO:

				// Show the track info dialog
				if(showingTrackInfo && trackInfoView != null) {

					// Set the track info from the task
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(title != null) {
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
					}

					// Show or hide the artist
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					// Show or hide the album
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(album != null) {
							album.setVisibility(View.GONE);
						}
					}

					// Show or hide the year
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(year != null) {
							year.setVisibility(View.GONE);
						}
					}

					// Show or hide the Shoutcast info
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					// Show or hide the description
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted so it runs after layout, when the content
								// height is known.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// A final local copy is captured by the listeners, so a later change to the field
				// cannot change which item the result is shown for.
				final AudioItem trackInfoItem = this.trackInfoItem;
				if(trackInfoItem != null) {

					// Live streams get their info from the stream server
					if(trackInfoItem.type.isLiveStream()) {

						// Query the stream unless it was the last bad one
						if(isNewLastBadHtml(trackInfoItem.uri)) {
							this.trackInfoItem = trackInfoItem;
							TrackInfoTask.Callback trackInfoListener = new TrackInfoTask.Callback() {

								@Override
								public void onStreamStatus(StreamStatus streamStatus) {
									showTrackInfo(trackInfoItem, streamStatus);
								}
							};
							LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(trackInfoListener);
							trackInfoTask = liveStreamInfoTask;
							liveStreamInfoTask.execute(new String[]{trackInfoItem.uri});
						} else {

							// Show the basic info only
							showTrackInfo(trackInfoItem, StreamStatus.empty());
						}
					} else { // !isLiveStream
						TrackInfoTask.Callback trackInfoListener = new TrackInfoTask.Callback() {

							@Override
							public void onStreamStatus(StreamStatus streamStatus) {
								showTrackInfo(trackInfoItem, streamStatus);
							}
						};
						this.trackInfoItem = trackInfoItem;

						// Get local file info
						if(trackInfoItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
							trackInfoTask = assetInfoTask;
							try {
								String path = trackInfoItem.uri;
								// The asset path is prefixed with the playlist folder when one is
								// set. For example, folder "music" and uri "a.mp3" open
								// "music/a.mp3".
								if(playlist.folder != null && !"".equals(playlist.folder)) {
									path = playlist.folder + "/" + path;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch(IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								this.trackInfoItem = null;
								if(handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											showTrackInfo(trackInfoItem, StreamStatus.empty());
										}
									});
								}
							}
						} else { // Get streamed info

							// Read the remote file info on a separate thread
							StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{trackInfoItem.uri});
						}
					}
				}
				else {
					// With no item to query, removal is posted so it runs after showDialog has
					// finished, not while the dialog is being prepared.
					if(handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		// Pass the event to the super class
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onItemClick(int position) {
		if(position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Check for a valid item
		final int itemId = item.getItemId();
		// Items without an id (-1) are left to the superclass.
		if(itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Process the context menu command
		Intent intent = null;
		// Group ids must match the ones added in onCreateItemContextMenu: 1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 track info. For 1 to 3 the group id is also the
		// permission request code, so it must equal the REQUEST_CODE_WRITE_STORAGE_FOR_* value of
		// the same kind.
		switch(item.getGroupId()) {

			// Ringtone
			case 1:

				// Handle the set ringtone action
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						requestWriteStorageThenSet(1, itemId);
					} else {
						requestWriteSettingsThenSet(1, itemId);
					}
				}
				break;

			// Notification sound
			case 2:

				// Handle the set notification sound action
				if(notificationEnabled) {
					if(canWriteSettings()) {
						requestWriteStorageThenSet(2, itemId);
					} else {
						requestWriteSettingsThenSet(2, itemId);
					}
				}
				break;

			// Alarm
			case 3:

				// Handle the set alarm sound action
				if(alarmEnabled) {
					if(canWriteSettings()) {
						requestWriteStorageThenSet(3, itemId);
					} else {
						requestWriteSettingsThenSet(3, itemId);
					}
				}
				break;

			// Share track
			case 4:

				// Handle the share action
				if(shareEnabled) {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							String nowPlaying = buildTrackLabel(audioItem);
							if(nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Track info
			case 6:

				// Handle the show track info action
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11:

				// Download the track and play it when it is ready
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						if(audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
							final int requestCode = RequestCodes.next();
							final Playlist playlist = this.playlist;
							final String title = audioItem.title;
							Intent intent1 = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY",
								null, this, AudioService.class);
							intent1.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", itemId);
							intent1.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
							if(playlist != null) {
								intent1.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID", playlist.id);
							}

							// Add special extras for the playlist manager
							intent1.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX", Radio244324_PlaylistManager.getActionPrefix());
							if(title != null
								&& !title.isEmpty())
							{
								intent1.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE", title);
							}
							Intent loadPlaylistIntent = Radio244324_PlaylistManager.createLoadIntent(this, "Radio244324_playlist.json");
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). PendingIntents that differ only in extras are
							// treated as the same, so a shared code would let one download's play
							// intent replace another's.
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
							intent1.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
							PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, intent1, 0);
							if(playTrackPendingIntent != null) {
								if(audioCacheService != null) {
									// The bound cache service is called directly when available;
									// otherwise the request is sent as a DOWNLOAD intent to the
									// cache service.
									audioCacheService.startDownload(audioItem.uri, false, true, playTrackPendingIntent);
								} else {
									Intent cacheServiceintent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheServiceintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
									cacheServiceintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", true);
									cacheServiceintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
									startService(cacheServiceintent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12:

				// Cache this item
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						if(audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								Intent cacheServiceintent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
								cacheServiceintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);
								startService(cacheServiceintent);
							}
						}
					}
				}
				break;

			case 13:

				// Uncache this item
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Play the track
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Single track pause
			case 16:

				// Pause the playing track
				if(audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
					// Auto-resume is turned off so a manual pause does not resume playback by
					// itself.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Single track stop
			case 17:

				// Stop the playing track
				if(audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Stop the track if it is current and reset its download progress
			case 18:
				if(audioService != null && playlist != null) {
					boolean refresh = false;
					// The player is released only when this item is the current track of the
					// service's playlist. Download progress is reset to 0 in both cases, provided
					// the cache service is bound.
					if(playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {

						// Stop the playing track
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
						}
						refresh = true;
					} else {
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
							refresh = true;
						}
					}
					if(refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Delete the cached item's file(s)
			case 19:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheServiceintent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceintent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
							startService(cacheServiceintent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case REQUEST_CODE_WRITE_STORAGE_FOR_RINGTONE: {

				// Handle the permissions callback
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_WRITE_STORAGE_FOR_NOTIFICATION: {

				// Handle the permissions callback
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_WRITE_STORAGE_FOR_ALARM: {

				// Handle the permissions callback
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear the pending values
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View view) {

		// Check for null
		if(view == null) {
			return;
		}

		// Check for the play button
		final int viewId = view.getId();
		if(viewId == R.id.play) {
			if(audioService != null) {

				// Start playing
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, playback starts at index 0.
				intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}

		// Check for the pause button
		if(viewId == R.id.pause) {
			if(audioService != null) {

				// Toggle pause mode
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		// Check for the stop button
		if(viewId == R.id.stop) {
			if(audioService != null) {

				// Stop playing
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		// Check for the previous button
		if(viewId == R.id.prev) {
			// The service moves to the previous track only while it plays this list. Otherwise
			// only the local index moves and the list is redrawn.
			if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}

			// Set the playlist position, even when the audio service is not playing
			else if(playlist != null) {
				playlist.previous();

				// Update the view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// List is empty
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Check for the next button
		if(viewId == R.id.next) {
			// The service moves to the next track only while it plays this list. Otherwise the
			// local playlist advances in MANUAL mode.
			if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}

			// Set the playlist position, even when the audio service is not playing
			else if(playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);

				// Update the view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// List is empty
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Check for the shuffle button
		if(viewId == R.id.indicator_shuffle) {

			// Toggle the shuffle mode
			final Playlist.ShuffleMode mode = getPlaybackMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		// Check for the repeat button
		if(viewId == R.id.indicator_repeat) {

			// Cycle the repeat mode
			final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	// Set the shuffle mode control
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {

		// Save the state of the playlist and the shared preferences
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		if(audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
			}
		}
		SharedPreferences settings = getPlayerPreferences();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Show the message
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Set the repeat mode
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

		// Update the audio service
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Save the state of the playlist and the shared preferences
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getPlayerPreferences();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Show the message
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(final String message) {

		// Check for a message
		if(message != null && message.length() > 0) {
			// One Toast is reused, so quick toggles replace its text instead of queueing several
			// toasts.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Check for action
			final String action = intent.getAction();

			// Check whether this playing this playlist
			if(!isPlayingThisPlaylist()) {

				// Bail out
				return;
			}

			// Check for state change action
			if("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
				intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);
				// The STATE extra must be an AudioService.PlaybackState name. valueOf throws on
				// null or on any other text.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing:

						// Update the UI
						if(audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						// Update the UI to show the correct buttons
						updatePlayPauseButtons(true);

						// Stop blinking the current time
						stopTimeBlink(Radio244324.this);

						// Reset the parts of the UI that could be stale
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:

						// Update the UI
						resetSeekBar(Radio244324.this);

						// Update the UI to show the correct buttons
						updatePlayPauseButtons(false);

						// Stop blinking the current time
						stopTimeBlink(Radio244324.this);

						// Clear the status text unless it shows "no track"
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// The no_track message is kept after a stop; any other status text is
							// cleared.
							setTrackTitleText("");
						}
						break;
					case Playing:

						// Update the UI to show the next track
						updatePlaybackUi();

						// Update the UI to show the correct buttons
						updatePlayPauseButtons(true);

						// Stop blinking the current time
						stopTimeBlink(Radio244324.this);
						break;
					case Paused:

						// Update the UI to show the correct buttons
						updatePlayPauseButtons(false);

						// Blink the current time while paused
						startTimeBlink(Radio244324.this);
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// Check for position action
			else if("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					final int seekPos = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {

					// Update the current time
					final int seekPos = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}

			// Check for now playing text action
			else if("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Update the status view
				String text = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no_track string. Text that arrives while stopped
				// is blanked, unless the status already shows no_track.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else { // text.length() > 0

					// Clear the now playing text if stopped
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				// Update the title
				setTrackTitleText(text);
			}

			// Check for error message action
			else if("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action)) {

				// Display the error message
				String text = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
				if(text != null) {
					setTrackTitleText(text);
				}
			}
		}
	}

	// Handles audio cache service broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void setCurrentTimeText(final String text) {

		// Look up the current time view
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		// Update the control
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitleText(final String text) {
		statusText = text;

		// Look up the track title view
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		// Update the control
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Returns true if this activity is playing its own playlist
	private boolean isPlayingThisPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Start blinking the current time
	private static void startTimeBlink(Radio244324 activity) {
		if(activity.blinkTimer != null) {
			activity.blinkTimer.start();
		}
	}

	// Stop blinking the current time and leave it visible
	private static void stopTimeBlink(Radio244324 activity) {
		// The blink is stopped only when the time view exists; otherwise it keeps running.
		if(activity.blinkTimer != null && activity.currentTimeView != null) {
			activity.blinkTimer.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Update the UI with playback information
	private void updatePlaybackUi() {

		// Get the status
		if(audioService != null && isPlayingThisPlaylist()) {

			// Get the now playing text
			if(audioService.hasCurrentTrack()) {
				if(trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if(pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}

				// Restart progress updater when UI is freshly created
				if(audioService.isPlaying() && currentTimeView != null) {
					// The updater re-posts itself every 1000 ms only while the service is playing,
					// so it stops on its own when playback ends.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			// Update the UI to show the correct buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Update the time every second while playing
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					// Update the progress bar
					int pos = audioService.getPosition();
					// A position of -1 means unknown and is shown as "0:00".
					if(pos != -1) {
						// Show the progress as current time
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						// Show the progress as current time
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// Check the audio service playing flag
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {

					// Update the current time only
					int pos = audioService.getPosition();
					if(pos != -1) {

						// Show the time as current time
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}

					// Check the audio service playing flag
					if(audioService.isPlaying()) {
						// In this branch there is no seek bar, and only the time text is
						// refreshed.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Reset the audio service progress
	private static void resetSeekBar(Radio244324 activity) {

		// Adjust the progress bar
		if(activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if(activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}

	// Play the track at the given index
	private void playTrack(final int trackIndex) {

		// Save the playlist position
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Check the current item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if(item != null && audioService != null) {

			// Start playing
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes setTrackTitleText look up the title view again, so
			// the new text reaches a recreated view.
			trackTitleView = null; // to bind when view is recreated
			// If the service is not bound yet, the play intent is also used to bind, and the
			// method returns early. updatePlaybackUi then runs from onServiceConnected once the
			// binding completes.
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Update the UI
			updatePlaybackUi();
		}
	}

	// Returns true if this activity can write settings
	private boolean canWriteSettings() {
		// Below Android 6.0 (API 23) there is no separate write-settings grant, so it is treated
		// as granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Returns true if the device has a phone
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
		// phone.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Returns true if external storage is mounted
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Track information variables
	private View trackInfoView;
	int trackInfoScrollY;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	boolean showingTrackInfo;
	private CacheSyncTask cacheSyncTask;
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	private static final int REQUEST_CODE_WRITE_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_STORAGE_FOR_ALARM = 3;
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	private void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus) {

		// Update the UI on the main thread
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Close the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Update the track info view
					fillTrackInfo(Radio244324.this, audioItem, streamStatus);

					// Reset the scroll position
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	// Check if the last bad HTML is new
	private boolean isNewLastBadHtml(final String html) {
		// True only for a non-null URI that differs from lastBadHtml. lastBadHtml is volatile
		// because it is read here and may be written from other threads.
		return html != null && !html.equals(lastBadHtml);
	}

	// Fill the track info
	private static void fillTrackInfo(Radio244324 activity, AudioItem audioItem, StreamStatus streamStatus) {

		// Get the Shoutcast info
		if(streamStatus != null
			&& streamStatus != StreamStatus.empty()) {
			// Stream status fields are used only for a non-empty status. The title becomes the
			// item title, a blank line, then the song title; for example "Item" and "Song" give
			// "Item", empty line, "Song". A status with online 0 is shown as offline.
			final String DELIM = System.getProperty("line.separator");
			activity.trackInfoTitle = streamStatus.getSongTitle().length() > 0
				? audioItem.title + DELIM + DELIM + streamStatus.getSongTitle() : audioItem.title;
			activity.trackInfoShoutcast = activity.getString(streamStatus.online != 0
				? R.string.metadata_status_online : R.string.metadata_status_offline) + DELIM
				+ activity.getString(R.string.metadata_current_listeners,
				streamStatus.currentListeners, streamStatus.uniqueListeners) + DELIM
				+ activity.getString(R.string.metadata_peak_listeners,
				streamStatus.peakListeners) + DELIM
				+ activity.getString(R.string.metadata_max_listeners,
				streamStatus.maxListeners) + DELIM
				+ activity.getString(R.string.metadata_bitrate,
				streamStatus.bitrate);
		} else {
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoShoutcast = "";
		}
		// Artist, album and year are always empty here, so onPrepareDialog hides their rows; only
		// title, stream info and description can show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = audioItem.description;
	}

	// Save a reference to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// Set the audio cache service instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			// Set the bound flag
			cacheBound = true;

			// Set the cache filenames
			final String FILENAME = "audio_cache.dat";
			audioCacheService.setCurrentFile(FILENAME);
			audioCacheService.mergeAndDelete("Radio244324_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Clear the bound flag
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Save a reference to the audio service
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Set the audio service instance
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			// Set the bound flag
			serviceBound = true;

			// Redraw the "now playing" and seekbar elements
			updatePlaybackUi();

			// Blink the current time if paused
			if(audioService != null && isPlayingThisPlaylist()) {
				if(audioService.getState() == AudioService.PlaybackState.Paused) {
					startTimeBlink(Radio244324.this);
				}
			}

			// Synchronize the playlist
			if(playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this activity's list. A
				// non-empty one is adopted only if it matches, so both sides share one object and
				// one current index.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {

					// Use the service playlist if it matches this one
					if(playlist.isSamePlaylist(servicePlaylist)) {
						// From here on the activity holds the service's own playlist object.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Rebind the adapter
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {

					// Set the service playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Check for auto-play flag
				if(autoPlayTrack >= 0) {

					// Start playing the selected item
					playTrack(autoPlayTrack);

					// Note: Track could be zero
					autoPlayTrack = -1;
					playFirstTrackPending = false;
				} else if(playFirstTrackPending) {
					playTrack(0);
					playFirstTrackPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Clear the bound flag
			serviceBound = false;
		}
	};

	// Builds the share text for a track
	private String buildTrackLabel(AudioItem item) {
		String nowPlaying = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null
					&& artist.length() > 0;
				final boolean hasAlbum = album != null
					&& album.length() > 0;
				final boolean hasYear = year != null
					&& year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String metaData = title + " (";
					if(hasArtist) {
						metaData += artist;
						if(hasAlbum) {
							metaData += ", " + album;
						}
						if(hasYear) {
							metaData += ", " + year;
						}
					} else if(!hasAlbum) {
						if(hasYear) {
							metaData += year;
						}
					} else {
						metaData += album;
						if(hasYear) {
							metaData += ", " + year;
						}
					}
					title = metaData + ")";
				}
				if(item.isRemote()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlaying = title;
				}
			} else if(item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}
		// The result is always wrapped in the listening_to string, even when no title or URI is
		// found.
		return getString(R.string.listening_to, nowPlaying);
	}

	// Returns the preferences used to store UI values
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.AudioActivity", Context.MODE_PRIVATE);
	}

	// Returns the current playback mode: the playlist's, else the service's, else sequential
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {

				// Fallback to audio service shuffle mode, if known
				if(audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	// Handle click on track menu item
	private void requestWriteStorageThenSet(final int requestCode, final int trackIndex) {

		// Set pending values to restart after write permission request is granted
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check for permission to write external storage
		if(ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Without a rationale to show, the permission is requested directly. Otherwise an
			// explanation dialog asks first, and any choice other than OK clears the pending
			// values.
			if(!ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Initiate the permission request
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			} else {

				// Get permission for writing to external storage
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int choice) {
						switch(choice) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio244324.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			}
			return;
		}

		// Set the track as ringtone, notification or alarm
		switch(requestCode) {
			case REQUEST_CODE_WRITE_STORAGE_FOR_RINGTONE:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_WRITE_STORAGE_FOR_NOTIFICATION:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_WRITE_STORAGE_FOR_ALARM:
				setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Clear pending values
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Handle click on track menu item
	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {

		// Set pending values to restart after write permission request is granted
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int choice) {
				switch(choice) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calteto.dangdut.indonesia.full.streaming"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	// Show a dialog requesting a permission
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener; the listener tells OK from cancel by the choice value.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// Set the specified track as a ringtone
	private void setTrackAsRingtone(final int trackIndex, final int type) {
		// Checks run in this order: external storage, playlist, valid index, live stream, then
		// telephony (for ringtones only).
		if(isExternalStorageMounted()) {
			if(playlist != null) {

				// Get the audio item
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					} else if(!hasTelephony()
						&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else { // Set the selected track as a ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { // External storage is not available
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	// Returns a label describing the ringtone type
	private String getRingtoneTypeLabel(final int type) {
		int idRes;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				idRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				idRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				idRes = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(idRes);
	}

	// Returns the event name used for analytics
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Returns true if the cache file exists
	private static boolean isCacheFileReady(Radio244324 activity, String filename) {
		// True only for a bound cache service and a non-empty filename whose cache path exists on
		// disk.
		return activity.audioCacheService != null
			&& filename != null
			&& filename.length() > 0
			&& new File(activity.audioCacheService.getFilePath(filename)).exists();
	}

	// A task to sync the cache status
	final class CacheSyncTask extends AsyncTask
	{

		Radio244324 activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{

			// Check the playlist
			boolean updatedUi = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// Cache queued items and check for cached items
				boolean useExternalStorage = CachePolicy.isCacheEnabled();
				boolean cacheQueuedItems = CachePolicy.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					// Get the current item
					boolean isPlaylistShowing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = isPlaylistShowing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for(int i = 0; i < size && ! isCancelled(); i++)
					{
						boolean updatedItem = false;

						// Get the item
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String remoteUri = item.uri;
							boolean isCurrentItem = item.isSameAs(playingItem);

							// Check for any status change
							if(activity.audioCacheService.isTracked(remoteUri))
							{
								// Check the current status
								CacheItem cacheItem = activity.audioCacheService.getItem(remoteUri);
								// A cached item whose file is not found loses its cached flag.
								// With external storage disabled, the file always counts as
								// missing.
								if(cacheItem.cached)
								{
									// Check for a missing external file
									boolean isCacheFileReady = useExternalStorage && isCacheFileReady(activity, cacheItem.fileName);
									if(isCacheFileReady)
									{
										// Found the cache file
									}
									else
									{
										// Remove from cache
										activity.audioCacheService.setComplete(remoteUri, false);
										updatedItem = true;
									}
								}

								// Check for missing file
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check for a missing external file
									boolean isCacheFileReady = useExternalStorage && isCacheFileReady(activity, cacheItem.fileName);
									if(isCacheFileReady)
									{
										// Restore the cached flag
										activity.audioCacheService.setComplete(remoteUri, true);
									}
									else
									{
										// Reset
										activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.NONE);
									}
									updatedItem = true;
								}

								// Check for conflicts - cached or queued
								CacheItem.CacheState cacheState = cacheItem.state;
								// PLAYING or STREAMING left on a track other than the playing one
								// is reset to STOPPED. A QUEUED item is queued for download only
								// when queued downloading is enabled and the item is cacheable and
								// not a live stream.
								if(! cacheQueuedItems || cacheState != CacheItem.CacheState.QUEUED)
								{
									// Check for playing state causing conflict
									if(cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
									{
										// Reset the playing state if not the current track
										if(! isPlaylistShowing || ! isCurrentItem)
										{
											activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.STOPPED);
											updatedItem = true;
										}
									}
								}
								else
								{
									// Don't cache live streams
									if(! item.isCacheable() || item.type.isLiveStream())
									{
										// Ignore
									}
									else
									{
										// Cache the item
										activity.audioCacheService.download(item.uri);
									}
								}
							}

							// Check for current item change
							if(isPlaylistShowing && isCurrentItem)
							{
								// Update the state
								if(activity.audioService.isPlaying())
								{
									// Check for streaming mode
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.PLAYING);
									}
									updatedItem = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(remoteUri, CacheItem.CacheState.PAUSED);
									updatedItem = true;
								}
							}

							// Check for change
							if(updatedItem)
							{
								// Set the updated UI flag
								updatedUi = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the file checks run; playing states are not
					// touched.
					int size = activity.playlist.size();
					for(int i = 0; i < size && ! isCancelled(); i++)
					{
						// Get the item
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;

							// Check for any status change
							if(activity.audioCacheService.isTracked(uri))
							{
								// Check the current status
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached)
								{
									// Check for a missing external file
									boolean isCacheFileReady = useExternalStorage && isCacheFileReady(activity, cacheItem.fileName);
									if(isCacheFileReady)
									{
										// Found the cache file
									}
									else
									{
										// Remove from cache
										activity.audioCacheService.setComplete(uri, false);
										updatedUi = true;
									}
								}

								// Check for file in cache
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check for a missing external file
									boolean isCacheFileReady = useExternalStorage && isCacheFileReady(activity, cacheItem.fileName);
									if(isCacheFileReady)
									{
										// Restore the cached flag
										activity.audioCacheService.setComplete(uri, true);
									}
									else
									{
										// Reset
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updatedUi = true;
								}
							}
						}
					}
				}
			}
			return updatedUi;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object o)
		{
			Boolean updatedUi = (Boolean) o;

			// Refresh the list if any status changed
			if(! isCancelled() && updatedUi && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The preference key for the list scroll position
	private static final String LISTINDEX = "listIndex";

	// Save the list scroll position
	private void saveListScroll()
	{
		// Save the first visible item
		if(layoutManager != null)
		{
			// -1 (no item fully visible) is stored as 0. getPreferences gives a file private to
			// this activity.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			firstVisiblePosition = firstVisiblePosition != - 1 ? firstVisiblePosition : 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt(LISTINDEX, firstVisiblePosition);

					// Save the player state and track index
					if(playlist != null)
					{
						// Playback state and current index are stored under the same editor and
						// written in one commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Restore the list scroll position
	private void restoreListScroll()
	{
		// Restore the first visible item
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int firstVisiblePosition = prefs.getInt(LISTINDEX, 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	// Handles playlist manager broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the intent action
			String action = intent.getAction();
			// The match against the service is computed before playlist is replaced, so it
			// compares the service with the list shown until now. A service with no playlist also
			// counts as a match.
			if("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check whether the service plays this playlist or none
				boolean matchService = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Update with the latest shuffle and repeat mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist listValue = Radio244324_PlaylistManager.getLastPlaylist();
				if(listValue != null)
				{
					playlist = listValue;
					// A loaded playlist always gets repeat OFF and the current shuffle mode,
					// whatever was stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Radio244324.this, playlist);

					// Reload the list view
					refreshTrackList();
					savePlaylist();

					// Set the playlist
					if(matchService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Redraw the UI
					updatePlaybackUi();

					// Blink the current time if paused
					if(audioService != null && isPlayingThisPlaylist())
					{
						if(audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startTimeBlink(Radio244324.this);
						}
					}
				}
			}
			else if("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check whether the service plays this playlist or none
				boolean matchService = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Update with the latest shuffle and repeat mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				final Playlist listValue = Radio244324_PlaylistManager.getLastPlaylist();
				if(listValue != null)
				{
					playlist = listValue;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Radio244324.this, playlist);

					// Reload the list view
					refreshTrackList();

					// Set the playlist
					if(matchService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop the animation
				stopRefreshAnimation();
			}
			else if(!"com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.calteto.dangdut.indonesia.full.streaming.Radio244324.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Handle playlist status
				String value = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
				if(value != null)
				{
					PlaylistStatus playListStatus = PlaylistStatus.valueOf(value);
					switch(playListStatus)
					{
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

	// Ringtone set broadcast receiver; results need no handling here
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Hands the loaded playlist to the audio service, keeping the playing track selected
	private static void syncPlaylistWithService(Radio244324 activity, Playlist listValue)
	{
		if(activity.audioService != null && listValue != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// Index reconciling is skipped when the service already holds this activity's
				// playlist.
				if(! servicePlaylist.isEqualTo(activity.playlist))
				{
					// Leave the service alone if it plays another playlist
					if(! servicePlaylist.isSamePlaylist(listValue))
					{
						return;
					}

					// Check that the current track index is in the current playlist
					int i = servicePlaylist.getCurrentIndex();
					// If the service index is unset or points at another item, the playing item is
					// looked up in the new list, first by item and then by URI. If it is not
					// found, i stays -1 and the current index is left as it is.
					if(i == -1
						|| ! AudioItem.areSame(servicePlaylist.getItem(i), activity.audioService.getCurrentItem()))
					{
						AudioItem audioItem = activity.audioService.getCurrentItem();
						if(audioItem != null)
						{
							i = listValue.indexOf(audioItem);
							if(i == -1)
							{
								i = listValue.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							i = -1;
						}
					}

					// Make sure the track index is in range
					if(listValue.isValidIndex(i))
					{
						listValue.setCurrentIndex(i);
					}
				}

				// Match service playing state
				listValue.playbackState = activity.audioService.getState();
			}

			// Set the audio service playlist
			activity.audioService.setPlaylist(listValue);
			activity.audioService.playerType = 3;
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Menus are built only for a valid index. The ringtone entry also needs a device with
		// telephony.
		if(playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 with the track index as item id; onContextItemSelected reads both back.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

}
