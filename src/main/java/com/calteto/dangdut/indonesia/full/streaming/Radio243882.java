/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a separate playlist-manager service loads, expands and saves that playlist in the
 * background. onCreate either builds the playlist directly from resource arrays or asks the
 * manager for the saved JSON copy; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which is synced to the service and the list.
 * Row taps, context-menu entries, the options menu and the control buttons become Intents for
 * AudioService, the cache service or the ringtone service. onStart binds the service and registers
 * the receivers, and onStop undoes both, so service callbacks and broadcasts only reach this
 * screen between those two calls. Track info takes two dialogs: a progress dialog whose
 * preparation starts a background lookup, and an info dialog filled from the trackInfo fields that
 * the lookup's callback sets.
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
 * Implements the click listener for the playback buttons and the adapter's item-click and
 * context-menu callbacks, so every row and control routes its events back into this activity's
 * methods.
 */
public class Radio243882 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {

	// context menu groups
	private static final int MENU_SET_TRACK_AS_RINGTONE = 1;
	/**
	 * Each constant is used as a context-menu group id, while the item id of the same entry
	 * carries the playlist position; onContextItemSelected switches on the group to pick the
	 * action.
	 */
	private static final int MENU_SET_TRACK_AS_NOTIFICATION = 2;
	private static final int MENU_SET_TRACK_AS_ALARM = 3;
	private static final int MENU_SHARE_TRACK = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 cover cache and playback actions; onContextItemSelected handles them, but
	 * onCreateItemContextMenu in this class adds only the info, ringtone, notification, alarm and
	 * share entries.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_REMOVE_FROM_CACHE = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NOW = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_FILE = 19;

	// state
	private String statusText;
	/**
	 * These flags gate both the context-menu entries and their handlers; with ringtone,
	 * notification and alarm set to false here, those entries are not added to the menu and their
	 * handlers do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Set to true when the activity hands over a non-configuration instance and back to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle so the
	 * menu looks the same after a rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh-animation request made before the menu item existed, so
	 * onCreateOptionsMenu can start the animation once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; this
	 * controls saving in onStop and reloading in onRestart, and it is kept across rotation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList and onServiceConnected start track 0 once the service is available;
	 * both clear the flag after acting on it.
	 */
	private boolean pendingAutoPlay;

	// action bar menu
	private MenuItem refreshMenuItem;
	/**
	 * Static, so a single checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// shoutcast
	String trackInfoShoutcast;

	// permissions
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which track and which sound type are waiting on
	 * a permission answer; -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Captured once in onCreate from the default display; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	// data
	private Playlist playlist;

	/**
	 * Starts as STREAM and is replaced from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is null while unregistered; onStart creates and registers it only when
	 * null, and onStop unregisters and nulls it again, so repeated starts never register twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// autoplay track
	private int autoPlayTrack = -1;

	/**
	 * Setup order matters: the controls stub is inflated before the buttons are looked up, the
	 * RecyclerView is created before any playlist reaches refreshList, and saved state is restored
	 * before the playlist decision, because that decision reads showingTrackInfo and
	 * stateRestored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize local broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// set activity title
		this.setToolbarTitle(R.string.Radio243882_activity_title);

		// inflate music controls
		ViewStub musicControlsStub = (ViewStub) this
				.findViewById(R.id.music_controls);
		// setInflatedId(View.NO_ID) leaves the ids declared inside radio_controls untouched, so
		// the play, pause and stop lookups below can find the inflated buttons; if inflation
		// returns null, the stub is hidden.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already set, and is wired only if found, so a
		// layout without one of these buttons still works.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// set up track list
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// -1 marks "not resolved yet"; the id is fetched once and later used to name the app in
		// share text.
		if (this.appNameRes == -1) {
			this.appNameRes = ActivityIdProvider.getActivityId(this);
		}

		// restore state and set default values
		boolean stateRestored = false;
		// stateRestored becomes true only when a track-info lookup was in progress at save time;
		// in that case the saved playlist is requested with a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean(ShowingTrackInfoKey);
			this.lastBadHtml = savedInstanceState.getString(LastBad7Html);
			this.pendingTrackItem = savedInstanceState
					.getParcelable(GettingTrackInfoKey);
			this.trackInfoTitle = savedInstanceState
					.getString(TrackInfoTitleKey);
			this.trackInfoAlbum = savedInstanceState
					.getString(TrackInfoAlbumKey);
			this.trackInfoArtist = savedInstanceState
					.getString(TrackInfoArtistKey);
			this.trackInfoYear = savedInstanceState
					.getString(TrackInfoYearKey);
			this.trackInfoShoutcast = savedInstanceState
					.getString(TrackInfoShoutcastKey);
			this.trackInfoDescription = savedInstanceState
					.getString(TrackInfoDescriptionKey);
			this.trackInfoScrollY = savedInstanceState.getInt(
					TrackInfoScrollYKey, 0);
			if (this.pendingTrackItem != null) {
				stateRestored = true;
			}

			this.statusText = savedInstanceState.getString(StatusTextKey);
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState
					.getBoolean(StartProgressWhenActionReadyKey);
			this.needRefreshAction = savedInstanceState
					.getBoolean(NeedRefreshActionKey);
			this.playlistExpandable = savedInstanceState
					.getBoolean(PlaylistIsExpandableKey);
		}

		// handle extras passed in through intent
		Intent intent = this.getIntent();
		// Extras are read only on a fresh launch, not after a rotation, so a restored activity
		// does not replay the autoplay request; the missing extra defaults to -1, meaning no
		// track.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra(ExtraAutoPlayTrack, -1);
			intent.getBooleanExtra(ExtraAutoPlayFromNotification, false);
		}
		// Cleared so that neither refreshList nor onServiceConnected starts the first track unless
		// something later sets this flag.
		this.pendingAutoPlay = false;

		// load playlist
		if (!Radio243882_PlaylistManager.isLoading(this)) {
			// determine whether playlist is expandable
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio243882_track_types,
					R.array.Radio243882_track_files);
			// Expandable playlists are not built here; the saved JSON copy is requested from the
			// manager and arrives later through PlaylistManagerReceiver, so this.playlist stays
			// null until then.
			if (this.playlistExpandable) {
				// set action on activity bar
				this.needRefreshAction = true;

				// load saved playlist
				long maxAge = (this.showingTrackInfo || stateRestored) ? 0
						: DateUtils.DAY_IN_MILLIS; // 24 hours
				// The age limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, on a normal start, and
				// 0 when the info dialog is showing or a lookup was restored.
				this.loadPlaylist(maxAge);
			} else {
				// build playlist from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The builder takes four parallel resource arrays (files, titles, descriptions,
				// types) and produces the playlist right away, so the list can be filled before
				// any service is bound.
				builder.name = "Radio243882/radio_playlist_8";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Radio243882_track_files,
						R.array.Radio243882_track_titles,
						R.array.Radio243882_track_descriptions,
						R.array.Radio243882_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = this.getPlaybackMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The playlist id is the fully qualified activity class name; expandPlaylist uses
				// the same name, id and modes for the playlist it hands to the manager.
				trackBuilder.id = this.getClass().getName();
				this.playlist = trackBuilder.build();

				// load playlist into list view
				this.refreshList();
			}
		} else {
			// set state
			if (savedInstanceState == null) {
				// The manager is already busy, so no new load is started; on a fresh launch the
				// flags are derived again, and the result reaches this activity through the
				// receiver that onStart registers.
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio243882_track_types,
						R.array.Radio243882_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows the refresh progress while an expansion is running; if the menu is not created
			// yet, the request is deferred through startProgressWhenReady.
			if (Radio243882_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// hardware volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ad
		AdManager.loadAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));

		// get display rotation
		WindowManager windowMgr = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// The rotation is stored only when a default display is returned.
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// tint playback controls with the default color
		this.applyToolbarColor(-1);
	}

	/**
	 * Supplies the layout that the base class installs; onCreate's findViewById calls depend on
	 * audio_main containing the ids they look up.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Sends a LOAD request with the JSON file name and age limit to the manager service; the reply
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent load = new Intent(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.action.LOAD",
				null, this, Radio243882_PlaylistManager.class);
		load.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
				"Radio243882_playlist.json");
		load.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		this.startService(load);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
	 * the refresh animation started here is stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Radio243882_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio243882/radio_playlist_8";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();

		// The template playlist (name, modes, id, no tracks added here) is published through the
		// manager's static setter before startService, so it is in place when the service reads
		// the EXPAND intent.
		Radio243882_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio243882_track_files);
		expand.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio243882_track_titles);
		expand.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio243882_track_descriptions);
		expand.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio243882_track_types);
		expand.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
				"Radio243882_playlist.json");
		expand.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(expand);
		this.startRefreshAnimation();
	}

	/**
	 * Installs or updates the adapter, scrolls to the saved list position, then handles a pending
	 * autoplay; the autoplay part runs only when both a playlist and a bound service exist,
	 * otherwise the requests stay pending for onServiceConnected.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		// load playlist into list view
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					this.playlist, R.layout.audio_list_row_radio243882));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView
					.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListPosition();

		// A requested track starts only if the service is stopped, or paused on a different
		// playlist; a paused copy of this same playlist is left alone. Example: autoPlayTrack 2
		// with the service paused on this playlist plays nothing, yet autoPlayTrack is still reset
		// to -1.
		if (this.playlist != null) {
			if (this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					// play requested track
					boolean addToCurrentPlaylist = this.playlist
							.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
							|| (this.audioService.isPaused() && !addToCurrentPlaylist)) {
						this.playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				} else if (this.pendingAutoPlay) {
					// auto play first track
					boolean addToCurrentPlaylist = this.playlist
							.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
							|| (this.audioService.isPaused() && !addToCurrentPlaylist)) {
						this.playTrack(0);
					}
				} else {
					// Nothing is pending, so the method returns without touching pendingAutoPlay.
					return;
				}
				this.pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The track-info task is cancelled so its callback does not open dialogs on a destroyed
	 * activity; the service reference is dropped along with it.
	 */
	@Override
	public void onDestroy() {
		// cancel asynchronous task
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		// clear data
		this.pendingTrackItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * A vibrantColor of -1 means no swatch color, so the background keeps its current color; the
	 * text color is passed on as is, and applyToolbarColor treats -1 as a request for the theme's
	 * color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
		// tint background color
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		// tint playback controls
		this.applyToolbarColor(vibrantTextColor);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position, current track index and playback state before the activity may be
	 * stopped or destroyed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// save state
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Reads the player type, binds the service unless it is bound or a bind is in progress,
	 * registers the three local receivers, then refreshes the controls from whatever the service
	 * currently reports.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// get player type
		this.playerType = PodcastPreferences.getPlayerType(this);

		// start and bind to the media player service

		if (!this.serviceBound && !this.bindPending) {
			// Set before bindService so a second onStart or playTrack during the pending bind does
			// not issue another bind; onServiceConnected later sets serviceBound.
			this.bindPending = true;
			Intent intent = new Intent(
					"com.calteto.dangdut.indonesia.full.streaming.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// register broadcast receivers

		if (this.audioServiceReceiver == null) {
			// All five AudioService actions share one filter and one receiver;
			// AudioServiceReceiver tells them apart by action string.
			IntentFilter filter = new IntentFilter(
					"com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver,
						filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver,
						filter);
			}
		}

		// Runs before the service connection completes, so after a fresh bind it usually does
		// nothing; onServiceConnected calls it again.
		this.updatePlayerUi();
	}

	/**
	 * Updates the controls only when the service holds this activity's playlist. The title is
	 * restored only if trackTitleView was cleared, as onStop and playTrack do; a position of -1
	 * shows "0:00"; while playing, the progress updater is scheduled every 1000 ms.
	 */
	private void updatePlayerUi() {
		// update UI
		if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
			if (this.audioService.hasCurrentTrack()) {
				// restore track title
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				// restore progress
				int currentTime = this.audioService.getPosition();
				// getPosition returns -1 when there is no position, which is shown as the default
				// "0:00" instead of a formatted time.
				this.setCurrentTimeText((currentTime != -1) ? TimeFormatter
						.format(currentTime) : DefaultTimeString);
				if (this.audioService.isPlaying()
						&& this.currentTimeView != null) {
					// The updater is posted on the time view's queue and reschedules itself only
					// while the service keeps playing, so it stops on its own after pause or stop.
					this.currentTimeView.postDelayed(this.progressUpdater,
							ProgressUpdateInterval);
				}
			} else {
				this.setCurrentTimeText(DefaultTimeString);
			}

			// update playback controls
			this.updatePlayPause(this.audioService.isPlaying());
		}
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache task, unbinds the service, unregisters the receivers, drops the cached views and stops
	 * the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// save playlist on exit
		if (this.playlistExpandable
				&& !Radio243882_PlaylistManager.isSaving(this)) {
			// The playlist is handed to the manager and saved, so onRestart or the next launch can
			// load it with its current index.
			this.savePlaylist();
		}

		// stop cache service task
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// unbind the media player service

		if (this.serviceBound || this.bindPending) {
			// Unbinding also when a bind is still pending releases the connection even if
			// onServiceConnected never arrived.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}

		// unregister broadcast receivers

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(
					this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Clearing the title view makes updatePlayerUi fetch the now-playing text again on the
		// next start; the seek bar is looked up again when the next state broadcast needs it.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * The dialog scroll offset is captured only while the info dialog is open and its view exists;
	 * the remaining fields are always written, nulls included, and onCreate reads them back under
	 * the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save state
		if (this.pendingTrackItem != null) {
			outState.putParcelable(GettingTrackInfoKey, this.pendingTrackItem);
		}
		outState.putString(LastBad7Html, this.lastBadHtml);
		outState.putBoolean(ShowingTrackInfoKey, this.showingTrackInfo);
		// The scroll offset is read from the live ScrollView, so an open info dialog reopens at
		// the same place after rotation.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TrackInfoScrollYKey, this.trackInfoScrollY);
			}
		}
		outState.putString(TrackInfoTitleKey, this.trackInfoTitle);
		outState.putString(TrackInfoAlbumKey, this.trackInfoAlbum);
		outState.putString(TrackInfoArtistKey, this.trackInfoArtist);
		outState.putString(TrackInfoYearKey, this.trackInfoYear);
		outState.putString(TrackInfoShoutcastKey, this.trackInfoShoutcast);
		outState.putString(TrackInfoDescriptionKey, this.trackInfoDescription);
		outState.putBoolean(StartProgressWhenActionReadyKey,
				this.startProgressWhenReady);
		outState.putBoolean(NeedRefreshActionKey, this.needRefreshAction);
		outState.putBoolean(PlaylistIsExpandableKey, this.playlistExpandable);
		outState.putString(StatusTextKey, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return from the background, the playlist is reloaded according to the status the manager
	 * stored: EXPANDED expands it again, SAVED loads the file with a one-day age limit, and any
	 * other status leaves the current playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// check if playlist needs to be expanded or reloaded
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Radio243882_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long ageLimit = DateUtils.DAY_IN_MILLIS; // 24 hours
				this.loadPlaylist(ageLimit);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Marks that a configuration change is handing over an instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// set state
		this.retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Radio243882.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = this.getString(R.string.Radio243882_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = ACTIVITY_TYPE;
		return type;
	}

	/**
	 * Maps the request code back to a sound type and uses the track index stored by setTrackAs. An
	 * empty result array means the request was cancelled and nothing is set; codes this class does
	 * not know go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case WriteFilePermissionForRingtone:
			// if request is cancelled, the result arrays are empty
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// permission granted so set ringtone
				setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case WriteFilePermissionForNotification:
			// if request is cancelled, the result arrays are empty
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// permission granted so set notification sound
				setRingtone(this.pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case WriteFilePermissionForAlarm:
			// if request is cancelled, the result arrays are empty
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// permission granted so set alarm sound
				setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// reset state
		this.pendingRequestCode = -1;
		// The pending pair is cleared after every result, also for codes handled by the base
		// class, so a stale index cannot be used later.
		this.pendingTrackIndex = -1;
	}

	/**
	 * Called when the user comes back from the system write-settings screen; the permission is
	 * checked again instead of trusting the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WriteSettingsRequestCode) {
			boolean hasPermission = this.canWriteSettings();
			if (hasPermission) {
				// set ringtone
				if ((this.pendingRequestCode != -1)
						&& (this.pendingTrackIndex != -1)) {
					// Resumes the request that was interrupted; setTrackAs may now ask for storage
					// permission, so the flow can go through onRequestPermissionsResult next.
					this.setTrackAs(this.pendingRequestCode,
							this.pendingTrackIndex);
				}
			} else {
				// reset state
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the menu, then adjusts two items: share is forced to always show with the share
	 * icon, or removed; refresh is kept only when needRefreshAction is set, and its reference is
	 * stored for the refresh animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// initialize options menu
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// show share action
		if (this.shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem
						.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Storing refreshMenuItem is what lets startRefreshAnimation expand it; a start request
		// that came before the menu existed is replayed here.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For the info dialog, fills each section and hides headings whose value is empty. For the
	 * progress dialog, starts the background lookup for pendingTrackItem; its callback later
	 * closes this dialog and opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DialogTrackInfo: {
			// Without a visible request or an inflated view there is nothing to fill, so the
			// dialog keeps its previous content.
			if (!this.showingTrackInfo || (this.trackInfoView == null)) {
				return;
			}

			// title
			TextView title = (TextView) this.trackInfoView
					.findViewById(R.id.title_text);
			if (title != null) {
				// A missing or empty title shows the track_has_no_title string instead of a blank
				// line.
				title.setText((this.trackInfoTitle != null)
						&& (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle
						: this.getString(R.string.track_has_no_title));
			}

			// artist
			View artistHeading = this.trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView
					.findViewById(R.id.artist_line);
			TextView artist = (TextView) this.trackInfoView
					.findViewById(R.id.artist_text);
			// Heading, divider line and text of a section are shown or hidden together; the album,
			// year, shoutcast and description sections below follow the same rule.
			if ((this.trackInfoArtist != null)
					&& (this.trackInfoArtist.length() > 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(this.trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}

			// album
			View albumHeading = this.trackInfoView
					.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) this.trackInfoView
					.findViewById(R.id.album_text);
			if ((this.trackInfoAlbum != null)
					&& (this.trackInfoAlbum.length() > 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(this.trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}

			// year
			View yearHeading = this.trackInfoView
					.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) this.trackInfoView
					.findViewById(R.id.year_text);
			if ((this.trackInfoYear != null)
					&& (this.trackInfoYear.length() > 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(this.trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}

			// shoutcast info
			View shoutcastHeading = this.trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView
					.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) this.trackInfoView
					.findViewById(R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null)
					&& (this.trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null) {
					shoutcast.setText(this.trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}

			// description
			View descriptionHeading = this.trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView
					.findViewById(R.id.description_line);
			TextView description = (TextView) this.trackInfoView
					.findViewById(R.id.description_text);
			if ((this.trackInfoDescription != null)
					&& (this.trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(this.trackInfoDescription);
					description.setVisibility(View.VISIBLE);

					// restore scroll position
					final ScrollView scrollView = (ScrollView) this.trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the current prepare call, when the
						// newly set description text has a chance to be laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0,
										Radio243882.this.trackInfoScrollY);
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
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
			break;
		}
		case DialogGettingTrackInfo: {
			// With no item to look up, the progress dialog is removed through a post instead of
			// directly, so the removal happens after this prepare call returns.
			if (this.pendingTrackItem == null) {
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Radio243882.this.removeDialog(DialogGettingTrackInfo);
						}
					});
				}
				return;
			}
			// Live streams get a server status query, but only when the stream's uri differs from
			// lastBadHtml; otherwise the dialog opens at once with an empty status.
			if (this.pendingTrackItem.type.isLiveStream()) {
				// live stream
				if (this.isNewHtml(this.pendingTrackItem.uri)) {
					// get stream status
					final AudioItem trackItem = this.pendingTrackItem;
					// The item is captured in a final local so the callback keeps using the same
					// item even if pendingTrackItem changes later.
					this.pendingTrackItem = trackItem;
					TrackInfoTask.Callback statusHandler = new TrackInfoTask.Callback() {
						@Override
						public void onStreamStatus(StreamStatus status) {
							// show result
							Radio243882.this.showTrackInfo(trackItem, status);
						}
					};
					// Kept in trackInfoTask so the progress dialog's cancel listener and onDestroy
					// can cancel it; showTrackInfo clears the field when the status arrives.
					LiveStreamInfoTask statusTask = new LiveStreamInfoTask(
							statusHandler);
					this.trackInfoTask = statusTask;
					String url = trackItem.uri;
					statusTask.execute(new String[] { url });
				} else {
					this.showTrackInfo(this.pendingTrackItem, StreamStatus.empty());
				}
			} else {
				// get track metadata
				final AudioItem trackItem = this.pendingTrackItem;
				this.pendingTrackItem = trackItem;
				// For files, the callback closes the progress dialog, takes the metadata title or
				// falls back to the playlist title, clears the shoutcast section and opens the
				// info dialog at scroll 0.
				TrackInfoTask.Callback trackInfoHandler = new TrackInfoTask.Callback() {
					@Override
					public void onTrackInfo(String title, String artist,
							String album, String year) {
						// show track metadata
						Radio243882.this.trackInfoTask = null;
						Radio243882.this.pendingTrackItem = null;
						Radio243882.this.removeDialog(DialogGettingTrackInfo);
						Radio243882.this.trackInfoTitle = ((title != null) && (title
								.length() > 0)) ? title : trackItem.title;
						Radio243882.this.trackInfoAlbum = album;
						Radio243882.this.trackInfoArtist = artist;
						Radio243882.this.trackInfoYear = year;
						Radio243882.this.trackInfoShoutcast = "";
						Radio243882.this.trackInfoDescription = trackItem.description;
						Radio243882.this.trackInfoScrollY = 0;
						Radio243882.this.showingTrackInfo = true;
						Radio243882.this.showDialog(DialogTrackInfo);
					}
				};
				// Asset tracks are read through an AssetFileDescriptor whose path is prefixed by
				// the playlist folder. Example: folder "radio" and uri "a.mp3" give "radio/a.mp3";
				// a null or empty folder gives "a.mp3".
				if (trackItem.isAsset()) {
					AssetInfoTask metadataTask = new AssetInfoTask(
							trackInfoHandler);
					this.trackInfoTask = metadataTask;
					try {
						String filePath = trackItem.uri;
						String prefix = this.playlist.folder;
						String assetPath = ((prefix != null) && !""
								.equals(prefix)) ? prefix + "/" + filePath
								: filePath;
						metadataTask.execute(new AssetFileDescriptor[] { this
								.getAssets().openFd(assetPath) });
					} catch (IOException e) {
						e.printStackTrace();
						// If the asset cannot be opened, the request is dropped and the progress
						// dialog removed through a post, so no info dialog appears.
						this.trackInfoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									Radio243882.this
											.removeDialog(DialogGettingTrackInfo);
								}
							});
						}
					}
				} else {
					// Non-asset tracks pass their uri to StreamInfoTask, which reports through the
					// same metadata callback.
					StreamInfoTask urlTask = new StreamInfoTask(trackInfoHandler);
					this.trackInfoTask = urlTask;
					urlTask.execute(new String[] { trackItem.uri });
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Creates the two dialogs. The info dialog's view is kept in trackInfoView, so onPrepareDialog
	 * and onSaveInstanceState can reach its fields; OK or cancel clears showingTrackInfo, so a
	 * later rotation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DialogTrackInfo: {
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Radio243882.this.showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							Radio243882.this.showingTrackInfo = false;
						}
					}).create();
		}
		// An indeterminate progress dialog; cancelling it stops the lookup, so the info dialog is
		// not opened later.
		case DialogGettingTrackInfo: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this
					.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// cancel async task
							if (Radio243882.this.trackInfoTask != null) {
								// The cleanup runs only while a task is recorded; once the
								// callback has cleared trackInfoTask, cancelling does nothing
								// more.
								Radio243882.this.trackInfoTask.cancel(true);
								Radio243882.this.trackInfoTask = null;
								Radio243882.this.pendingTrackItem = null;
								Radio243882.this
										.removeDialog(DialogGettingTrackInfo);
							}
						}
					});
			return progressDialog;
		}
		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Cases that return true have finished their work; cases that break may have built an Intent,
	 * which the shared step at the end starts as a service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// handle context menu item click
		int position = item.getItemId();
		// The item id carries the playlist position set in onCreateItemContextMenu, and the group
		// id selects the action. -1 marks an item this screen did not add.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
		// Ringtone, notification and alarm first need the system write-settings permission;
		// without it, requestWriteSettings stores the request and onActivityResult resumes it.
		case MENU_SET_TRACK_AS_RINGTONE:
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					this.setTrackAs(WriteFilePermissionForRingtone, position);
				} else {
					this.requestWriteSettings(WriteFilePermissionForRingtone,
							position);
				}
			}
			return true;
		case MENU_SET_TRACK_AS_NOTIFICATION:
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.setTrackAs(WriteFilePermissionForNotification,
							position);
				} else {
					this.requestWriteSettings(
							WriteFilePermissionForNotification, position);
				}
			}
			return true;
		case MENU_SET_TRACK_AS_ALARM:
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.setTrackAs(WriteFilePermissionForAlarm, position);
				} else {
					this.requestWriteSettings(WriteFilePermissionForAlarm,
							position);
				}
			}
			return true;
		// Builds a plain-text send intent from the row's formatted title; if that text is empty,
		// the app name is shared instead.
		case MENU_SHARE_TRACK:
			if (this.shareEnabled) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						String shareText = this.formatTrackTitle(audioItem);
						if (shareText.length() == 0) {
							shareText = this.getString(
									R.string.listening_to,
									ActivityIdProvider.getAppName(this,
											this.appNameRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
				}
			}
			return true;
		// Stores the row item and opens the progress dialog; onPrepareDialog picks up
		// pendingTrackItem and starts the lookup.
		case MENU_TRACK_INFO:
			if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(position);
				if (trackItem != null) {
					this.pendingTrackItem = trackItem;
					this.showDialog(DialogGettingTrackInfo);
				}
			}
			return true;
		// Downloads a non-live cacheable track and plays it once cached: a PendingIntent for the
		// AudioService PLAY action, carrying index, playlist id, manager prefix and title, is
		// given to the cache service to fire after the download finishes.
		case MENU_DOWNLOAD_AND_PLAY:
			if (this.playlist != null) {
				AudioItem cacheItem = this.playlist.getItem(position);
				if ((cacheItem != null) && cacheItem.isCacheable()
						&& !cacheItem.type.isLiveStream()) {
					// Each PendingIntent gets its own code from RequestCodes.next(), so one built
					// for a different track or an earlier tap is not reused in place of this one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = this.playlist;
					String title = cacheItem.title;
					Intent play = new Intent(
							"com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY",
							null, this, AudioService.class);
					play.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX",
							position);
					play.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE",
							3);
					if (currentPlaylist != null) {
						play.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					play.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX",
							Radio243882_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						play.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE",
								title);
					}

					// reload playlist when playback starts
					Intent loadIntent = Radio243882_PlaylistManager
							.createLoadIntent(this, "Radio243882_playlist.json");
					// A second PendingIntent, targeting the manager's LOAD action for the saved
					// JSON, travels with the play request so the playlist can be reloaded when
					// playback starts.
					play.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									loadIntent, 0));
					PendingIntent playPending = PendingIntent.getService(this,
							requestCode, play, 0);
					if (playPending != null) {
						// Uses the bound cache service directly when available; otherwise a
						// DOWNLOAD intent carrying the uri, the autoplay flag and the play
						// PendingIntent starts AudioCacheService.
						if (this.cacheService != null) {
							this.cacheService.startDownload(cacheItem.uri,
									false, true, playPending);
						} else {
							// cache audio file
							Intent download = new Intent(
									"com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI",
									cacheItem.uri);
							download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY",
									true);
							download.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT",
									playPending);
							this.startService(download);
						}
						Radio243882.getEventName();
						this.getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		case MENU_DOWNLOAD:
			if (this.playlist != null) {
				AudioItem cacheItem = this.playlist.getItem(position);
				if ((cacheItem != null) && cacheItem.isCacheable()
						&& !cacheItem.type.isLiveStream()) {
					// Without a bound cache service, the DOWNLOAD intent is only built here and
					// started after the switch; with one, the download is requested directly.
					if (this.cacheService == null) {
						// cache audio file
						intent = new Intent(
								"com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI",
								cacheItem.uri);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY",
								false);
					} else {
						this.cacheService.download(cacheItem.uri);
					}
				}
			}
			break;
		case MENU_REMOVE_FROM_CACHE:
			// Removing from the cache needs the bound service; without it the choice does nothing.
			if ((this.playlist != null) && (this.cacheService != null)) {
				AudioItem cacheItem = this.playlist.getItem(position);
				if (cacheItem != null) {
					this.cacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;
		case MENU_PLAY:
		case MENU_PLAY_NOW:
			this.playTrack(position);
			Radio243882.getEventName();
			this.getActivityTitleForAnalytics();
			return true;
		case MENU_PAUSE:
			// Pause and stop only act when the service holds this playlist and the chosen row is
			// its current index; for any other row no intent is built.
			if ((this.audioService != null) && (this.playlist != null)
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				intent = new Intent(this.audioService.getPauseAction(), null,
						this, this.audioService.getClass());
			}
			break;
		case MENU_STOP:
			if ((this.audioService != null) && (this.playlist != null)
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
			}
			break;
		// Resets the saved progress of a track to 0. If the track is the one the service is on,
		// playback is stopped first; the list is redrawn only when something was changed.
		case MENU_RESTART:
			if ((this.audioService != null) && (this.playlist != null)) {
				boolean changed = false;
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.stopPlayback();
					if (this.cacheService != null) {
						this.cacheService.setProgress(
								this.playlist.getItemKey(position), 0);
					}
					changed = true;
				} else if (this.cacheService != null) {
					this.cacheService.setProgress(
							this.playlist.getItemKey(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter listAdapter = this.recyclerView
							.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file, through a DELETE intent started after the switch when the cache
		// service is not bound.
		case MENU_DELETE_FILE:
			if (this.playlist != null) {
				AudioItem cacheItem = this.playlist.getItem(position);
				if (cacheItem != null) {
					if (this.cacheService == null) {
						intent = new Intent(
								"com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI",
								cacheItem.uri);
					} else {
						this.cacheService.deleteCachedFile(cacheItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Starts the Intent that a breaking case left behind; cases that built nothing leave it
		// null.
		if (intent != null) {
			this.startService(intent);
		}
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" from the fields that are present, adds the uri for
	 * remote items, and wraps the result in the listening_to string. Example: title "Song", album
	 * "A", no artist, year "1999" gives "Song (A, 1999)"; an item with no title falls back to its
	 * uri.
	 */
	private String formatTrackTitle(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String itemAlbum = audioItem.album;
				String itemArtist = audioItem.artist;
				String itemYear = audioItem.year;
				boolean hasAlbum = (itemAlbum != null)
						&& (itemAlbum.length() > 0);
				boolean hasArtist = (itemArtist != null)
						&& (itemArtist.length() > 0);
				boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty; otherwise the bare title is used.
				if (hasAlbum || hasArtist || hasYear) {
					title = itemTitle + " (";
					if (hasAlbum) {
						title += itemAlbum;
						if (hasArtist) {
							title += ", " + itemArtist;
						}
						if (hasYear) {
							title += ", " + itemYear;
						}
					} else if (hasArtist) {
						title += itemArtist;
						if (hasYear) {
							title += ", " + itemYear;
						}
					} else if (hasYear) {
						title += itemYear;
					}
					title += ")";
				} else {
					title = itemTitle;
				}
				// Remote items also get their uri after a space, so shared text carries the stream
				// address.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				// no track title
				String track = audioItem.uri;
				if ((track != null) && (track.length() > 0)) {
					title = audioItem.uri;
				}
			}
		}

		// return formatted title
		title = this.getString(R.string.listening_to, title);
		// Even a null item or one with no title and no uri comes back as the listening_to string
		// with an empty argument, not as an empty string.
		return title;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		// handle item click
		this.playTrack(position);

		Radio243882.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Adds entries whose item id is the row position and whose group id is the action; nothing is
	 * added for positions outside the playlist, and the ringtone entry also requires a device with
	 * a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((this.playlist == null) || !this.playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.ringtoneEnabled && this.isCellularPhone()) {
			menu.add(MENU_SET_TRACK_AS_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled) {
			menu.add(MENU_SET_TRACK_AS_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmEnabled) {
			menu.add(MENU_SET_TRACK_AS_ALARM, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareEnabled) {
			menu.add(MENU_SHARE_TRACK, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * handled starts true, and only the fully handled cases keep it; shuffle items, repeat items
	 * without a playlist, and unknown ids set it to false so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// dispatch command
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			// Prefers the service's now-playing text, skipping the no_track placeholder, and adds
			// the uri of a remote current item; without a service track, the playlist's current
			// item is formatted; if all of that is empty, the app name is shared.
			String trackTitle = "";

			// get audio service media info
			if ((this.audioService != null)
					&& this.audioService.hasCurrentTrack()) {
				String trackTitle2 = this.audioService.getNowPlayingText();
				if ((trackTitle2 != null) && (trackTitle2.length() > 0)
						&& !trackTitle2.equals(this
								.getString(R.string.no_track))) {
					trackTitle = this.getString(R.string.listening_to,
							trackTitle2);
				}
				AudioItem item2 = this.audioService.getCurrentItem();
				if ((item2 != null) && item2.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item2.uri;
				}
			} else if ((this.playlist != null)
					&& (this.playlist.getCurrentIndex() != -1)) {
				AudioItem item3 = this.playlist.getCurrentItem();
				trackTitle = this.formatTrackTitle(item3);
			}

			// prepare share intent
			if (trackTitle.length() == 0) {
				trackTitle = this.getString(R.string.listening_to,
						ActivityIdProvider.getAppName(this, this.appNameRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			this.startActivity(intent);
			break;
		// Shuffle changes are applied and saved, yet reported as not handled, so the base class's
		// menu handling still runs for them.
		case R.id.shuffle_mode_off:
			// set playback mode
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			// set playback mode
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		// Repeat changes are applied only when a playlist exists; without one the item falls
		// through to the base class.
		case R.id.repeat_mode_off:
			// turn off repeat
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			// repeat all
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			// repeat single item
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}

			handled = false;
			break;
		// The scroll position is saved before expanding, so refreshList can scroll back to it when
		// the expanded playlist arrives.
		case R.id.refresh:
			// update playlist
			this.saveListPosition();
			this.expandPlaylist();

			Radio243882.getEventName();
			this.getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			// stop playback
			if (this.audioService != null) {
				Intent stop = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(stop);
			}
			break;
		default:
			// not handled
			handled = false;
			break;
		}
		// Unhandled items go to the base class, whose answer becomes the result.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the control buttons. Play hands this playlist to the service and plays its current
	 * index, or index 0 when there is no playlist; prev and next go to the service when it holds
	 * this playlist, and otherwise only move the local playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// handle click
		int id = v.getId();
		if (id == R.id.play) {
			// start/resume playback
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);

				// set player type
				this.audioService.playerType = 3;

				// send intent
				Intent play = new Intent(this.audioService.getPlayAction(),
						null, this, this.audioService.getClass());
				// The index sent is the playlist's current index, or 0 when there is no playlist.
				play.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX",
						(this.playlist != null) ? this.playlist.getCurrentIndex()
								: 0);
				play.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE",
						3);
				this.startService(play);

				Radio243882.getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// pause
			if (this.audioService != null) {
				Intent pause = new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
				this.startService(pause);
			}
		} else if (id == R.id.stop) {
			// stop playback
			if (this.audioService != null) {
				Intent stop = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(stop);
			}
		} else if (id == R.id.prev) {
			// When the service is not on this playlist, previous and next only move the
			// highlighted row; nothing starts playing.
			if (this.isPlayingCurrentPlaylist()) {
				// send intent
				Intent prev = new Intent(this.audioService.getPreviousAction(),
						null, this, this.audioService.getClass());
				this.startService(prev);
			} else if (this.playlist != null) {
				// move to previous item and update adapter
				this.playlist.previous();
				RecyclerView.Adapter listAdapter = this.recyclerView
						.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				// send intent
				Intent next = new Intent(this.audioService.getNextAction(),
						null, this, this.audioService.getClass());
				this.startService(next);
			} else if (this.playlist != null) {
				// move to next item and update adapter
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter listAdapter = this.recyclerView
						.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// toggle shuffle mode
			if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL; only SEQUENTIAL
				// turns shuffle on, and the toast text confirms the new state.
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this
						.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this
						.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// toggle repeat mode
			Playlist.RepeatMode repeatMode = ((this.playlist != null) && (this.playlist.repeatMode != null)) ? this.playlist.repeatMode
					: Playlist.RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// a null mode counts as OFF.
			switch (repeatMode) {
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF,
						this.getString(R.string.repeat_is_off));
				break;
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						this.getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * True when both a service and a playlist exist and the service's playlist is the same
	 * playlist, whether or not anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((this.audioService != null) && (this.playlist != null)) ? this.playlist
				.isSamePlaylist(this.audioService.getPlaylist())
				: false;
	}

	/**
	 * Writes the mode into both this playlist and the service's playlist (they may be the same
	 * object) and stores the enum name under MODE_SETTING, which getPlaybackMode reads back on the
	 * next build or load.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playbackMode,
			String message) {
		// set playback mode in playlist
		if (this.playlist != null) {
			this.playlist.shuffleMode = playbackMode;
		}
		Playlist audioServicePlaylist = (this.audioService != null) ? this.audioService
				.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = playbackMode;
		}

		// update playback mode settings
		SharedPreferences settings = this.getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(MODE_SETTING, playbackMode.name());
				editor.commit();
			}
		}

		// show message
		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	/**
	 * The repeat mode goes to the service through its setter and to the local playlist directly,
	 * and is stored under REPEAT_SETTING; a playlist delivered by the manager is still reset to
	 * OFF by PlaylistManagerReceiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		// set repeat mode
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		// update repeat mode settings
		SharedPreferences settings = this.getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_SETTING, repeatMode.name());
				editor.commit();
			}
		}

		// show message
		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the title survives in the saved
	 * bundle and is restored in onCreate.
	 */
	private void setTrackTitle(String title) {
		// update title text
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		// update time text
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Without a menu item yet, the request is stored in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred start request, so a menu created later does not begin animating.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Marks the row as current, then sends PLAY with the index only if the adapter returns an item
	 * and a service exists; with no service bound, only the highlighted row changes.
	 */
	private void playTrack(int position) {
		// set index of current playlist item
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		// play selected item
		PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		AudioItem item = (listAdapter != null) ? listAdapter
				.getItem(position) : null;
		if ((item != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent select = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			select.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX",
					position);
			this.startService(select);
			// Clearing the view makes updatePlayerUi reload the title for the newly chosen track.
			this.trackTitleView = null;

			// bind to the media player service
			if (!this.serviceBound) {
				// If the service is not bound, it is bound with the same PLAY intent, and
				// onServiceConnected updates the controls; otherwise the controls are updated
				// right away.
				this.bindPending = true;
				this.bindService(select, this.audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				// update track info
				this.updatePlayerUi();
			}
		}
	}

	/**
	 * Stores the pending request, then checks external-storage write permission: without it,
	 * either a rationale dialog or the system prompt is shown, and onRequestPermissionsResult
	 * finishes the job under the same request code; with it, the sound is set right away.
	 */
	private void setTrackAs(int requestCode, int position) {
		// check permission to write settings and file
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;
		int permission = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK button asks for permission with the stored request code;
			// its negative button or cancelling it clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// request file permission
									ActivityCompat.requestPermissions(
											Radio243882.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											Radio243882.this.pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// reset state
									Radio243882.this.pendingRequestCode = -1;
									Radio243882.this.pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								// reset state
								Radio243882.this.pendingRequestCode = -1;
								Radio243882.this.pendingTrackIndex = -1;
							}
						});
				return;
			}

			// request file permission
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					requestCode);
			// The result of the system prompt arrives in onRequestPermissionsResult, which sets
			// the sound and clears the pending pair.
			return;
		}

		// set playlist item as ringtone/notification/alarm
		switch (requestCode) {
		// Each request code maps to one RingtoneManager type; any other code sets nothing but
		// still clears the pending pair.
		case WriteFilePermissionForRingtone:
			this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case WriteFilePermissionForNotification:
			this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case WriteFilePermissionForAlarm:
			this.setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// reset state
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and that a ringtone is only set on a phone;
	 * each failure shows its own toast.
	 */
	private void setRingtone(int position, int type) {
		// make sure external storage is mounted
		if (isStorageMounted()) {
			// check selection
			final Playlist selectionPlaylist = this.playlist;
			if (selectionPlaylist != null) {
				// get selected position in playlist
				int playlistPosition = position;

				// verify selected position
				final AudioItem selectedItem = selectionPlaylist
						.isValidIndex(playlistPosition) ? selectionPlaylist
						.getItem(playlistPosition) : null;
				if (selectedItem != null) {
					// check stream
					if (selectedItem.type.isLiveStream()) {
						// Live streams have no file to copy, so the toast names the requested
						// sound type and stops.
						Toast.makeText(
								this,
								this.getString(
										R.string.unable_to_set_live_stream,
										this.getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// check cellular phone for ringtone
					if (!this.isCellularPhone()
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						// The ringtone type is refused on devices without a phone radio;
						// notification and alarm sounds are still allowed there.
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// start service to set ringtone asynchronously
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					// The work runs in SetRingtoneService, which receives the item, the playlist
					// folder used to locate asset files, and the ringtone type.
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE",
							type);
					this.startService(intent);
				} else {
					// selected item not found
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// no playlist for selection
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// external storage is not mounted - show toast
			String message = this.getString(
					R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Publishes the current playlist through the manager's static setter before starting the SAVE
	 * action, so the service saves this exact object to the JSON file.
	 */
	private void savePlaylist() {
		Intent save = new Intent(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.action.SAVE",
				null, this, Radio243882_PlaylistManager.class);
		save.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
				"Radio243882_playlist.json");
		Radio243882_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(save);
	}

	// hands the service's playlist state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service has no playlist, the
		// new one is handed over without carrying any state.
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The current track is carried over only when the service's playlist differs from
				// this.playlist but is the same playlist as the new one; otherwise the new
				// playlist keeps its own index.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's index does not point at the item it is actually playing,
					// the item is searched for in the new playlist, first as an object and then by
					// uri. Example: the playing item sits at index 6 of the new list, so the new
					// current index becomes 6.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(
									servicePlaylist.getItem(index),
									this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService
								.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or outside the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the list can show the playing or paused row
				// correctly.
				newPlaylist.playbackState = this.audioService.getState();
			}
			// The service is switched to the new playlist in every case where a service and a new
			// playlist exist.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Clears the request right away, then does the dialog work through the activity's handler, so
	 * it runs on the main thread no matter which thread reports the status.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus status) {
		// hide pending dialog
		this.trackInfoTask = null;
		this.pendingTrackItem = null;

		// show dialog with track info
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// hide active dialog
					Radio243882.this.removeDialog(DialogGettingTrackInfo);

					// set title and shoutcast text view
					String shoutcast = "";
					// A real status adds the current song under the station title, separated by a
					// blank line, and fills the shoutcast section with online state, current and
					// unique listeners, peak, maximum and bitrate, one per line.
					if ((status != null) && (status != StreamStatus.empty())) {
						String newline = System.getProperty("line.separator");
						Radio243882.this.trackInfoTitle = (status.getSongTitle()
								.length() > 0) ? item.title + newline + newline
								+ status.getSongTitle() : item.title;
						shoutcast = Radio243882.this
								.getString(status.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ newline
								+ (Radio243882.this
										.getString(R.string.metadata_current_listeners,
												status.currentListeners,
												status.uniqueListeners))
								+ newline
								+ (Radio243882.this.getString(
										R.string.metadata_peak_listeners,
										status.peakListeners))
								+ newline
								+ (Radio243882.this.getString(
										R.string.metadata_max_listeners,
										status.maxListeners))
								+ newline
								+ (Radio243882.this.getString(
										R.string.metadata_bitrate,
										status.bitrate));
					} else {
						Radio243882.this.trackInfoTitle = item.title;
					}
					// Artist, album and year are blanked because stream status has none of them,
					// so those sections are hidden.
					Radio243882.this.trackInfoShoutcast = shoutcast;
					Radio243882.this.trackInfoArtist = "";
					Radio243882.this.trackInfoAlbum = "";
					Radio243882.this.trackInfoYear = "";
					Radio243882.this.trackInfoDescription = item.description;
					Radio243882.this.trackInfoScrollY = 0;
					Radio243882.this.showingTrackInfo = true;
					Radio243882.this.showDialog(DialogTrackInfo);
					Radio243882.this.isNewHtml(item.uri);
				}
			});
		}
	}

	private SharedPreferences getSettings() {
		// This shared PREFERENCES file holds playback modes. List position lives separately, in
		// getPreferences.
		return this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
	}

	/**
	 * Prefers the mode stored under MODE_SETTING; without one, uses the playlist's mode, then the
	 * service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		SharedPreferences settings = this.getSettings();
		String savedMode = (settings != null) ? settings.getString(
				MODE_SETTING, null) : null;
		Playlist.ShuffleMode playbackMode = (savedMode != null) ? Playlist.ShuffleMode
				.valueOf(savedMode) : null;
		if (playbackMode == null) {
			if (this.playlist != null) {
				playbackMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				playbackMode = this.audioService.getShuffleMode();
			} else {
				playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackMode;
	}

	/**
	 * Stores the first completely visible row (0 when there is none, for example an empty list)
	 * and, when a playlist exists, its playback state and current index, all in this activity's
	 * own preferences.
	 */
	private void saveListPosition() {
		// get first visible list position
		if (this.layoutManager != null) {
			int firstVisibleIndex = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION becomes 0, so restoreListPosition gets a valid row number.
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}

			// update settings
			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(ListIndexSetting, firstVisibleIndex);
					// playbackState.name() assumes the playlist always has a state; the current
					// index may be -1 when no track is selected.
					if (this.playlist != null) {
						editor.putString(PlayerStateSetting,
								this.playlist.playbackState.name());
						editor.putInt(CurrentTrackSetting,
								this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or to 0 when nothing was saved; refreshList calls this after
	 * every adapter change.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int position = settings.getInt(ListIndexSetting, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * A missing TelephonyManager also counts as a phone; only PHONE_TYPE_NONE is treated as a
	 * device without a phone radio.
	 */
	private boolean isCellularPhone() {
		TelephonyManager manager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null)
				|| (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True only when external storage is mounted read-write; a read-only mount counts as not
	 * mounted.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Before Android 6.0 the permission is granted at install time, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri is never queried.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(this.lastBadHtml);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers a back press or a touch outside.
	 */
	private void showPermissionDialog(String explanation,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create()
				.show();
	}

	/**
	 * Stores the request, then on OK opens the system screen for this package; returning from it
	 * calls onActivityResult with WriteSettingsRequestCode, where the request is resumed if the
	 * permission was granted.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		// save state
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = position;

		// show permission dialog
		this.showPermissionDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// request permission
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:"
									+ "com.calteto.dangdut.indonesia.full.streaming"));
							Radio243882.this.startActivityForResult(intent,
									WriteSettingsRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// reset state
							Radio243882.this.pendingRequestCode = -1;
							Radio243882.this.pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// reset state
						Radio243882.this.pendingRequestCode = -1;
						Radio243882.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Returns the display name used in toasts; any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A single Toast is created once and reused, with its text replaced, so repeated shuffle or
	 * repeat toggles update one message; empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means "use the toolbar theme's text color"; any other value is used as is. The secondary
	 * color is derived from the primary one through the theme. The play, pause and stop icons are
	 * tinted with SRC_IN, and the title and time text take the primary color.
	 */
	private void applyToolbarColor(int vibrantTextColor) {
		// determine primary color
		if (vibrantTextColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			// If the theme attribute is missing (id 0), the primary color keeps its previous
			// value.
			if (toolbarThemeId != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.primaryColor = vibrantTextColor;
		}
		this.secondaryColor = this.primaryColor;
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId),
					this.primaryColor);
		}

		// apply primary color
		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}
		ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when the caller asks to hide play and the
	 * service holds this playlist, play in every other case.
	 */
	private void updatePlayPause(boolean hidePlay) {
		boolean isPlaying = hidePlay && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reconciles the cache service's records with this playlist in the background: stale cached or
	 * downloaded entries are fixed by checking whether their files exist, queued items are
	 * downloaded when auto-download is on, and playing marks are set or cleared based on the
	 * service's current item. The activity field must be set before execution; onPostExecute
	 * redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio243882 activity;

		@Override
		protected final Object doInBackground(Object[] arg) {
			boolean somethingChanged = false;

			// check playlist and service
			if ((this.activity.playlist != null)
					&& (this.activity.cacheService != null)) {
				// When caching is disabled, fileExists below is always false, so every cached
				// entry is marked incomplete and every DOWNLOADED entry goes back to NONE.
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean downloadEnabled = CachePolicy.isAutoDownloadEnabled();

				if (this.activity.audioService != null) {
					// get current audio item
					boolean isCurrent = this.activity.playlist
							.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current item, so no row in this playlist matches it.
					AudioItem currentItem = isCurrent ? this.activity.audioService
							.getCurrentItem() : AudioItem.empty();

					// sync with audio cache service
					int itemCount = this.activity.playlist.size();
					// The loop checks isCancelled on every step, so cancelling from onStop ends
					// the scan between items.
					for (int i = 0; (i < itemCount) && !this.isCancelled(); ++i) {
						// get item details
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// check cached file
						if (this.activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = this.activity.cacheService
									.getItem(uri);
							if (cacheItem.cached) {
								// remove non-existing local file
								boolean fileExists = cacheEnabled
										&& (this.activity.cacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& new File(
												this.activity.cacheService
														.getFilePath(cacheItem.fileName))
												.exists();
								// A record that claims a cached file whose file is gone is marked
								// incomplete.
								if (!fileExists) {
									this.activity.cacheService.setComplete(uri, false);
									somethingChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// check downloaded file
								boolean fileExists = cacheEnabled
										&& (this.activity.cacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& new File(
												this.activity.cacheService
														.getFilePath(cacheItem.fileName))
												.exists();
								// A finished download is promoted to complete if its file exists,
								// or reset to NONE if not; either way the list needs a redraw.
								if (fileExists) {
									this.activity.cacheService.setComplete(uri, true);
								} else {
									// reset downloaded state
									this.activity.cacheService.setState(uri,
											CacheItem.CacheState.NONE);
								}
								somethingChanged = true;
							}

							// download queued items
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items download only when auto-download is on and the item is
							// cacheable and not a live stream.
							if (downloadEnabled
									&& (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable()
										&& !item.type.isLiveStream()) {
									this.activity.cacheService
											.download(item.uri);
								}
							} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& (!isCurrent || !isCurrentItem)) {
								// mark item as stopped
								this.activity.cacheService.setState(uri,
										CacheItem.CacheState.STOPPED);
								somethingChanged = true;
							}
						}
						// The current item gets STREAMING or PLAYING while the service plays and
						// PAUSED while it is paused; other rows that still carry a playing mark
						// were set to STOPPED above.
						if (isCurrent && isCurrentItem) {
							// check if playing or paused
							if (this.activity.audioService.isPlaying()) {
								this.activity.cacheService
										.setState(uri,
												this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
														: CacheItem.CacheState.PLAYING);
								somethingChanged = true;
							} else if (this.activity.audioService.isPaused()) {
								this.activity.cacheService.setState(uri,
										CacheItem.CacheState.PAUSED);
								somethingChanged = true;
							}
						}
					}
				} else {
					// check cached files only
					int itemCount = this.activity.playlist.size();
					// Without a service only the file checks run; playing marks and queued
					// downloads are left as they are.
					for (int i = 0; (i < itemCount) && !this.isCancelled(); ++i) {
						// get item uri
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						// check cached file
						if (this.activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = this.activity.cacheService
									.getItem(uri);
							if (cacheItem.cached) {
								// remove non-existing local file
								boolean fileExists = cacheEnabled
										&& (this.activity.cacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& new File(
												this.activity.cacheService
														.getFilePath(cacheItem.fileName))
												.exists();
								if (!fileExists) {
									this.activity.cacheService.setComplete(uri, false);
									somethingChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// check downloaded file
								boolean fileExists = cacheEnabled
										&& (this.activity.cacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& new File(
												this.activity.cacheService
														.getFilePath(cacheItem.fileName))
												.exists();
								if (fileExists) {
									this.activity.cacheService.setComplete(uri, true);
								} else {
									// reset downloaded state for non-existent
									// file
									this.activity.cacheService.setState(uri,
											CacheItem.CacheState.NONE);
								}
								somethingChanged = true;
							}
						}
					}
				}
			}

			// Autoboxed to Boolean, which onPostExecute casts back.
			return somethingChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean somethingChanged = (Boolean) result;
			// The redraw is skipped if the task was cancelled, nothing changed, or the list view
			// is gone.
			if (!this.isCancelled() && somethingChanged
					&& (this.activity.recyclerView != null)) {
				// update list adapter
				RecyclerView.Adapter listAdapter = this.activity.recyclerView
						.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Acts only while the service holds this activity's playlist; broadcasts about any other
	 * playlist are ignored. Every STATE_CHANGED broadcast ends with a list redraw so the row icons
	 * follow the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// check that action affects current playlist
			String action = intent.getAction();
			if (!Radio243882.this.isPlayingCurrentPlaylist()) {
				return;
			}

			// check type of action
			if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED"
					.equals(action)) {
				// get info
				String state = intent
						.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
				// The player type extra is read but not used in any branch.
				intent.getIntExtra(
						"com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);

				// check state
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the new title, switches to the pause button, stops the blinking
				// time, and resets progress to 0 and the time to "0:00".
				case Preparing:
					if (Radio243882.this.audioService != null) {
						Radio243882.this.setTrackTitle(Radio243882.this.audioService
								.getNowPlayingText());
					}
					Radio243882.this.updatePlayPause(true);
					if ((Radio243882.this.timeBlinker != null)
							&& (Radio243882.this.currentTimeView != null)) {
						Radio243882.this.timeBlinker.stop();
						Radio243882.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (Radio243882.this.seekBar != null) {
						Radio243882.this.seekBar.setProgress(0);
					}
					Radio243882.this.setCurrentTimeText(Radio243882.DefaultTimeString);
					break;
				// Stopped resets progress and time, shows the play button, stops blinking, and
				// clears the title unless it already shows the no_track text.
				case Stopped:
					if (Radio243882.this.seekBar == null) {
						Radio243882.this.seekBar = (SeekBar) Radio243882.this.findViewById(R.id.seekbar);
					}
					if (Radio243882.this.seekBar != null) {
						Radio243882.this.seekBar.setProgress(0);
					}
					Radio243882.this.setCurrentTimeText(Radio243882.DefaultTimeString);
					Radio243882.this.updatePlayPause(false);
					if ((Radio243882.this.timeBlinker != null)
							&& (Radio243882.this.currentTimeView != null)) {
						Radio243882.this.timeBlinker.stop();
						Radio243882.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					if ((Radio243882.this.statusText != null)
							&& !Radio243882.this.statusText
									.equals(Radio243882.this.getString(R.string.no_track))) {
						Radio243882.this.setTrackTitle("");
					}
					break;
				// Playing refreshes the whole control area through updatePlayerUi, which also
				// restarts the one-second progress updates.
				case Playing:
					Radio243882.this.updatePlayerUi();
					Radio243882.this.updatePlayPause(true);
					if ((Radio243882.this.timeBlinker != null)
							&& (Radio243882.this.currentTimeView != null)) {
						Radio243882.this.timeBlinker.stop();
						Radio243882.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows play and starts the blinking of the time view through timeBlinker.
				case Paused:
					Radio243882.this.updatePlayPause(false);
					if ((Radio243882.this.timeBlinker != null)) {
						Radio243882.this.timeBlinker.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter listAdapter = Radio243882.this.recyclerView
						.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Updates the seek bar when one was looked up, and the time text in either case; a
				// missing position extra counts as 0.
				if (Radio243882.this.seekBar != null) {
					// update progress
					int seekPosition = intent.getIntExtra(
							"com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					Radio243882.this.seekBar.setProgress(seekPosition);
					Radio243882.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					// update time
					int seekPosition = intent.getIntExtra(
							"com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					Radio243882.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// get info
				String trackInfo = intent
						.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");

				// check state
				if ((trackInfo == null) || (trackInfo.length() == 0)) {
					// no track
					trackInfo = Radio243882.this.getString(R.string.no_track);
				} else if ((Radio243882.this.audioService != null)
						&& (Radio243882.this.audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (Radio243882.this.statusText != null)
						&& !Radio243882.this.statusText
								.equals(Radio243882.this.getString(R.string.no_track))) {
					// With the service stopped and a real title already shown, the incoming text
					// is replaced by an empty title, matching the Stopped handling above.
					trackInfo = "";
				}
				Radio243882.this.setTrackTitle(trackInfo);
			} else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// nothing to update
			} else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR"
					.equals(action)) {
				// show error message in title
				String message = intent
						.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
				if (message != null) {
					Radio243882.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Applies the manager's replies. LOADED and EXPANDED take the manager's current playlist,
	 * reset repeat to OFF, apply the saved shuffle mode, sync it to the service and refill the
	 * list; NOT_LOADED triggers an expansion; an ERROR with status ERROR_EXPANDING stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// check action
			String action = intent.getAction();
			if ("com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// preserve restored playlist state if selected track exists
				boolean wasPlaying = ((Radio243882.this.audioService != null) && ((Radio243882.this.audioService
						.getPlaylist() == null) || Radio243882.this.audioService
						.getPlaylist().isSamePlaylist(Radio243882.this.playlist)));

				// check playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// wasPlaying, computed just above before the playlist is replaced, is true when
				// the service has no playlist or holds the same playlist as the old one, so the
				// service is moved to the new copy below.
				Playlist.ShuffleMode shuffleMode = Radio243882.this.getPlaybackMode();
				Playlist latestPlaylist = Radio243882_PlaylistManager
						.getCurrentPlaylist();
				// A null playlist from the manager leaves the screen unchanged.
				if (latestPlaylist != null) {
					// update UI
					Radio243882.this.playlist = latestPlaylist;
					Radio243882.this.playlist.repeatMode = repeatMode;
					Radio243882.this.playlist.shuffleMode = shuffleMode;
					Radio243882.this.syncServicePlaylist(Radio243882.this.playlist);
					Radio243882.this.refreshList();

					// save playlist
					Radio243882.this.savePlaylist();

					// play playlist if necessary
					if (wasPlaying) {
						// Re-attaches the new copy even if syncServicePlaylist already did, so the
						// service ends up on this exact object.
						Radio243882.this.audioService
								.setPlaylist(Radio243882.this.playlist);
						Radio243882.this.audioService.playerType = 3;
					}
					Radio243882.this.updatePlayerUi();
					// A paused service restarts the time blinking, since replacing the playlist
					// does not send a Paused broadcast.
					if ((Radio243882.this.audioService != null)
							&& Radio243882.this.isPlayingCurrentPlaylist()
							&& (Radio243882.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (Radio243882.this.timeBlinker != null) {
							Radio243882.this.timeBlinker.start();
						}
					}
				}
			} else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// expand playlist
				Radio243882.this.expandPlaylist();
			} else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// preserve restored playlist state if selected track exists
				boolean wasPlaying = ((Radio243882.this.audioService != null) && ((Radio243882.this.audioService
						.getPlaylist() == null) || Radio243882.this.audioService
						.getPlaylist().isSamePlaylist(Radio243882.this.playlist)));

				// check playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Same steps as the LOADED case, without the explicit save.
				Playlist.ShuffleMode shuffleMode = Radio243882.this.getPlaybackMode();
				Playlist expandedPlaylist = Radio243882_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// update UI
					Radio243882.this.playlist = expandedPlaylist;
					Radio243882.this.playlist.repeatMode = repeatMode;
					Radio243882.this.playlist.shuffleMode = shuffleMode;
					Radio243882.this.syncServicePlaylist(Radio243882.this.playlist);
					Radio243882.this.refreshList();

					// play playlist if necessary
					if (wasPlaying) {
						Radio243882.this.audioService
								.setPlaylist(Radio243882.this.playlist);
						Radio243882.this.audioService.playerType = 3;
					}
				}
				// Stopped whether or not a playlist arrived, so the refresh spinner cannot stay on
				// after an expansion reply.
				Radio243882.this.stopRefreshAnimation();
			} else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to update
			} else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243882.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status travels as an enum name; only ERROR_EXPANDING has an effect here.
				String statusValue = intent
						.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						Radio243882.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * On connection, takes the service from the binder, marks it bound, refreshes the controls,
	 * and resumes blinking when paused. It then adopts the service's copy of this playlist or
	 * gives the service this one, and finally runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// get service and current playlist
			Radio243882.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			Radio243882.this.serviceBound = true;
			Radio243882.this.updatePlayerUi();
			if ((Radio243882.this.audioService != null)
					&& Radio243882.this.isPlayingCurrentPlaylist()
					&& (Radio243882.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (Radio243882.this.timeBlinker != null) {
					Radio243882.this.timeBlinker.start();
				}
			}
			if ((Radio243882.this.playlist != null)
					&& (Radio243882.this.audioService != null)) {
				// sync playlist with audio service
				Playlist serviceCurrentPlaylist = Radio243882.this.audioService
						.getPlaylist();
				// A non-empty copy of the same playlist in the service replaces the activity's
				// copy, so the list shows the service's current index and state. An empty service
				// playlist, or none, is replaced by the activity's playlist instead.
				if ((serviceCurrentPlaylist != null)
						&& (serviceCurrentPlaylist.size() != 0)) {
					// use the service's copy of the same playlist
					if (Radio243882.this.playlist
							.isSamePlaylist(serviceCurrentPlaylist)) {
						Radio243882.this.playlist = serviceCurrentPlaylist;
						Radio243882.this.audioService.playerType = 3;
						Radio243882.this.audioService.setAutoPlay(false);
						PlaylistAdapter listAdapter = (PlaylistAdapter) Radio243882.this.recyclerView
								.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(serviceCurrentPlaylist);
						}
					}
				} else {
					// send playlist to service
					Radio243882.this.audioService
							.setPlaylist(Radio243882.this.playlist);
					Radio243882.this.audioService.playerType = 3;
					Radio243882.this.audioService.setAutoPlay(false);
				}

				// play requested track
				if (Radio243882.this.autoPlayTrack >= 0) {
					// A specific requested track takes priority over pendingAutoPlay, and both are
					// cleared so a later reconnection does not play again.
					Radio243882.this.playTrack(Radio243882.this.autoPlayTrack);
					Radio243882.this.autoPlayTrack = -1;
					Radio243882.this.pendingAutoPlay = false;
					return;
				}
				if (Radio243882.this.pendingAutoPlay) {
					Radio243882.this.playTrack(0);
					Radio243882.this.pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			Radio243882.this.serviceBound = false;
		}
	};

	/**
	 * On connection, stores the cache service, marks it bound, points it at audio_cache.dat and
	 * merges this activity's own cache file into it; on disconnection, clears the bound flag and
	 * the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Radio243882.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			Radio243882.this.cacheBound = true;
			Radio243882.this.cacheService.setCurrentFile("audio_cache.dat");
			Radio243882.this.cacheService.mergeAndDelete("Radio243882_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Radio243882.this.cacheBound = false;
			Radio243882.this.cacheBinding = null;
		}
	};

	/**
	 * The running info lookup, or null; onDestroy and the progress dialog's cancel listener cancel
	 * it through this field.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched; it is saved as a Parcelable, and the progress dialog's
	 * prepare step reads it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True while the info dialog is open; the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated info dialog layout, created in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The text shown in the info dialog, written by the lookup callbacks and kept across rotation
	 * through the bundle keys below.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's ScrollView, restored with a post when the dialog is prepared
	 * again.
	 */
	int trackInfoScrollY;
	/**
	 * A stream uri that isNewHtml compares against to skip the status query; it is saved in the
	 * bundle and restored in onCreate.
	 */
	volatile String lastBadHtml;
	/**
	 * Bundle keys for onSaveInstanceState and onCreate; each must match between writing and
	 * reading.
	 */
	private static final String LastBad7Html = "LastBad7Html";
	private static final String GettingTrackInfoKey = "GettingTrackInfo";
	private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
	private static final String TrackInfoTitleKey = "TrackInfoTitle";
	private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
	private static final String TrackInfoArtistKey = "TrackInfoArtist";
	private static final String TrackInfoYearKey = "TrackInfoYear";
	private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
	private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
	private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
	private static final String NeedRefreshActionKey = "NeedRefreshAction";
	private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";
	private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
	/**
	 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DialogTrackInfo = 2;
	private static final int DialogGettingTrackInfo = 3;
	/**
	 * Looked up lazily by onCreate and updatePlayPause, which toggles which of the two is visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Keys in this activity's own getPreferences file, written by saveListPosition; only the list
	 * index is read back here.
	 */
	private static final String ListIndexSetting = "listIndex";
	private static final String CurrentTrackSetting = "currentTrack";
	private static final String PlayerStateSetting = "playerState";
	/**
	 * Bundle key for the last title text, so the title survives rotation.
	 */
	private static final String StatusTextKey = "StatusText";
	/**
	 * Shown whenever there is no valid position.
	 */
	private static final String DefaultTimeString = "0:00";
	/**
	 * Interval between progress updates, 1000 ms.
	 */
	private static final long ProgressUpdateInterval = 1000L;

	// audio service
	private AudioService audioService;
	/**
	 * serviceBound is set on connection; bindPending covers the gap between bindService and
	 * onServiceConnected, and both are reset in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	// audio cache service
	private AudioCacheService cacheService;
	/**
	 * Set by cacheConnection; cacheService is checked for null before every use in the menu
	 * handlers.
	 */
	private boolean cacheBound;
	private CacheBinding cacheBinding;
	/**
	 * The running cache sync task, cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	// titles
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton stopButton;

	// animation
	private boolean timeBlinkVisible = false;
	/**
	 * Created during construction of the activity, on the main thread, and used to defer dialog
	 * work until the current call returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run sets the time view from the flag and then flips the flag, so successive runs
	 * alternate visible and invisible; start and stop are called from the Paused, Playing,
	 * Preparing and Stopped handling.
	 */
	private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (Radio243882.this.currentTimeView != null) {
				Radio243882.this.currentTimeView
						.setVisibility(Radio243882.this.timeBlinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				Radio243882.this.timeBlinkVisible = !Radio243882.this.timeBlinkVisible;
			}
		}
	});
	/**
	 * Shows the service's position, or "0:00" when it reports -1, and reposts itself every 1000 ms
	 * while the service is playing, on the seek bar if one exists and otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// check service
			if (Radio243882.this.audioService == null) {
				return;
			}

			if (Radio243882.this.seekBar != null) {
				int currentTime = Radio243882.this.audioService.getPosition();
				// A position of -1 is still passed to the seek bar, while the text falls back to
				// the default string.
				if (currentTime != -1) {
					// update seekbar
					Radio243882.this.seekBar.setProgress(currentTime);
					Radio243882.this.setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					Radio243882.this.seekBar.setProgress(currentTime);
					Radio243882.this.setCurrentTimeText(Radio243882.DefaultTimeString);
				}

				// schedule next update
				if (Radio243882.this.audioService.isPlaying()) {
					Radio243882.this.seekBar.postDelayed(this,
							Radio243882.ProgressUpdateInterval);
				}
			} else {
				// update time view
				int currentTime = Radio243882.this.audioService.getPosition();
				if (currentTime != -1) {
					Radio243882.this.setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					Radio243882.this.setCurrentTimeText(Radio243882.DefaultTimeString);
				}

				// schedule next update
				if (Radio243882.this.audioService.isPlaying()) {
					Radio243882.this.currentTimeView.postDelayed(this,
							Radio243882.ProgressUpdateInterval);
				}
			}
		}
	};

	/**
	 * These values serve both as request codes for requestPermissions and as the request types
	 * that setTrackAs and onRequestPermissionsResult switch on; WriteSettingsRequestCode is only
	 * used with startActivityForResult.
	 */
	private static final int WriteFilePermissionForRingtone = 1;
	private static final int WriteFilePermissionForNotification = 2;
	private static final int WriteFilePermissionForAlarm = 3;
	private static final int WriteSettingsRequestCode = 50;
	private int toolbarColor;
	/**
	 * Resource id for the app name; -1 until onCreate resolves it.
	 */
	int appNameRes = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * The reusable toast for showToast, created on first use.
	 */
	private Toast toast = null;
	/**
	 * Intent extra keys read in onCreate on a fresh launch.
	 */
	private static final String ExtraAutoPlayTrack = "AutoPlayTrack";
	private static final String ExtraAutoPlayFromNotification = "fromNotification";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Keys in the PREFERENCES file for the shuffle and repeat enum names.
	 */
	private static final String MODE_SETTING = "PLAYLIST_MODE";
	private static final String REPEAT_SETTING = "REPEAT_MODE";

	// playback mode preferences
	private static final String PREFERENCES = "com.calteto.dangdut.indonesia.full.streaming.AudioActivity";

	/**
	 * Returned by getActivityTypeForAnalytics.
	 */
	private static final String ACTIVITY_TYPE = "Radio";
}
