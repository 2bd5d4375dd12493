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

import com.calteto.dangdut.indonesia.full.streaming.Playlist.ShuffleMode;
import com.calteto.dangdut.indonesia.full.streaming.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Radio243883 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each section below (artist, album, year, stream status, description) is hidden as a
			// whole, with heading, divider line and text, when its value is null or empty. Views
			// missing from the layout are skipped.
			case DIALOG_SHOW_TRACK_INFO:
			{
				// Update dialog elements from instance variables
				if (showingTrackInfo && trackInfoView != null)
				{
					// Apply title
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// A null or empty title shows the no-title string.
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							titleView.setText(trackInfoTitle);
						}
					}

					// Apply heading visibility
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					// Apply heading visibility
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					// Apply heading visibility
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					// Apply heading visibility
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					// Apply description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The saved offset is applied after the dialog has laid out its
								// content; before layout there is no content height to scroll
								// into.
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
					}
				}
				break;
			}

			case DIALOG_GET_TRACK_INFO:
			{
				// The item is kept in a final local because showTrackInfo clears trackInfoItem
				// before its posted UI update runs. The listener and the error paths must still
				// see the item after that.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// See if able to get metadata from stream
					if (item.type.isLiveStream() == true)
					{
						// Check if new html file
						if (isNewHtml(item.uri) == true)
						{
							// Create new task to retrieve metadata in background thread
							trackInfoItem = item;
							TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
							{
								// On success the fetched status is shown, and on failure the
								// item's own fields are shown. A cancelled task shows nothing,
								// because cancelling the progress dialog has already removed it
								// and cleared the item.
								public void onStreamStatus(StreamStatus status)
								{
									if (status != null)
									{
										// Show metadata
										showTrackInfo(item, status);
									}
									else
									{
										showTrackInfo(item, StreamStatus.empty());
									}
								}
							};

							LiveStreamInfoTask streamTask = new LiveStreamInfoTask(listener);
							// The task is stored so the progress dialog's cancel and onDestroy can
							// cancel it.
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
						else
						{
							// Show metadata
							showTrackInfo(item, StreamStatus.empty());
						}
					}
					else
					{
						// Create new task to retrieve metadata in background thread
						trackInfoItem = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
						{
							public void onStreamStatus(StreamStatus status)
							{
								if (status != null)
								{
									// Show metadata
									showTrackInfo(item, status);
								}
								else
								{
									showTrackInfo(item, StreamStatus.empty());
								}
							}
						};

						if (item.isAsset() == true)
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								// Get path of file to get metadata
								String path = item.uri;
								// The asset path is the url under the playlist folder when one is
								// set. For example, folder "audio" with url "a.mp3" opens
								// "audio/a.mp3"; an empty folder uses "a.mp3".
								String folder = playlist.folder;
								if (folder != null && folder.equals("") == false)
								{
									path = folder + "/" + path;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// When the asset cannot be opened, the task and item are cleared
								// and the item's own fields are shown.
								trackInfoTask = null;
								trackInfoItem = null;

								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, StreamStatus.empty());
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showTrackInfo(null, StreamStatus.empty());
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * True only for a non-null source that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return ((html != null) && (html.equals(lastBadHtml) == false));
	}

	private void showTrackInfo(AudioItem item, StreamStatus status)
	{
		// Cleared at once on the calling thread, so a save or recreation after this point does not
		// restart the fetch from "GettingTrackInfo".
		trackInfoTask = null;
		trackInfoItem = null;

		if (mainHandler != null)
		{
			final AudioItem finalItem = item;
			final StreamStatus finalStatus = status;
			// The dialog work is posted to mainHandler so removeDialog and showDialog run on the
			// UI thread, whichever thread delivered the result.
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the dialog
					removeDialog(DIALOG_GET_TRACK_INFO);
					if (finalItem == null)
					{
						return;
					}

					// Check for shoutcast metadata
					if (finalStatus == null || finalStatus == StreamStatus.empty())
					{
						// Clear shoutcast fields
						trackInfoTitle = finalItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");

						// Build title
						if (finalStatus.getSongTitle().length() > 0)
						{
							// For example, "My Radio" with stream title "Song" becomes "My Radio",
							// a blank line, then "Song".
							trackInfoTitle = finalItem.title + newline + newline + finalStatus.getSongTitle();
						}
						else
						{
							trackInfoTitle = finalItem.title;
						}

						// Build description from stream status
						trackInfoShoutcast = "";
						// A nonzero online flag counts as online. The section has five lines:
						// status, current and unique listeners, peak, maximum, bitrate.
						trackInfoShoutcast += ((finalStatus.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))) + newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, finalStatus.currentListeners, finalStatus.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, finalStatus.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, finalStatus.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, finalStatus.bitrate);
					}

					// Clear audio fields
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// Set description
					trackInfoDescription = finalItem.description;

					// Show info
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(finalItem.uri);
				}
			});
		}
	}

	// Dialogs
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Dialog ids must stay distinct; any other id is handled by super.onCreateDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Read by isNewHtml and saved under the key "LastBad7Html", which onCreate reads back.
	 */
	volatile String lastBadHtml;  // The last source that was invalid.
	private static boolean isFirstRun = true;

	/** An instance to check for parent activity. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;

	int appNameRes = -1;

	/** The color applied to the playback controls. */
	private int accentColor = -536870913;

	/**
	 * Called when a context menu has been created.
	 *
	 * @param menu The menu being created.
	 * @param index The index of the item that the menu is being created for.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Make sure there is a playlist
		if (playlist == null)
		{
			// Do nothing
			return;
		}
		// Make sure index is in range
		if (playlist.isValidIndex(index) == false)
		{
			// Do nothing
			return;
		}
		// Get item at index
		final AudioItem item = playlist.getItem(index);
		// Every item added below uses its action as the group id and the playlist index as the
		// item id. onContextItemSelected decodes them the same way. Track info is only offered
		// when the item exists.
		if (item != null)
		{
			// Set message to item title
			menu.setHeaderTitle(item.title);

			// Add the track info menu item
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			// Set default message
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// See if the device is a phone
		if (ringtoneEnabled == true && isPhoneCapable() == true)
		{
			// Add the ringtone context menu item
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled == true)
		{
			// Add the notification context menu item
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled == true)
		{
			// Add the alarm context menu item
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled == true)
		{
			// Add the share context menu item
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Called when an item in the context menu is selected.
	 *
	 * @param item The selected item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get item id
		final int index = item.getItemId();
		// See if an item was selected
		if (index == -1)
		{
			// Not a title item; don't process it
			return super.onContextItemSelected(item);
		}
		// The group id chooses the action and the item id carries the playlist index, as set when
		// the menu is built.
		switch (item.getGroupId())
		{
			case 1:  // Ringtone
			{
				if (ringtoneEnabled == true)
				{
					// Changing a system sound needs write-settings access first; handleSaveRequest
					// then also checks storage permission. Without access the user is asked, and
					// the request resumes in onActivityResult.
					if (canWriteSettings() == true)
					{
						handleSaveRequest(1, index);
					}
					else
					{
						requestSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2:  // Notification
			{
				if (notificationEnabled == true)
				{
					if (canWriteSettings() == true)
					{
						handleSaveRequest(2, index);
					}
					else
					{
						requestSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3:  // Alarm
			{
				if (alarmEnabled == true)
				{
					if (canWriteSettings() == true)
					{
						handleSaveRequest(3, index);
					}
					else
					{
						requestSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4:  // Share
			{
				if (shareEnabled == true)
				{
					// A share intent is only built when the item exists; otherwise an error toast
					// is shown.
					Intent shareIntent = null;
					String share = "";
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null)
						{
							share = buildNowPlayingText(audioItem);
							if (share.length() == 0)
							{
								// When no now-playing text can be built for the item, the default
								// title is shared.
								share = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, this.appNameRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, share);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6:  // Track info
			{
				// Make sure there is a playlist
				if (this.playlist != null)
				{
					// Get the audio item
					final AudioItem audioItem = this.playlist.getItem(index);
					// Make sure the item was found
					if (audioItem != null)
					{
						// Remember the item so that it can be restored on configuration change
						trackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			}
			case 11:  // Download and play
			{
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(index);
					// Only cacheable items that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false)
					{
						// Request code for the autoplay intent
						final int requestAutoPlay = RequestCodes.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = audioItem.title;
						// Create intent to play the file at the index
						Intent playTrackIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.PLAY", null, this, AudioService.class);
						playTrackIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", index);
						playTrackIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playTrackIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playTrackIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_MANAGER_PREFIX", Radio243883_PlaylistManager.getActionPrefix());
						if (title != null && title.isEmpty() == false)
						{
							playTrackIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TITLE", title);
						}
						// Create intent to load the current playlist stored in the playlist manager
						Intent loadIntent = Radio243883_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// The load intent is embedded so the service can reload this activity's
						// saved playlist file before playing TRACK_INDEX.
						playTrackIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYLIST_LOAD_INTENT",
						                         PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Every PendingIntent gets a fresh request code. PendingIntent matching
						// ignores extras, and with flags 0 an existing match is returned with its
						// old extras, so reusing a code could autoplay the wrong track.
						PendingIntent playIntent = PendingIntent.getService(this, requestAutoPlay, playTrackIntent, 0);
						if (playIntent != null)
						{
							// A bound cache service is called directly. Otherwise the cache
							// service is started with the same URL and the autoplay PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
							else
							{
								// Start download
								Intent cacheIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Display error message
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:  // Queue download
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false)
					{
						// The same call pattern as above, but without autoplay.
						if (audioCacheService == null)
						{
							// Start download
							Intent downloadIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13:  // Cancel download
			{
				if (this.playlist != null)
				{
					// Cancelling needs a bound cache service; without one nothing happens.
					if (audioCacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 14:  // Play (fall through)
			case 15:  // Play
			{
				// Play the selected item
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:  // Pause
			{
				// Pause and stop act only on this playlist in the service at a controllable index.
				// The player type is set again first, and autostart is turned off.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(index) == true)
				{
					// Set player type (in case it was changed) before executing the pause action
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case 17:  // Stop
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(index) == true)
				{
					// Set player type (in case it was changed) before executing the stop action
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case 18:  // Add to cache queue
			{
				if (audioService != null && this.playlist != null)
				{
					boolean listChanged = false;
					// See if playlist is current playlist and index is current index
					if (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(index) == true)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemKey(index), 0);
						}
						listChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemKey(index), 0);
						listChanged = true;
					}
					if (listChanged == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:  // Delete from cache
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						// Like the download cases, the cache service is called directly when bound
						// and reached by intent otherwise.
						if (audioCacheService == null)
						{
							// Ask the cache service to delete the file
							Intent deleteIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							// Delete from cache
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Every known group is consumed, including those whose feature flag is off.
		return true;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every event is ignored unless the service is currently using this activity's
			// playlist, so events from another playlist never touch these controls.
			String action = intent.getAction();

			// Only react while this playlist is in the service
			if (isPlaylistPlaying() == false)
			{
				// Ignore event
				return;
			}

			if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED".equals(action) == true)
			{
				String state = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.STATE");
				intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; valueOf
				// throws for any other string.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing resets the seek bar and time to zero and shows the pause
						// button.
						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						updateNowPlayingUi();

						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					}
					case Stopped:
					{
						// The seek bar is looked up again because onStop nulls it.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// A stop clears the title unless it already shows the no-track text, which
						// is kept.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.stop();
						}
						break;
					}
				}
				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED".equals(action) == true)
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.calteto.dangdut.indonesia.full.streaming.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
			{
				String text = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While stopped, new text is blanked unless the title already shows the
					// no-track text. This matches the Stopped branch above.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR".equals(action) == true)
			{
				String errorMessage = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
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
			if ("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{
				// See if the service should receive the loaded playlist
				boolean updateService = true;
				// This is decided before the playlist field is replaced, so the service's playlist
				// is compared with the old playlist. The service only takes the loaded list if it
				// has no playlist or already holds the same one.
				if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false))
				{
					updateService = false;
				}
				// Repeat is always forced OFF on a loaded list, and the shuffle mode comes from
				// getShuffleMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Radio243883_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// The loaded list is saved again through the playlist manager.
					savePlaylist();
					if (updateService == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// The time display stops blinking when this playlist is paused in the service.
					if (audioService != null && isPlaylistPlaying() == true && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.stop();
						}
					}
				}
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
			{
				// There is no saved playlist to load, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{
				// See if the service should receive the expanded playlist
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false))
				{
					updateService = false;
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode playlistMode = getShuffleMode();
				Playlist expandedPlaylist = Radio243883_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (updateService == true)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops whether or not an expanded playlist was available.
				stopRefreshAnimation();
			}
			else if ("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{
				String status = intent.getStringExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for an unknown status name. Only a failed expansion matters
					// here, and it ends the refresh animation.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}

	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	// Pending permission request values
	private int pendingGroupId = -1;
	/**
	 * -1 means no save request is waiting for a permission result.
	 */
	private int pendingItemId = -1;
	/**
	 * A filename in the application data directory to read and write the playlist to.
	 */
	private static final String PLAYLIST_FILENAME = "Radio243883_playlist.json";
	private boolean pendingRefresh;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/** True if the activity is currently retaining configuration during a configuration change; false otherwise. */
	private boolean retainingConfig;
	/**
	 * A reference to the playlist to play and display.
	 */
	private Playlist playlist;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Key in this activity's own preferences for the first visible list row.
	 */
	private static final String PREFERENCE_LIST_INDEX = "listIndex";  // Used to restore the current list index

	// Playlist browser
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Playback controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

	private Toast toast = null;

	// Appearance
	private int swatchColor;  // Swatch color from the toolbar palette
	private int secondaryColor = -536870913;

	private PlayerType playerType = PlayerType.STREAM;

	/** The service instance of the media player service, or null if the service has not been set up. */
	private AudioService audioService;
	/**
	 * serviceBinding marks a bind call in flight, so onStart does not issue a second one.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/** If the Ringtone menu option is activated or not. */
	private boolean ringtoneEnabled = false;
	/** If the Notification menu option is activated or not. */
	private boolean notificationEnabled = false;
	/** If the Alarm menu option is activated or not. */
	private boolean alarmEnabled = false;
	/** If the Share menu option is activated or not. */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private static final int PERMISSIONS_REQUEST_AUDIOSETTINGS_CANWRITE = 50;
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so posted work runs on the main thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The current string to display in the track title TextView.
	 */
	private String statusText;
	private int displayRotation = -1;
	private int autoPlayTrackIndex = -1;
	private CacheBinding cacheBinding;

	private Radio243883.CacheSyncTask syncTask;
	/** A reference to the cache service interface. */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	// Create a connection to the service that binds our interface with service
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			updateNowPlayingUi();

			// Update the time display animation when paused
			if (audioService != null && isPlaylistPlaying() == true && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.stop();
				}
			}

			// Make sure the current playlist is set on the service
			if (playlist != null && audioService != null)
			{
				// See if media service already has a playlist
				Playlist mediaPlaylist = audioService.getPlaylist();
				// See if service is empty or playing a different
				// playlist than the activity
				if (mediaPlaylist == null || mediaPlaylist.size() == 0)
				{
					// Set the playlist on the service
					audioService.setPlaylist(playlist);
					// An empty service takes this activity's playlist without starting playback.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(mediaPlaylist))
				{
					// Save reference to same playlist
					playlist = mediaPlaylist;
					// The service's instance is adopted, so the activity and the service share one
					// current index and state, and the adapter is pointed at that instance too.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// Update adapter
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(mediaPlaylist);
					}
				}

				// A pending autoplay index wins over a pending refresh. Both are cleared so a
				// later reconnect does not replay the track.
				if (autoPlayTrackIndex >= 0)
				{
					// Play the track and clear values
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh == true)
				{
					// Ensure that the playlist is ready for playback
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	// Create a connection to the cache service that binds our interface with service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the service
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			// Set the names of the index file and local state file
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio243883_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheBinding = null;
		}


	};

	/**
	 * Reconciles the cache service's per-item state with the files on disk and with the audio
	 * service, on a background thread. It returns true when the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Radio243883 activity;

		@Override
		protected Object doInBackground(Object[] dontcare)
		{
			// Create reference to return result
			boolean refreshList = false;
			// Make sure view and service structures are set
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				// Get cache settings
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean downloadEnabled = CachePolicy.isAutoDownloadEnabled();
				// See if using radio service
				if (this.activity.audioService != null)
				{
					AudioItem currentItem = null;
					// currentPlaylist is true only when the audio service holds this playlist.
					// Item states are then matched against the service's current item.
					boolean currentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist()) == true;
					if (currentPlaylist == true)
					{
						currentItem = this.activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}
					// Get count of items in the playlist
					int count = this.activity.playlist.size();
					// Sync item state for each audio item
					for (int index = 0; index < count && isCancelled() == false; index++)
					{
						// Get the item at the current index
						AudioItem item = this.activity.playlist.getItem(index);
						if (item == null)
						{
							continue;
						}
						String path = item.uri;
						// See if the item is the service's current item
						boolean currentTrack = item.isSameAs(currentItem);
						// First, see if the track is in the cache
						if (this.activity.audioCacheService.isTracked(path) == true)
						{
							// Get the current state of the item being synced
							CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
							// A pinned item is unpinned when caching is disabled or its local file
							// is gone.
							if (cacheItem.cached == true)
							{
								if (cacheEnabled == false || this.activity.isCachedFilePresent(cacheItem.fileName) == false)
								{
									// Unpin the item
									this.activity.audioCacheService.setComplete(path, false);
									// Refresh the list
									refreshList = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED item is pinned if its file exists with caching on.
								// Otherwise it is reset to NONE.
								if (cacheEnabled == true && this.activity.isCachedFilePresent(cacheItem.fileName) == true)
								{
									// Pin the item
									this.activity.audioCacheService.setComplete(path, true);
								}
								else
								{
									// Reset the cache item
									this.activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
								}
								// Refresh the list
								refreshList = true;
							}
							// Get the current state of the item being synced
							CacheItem.CacheState state = cacheItem.state;
							// Refresh queued downloads
							if (downloadEnabled == true && state == CacheItem.CacheState.QUEUED)
							{
								// Queued downloads are requeued only for cacheable, non-live
								// items, and only when downloads are allowed.
								if (item.isCacheable() == true && item.type.isLiveStream() == false)
								{
									this.activity.audioCacheService.download(item.uri);  // Will queue the download
								}
							}
							// Reset cache items that might not have had the correct state
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(currentPlaylist == false || currentTrack == false))
							{
								// Only the service's current track may stay PLAYING or STREAMING;
								// any other track in that state is reset to STOPPED.
								this.activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
								// Refresh the list
								refreshList = true;
							}
						}
						// See if the item is the one the service is using
						if (currentPlaylist == true && currentTrack == true)
						{
							// The current track takes its state from the service. A track that is
							// neither playing nor paused keeps its cache state.
							CacheItem.CacheState state = CacheItem.CacheState.NONE;
							if (this.activity.audioService.isPlaying() == true)
							{
								if (this.activity.audioService.isStreaming() == true)
								{
									state = CacheItem.CacheState.STREAMING;
								}
								else
								{
									state = CacheItem.CacheState.PLAYING;
								}
								this.activity.audioCacheService.setState(path, state);
								// Refresh the list
								refreshList = true;
							}
							else if (this.activity.audioService.isPaused() == true)
							{
								state = CacheItem.CacheState.PAUSED;
								this.activity.audioCacheService.setState(path, state);
								// Refresh the list
								refreshList = true;
							}
						}
					}
				}
				else
				{
					// Get count of items in the playlist
					int count = this.activity.playlist.size();
					// Sync item state for each audio item
					for (int index = 0; index < count && isCancelled() == false; index++)
					{
						// Get the item at the current index
						AudioItem item = this.activity.playlist.getItem(index);
						if (item == null)
						{
							continue;
						}
						String path = item.uri;
						// See if the track is in the cache
						if (this.activity.audioCacheService.isTracked(path) == true)
						{
							// Get the current state of the item being synced
							CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
							// Without an audio service only pinning is reconciled. A pinned item
							// that is still valid, or one in any state but DOWNLOADED, is skipped
							// without a refresh.
							if (cacheItem.cached == true)
							{
								if (cacheEnabled == false || this.activity.isCachedFilePresent(cacheItem.fileName) == false)
								{
									// Unpin the item
									this.activity.audioCacheService.setComplete(path, false);
								}
								else
								{
									// Leave the item pinned
									continue;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled == true && this.activity.isCachedFilePresent(cacheItem.fileName) == true)
								{
									// Pin the item
									this.activity.audioCacheService.setComplete(path, true);
								}
								else
								{
									// Reset the cache item
									this.activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								// Leave the item's state alone
								continue;
							}
							// The cached item was pinned, unpinned, or reset, so refresh the list
							refreshList = true;
						}
					}
				}
			}
			// Return result of sync
			return refreshList;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// See if there is anything to refresh
			boolean refreshList = ((Boolean)result).booleanValue();
			// See if list should be refreshed
			if (isCancelled() == false && refreshList == true)
			{
				// Make sure view structure is set
				if (this.activity.recyclerView != null)
				{
					// Refresh the list
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
	/**
	 * Toggles the visibility of the current time text.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		// Each run flips the time text between visible and invisible.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Toggle text visibility
				if (blinkVisible == true)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Update visible state
				blinkVisible = !blinkVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public void run()
		{
			// The updater reschedules itself every 1000 ms only while the service is playing. Once
			// playback stops the chain ends, and updateNowPlayingUi has to post it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Set seek bar progress to current position
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, so the time shows
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// See if playing an audio track
					if (audioService.isPlaying() == true)
					{
						// Update the progress every 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Show the current position
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					// See if playing an audio track
					if (audioService.isPlaying() == true)
					{
						// Update the progress every 1 second
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio243883_activity_title);
		// Inflate the playback controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout, which later
			// lookups such as R.id.music_controls rely on.
			controlsStub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only after the stub is inflated, because they live in the
		// inflated controls layout.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}
		// Set up the playlist list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1)
		{
			appNameRes = ActivityIdProvider.getActivityId(this);
		}
		// Restore saved state
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// Track info is pending when the info dialog was showing or a fetch was in progress.
			// Either way the saved playlist is loaded with a maximum age of 0 instead of 24 hours.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no autoplay. The index is used either by onServiceConnected or by
			// refreshPlaylistAdapter, whichever runs with a connected service.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// When the playlist manager is not active the playlist is obtained here. Otherwise a
		// running manager is left to deliver its result through the receiver.
		if (Radio243883_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio243883_track_types, R.array.Radio243883_track_files);
			if (playlistExpandable == true)
			{
				// Expandable playlists come from the manager: a saved copy up to 86,400,000 ms (24
				// hours) old is loaded, and the refresh menu action is kept.
				needRefreshAction = true;
				// Reload a saved playlist unless track info is being shown
				loadPlaylist(showingTrackInfo == false && trackInfoPending == false ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Build the playlist from the resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// This key and owner must match those used in expandPlaylist, so that lists built
				// either way are recognised as the same playlist.
				builder.name = "Radio243883/radio_playlist_9";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio243883_track_files, R.array.Radio243883_track_titles,
						R.array.Radio243883_track_descriptions, R.array.Radio243883_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag is recomputed; after recreation the saved flag
			// is kept.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio243883_track_types, R.array.Radio243883_track_files);
			}
			// An expansion that is still running resumes the refresh animation, or defers it until
			// the menu exists.
			if (Radio243883_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarColor resolve the accent from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Starts the activity.
	 */
	@Override
	public void onStart()
	{
		// The service is bound only when neither bound nor binding, so repeated onStart calls do
		// not bind twice.
		super.onStart();
		// Get the currently selected player type from shared preferences
		playerType = PodcastPreferences.getPlayerType(this);
		// See if service is already bound
		if ((serviceBound == false) && (serviceBinding == false))
		{
			// Intent to start and bind to the service
			serviceBinding = true;
			Intent playerIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// See if media player receiver is not set
		if (audioServiceReceiver == null)
		{
			// Register media player receiver to detect when track media state changes
			IntentFilter audioServiceFilter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.broadcast.ERROR");
			// The category is added to every filter and the receivers are registered on the local
			// broadcast manager. Each is null while unregistered and is created once per start.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver for audio player events
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		// See if ringtone receiver is not set
		if (setRingtoneReceiver == null)
		{
			// Register receiver to detect when ringtone set is complete
			IntentFilter ringtoneFilter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver for ringtone events
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				// Register receiver for set ringtone events
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		// See if playlist manager receiver is not set
		if (this.playlistManagerReceiver == null)
		{
			// Register receiver to detect when playlist manager events occur
			IntentFilter filter = new IntentFilter("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create receiver for playlist manager events
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				// Register receiver for playlist manager events
				broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Update ui
		updateNowPlayingUi();
	}

	/**
	 * Called when the activity stops interacting with the user.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();

		retainingConfig = false;
	}

	/**
	 * Called when the activity is restarted after being stopped.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable == true)
		{
			AdManager.reset();
			PlaylistStatus listStatus = Radio243883_PlaylistManager.readStatus(this);
			if (listStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (listStatus == PlaylistStatus.SAVED)
			{
				// Reload playlist
				// Cache for 24 hours (86,400,000 milliseconds)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Leaves the activity.
	 */
	@Override
	public void onStop()
	{
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		super.onStop();

		// See if the activity is using an expandable playlist
		if (playlistExpandable == true)
		{
			// See if saving or expanding
			if (Radio243883_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				// Save the playlist
				savePlaylist();
			}
		}

		// The sync task is cancelled because it reads this activity's playlist and services.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// See if service is bound
		if (serviceBound == true || serviceBinding == true)
		{
			// Unbind from the service
			unbindService(playerConnection);
			// Both flags are reset so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}

		// See if media player receiver is set
		if (audioServiceReceiver != null)
		{
			// Unregister media player receiver
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// See if ringtone service receiver is set
		if (setRingtoneReceiver != null)
		{
			// Unregister ringtone service receiver
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// See if playlist manager receiver is set
		if (playlistManagerReceiver != null)
		{
			// Unregister receiver for playlist manager events
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear references
		trackTitleView = null;
		// These views are nulled and looked up again on the next use.
		seekBar = null;

		// Stop animation
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		if (color != -1)
		{
			swatchColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Implement to display the main content view for the activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Implement to return a string to use as an analytics screen title.
	 *
	 * @return A string to use as an analytics screen title.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio243883_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Get the event tag to use when tracking.
	 *
	 * @return The event tag to use when tracking.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Implement to respond to the result of a delayed ad load event.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		// Call super method
		super.onDelayedAdLoad();
		// Reload ad, just in case
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Clear instance variables
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		// Call super method
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Each key here must match the key read back in onCreate. The fetch item is stored only
		// while a fetch is pending.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so the info dialog reopens at the same
		// place after recreation.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// Remember track view title
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Show the share action in the toolbar if enabled
		if (this.showShareAction == true)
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
		{
			// Remove the share action
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept so animations can attach to it. An animation requested before
		// the menu existed starts now.
		if (this.needRefreshAction == true)
		{
			// Keep the refresh action in the options menu
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady == true)
			{
				// Start the refresh animation
				startRefreshAnimation();
			}
		}
		else
		{
			// Remove the refresh action
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The share text is "listening to" plus the now-playing text, unless that is empty
				// or the no-track string, followed by the current url when shareable. If nothing
				// is playing, the playlist's current item is used.
				String share = "";

				// See if something is playing
				if (this.audioService != null && this.audioService.hasCurrentTrack() == true)
				{
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false)
					{
						share = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem nowPlayingItem = this.audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote() == true)
					{
						if (share.length() > 0)
						{
							share += " ";
						}
						share += nowPlayingItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					share = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				// Set default message if no text
				if (share.length() == 0)
				{
					share = getString(R.string.listening_to, ActivityIdProvider.getAppName(this, this.appNameRes));
				}
				// Start share intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(intent);
				done = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					// Save setting
					setRepeatMode(RepeatMode.OFF, null);
					done = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					// Save setting
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					// Save setting
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			}
			case R.id.refresh:
			{
				// Save current scroll position
				saveScrollPosition();
				// Reload list
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				done = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				done = true;
				break;
			}
		}
		return done || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Call super method
		super.onBackPressed();
	}

	/**
	 * Perform the operation that occurs when a button is clicked.
	 *
	 * @param v A reference to the button that is clicked.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			// Do nothing
			return;
		}
		switch (v.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// The service gets this playlist before the play request. The track index is
					// the playlist's current index, or 0 with no playlist.
					audioService.setPlaylist(this.playlist);
					audioService.playerType = 3;
					// Create Intent to start media player with the current track
					Intent radioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					radioIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					radioIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.PLAYER_TYPE", 3);
					startService(radioIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				// Pause the media player
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case R.id.stop:
			{
				// Stop the media player
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case R.id.prev:
			{
				// Play the previous audio file
				if (isPlaylistPlaying() == true)
				{
					// Request the previous track
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					// When the service is not on this playlist, previous and next only move the
					// local position and redraw the list.
					playlist.previous();
					// Refresh the list using the updated playlist
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next:
			{
				// Play the next audio file
				if (isPlaylistPlaying() == true)
				{
					// Request the next track
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					// Refresh the list using the updated playlist
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				// See if shuffle mode is currently off
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					// Save the new setting
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Save the new setting
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Set button according to current repeat mode
				RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						// Toggle the repeat button to repeat current song and tell user
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						// Toggle the repeat button to repeat all songs and tell user
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						// Toggle the repeat button to repeat nothing and tell user
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
		{
			// Do nothing
			return;
		}
		// Play the selected item
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void setPlaylistMode(ShuffleMode playlistMode, String message)
	{
		// Set the local preference
		if (this.playlist != null)
		{
			// The shuffle mode is applied to both the local and the service playlist, then
			// persisted.
			this.playlist.shuffleMode = playlistMode;
		}
		// Set the preference on the service, as well
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_PLAYLIST_MODE, playlistMode.name());
				// commit writes synchronously, so the setting is stored before the toast.
				editor.commit();
			}
		}
		// See if message is valid
		if (message != null && message.length() > 0)
		{
			// Display message
			showToast(message);
		}
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode playlistMode = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ? preferences.getString(PREFERENCE_PLAYLIST_MODE, null) : null;
		if (savedMode != null)
		{
			playlistMode = ShuffleMode.valueOf(savedMode);
		}
		if (playlistMode == null)
		{
			if (this.playlist != null)
			{
				playlistMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				playlistMode = this.audioService.getShuffleMode();
			}
			else
			{
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private SharedPreferences getAudioPreferences()
	{
		// The same preference file holds both the shuffle and repeat settings.
		SharedPreferences preferences = getSharedPreferences("com.calteto.dangdut.indonesia.full.streaming.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// Set the preference on the service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		// Set the local preference
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		// See if message is valid
		if (message != null && message.length() > 0)
		{
			// Display message
			showToast(message);
		}
	}

	@Override
	public void onResume()
	{
		// Call super method
		super.onResume();

	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set flag to indicate that the activity is retaining its configuration
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlg, int which)
							{
								// Closing the dialog either way clears showingTrackInfo, so it is
								// not reshown after recreation.
								Radio243883.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Radio243883.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels a running fetch and clears the
						// item, so recreation does not restart the fetch.
						if (Radio243883.this.trackInfoTask != null)
						{
							Radio243883.this.trackInfoTask.cancel(true);
							Radio243883.this.trackInfoTask = null;
							Radio243883.this.trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});

				dialog = progress;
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_AUDIOSETTINGS_CANWRITE:
			{
				// Reached on return from the system write-settings screen. The save resumes only
				// if the permission is now held and a request is still pending.
				if (canWriteSettings() == true)
				{
					if (this.pendingGroupId != -1 && this.pendingItemId != -1)
					{
						handleSaveRequest(this.pendingGroupId, this.pendingItemId);
					}
				}
				else
				{
					// Write settings stayed off, so the pending request is dropped.
					this.pendingGroupId = -1;
					this.pendingItemId = -1;
				}
				break;
			}
		}
		// Call super method
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the context menu group id that handleSaveRequest passed in, so 1, 2
		// and 3 map to the ringtone, notification and alarm types.
		switch (requestCode)
		{
			case 1:  // Ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:  // Notification
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:  // Alarm
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				// Handle any other permissions using default method
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Clear the pending values
		this.pendingGroupId = -1;
		// The pending values are cleared after every permission result, granted or not, so a stale
		// item is never saved later.
		this.pendingItemId = -1;
	}

	private void setTrackTitle(String string)
	{
		// statusText is saved and restored with the instance state.
		statusText = string;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(string);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:  // 1
			{
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:  // 2
			{
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:  // 4
			{
				id = R.string.alarm_sound;
				break;
			}
			default:
			{
				// Only the three RingtoneManager types are accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(id);
	}

	/**
	 * Shows a toast displaying a message.
	 *
	 * @param message The message to display.
	 */
	private void showToast(String message)
	{
		// See if message is not empty
		if (message != null && message.length() > 0)
		{
			// See if toast is not created
			if (this.toast == null)
			{
				// One toast is reused, so a new message replaces the one showing.
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			// See if toast is not null
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setCurrentTimeText(String string)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(string);
		}
	}

	/**
	 * Set the color of the playback controls to match the current theme.
	 *
	 * @param colorId A color, or -1 to resolve the color from the toolbar theme.
	 */
	private void applyToolbarColor(int colorId)
	{
		// With -1, the accent comes from the toolbar theme. If no theme resolves, the previous
		// accent is kept.
		if (colorId == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				colorId = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				accentColor = colorId;
			}
		}
		else
		{
			accentColor = colorId;
		}

		// Calculate secondary color
		secondaryColor = accentColor;

		// The secondary color is the accent blended with the toolbar theme, or just the accent
		// when no theme resolves.
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		// Tint the play button image
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Tint the pause button image
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the text color of the track title
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(accentColor);
		}

		// Set the text color of the current time
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(accentColor);
		}

		// Tint the stop button image
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Start the animation on the action bar's refresh action.
	 */
	private void startRefreshAnimation()
	{
		// See if the refresh item is set
		if (this.refreshItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshItem);
			// With the menu item present the animation starts now. Otherwise the flag makes
			// onCreateOptionsMenu start it.
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the animation on the action bar's refresh action.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		// The flag is cleared so a later menu creation does not restart the animation.
		this.startProgressWhenReady = false;
	}

	private String buildNowPlayingText(AudioItem item)
	{
		// The loop runs once, so break can skip the rest. The result is always wrapped in the
		// listening_to string, even when the text is empty.
		String displayText = "";
		do
		{
			// Make sure item is valid
			if (item == null ||
					item.title == null ||
					item.title.length() <= 0)
			{
				// With no title the url alone is used; with neither, the text stays empty.
				if (item == null ||
						item.uri == null ||
						item.uri.length() <= 0)
				{
					break;
				}
				displayText = item.uri;
				break;
			}
			// Start with the title
			displayText = item.title;
			// Get the album, artist and year, if available
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			// See if any of these values are not empty
			if (hasAlbum == true || hasArtist == true || hasYear == true)
			{
				// Examples: title "T" with artist "B" gives "T (B)"; with album "A" and artist "B"
				// it gives "T (A, B)". With none of the three there are no brackets.
				displayText += " (";
				if (hasAlbum == true)
				{
					displayText += album;
					if (hasArtist == true)
					{
						displayText += ", " + artist;
					}
					if (hasYear == true)
					{
						displayText += ", " + year;
					}
				}
				else
				{
					if (hasArtist == true)
					{
						displayText += artist;
						if (hasYear == true)
						{
							displayText += ", " + year;
						}
					}
					else if (hasYear == true)
					{
						displayText += year;
					}
				}
				displayText += ")";
			}
			// Add the url if shareable
			if (item.isRemote() == true)
			{
				// A shareable item also gets its url, separated by a space.
				if (displayText.length() > 0)
				{
					displayText += " ";
				}
				displayText += item.uri;
			}
		} while (false);
		return getString(R.string.listening_to, displayText);
	}


	private void handleSaveRequest(int groupId, int itemId)
	{
		// The group and index are stored before any permission check, because the permission and
		// settings results arrive asynchronously and need them to resume.
		this.pendingGroupId = groupId;
		this.pendingItemId = itemId;
		// See if the permission has been previously granted
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// See if the user has already denied this permission and the rationale should be displayed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
			{
				// Ask the user if they want to allow the permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The same listener serves both buttons and tells them apart by
								// `which`. Any answer but OK drops the pending request.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Ask for the permission
										ActivityCompat.requestPermissions(Radio243883.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio243883.this.pendingGroupId);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Clear the pending flags
										Radio243883.this.pendingGroupId = -1;
										Radio243883.this.pendingItemId = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Clear the pending flags
								Radio243883.this.pendingGroupId = -1;
								Radio243883.this.pendingItemId = -1;
							}
						});
			}
			else
			{
				// Ask for the permission (will not display the rationale dialog)
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId);
			}
		}
		else
		{
			// The permission is already held, so the sound is set at once. Group ids other than 1
			// to 3 do nothing here.
			switch (groupId)
			{
				case 1:  // Ringtone
					startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:  // Notification
					startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:  // Alarm
					startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clear the pending flags
			this.pendingGroupId = -1;
			this.pendingItemId = -1;
		}
	}

	private void requestSettingsPermission(int groupId, int itemId)
	{
		// The request is stored before the settings screen opens; onActivityResult resumes or
		// drops it.
		this.pendingGroupId = groupId;
		this.pendingItemId = itemId;
		// Ask the user to allow modifying system settings
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Open the system settings screen for this application
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The package URI opens this app's own write-settings page.
								intent.setData(Uri.parse("package:com.calteto.dangdut.indonesia.full.streaming"));
								Radio243883.this.startActivityForResult(intent, PERMISSIONS_REQUEST_AUDIOSETTINGS_CANWRITE);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Clear the pending flags
								Radio243883.this.pendingGroupId = -1;
								Radio243883.this.pendingItemId = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear the pending flags
						Radio243883.this.pendingGroupId = -1;
						Radio243883.this.pendingItemId = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Create a confirm dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private void savePlaylist()
	{
		// Put the playlist on the playlist manager
		Intent saveIntent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.action.SAVE", null, this, Radio243883_PlaylistManager.class);
		saveIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through a static setter before the service starts, and the
		// service reads it from there.
		Radio243883_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(saveIntent);
	}


	private void startSetRingtone(int playlistIndex, int ringtoneType)
	{
		// Make sure external storage is available
		if (isExternalStorageMounted() == false)
		{
			String ringtoneName = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			// Tell user that there is no external storage
			Toast.makeText(this, ringtoneName, Toast.LENGTH_LONG).show();
		}
		else
		{
			// See if a playlist is set
			if (this.playlist != null)
			{
				// Get the selected audio item from the playlist
				AudioItem selectedItem = null;
				// An invalid index leaves the item null and shows the could-not-get-item toast.
				if (this.playlist.isValidIndex(playlistIndex) == true)
				{
					selectedItem = this.playlist.getItem(playlistIndex);
				}
				// See if an item was selected
				if (selectedItem != null)
				{
					// See if the item is a live stream
					if (selectedItem.type.isLiveStream() == true)
					{
						// Tell user that live streams cannot be set as the ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						// Live streams stop here. Past this point, a device without telephony can
						// still set notification and alarm sounds; only TYPE_RINGTONE is refused.
						return;
					}
					// See if the phone is a phone
					if (isPhoneCapable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// Tell user that phone is not capable
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start the service that will set the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						// Set type of ringtone being set (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM)
						intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Play the audio track at the specified index.
	 *
	 * @param index The index of the audio track to play.
	 */
	private void playTrack(int index)
	{
		// Store the index of the selected item in the playlist
		if (this.playlist != null)
		{
			// The index is stored on the playlist first, so the service receives a playlist that
			// already points at the chosen track.
			this.playlist.setCurrentIndex(index);
		}
		// Get the selected audio item from the playlist
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			// The item comes from the adapter. With no adapter, no item or no connected service,
			// nothing plays.
			item = adapter.getItem(index);
		}
		// Make sure item and service are valid
		if (item != null)
		{
			// See if audio service is set
			if (audioService != null)
			{
				// Save reference to the playlist
				audioService.setPlaylist(this.playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				// Create Intent to start media player with selected file
				Intent radioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				radioIntent.putExtra("com.calteto.dangdut.indonesia.full.streaming.extra.TRACK_INDEX", index);
				startService(radioIntent);
				// Nulled so that updateNowPlayingUi, which only sets the title when trackTitleView
				// is null, re-reads the now playing text from the service.
				this.trackTitleView = null;
				// Binds if the connection was dropped; onServiceConnected then refreshes the UI.
				if (this.serviceBound == false)
				{
					// Bind to the service
					this.serviceBinding = true;
					bindService(radioIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// Update the ui, since no rebind will occur
					updateNowPlayingUi();
				}

			}
		}
	}

	private void saveScrollPosition()
	{
		if (this.layoutManager != null)
		{
			// Get the position of the first visible item
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so row 0 is stored.
			if (index == -1)
			{
				index = 0;
			}

			// Save the index and the playlist state
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					// Save the index
					editor.putInt(PREFERENCE_LIST_INDEX, index);
					if (this.playlist != null)
					{
						// The playlist's playback state name and current index are stored with the
						// scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		// Load the item position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// With nothing saved the list scrolls to row 0.
			int index = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
			// Scroll the main list to the saved item position
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Replace the adapter on the recycler view with the adapter for the current playlist.
	 */
	private void refreshPlaylistAdapter()
	{
		// Make sure ui is set
		if (this.recyclerView == null)
		{
			// Do nothing
			return;
		}
		// Create a new adapter and update the list
		if (this.recyclerView.getAdapter() == null)
		{
			// The adapter is created once; later calls only swap its playlist.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio243883));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		// Restore the list position
		restoreScrollPosition();

		// Make sure that the playlist is ready for playback
		if (this.playlist != null && this.audioService != null)
		{
			// See if the autoplay index is valid
			if (this.autoPlayTrackIndex >= 0)
			{
				// Autoplay only starts when the service is idle, or paused on another playlist; a
				// pause on this playlist is left alone. The index is consumed either way.
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() == true || (this.audioService.isPaused() == true && samePlaylist == false))
				{
					// Play the requested track
					playTrack(this.autoPlayTrackIndex);
				}
				// Reset the autoplay index
				this.autoPlayTrackIndex = -1;
			}
			else
			{
				// Don't act if not refreshing
				if (this.pendingRefresh == false)
				{
					// Without autoplay, play from track 0 only happens for a pending refresh.
					return;
				}
				// See if the playlist has changed
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() == true || (this.audioService.isPaused() == true && samePlaylist == false))
				{
					// Play from the first track
					playTrack(0);
				}
			}
			// No pending refresh
			this.pendingRefresh = false;
		}
	}

	/**
	 * Hand the playlist to the audio service, keeping the service's current track selected.
	 *
	 * @param newPlaylist The playlist to set on the service.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service holds another instance of this playlist, the current track is
				// carried across. A different playlist returns early and leaves the service alone.
				if (servicePlaylist.isEqualTo(this.playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
					{
						return;
					}
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Finds the service's current track in the new list. The service's own index
					// is kept if the item there matches the current item. Otherwise the new list
					// is searched by item and then by url, and -1 leaves the index unchanged.
					if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index) == true)
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service already has a playlist, the new list takes over its
				// playback state so the list and controls show the same state.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	private boolean isCachedFilePresent(String path)
	{
		// True only with a bound cache service, a non-empty path and an existing local file.
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True only when the service holds this same playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		// See if the service is using this playlist
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so it is always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private boolean isPhoneCapable()
	{
		// See if the phone is a phone
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// With no telephony manager the device counts as phone-capable.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Update play buttons for specified state.
	 *
	 * @param playing True if audio is playing, or false if not.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// See if playing
		boolean audioPlaying = playing == true && isPlaylistPlaying() == true;
		// Get a reference to the play button
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		// Show hide play button
		if (this.playButton != null)
		{
			// The pause button shows only while this playlist is playing in the service; the play
			// button shows otherwise.
			if (audioPlaying == true)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		// Get a reference to the pause button
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		// Show hide pause button
		if (this.pauseButton != null)
		{
			if (audioPlaying == true)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set the track title and elapsed time controls using the current values.
	 */
	private void updateNowPlayingUi()
	{
		// The UI is only updated while the service holds this playlist.
		if (this.audioService != null && isPlaylistPlaying() == true)
		{
			if (this.audioService.hasCurrentTrack() == true)
			{
				if (this.trackTitleView == null)
				{
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				// The time is shown once, and while the service plays, the 1000 ms updater is
				// posted.
				int elapsedTime = this.audioService.getPosition();
				if (elapsedTime != -1)
				{
					setCurrentTimeText(TimeFormatter.format(elapsedTime));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				// Keep updating the time while playing
				if (this.audioService.isPlaying() && currentTimeView != null)
				{
					// Update the progress every 1 second
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// With nothing playing, only the time is reset.
				setCurrentTimeText("0:00");
			}
			// Update play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY is a different state.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Send intent to the playlist manager to load the playlist
		Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.action.LOAD", null, Radio243883.this, Radio243883_PlaylistManager.class);
		// Send filename to load
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Maximum age of the saved playlist in milliseconds
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Send intent to the playlist manager to build the playlist
		Intent intent = new Intent("com.calteto.dangdut.indonesia.full.streaming.Radio243883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243883_PlaylistManager.class);
		// The manager is seeded with a playlist built from the same key, owner and modes as in
		// onCreate. The track arrays go as resource ids so the manager can expand them.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio243883/radio_playlist_9";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio243883_PlaylistManager.setCurrentPlaylist(builder.build());
		// Use resources file to build playlist
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243883_track_files);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243883_track_titles);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243883_track_descriptions);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243883_track_types);
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the result to PLAYLIST_FILENAME after expanding, so a later load can
		// find it.
		intent.putExtra("com.calteto.dangdut.indonesia.full.streaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Start refreshing
		startRefreshAnimation();
	}

}
