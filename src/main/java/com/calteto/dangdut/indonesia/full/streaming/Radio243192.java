/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * which it starts with play, pause, stop, next and previous intents. The playlist is either built
 * at once from resource arrays, or loaded and expanded in the background by
 * Radio243192_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the three local receivers, and
 * onStop undoes both, so UI updates only arrive between those calls. Track details for one row are
 * fetched by a background task while dialog 3 spins, then shown in dialog 2. Ringtone, share,
 * download and cache actions run from each row's context menu.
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

/**
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every PlaylistAdapter built in setupList passes this activity for both
 * roles.
 */
public class Radio243192 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityIdProvider, and the share actions
	 * use it to get the app name when no track text is available.
	 */
	int appNameRes = -1;
	private int toolbarColor;
	/**
	 * With pendingTrackIndex, holds a ringtone request across the storage-permission or
	 * write-settings detour. -1 means nothing is pending, and each outcome path sets both back to
	 * -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle. It is saved in the instance state, restored in onCreate,
	 * and compared with the no_track string to decide whether a stale message should be cleared.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Read again from PodcastPreferences in every onStart, so this default only holds before the
	 * first start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * Task fetching details for pendingItem. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed, and cleared by showTrackInfo or the error paths.
	 */
	TrackInfoTask infoTask;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheBinding audioCacheBinding;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null; // (for repeated toasting, re-use same one)
	/**
	 * True when the track arrays need the playlist manager to build the list; it decides whether
	 * onStop saves the playlist, onRestart reloads it and the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing the first track once both playlist and service exist; onServiceConnected
	 * and setupList both check it and clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	private static boolean isFirstLaunch = true;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Text and icon tint color for the controls; applyToolbarColors replaces it, and it keeps this
	 * start value only if no toolbar theme attribute can be resolved.
	 */
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913; // same as above
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is saved as a parcelable, so after rotation
	 * onCreate restores it and onPrepareDialog for dialog 3 starts the task again.
	 */
	AudioItem pendingItem;
	/**
	 * Compared with an item uri by isNewStatus; a match skips the live status request and shows an
	 * empty status instead.
	 */
	volatile String lastBadHtml;
	/**
	 * These four flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel both clear it, and
	 * onPrepareDialog returns early when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh item in the options menu; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * serviceBound becomes true in onServiceConnected, while serviceBinding marks a bind request
	 * still in flight. onStop unbinds when either is set, so a bind that has not connected yet is
	 * still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean shareMenuEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio243192_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores dialog and track-info state from the bundle, then
	 * picks the playlist path: wait for a manager load already running, start a manager load, or
	 * build the list directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio243192_activity_title);
		
		// Inflate the radio controls into the "music_controls" stub.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		// The stub may be missing from the layout. When present it is swapped for the radio
		// controls layout, and it is hidden if inflation yields no view.
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(View.NO_ID);
			View child = vs.inflate();
			if (child == null)
				vs.setVisibility(View.GONE);
		}

		// Each button is looked up only if still null and gets this activity as its click
		// listener; a missing button is skipped.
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
		// Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1)
			appNameRes = ActivityIdProvider.getActivityId(this);
		// True when the track info dialog was showing or an info request was in flight before
		// recreation; it forces a fresh playlist load with max age 0 below.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// The task is not kept across recreation, so only the item is restored and the
			// progress dialog restarts the request.
			if (pendingItem != null)
				trackInfoPending = true; // The task is restarted in onPrepareDialog
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text back into the title view right away, instead of waiting
			// for the next service broadcast.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;
		final Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so rotating the screen does not start
		// the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading, no second request is sent; the result arrives later
		// as a PlaylistManagerReceiver broadcast.
		if (!Radio243192_PlaylistManager.isLoading(this))
		{
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio243192_track_types, R.array.Radio243192_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The age limit is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist
				// file up to one day old can be reused on a normal start.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ?
					1 * 24 * 60 * 60 * 1000 : // Use playlist for up to 1 day
					0);               // Don't use saved playlist right now
			}
			else
			{
				// Non-expandable arrays are turned into the playlist here, with the same name, id
				// and modes that expandPlaylist gives its seed, and the list is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio243192/radio_playlist_3";
				expander = expander.addTracks(this, R.array.Radio243192_track_files,
					R.array.Radio243192_track_titles, R.array.Radio243192_track_descriptions,
					R.array.Radio243192_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistModeValue();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				setupList();
			}
		}
		else
		{
			// Only a fresh start recomputes these; after recreation the values restored from the
			// bundle stand.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio243192_track_types, R.array.Radio243192_track_files);
			}
			// Restores the spinner when an expansion is still in progress.
			if (Radio243192_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Stores the current display rotation.
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Initialize theme colors from the toolbar theme
		applyToolbarColors(-1);
	}

	/**
	 * A swatch of -1 means no color; the controls background then stays as it is and only the text
	 * and icon colors are recomputed.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, int themeAccent)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			final LinearLayout music_controls =
				(LinearLayout) findViewById(R.id.music_controls);

			if (music_controls != null)
				music_controls.setBackgroundColor(toolbarColor);
		}

		// Passing -1 as the accent makes applyToolbarColors derive the color from the toolbar
		// theme.
		applyToolbarColors(themeAccent);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position on every pause so restoreListPosition can return to the same row
	 * later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keeps the share item as an always-visible action with its icon, or removes it. The refresh
	 * item is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null)
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// When a spinner was requested before the menu existed, refreshSpinning is still true, and
		// the spinner starts now that refreshMenuItem is known.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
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
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Saving the list position first means the rebuilt playlist reopens on the same row.
			case R.id.refresh:
			{
				// Reload the playlist from its sources
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Text comes from the service when it has a current track, otherwise from the
			// playlist's current item, and finally from the app name. Example: now-playing "Song
			// A" from a remote item with uri U gives listening_to("Song A") + " " + U.
			case R.id.share:
			{
				// Share what is currently playing
				String msg = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String s = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if ((s != null && s.length() > 0) && !s.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, s);
					AudioItem item2;
					item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (msg.length() > 0)
							msg += " ";
						msg += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item2 = playlist.getCurrentItem();
					msg = buildNowPlayingText(item2);
				}

				if (msg.length() == 0)
					msg = getString(R.string.listening_to,
						ActivityIdProvider.getAppName(this, appNameRes));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			// Stopping goes through startService with the service's stop action and class, not
			// through a direct call on the bound object.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// The repeat cases do nothing without a playlist and then fall through to super; the
			// shuffle cases never set handled, so super also sees them.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Id 2 builds the track info dialog around an inflated view kept in trackInfoView; id 3 is an
	 * indeterminate progress dialog shown while the info task runs.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag keeps onSaveInstanceState from recording the
							// dialog as open, so it is not reopened after rotation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{ // Can arrive here with back button
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3:
			{
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel only acts when a task exists; it stops that task in addition to
						// dropping the dialog.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null; // Required to prevent dialog from
							removeDialog(3);           // re-opening upon orientation change.
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The platform calls this before every showing of a managed dialog, including recreation after
	 * rotation, which is why dialog 3 starts its fetch here rather than where it is requested.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills five sections; each shows its heading, divider and text when the value is
		// non-empty and hides all three otherwise. The three locals are reused for every section.
		if (id == 2)
		{
			// Track info dialog
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
					trackInfoTitle : getString(R.string.track_has_no_title));

			View shoutcastHeading = trackInfoView.findViewById(R.id.artist_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			shoutcastHeading = trackInfoView.findViewById(R.id.album_heading);
			shoutcastLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			shoutcastHeading = trackInfoView.findViewById(R.id.year_heading);
			shoutcastLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			shoutcastHeading = trackInfoView.findViewById(R.id.description_heading);
			shoutcastLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
						(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after layout; scrollTo applied before the
					// content has been measured would not reach the saved offset.
					if (scrollView != null)
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			// Start retrieving the track information for the pending item
			final AudioItem item = pendingItem;
			// Without an item there is nothing to fetch. Removal is posted so it happens after the
			// current show call has finished.
			if (item == null)
			{
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run() { removeDialog(3); }
					});
				return;
			}
			
			// Live streams get status data instead of file tags. When isNewStatus is false, an
			// empty status is shown at once with no network request.
			if (item.type.isLiveStream())
			{
				// Live stream status info
				if (isNewStatus(item.uri))
				{
					pendingItem = item; // Show this info when ready
					LiveStreamInfoTask.Callback callback =
						new LiveStreamInfoTask.Callback()
					{
						@Override
						public void onStreamStatus(StreamStatus status)
						{
							showTrackInfo(item, status, null);
						}
						
						@Override
						public void onError(String url, int code)
						{
							// handler was created on the UI thread, so the posted runnable updates
							// the dialog and toast there, whatever thread the callback uses.
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										pendingItem = null;
										removeDialog(3);
										Toast.makeText(Radio243192.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							else
								removeDialog(3);
						}
						
						// No change means the dialog is left as it is.
						@Override
						public void onUnchanged() { }
					};
					infoTask = new LiveStreamInfoTask(callback);
					infoTask.execute(item.uri);
				}
				else
					showTrackInfo(item, StreamStatus.empty(), null);
				return;
			}

			// Non-live items are read as files; both outcomes of the callback clear infoTask and
			// pendingItem, through showTrackInfo or directly.
			pendingItem = item; // Show this info when ready
			TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
			{
				@Override
				public void onTrackInfo(TrackInfo info)
				{
					showTrackInfo(item, null, info);
				}

				@Override
				public void onError(String url, int code)
				{
					infoTask = null;
					pendingItem = null;
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
				}
			};
			if (item.isAsset())
			{
				infoTask = new AssetInfoTask(callback);
				try
				{
					// Assets are opened relative to the playlist folder when it is set. Example:
					// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
					// uses the uri as is.
					String item_uri = item.uri;
					String folder = playlist.folder;
					if (folder != null && !"".equals(folder))
						item_uri = folder + "/" + item_uri;
					((AssetInfoTask) infoTask).execute(getAssets().openFd(item_uri));
				}
				catch (IOException e)
				{
					e.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
				}
			}
			else
			{
				// Any other item is read from its uri by StreamInfoTask.
				infoTask = new StreamInfoTask(callback);
				infoTask.execute(item.uri);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancelling here stops the task from calling showTrackInfo on a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds the service once, registers the three local receivers and refreshes the controls. Each
	 * step is guarded by a flag or a null receiver field, so repeated starts do not duplicate
	 * them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Set the playback engine
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding stays true until onStop, so a second start before the connection arrives
		// does not bind twice.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START",
				null, this, AudioService.class);
			// The same player type value 3 that this class writes to audioService.playerType
			// everywhere.
			intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null; onStop unregisters them and sets
		// the fields back to null, so each start and stop pair registers each receiver once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync task, unbinds the service and
	 * unregisters the receivers, then drops cached views so later calls find them again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Skipped while the manager is already saving, so two save requests do not overlap.
		if (playlistExpandable && !Radio243192_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in flight, since bindService was already called.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// A null trackTitleView makes updatePlaybackUi set the title again on the next start, and
		// makes setTrackTitle find the view again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * With -1, the text color is read from the toolbar theme; any other value is used as given.
	 * The accent is derived from the same theme, and the color tints play, pause and stop and
	 * colors the title and time texts. Example: a swatch accent 0xFFFFFFFF sets themeColor to
	 * 0xFFFFFFFF.
	 */
	private void applyToolbarColors(int newColor)
	{
		int tc;
		if (newColor == -1)
		{
			// Derive the color from the toolbar theme
			tc = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (tc != 0)
			{
				newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tc));
				themeColor = newColor;
			}
		}
		else
			themeColor = newColor;
		themeAccentColor = themeColor;
		tc = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (tc != 0)
			themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tc), themeColor);

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeColor);
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	
	private static String eventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestWriteSettingsPermission uses. If write access is now
		// granted, the saved ringtone request goes on to the storage check; otherwise it is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
	 * only while the dialog is showing; otherwise the older value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only a non-null item is saved, so getParcelable returns null in onCreate when no fetch
		// was running.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Updates the controls from service broadcasts. Every broadcast is ignored while the service
	 * plays a different playlist, so another screen's playback does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
				intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);
				
				// stateName must name a PlaybackState constant; Enum.valueOf throws on null or
				// unknown names.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// A new track is starting: it takes the service's title, shows the pause
					// button, stops the blinking and resets the seek bar and time to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updateControls(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// While paused, the blinker toggles the time text on and off until another
					// state stops it.
					case Paused:
						updateControls(false);
						if (blinker != null)
							blinker.start();
						break;

					// The seek bar is looked up again because onStop set it to null. Any status
					// other than no_track is cleared, which removes old error messages.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updateControls(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle(""); // (clear any previous error messages)
						break;

					default:
						break;
				}
				// Redraws every row so the row state follows the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a seek bar only the time text is updated.
				if (seekBar != null)
				{
					int extraSeekPosition =
						intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					seekBar.setProgress(extraSeekPosition);
					setTimeText(TimeFormatter.format(extraSeekPosition));
				}
				else
				{
					int extraSeekPosition =
						intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(extraSeekPosition));
				}
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String extraNowPlayingText =
					intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. When the service is stopped, any other current
				// status is replaced with an empty title rather than the incoming text.
				if (extraNowPlayingText == null || extraNowPlayingText.length() == 0)
					extraNowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// After playback stops, clear any message other than "no track"
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						extraNowPlayingText = "";
				}
				
				setTrackTitle(extraNowPlayingText);
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action))
			{
				String extraErrorMessage =
					intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (extraErrorMessage != null)
					setTrackTitle(extraErrorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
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
	 * Applies the manager's results: LOADED and EXPANDED replace the playlist and hand it to the
	 * service, NOT_LOADED starts an expansion, and ERROR for an expansion stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistRunning;

			if ("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Evaluated before playlist is replaced, because isSamePlaylist has to compare the
				// service's list with the old one. It is also true when the service has no
				// playlist yet.
				playlistRunning = audioService != null &&
					(audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read while the old playlist is still in the field, so it
				// carries over to the new one; repeat is always reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistModeValue();
				Playlist newPlaylist = Radio243192_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					// savePlaylist also registers the new list as the manager's loaded playlist
					// before writing it.
					savePlaylist();
					// The service gets the new object only when it was playing this list or had
					// none.
					if (playlistRunning) // playlist = the new one
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// Resume blinking if the playback is paused
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// A failed or outdated load falls back to building the list from its sources.
				expandPlaylist(); // No saved playlist, so build one
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same steps as LOADED except saving, because the expand intent already asks the
				// manager to save after expanding; the spinner is hidden either way.
				playlistRunning = audioService != null &&
					(audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistModeValue();
				Playlist newPlaylist = Radio243192_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					if (playlistRunning) // playlist = the new one
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the UI.
				String stateName = intent.getStringExtra(
					"com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
				if (stateName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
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
					int newPlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service list's own index is used only when it points at the item the
					// service reports as current; otherwise the item is searched for.
					if (newPlaylistIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex),
						audioService.getCurrentItem()))
					{
						AudioItem info = audioService.getCurrentItem();
						if (info != null)
						{
							newPlaylistIndex = newPlaylist.indexOf(info);
							if (newPlaylistIndex == -1)
								newPlaylistIndex = newPlaylist.indexOfUri(info.uri);
						}
						else
							newPlaylistIndex = -1;
					}
					// An index not found in the new list (-1) leaves its current index unchanged.
					if (newPlaylist.isValidIndex(newPlaylistIndex))
						newPlaylist.setCurrentIndex(newPlaylistIndex);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Play hands this playlist to the service first, so the service plays this list at its current
	 * index; the other buttons send service actions or only move the selection.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					// Without a playlist the play intent asks for index 0.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list it moves to the other track; otherwise only the
				// selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Move the selection without playing
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Move the selection without playing
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes and shows a toast naming the
				// new one.
				if (getPlaylistModeValue() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no
				// playlist it starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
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
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// audioService can be null here, because serviceReference may hold no service; every later
			// step checks it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// serviceBound is set even when no service was obtained.
			serviceBound = true;
			updatePlaybackUi();
			
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}
			
			// Share the playlist with the service
			if (playlist != null && audioService != null)
			{
				// If the service already holds a non-empty list of the same playlist, the activity
				// adopts that object so both share one current index and state; if the service
				// holds nothing, it gets this list. A different non-empty playlist is left
				// playing.
				Playlist tempPlaylist = audioService.getPlaylist();
				if (tempPlaylist != null && tempPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(tempPlaylist))  // Service keeps playlist
					{
						playlist = tempPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(tempPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launch intent wins over the generic pending autoplay
				// of track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio243192_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCacheBinding = null;
		}
	};

	/**
	 * Each run toggles the time text and flips timeBlinkVisible. The Paused state starts it, and
	 * the other states stop it and force the text visible.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the time text on and off
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(
					timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private boolean timeBlinkVisible = false;

	/**
	 * Synchronizes the cache state of the playlist items with the cache service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio243192 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Returns whether any cache entry changed, so onPostExecute knows to redraw the list.
			// Both loops stop early when the task is cancelled.
			boolean refresh = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean enablePolicy = CachePolicy.isCacheEnabled();
				boolean queuePolicy = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Playback states are only mirrored when the service plays this same playlist.
					boolean isThePlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = isThePlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean nowPlayingItem = item.isSameAs(nowPlaying);
						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A cached entry whose file is missing, or whose cache is disabled, is
							// marked incomplete; a DOWNLOADED entry is marked complete if its file
							// exists, otherwise reset to NONE.
							if (cacheItem.cached)
							{
								if (!(enablePolicy && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setComplete(uri, false);
									refresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (enablePolicy && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setComplete(uri, true);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								refresh = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued items start downloading unless they
							// are live streams or not cacheable.
							if (queuePolicy && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isThePlayer || !nowPlayingItem))
							{
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}

						// The current item's entry follows the service: STREAMING or PLAYING while
						// it plays, PAUSED while paused.
						if (isThePlayer && nowPlayingItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								refresh = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								refresh = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run, and playback marks are left as
					// they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached)
							{
								if (enablePolicy && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;
								activity.audioCacheService.setComplete(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (enablePolicy && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setComplete(uri, true);
								else
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							refresh = true;
						}
					}
				}
			}

			return refresh;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the boxed refresh flag; a cancelled task does not touch the UI.
			boolean refresh = (Boolean) result;
			if (isCancelled())
				return;
			if (refresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// Needs a bound cache service and a non-empty name; the path comes from the cache service
		// and must exist on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Updates the seek bar and time text once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			// The updater posts itself again only while the service is playing, so it stops by
			// itself on pause or stop. A position of -1 means none and shows 0:00.
			if (seekBar != null)
			{
				int pos = audioService.getPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				int pos = audioService.getPosition();
				if (pos != -1)
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Acts only while the service plays this playlist. The title is set only when trackTitleView
	 * is null, that is after onStop or playTrack, and the once-a-second updater starts when
	 * playback is running.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasCurrentTrack())
				{
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					setTimeText((pos != -1)? TimeFormatter.format(pos) : "0:00");
					if (audioService.isPlaying())
						if (timeCurrentView != null)
							timeCurrentView.postDelayed(progressUpdater, 1000);
				}
				else
					setTimeText("0:00");
				updateControls(audioService.isPlaying());
			}
		}
	}

	private void updateControls(boolean isPlaying)
	{
		// Another playlist playing counts as not playing here, so this screen keeps its play
		// button.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			// Exactly one of play and pause is visible.
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is created on first use and then only given new text, so quick repeated
			// messages replace each other instead of queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Called from the info task callbacks. Task state is cleared at once, and the UI work is
	 * posted to the UI thread: it removes the progress dialog, fills the fields and shows dialog
	 * 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus status, final TrackInfo info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					
					// A null status, or the empty() value compared by reference, shows an empty
					// status section, and the file's own title when it has one.
					if (status == null || status == StreamStatus.empty())
					{
						trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ?
							info.title : item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Example: item "Radio R" with song "S" gives the title "Radio R", two
						// line breaks, then "S". The status section has five lines: online or
						// offline, current and unique listeners, peak, maximum, bitrate.
						String crlf = System.getProperty("line.separator");
						if (status.getSongTitle().length() > 0)
							trackInfoTitle = item.title + crlf + crlf + status.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast =
							getString(status.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + crlf +
							getString(R.string.metadata_current_listeners,
								status.currentListeners, status.uniqueListeners) + crlf +
							getString(R.string.metadata_peak_listeners,
								status.peakListeners) + crlf +
							getString(R.string.metadata_max_listeners,
								status.maxListeners) + crlf +
							getString(R.string.metadata_bitrate,
								status.bitrate);
					}
					// Without file tags, the artist, album and year become empty, so
					// onPrepareDialog hides those sections.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag is set before showDialog because onPrepareDialog returns early when
					// it is false.
					showingTrackInfo = true;
					showDialog(2);
						
					isNewStatus(item.uri);
				}
			});
	}

	/**
	 * True for any non-null text that differs from lastBadHtml.
	 */
	private boolean isNewStatus(String body)
	{
		return body != null && !body.equals(lastBadHtml);
	}

	/**
	 * The playlist is registered with the manager before the SAVE intent starts, so the manager
	 * has the list to write to the named file.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.action.SAVE",
				null, this, Radio243192_PlaylistManager.class);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
			"Radio243192_playlist.json");
		Radio243192_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Registers an empty seed playlist with this list's name, id and modes, and passes the
	 * resource array ids. The manager expands and saves it, then broadcasts EXPANDED or ERROR; the
	 * spinner runs until one arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio243192_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio243192/radio_playlist_3";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistModeValue();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio243192_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio243192_track_files);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio243192_track_titles);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio243192_track_descriptions);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio243192_track_types);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
			"Radio243192_playlist.json");
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved file, giving the age limit in milliseconds; the answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent =
			new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243192.PlaylistManager.action.LOAD",
				null, this, Radio243192_PlaylistManager.class);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME",
			"Radio243192_playlist.json");
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * The first call creates the adapter and later calls swap the playlist into it. Autoplay
	 * starts only when the service is stopped, or paused on another playlist, so a track paused in
	 * this list is not replaced.
	 */
	private void setupList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio243192));
		}
		else
		{
			// The playlist was replaced with a fresh one.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreListPosition();

		// Start a requested autoplay once both playlist and service are available
		if (playlist != null && audioService != null)
		{
			// The requested index is dropped after this check even if playback did not start.
			if (autoPlayTrack >= 0)
			{
				boolean isThePlayer = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThePlayer))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Returns before clearing the flag when no autoplay was asked for.
				if (!autoPlayPending)
					return;
				boolean isThePlayer = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThePlayer))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPreferences()
	{
		// Holds the REPEAT_MODE and PLAYLIST_MODE values written by setRepeatMode and
		// setShuffleMode.
		return getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistModeValue()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			// Order of sources: the activity's playlist, then the service, then SEQUENTIAL.
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0. commit writes synchronously,
			// so the values are on disk before the activity goes further into the background.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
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

	private boolean isPlayingThisPlaylist()
	{
		// Compares by isSamePlaylist, so two objects for the same playlist count as a match.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API 23 writing settings needs no runtime grant, so it counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Selects the index, then sends the play action only when the adapter has an item there and a
	 * service is bound. If the service is not bound yet, the same intent is used to bind it;
	 * otherwise the controls refresh at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());

			intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", index);
			startService(intent);
			// A null view makes updatePlaybackUi write the new track's title.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * With a menu item, its action view is expanded now; otherwise the request is stored for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			// Shown once the menu item exists
			refreshSpinning = true;
		}
	}

	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Syncs with the manager after a stop: an EXPANDED status rebuilds the list, and a SAVED
	 * status reloads the file if it is under 86,400,000 ms old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus state = Radio243192_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (state == PlaylistStatus.SAVED)
			{
				final long oneDay = 1 * 24 * 60 * 60 * 1000;
				loadPlaylist(oneDay); // Use playlist for up to 1 day
			}
		}
	}

	/**
	 * -1 means no track was requested by the launch intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Title plus the details that exist in parentheses, plus the uri for remote items. Example:
	 * title "T", artist "A", year "Y", no album gives "T (A, Y)". With no title the uri alone is
	 * used, and a null item gives listening_to with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		String info;
		if (item != null)
		{
			info = item.title;
			if (info != null && info.length() > 0)
			{
				// Append the available details in parentheses
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(info).append(" (");
					
					if (hasArtist)
					{
						sb.append(artist);
						if (hasAlbum)
							sb.append(", ").append(album);
						if (hasYear)
							sb.append(", ").append(year);
					}
					else if (hasAlbum)
					{
						sb.append(album);
						if (hasYear)
							sb.append(", ").append(year);
					}
					else if (hasYear)
						sb.append(year);
					
					sb.append(")");
					info = sb.toString();
				}
				
				if (item.isRemote())
				{
					if (info.length() > 0)
						info += " ";
					info += item.uri;
				}
				nowPlayingText = info;
			}
			else
			{
				info = item.uri;
				if (info != null && info.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	private void setTrackTitle(String text)
	{
		// The text is stored even when no view exists, so it survives in the instance state.
		this.statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Stores the request, then checks storage permission. If it is already granted, codes 1, 2 and
	 * 3 set ringtone, notification or alarm sound at once; otherwise the rationale dialog or the
	 * system prompt runs and the result arrives in onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is sent as the permission request code, so the
								// result is routed to the matching case.
								ActivityCompat
									.requestPermissions(Radio243192.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			switch (requestCode)
			{
			case 1: // "ringtone"
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // "notification_sound"
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // "alarm_sound"
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows an explanation, then opens the system page for write-settings access with request code
	 * 50; onActivityResult continues the flow when the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.calteto.dangdut.indonesia.full.streaming"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Codes 1 to 3 use the track index stored before the prompt. Pending values are cleared after
	 * every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1: // "ringtone"
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2: // "notification_sound"
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3: // "alarm_sound"
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Sets the mode on the service and the playlist, stores it under REPEAT_MODE, and shows a
	 * toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String resultMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (resultMessage != null && resultMessage.length() > 0)
			showToast(resultMessage);
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's list, since these can be
	 * different objects, and stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String resultMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = (audioService != null) ?
			audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (resultMessage != null && resultMessage.length() > 0)
			showToast(resultMessage);
	}

	/**
	 * Created at construction on the UI thread, so runnables posted from background callbacks run
	 * there.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	private void setTimeText(String text)
	{
		// The view is looked up on first use and kept afterwards.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream,
	 * telephony for the ringtone type. Each failure shows its own toast; otherwise
	 * SetRingtoneService receives the item, folder and type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			String resultText = getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(ringtoneType));
			Toast.makeText(this, resultText, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(trackIndex) ?
				playlist.getItem(trackIndex) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String resultText = getString(R.string.unable_to_set_live_stream,
						ringtoneTypeName(ringtoneType));
					Toast.makeText(this, resultText, Toast.LENGTH_LONG).show();
				}
				else
				{
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		int id;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			// Only the three RingtoneManager types used in this class have names; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present, so only a reported phone type
		// of none blocks ringtones.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses a group id that onContextItemSelected maps to its action and carries the
		// row position as its item id.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position set in onCreateItemContextMenu.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				if (ringtoneAllowed)
				{
					// The write-settings grant is checked first; storage permission is checked
					// only after it is present.
					if (canWriteSettings())
						requestRingtonePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				return true;

			case 2:
				if (notificationSoundAllowed)
				{
					if (!canWriteSettings())
						requestWriteSettingsPermission(2, position);
					else
						requestRingtonePermission(2, position);
				}
				return true;

			case 3:
				if (alarmSoundAllowed)
				{
					if (!canWriteSettings())
						requestWriteSettingsPermission(3, position);
					else
						requestRingtonePermission(3, position);
				}
				return true;

			case 4:
				if (shareAllowed)
				{
					int msgId = 0;
					Intent shareIntent = null;
					// Shares the text buildNowPlayingText makes for that row, or shows a toast
					// naming why nothing could be shared.
					if (playlist != null)
					{
						AudioItem info = playlist.getItem(position);
						if (info != null)
						{
							String msg = buildNowPlayingText(info);
							if (msg.length() == 0)
								msg = getString(R.string.listening_to,
									ActivityIdProvider.getAppName(this, appNameRes));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
							msgId = R.string.error_could_not_get_selected_item;
					}
					else
						msgId = R.string.error_no_playlist;
					if (shareIntent != null)
						startActivity(shareIntent);
					else if (msgId != 0)
						Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				}
				return true;

			case 6:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
					{
						// showDialog(3) leads to onPrepareDialog, which starts the fetch for this
						// item.
						pendingItem = item2;
						showDialog(3); // Starts the task that gets the track info
					}
				}
				return true;

			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem infox = playlist.getItem(position);
					if (infox != null && infox.isCacheable() && !infox.type.isLiveStream())
					{
						// Two separate request codes keep the play PendingIntent and the reload
						// PendingIntent from being merged by the platform.
						final int requestCode = RequestCodes.next();

						Playlist clientPlaylist = playlist;
						String title = infox.title;
						
						// Intent that plays the track once it is downloaded
						Intent serviceIntent =
							new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY",
								null, this, AudioService.class);

						serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);

						if (clientPlaylist != null)
						{
							serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID",
								clientPlaylist.id);
						}

						String prefix = Radio243192_PlaylistManager.getActionPrefix();
						serviceIntent.putExtra(
							"com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX", prefix);

						if (title != null && !title.isEmpty())
							serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE", title);

						String filename = "Radio243192_playlist.json";
						// The embedded reload intent lets the play step load the saved playlist
						// file again when it fires.
						Intent wakeupIntent = 
							Radio243192_PlaylistManager.newLoadIntent(this, filename);

						serviceIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
							wakeupIntent, 0));
						
						PendingIntent autoPlayIntent =
							PendingIntent.getService(this, requestCode,
								serviceIntent, 0);

						if (autoPlayIntent != null)
						{
							// The download goes straight to a bound cache service, or else through
							// a DOWNLOAD intent with autoplay set, with the same play intent in
							// both cases.
							if (audioCacheService != null)
							{
								audioCacheService
									.startDownload(infox.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent intent = new Intent(
									"com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", infox.uri);
								intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", true);
								intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			case 12: // Download
			{
				if (playlist != null)
				{
					AudioItem infox = playlist.getItem(position);
					if (infox != null && infox.isCacheable() && !infox.type.isLiveStream())
					{
						Intent intent;
						// Without a bound cache service the download is requested through a
						// DOWNLOAD intent with autoplay off.
						if (audioCacheService == null)
						{
							intent = new Intent(
								"com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", infox.uri);
							intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);
						} 
						else
						{
							audioCacheService.download(infox.uri);
							intent = null;
						}
						if (intent != null)
							startService(intent);
					}
				}
				return true;
			}
			case 13:
			{
				// Cancelling needs a bound cache service; otherwise nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem metaInfox = playlist.getItem(position);
					if (metaInfox != null)
						audioCacheService.cancelDownload(metaInfox.uri);
				}
				return true;
			}
			case 14: // Play
			{
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 15: // Play
			{
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: // Pause the running track
			{
				if (audioService != null && playlist != null)
				{
					// Pause acts only when the row is the current track of the playlist the
					// service is playing.
					boolean isThePlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					isThePlayer = isThePlayer && playlist.isCurrentIndex(position);
					if (isThePlayer)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true; // nothing more
					}
				}
				return true;
			}
			case 17: // Stop the running track
			{
				if (audioService != null && playlist != null)
				{
					boolean isThePlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					isThePlayer = isThePlayer && playlist.isCurrentIndex(position);
					if (isThePlayer)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true; // nothing more
					}
				}
				return true;
			}
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					// Resets saved progress for the row to 0, first stopping playback when the row
					// is the track being played.
					boolean updated = false;
					boolean isThePlayer = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					isThePlayer = isThePlayer && playlist.isCurrentIndex(position);
					if (isThePlayer)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
								playlist.getItemKey(position), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(
							playlist.getItemKey(position), 0);
						updated = true;
					}
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19: // Delete the cached file
			{
				if (playlist != null)
				{
					AudioItem metaInfox = playlist.getItem(position);
					if (metaInfox != null)
					{
						Intent intent;
						// Deletion uses the bound cache service when there is one, otherwise a
						// DELETE intent with the item's uri.
						if (audioCacheService == null)
						{
							intent = new Intent(
								"com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", metaInfox.uri);
						}
						else
						{
							audioCacheService.deleteCachedFile(metaInfox.uri);
							intent = null;
						}
						if (intent != null)
							startService(intent);
					}
				}
				return true;
			}
			default:
				break;
		}}
		// Groups not handled above, and items with id -1, go to the superclass.
		return super.onContextItemSelected(item);
	}
}
