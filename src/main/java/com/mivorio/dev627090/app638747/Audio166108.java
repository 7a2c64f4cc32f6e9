/*
 * Shows one playlist in a RecyclerView and drives a bound AudioService through intents, mirroring
 * its broadcasts back into the seek bar, play and pause buttons, title and repeat and shuffle
 * indicators. The playlist is either built from resource arrays in onCreate or loaded and expanded
 * by Audio166108_PlaylistManager. The manager and this screen pass the Playlist object through the
 * static getCurrentPlaylist and setCurrentPlaylist, and the manager reports results by broadcasts
 * that PlaylistManagerReceiver handles. The service binding and the three receivers are set up in
 * onStart and torn down in onStop. The track context menu covers ringtone setting (behind a
 * write-settings then storage permission chain), sharing, cache actions and a track info flow that
 * swaps progress dialog 3 for info dialog 2. Repeat and shuffle modes live in named shared
 * preferences and are pushed into both this screen's playlist and the service.
 */
package com.mivorio.dev627090.app638747;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import com.mivorio.dev627090.app638747.CacheItem.CacheState;
import com.mivorio.dev627090.app638747.Playlist.PlaylistTrigger;
import com.mivorio.dev627090.app638747.Playlist.RepeatMode;
import com.mivorio.dev627090.app638747.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio166108 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener
{
	protected boolean isDetailActivity()
	{
		return false;
	}
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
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
			if (!"com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * Handles playback broadcasts from AudioService. Every action is dropped unless the service's
	 * playlist is the one this screen shows, so playback started from another playlist never moves
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				// It's for another playlist
				return;
			}

			if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
				intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to name a PlaybackState constant: a null extra
				// throws NullPointerException and an unknown name throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(playerState))
				{
					// A new track is starting: its title is taken from the service, the pause
					// button is shown and the clock is reset to 0:00 before the first position
					// broadcast arrives.
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused leaves the seek bar where it is and makes the elapsed time blink
					// through blinkHelper until Preparing, Playing or Stopped stops it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is blanked only when it isn't already the no_track text, so a
						// 'no track' message survives a stop.
						if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
						{
							setTrackTitle("");
						}
						break;
				}

				// Keep the status indicator in step
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar's max, which updateSeekBar
					// takes from getDuration; TimeFormatter turns it into the elapsed label.
					int position = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. Otherwise, while the service is stopped
				// and something other than no_track is on screen, the title is cleared, matching
				// the Stopped case above.
				if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) )
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								 && (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title in place.
				String errorText = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Reacts to Audio166108_PlaylistManager results. The playlist itself is not carried in the
	 * intent; it is read from the manager's static current playlist, which loadPlaylist,
	 * savePlaylist and expandPlaylist also use.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced: true when the service has no
				// playlist yet or holds this same playlist, in which case the new copy is pushed
				// into it below.
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from preferences, so the user's current choice overrides whatever
				// the loaded playlist carried.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				// getCurrentPlaylist may yield null. In that case the current playlist and the service
				// stay as they are.
				Playlist loadedPlaylist = Audio166108_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistList();
					refreshIndicators();
					// Saved at once, so the stored copy keeps the modes just applied.
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// A service already paused on this playlist gets the blinking elapsed time, as
					// onServiceConnected does.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy was found, so the playlist is built and expanded from
				// scratch.
				expandPlaylist();
			}
			else if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				// Same steps as PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist already sends SAVE_AFTER_EXPANDING; the refresh spinner is hidden
				// whether or not a playlist came back.
				Playlist expandedPlaylist = Audio166108_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistList();
					refreshIndicators();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name that isn't a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by hiding
					// the refresh spinner.
					switch (PlaylistStatus.valueOf(status))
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
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what AudioService is doing, then redraws the list when anything changed. It works
	 * through the activity field, so that field has to be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio166108 activity;

		protected final void onCancelled() { }
		protected final void onPostExecute(Object anResult)
		{
			// The Boolean returned by doInBackground; a cancelled run never touches the list.
			Boolean result = (Boolean) anResult;

			if (!isCancelled() && result)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		protected final Object doInBackground(Object[] paArgs)
		{
			boolean changed;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean deleteUnused = CacheSettings.isRemoveStale();
				boolean continuous = CacheSettings.isAutoDownload();

				if (activity.audioService != null)
				{
					// When the service plays a different playlist, AudioItem.empty() is used as
					// the current item and playingThisPlaylist is false, so the play-status block
					// further down is skipped for every track.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();

					changed = false;
					// isCancelled is checked on each pass, so the cancel(true) in onStop ends the
					// loop early; changed then holds whatever was found so far.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String searchUrl = trackItem.uri;
							boolean isPlaying = trackItem.isSameAs(currentItem);

							if (activity.cacheService.hasItem(searchUrl))
							{
								// Check if it's still cached
								CacheItem cacheItem = activity.cacheService.getItem(searchUrl);
								if (cacheItem.downloaded && !(deleteUnused && activity.isCachedFileOnDisk(searchUrl)))
								{
									activity.cacheService.setItemDownloaded(searchUrl, false);
									changed = true;
								}

								CacheState itemStatus = cacheItem.state;
								// With auto-download on, a QUEUED track is handed to downloadItem,
								// but only if it is downloadable and not a live stream.
								if (continuous && (itemStatus == CacheState.QUEUED))
								{
									if (trackItem.isDownloadable() && !trackItem.source.isLive())
									{
										activity.cacheService.downloadItem(trackItem.uri, false, false);
									}
								}
								else if ( ((itemStatus == CacheState.PLAYING) || (itemStatus == CacheState.STREAMING)) && (!playingThisPlaylist || !isPlaying) )
								{
									// A PLAYING or STREAMING mark left on a track that is not the
									// service's current one is reset to STOPPED.
									activity.cacheService.setItemStatus(searchUrl, CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// from the live service state, overriding any status set above. For
							// example, a current track being streamed is marked STREAMING even if
							// its record said STOPPED; a stopped service marks nothing.
							if (playingThisPlaylist && isPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(searchUrl, CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setItemStatus(searchUrl, CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(searchUrl, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound AudioService only the downloaded flags are checked; play
					// statuses are left as they are.
					int itemCount = activity.playlist.size();

					changed = false;
					for (int i = 0; (i < itemCount) && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String searchUrl = trackItem.uri;

							if (activity.cacheService.hasItem(searchUrl))
							{
								// Check if it's still cached
								CacheItem cacheItem = activity.cacheService.getItem(searchUrl);
								if (cacheItem.downloaded && !(deleteUnused && activity.isCachedFileOnDisk(searchUrl)))
								{
									activity.cacheService.setItemDownloaded(searchUrl, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}

			return new Boolean(changed);
		}
	}

	/**
	 * A negative index is ignored.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The menu item id carries the track index and the group id the action;
		// onContextItemSelected decodes both. An invalid index gets no menu at all.
		if ( (playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6, track info, is offered only when the item exists, while groups 1 to 4
				// are added even when getItem returns null.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; isPhoneCapable treats a missing
			// TelephonyManager as capable.
			if (ringtoneEnabled && isPhoneCapable())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, index, 0,R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Groups 1 to 3 first need the write-settings grant, requested through
	 * requestWriteSettingsPermission and resumed in onActivityResult, then storage permission
	 * inside handleRingtoneRequest. Every known group returns true even when its feature flag is
	 * off, so super only sees unknown groups or an item id of -1.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemIndex = item.getItemId(); // this is the track index on which the context menu is shown
		if (itemIndex != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Set ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							handleRingtoneRequest(1, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					handled = true;
					break;

				case 2: // Set notification
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							handleRingtoneRequest(2, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					handled = true;
					break;

				case 3: // Set alarm ringtone
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							handleRingtoneRequest(3, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					handled = true;
					break;

				case 4: // Share
					if (shareEnabled)
					{
						Intent newIntent = null;
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(itemIndex);
							if (trackItem != null)
							{
								// buildNowPlayingText passes its text through listening_to; the
								// app-name text is used only if that result is empty.
								String currentText = buildNowPlayingText(trackItem);
								if (currentText.length() == 0)
								{
									currentText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
								}
								// Add the intent
								newIntent = new Intent(Intent.ACTION_SEND);
								newIntent.setType("text/plain");
								newIntent.putExtra(Intent.EXTRA_TEXT, currentText);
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
						if (newIntent != null)
						{
							startActivity(newIntent);
						}
					}
					handled = true;
					break;

				case 6: // Show track info
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null)
						{
							trackItem.source.isLive();
							// The item is parked in pendingTrackInfoItem because showDialog(3)
							// leads to onPrepareDialog, which starts the lookup from that field.
							pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					handled = true;
					break;

				case 11:  // Download to cache and play
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemIndex);
						// Live streams and non-downloadable items are skipped. With the cache
						// service bound the call is direct; otherwise a DOWNLOAD intent starts
						// AudioCacheService, with AUTOPLAY true here and false in group 12.
						if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(trackItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 12: // Download to cache
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemIndex);
						if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(trackItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 13: // Cancel download
					// Cancelling needs the bound cache service; unlike download and delete, there
					// is no intent fallback.
					if ( (playlist != null) && (cacheService != null) )
					{
						AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null)
						{
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					handled = true;
					break;

				case 14: // Start playback
					// Start and resume both go through playTrackAt, which pushes the playlist into
					// the service and plays from this index.
					int realIndex = itemIndex;
					playTrackAt(realIndex);
					handled = true;
					break;

				case 15: // Resume playback
					realIndex = itemIndex;
					playTrackAt(realIndex);
					handled = true;
					break;

				case 16: // Pause playback
					realIndex = itemIndex;
					if (audioService != null)
					{
						// This may apply to a different playlist
						if (playlist != null)
						{
							// Pause and stop act only when the service plays this playlist and the
							// menu's track is its current one, so the command never reaches a
							// track from another playlist.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(realIndex))
							{
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					handled = true;
					break;

				case 17: // Stop playback
					realIndex = itemIndex;
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(realIndex))
							{
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					handled = true;
					break;

				case 18: // Restart playback
					if (audioService != null)
					{
						if (playlist != null)
						{
							realIndex = itemIndex;
							// Seeking to 0 applies only to the current track of this playlist,
							// while the cache progress of the chosen track is reset whenever the
							// cache service is bound.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(realIndex))
							{
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								handled = true;
							}
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(realIndex), 0);
								handled = true;
							}

							// The list is redrawn only when at least one of the two resets ran.
							if (handled)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					handled = true;
					break;

				case 19: // Delete from cache
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null)
						{
							// As with downloads, a bound cache service is called directly;
							// otherwise a DELETE intent starts AudioCacheService.
							if (cacheService != null)
							{
								cacheService.deleteItem(trackItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}

		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened in
	 * requestWriteSettingsPermission. The grant is checked again with canWriteSettings rather than
	 * from resultCode; if granted, the stored type and index continue into handleRingtoneRequest,
	 * otherwise the pending request is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
				{
					handleRingtoneRequest(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the types handleRingtoneRequest passed to requestPermissions,
	 * mapped back to RingtoneManager types here. The pending index is used first and then cleared
	 * for every outcome, granted, denied or unknown code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // Ringtone
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // Notification sound
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // Alarm tone
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Track whose info is being fetched; written to instance state and read by onPrepareDialog for
	 * dialog 3.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info lookup, kept so cancelling dialog 3 or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isDifferentFromLastBad; a live stream whose uri equals it
	 * skips the metadata fetch. It is saved to and restored from instance state.
	 */
	volatile String lastBadHtml;

	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Checks the current shuffle and repeat choices in the options submenus each time the menu is
	 * shown. Both come from preferences through getShuffleMode and getRepeatMode, so the
	 * checkmarks agree with the indicators.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Update checkmarks
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null)
			{
				int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = sub.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null)
			{
				int currentItemId;
				RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode)
				{
					// Any other mode falls through to OFF's item.
					default:
					case OFF:
						currentItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						currentItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						currentItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = sub.findItem(currentItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * refreshItem is kept only when the playlist is expandable. If showRefreshProgress ran before
	 * the menu existed, progressStartPending is set and the spinner is attached now.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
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
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false );
	}

	/**
	 * Repeat items count as handled only with a playlist. Shuffle items change the mode but leave
	 * handled false, so they also reach super.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// With a track in the service, the text is listening_to applied to the service's
			// now-playing title, followed by a space and the item's URI when it is shareable.
			// Example: title Intro with shareable uri u gives listening_to of Intro, then ' u'.
			// Without a service track, the playlist's current item goes through
			// buildNowPlayingText.
			case R.id.share:
				String currentText = "";
				if ( (audioService != null) && audioService.hasTrack())
				{
					// Playing now

					// Get the current track title
					String trackTitle = audioService.getNowPlayingText();
					if ( (trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)) )
					{
						// Set the default 'listening to' text
						currentText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri())
					{
						if (currentText.length() > 0)
						{
							currentText += " ";
						}
						currentText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					currentText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (currentText.length() == 0)
				{
					currentText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
				}
				// Add the intent
				Intent newIntent = new Intent(Intent.ACTION_SEND);
				newIntent.setType("text/plain");
				newIntent.putExtra(Intent.EXTRA_TEXT, currentText);
				startActivity(newIntent);
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistList can scroll back to it
				// when the expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The playlist shown here. It may be replaced by the manager's copy or by the service's own
	 * instance in onServiceConnected, so code reads the field each time instead of holding on to
	 * it.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheLoader progressLoader;

	/**
	 * -1 means no request is waiting. Otherwise type is 1, 2 or 3 (ringtone, notification, alarm)
	 * and the index is the track; both survive the permission round trips and recreation through
	 * instance state.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text passed to setTrackTitle; saved and restored so the title survives recreation, and
	 * compared against no_track by the receivers.
	 */
	private String statusText;
	private MenuItem refreshItem;
	/**
	 * True while the track info dialog (id 2) is up; its OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text for the sections of dialog 2, filled by fillTrackInfo and carried across recreation in
	 * instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private Toast toast = null;

	private int toolbarSwatchColor;
	/**
	 * Both colours are overwritten by applyToolbarColors, which onCreate calls.
	 */
	private int accentColor = -536870913;
	private int toolbarIconColor = -536870913;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager listLayoutManager;

	/**
	 * Set when showRefreshProgress is called before the refresh menu item exists;
	 * onCreateOptionsMenu acts on it.
	 */
	private boolean progressStartPending;
	/**
	 * True only for expandable playlists; decides whether the refresh action stays in the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * When set, track 0 is started once the service connects or the list refreshes; onCreate
	 * clears it.
	 */
	private boolean refreshOnConnect;
	/**
	 * Phase of the paused-time blink, flipped on every BlinkTimer tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested keeps onStart from
	 * binding a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private static boolean sFirstRun = true;

	/**
	 * Main-thread handler used to post dialog swaps after the current call returns.
	 */
	private final Handler handler = new Handler();

	private boolean retainingConfig;
	/**
	 * -1 until onCreate resolves it with AppTheme.getThemeId; used to get the app name for share
	 * text.
	 */
	int themeId = -1;
	private int lastRotation = -1;

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Example: title "Intro", artist "Band", year "2001" and no album give "Intro (Band, 2001)",
	 * followed by a space and the URL when hasShareableUri. Without a title only the URL is used and
	 * the metadata is ignored. The result always passes through listening_to, even for a null
	 * item.
	 */
	private String buildNowPlayingText(AudioItem anItem)
	{
		String nowPlaying = "";
		if (anItem != null)
		{
			String trackTitle = anItem.title;

			// Track title by itself is as good as we can do if nothing else is available
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				nowPlaying = trackTitle;

				String album = anItem.album;
				String artist = anItem.artist;
				String year = anItem.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					// The track has some metadata
					nowPlaying += " (";
					// Parts are joined with ', ' in album, artist, year order. Example: album Live
					// and year 1999 without an artist give 'Intro (Live, 1999)'.
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", " + artist;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				// Add URL if desired
				if (anItem.hasShareableUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += anItem.uri;
				}
			}
			else
			{
				// No title - just use the URL, if there is one
				String trackUrl = anItem.uri;
				if ((trackUrl != null) && (trackUrl.length() > 0))
				{
					nowPlaying = anItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the request as pending, then acts at once if storage permission is already held.
	 * Otherwise it asks for the permission with type as the request code, so
	 * onRequestPermissionsResult can map the answer back. When a rationale is due, a confirm
	 * dialog comes first; only OK requests the permission, while negative or cancel drop the
	 * request.
	 */
	private void handleRingtoneRequest(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// Permission has already been granted
			switch (type)
			{
				case 1: // Ringtone
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2: // Notification sound
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3: // Alarm tone
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Handled directly, so nothing is left pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			// Permission hasn't been granted yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// User has denied the permission at least once - show a message in a dialog
				showConfirmDialog(getString(R.string.file_save_permission_request),
										new Dialog.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int buttonIndex)
											{
												switch (buttonIndex)
												{
													case Dialog.BUTTON_POSITIVE:
														// pendingPermissionType still equals type here,
														// because it was set at the top of this method.
														ActivityCompat.requestPermissions(Audio166108.this,
																new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
														break;
													default:
													case Dialog.BUTTON_NEGATIVE:
														pendingPermissionType = -1;
														pendingTrackIndex = -1;
														break;
												}
											}
										},
										new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialogInterface)
											{
												pendingPermissionType = -1;
												pendingTrackIndex = -1;
											}
										});
			}
			else
			{
				// Request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}

	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		// Live streams are refused, and the ringtone type is also refused on devices without
		// telephony.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, the playlist's folder and the ringtone type travel to
						// SetRingtoneService as extras.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Starts Audio166108_PlaylistManager with the LOAD action on the shared playlist file name and
	 * maxAge as MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED reply.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.action.LOAD", null,
				this, Audio166108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166108_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the fields that onPrepareDialog shows in dialog 2. For a stream with metadata, the
	 * title gets two line breaks and the current song appended, and the status block lists online
	 * state, listeners, peak, maximum and bitrate. Otherwise only the item's title is used and the
	 * status block is empty. Artist, album and year are always cleared, so those rows end up
	 * hidden.
	 */
	private void fillTrackInfo(AudioItem anItem, StreamInfo aStreamInfo)
	{
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as 'no
		// metadata'.
		if ( (aStreamInfo != null) && (aStreamInfo != StreamInfo.empty()) )
		{
			String endl = System.getProperty("line.separator");
			if (aStreamInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = anItem.title + endl + endl + aStreamInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = anItem.title;
			}

			// A non-zero status reads as online.
			trackInfoShoutcast =
					(aStreamInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + endl +
							getString(R.string.metadata_current_listeners, aStreamInfo.currentListeners, aStreamInfo.uniqueListeners) + endl +
							getString(R.string.metadata_peak_listeners, aStreamInfo.peakListeners) + endl +
							getString(R.string.metadata_max_listeners, aStreamInfo.maxListeners) + endl +
							getString(R.string.metadata_bitrate, aStreamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = anItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = anItem.description;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * listIndex that savePlaylistState stored, or 0 when there is none.
	 */
	private void refreshPlaylistList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166108));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences myPrefs = this.getPreferences(MODE_PRIVATE);
			if (myPrefs != null)
			{
				int listIndex = myPrefs.getInt("listIndex", 0);
				if (listLayoutManager != null)
				{
					listLayoutManager.scrollToPosition(listIndex);
				}
			}

			// With refreshOnConnect set, track 0 starts only if the service is stopped, or paused
			// on another playlist; the flag is cleared either way.
			if (refreshOnConnect && (playlist != null) && (audioService != null))
			{
				// Check if the player is paused or stopped.
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
				{
					playTrackAt(0);
				}
				refreshOnConnect = false;
			}
		}
	}

	/**
	 * Binding callback: stores the service, syncs the seek bar and blink, then reconciles
	 * playlists. An empty service is given ours; a service holding the same playlist hands its
	 * instance to this screen and the adapter; a different non-empty one is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice)
		{
			// The service object is read out of the binder's serviceReference.
			audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
			serviceBound = true;

			// Seekbar
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if ( (playlist != null) && (audioService != null) )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( (servicePlaylist == null) || (servicePlaylist.size() == 0) )
				{
					// Push our playlist into the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopt the service's copy of our playlist
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Runs after the reconciliation, so playTrackAt pushes the settled playlist.
				if (refreshOnConnect)
				{
					playTrackAt(0);
					refreshOnConnect = false;
				}
			}
			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is reset; audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}
	};

	/**
	 * Cache binding: on connect, the cache file is requested for loading; on disconnect,
	 * progressLoader is dropped as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad("Audio166108_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			progressLoader = null;
		}
	};


	/**
	 * False without a bound cache service or for a null or empty URL; otherwise it checks whether
	 * the path the cache service gives for the URL exists.
	 */
	private boolean isCachedFileOnDisk(String aUrl)
	{
		boolean cached = false;
		if (cacheService != null)
		{
			if ( (aUrl != null) && (aUrl.length() > 0) )
			{
				File cachedFile = new File(cacheService.getItemPath(aUrl));
				cached = cachedFile.exists();
			}
		}
		return cached;
	}

	/**
	 * True for any non-null text that differs from lastBadHtml, including when lastBadHtml is
	 * null.
	 */
	private boolean isDifferentFromLastBad(String aHtml)
	{
		return (aHtml != null) && !aHtml.equals(lastBadHtml);
	}

	/**
	 * Shuffling reorders our playlist first. The service's playlist gets the mode as well, but is
	 * shuffled only when we have no playlist or its order no longer matches ours, so a list that
	 * shares our order is not shuffled twice. The mode is then stored as PLAYLIST_MODE, where
	 * getShuffleMode reads it.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		// Update the playlist itself
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Update the service
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if ( (playlist == null) || !servicePlaylist.hasSameOrder(playlist) )
				{
					// We don't have a playlist, or the services playlist contains different tracks from ours
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save as preference
		SharedPreferences myPrefs = this.getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes to storage before returning, so the next getShuffleMode sees the
				// new value.
				prefsEditor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL, and any other value, resets the icon and uses the toolbar icon colour; SHUFFLE
	 * keeps the icon and tints it with the accent colour.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton modeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (modeIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					modeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the named preferences, defaulting to OFF when the key is absent.
	 * valueOf throws IllegalArgumentException if the stored name isn't a RepeatMode constant.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences myPrefs = this.getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null)
		{
			repeatMode = RepeatMode.valueOf(myPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE from the same preferences, defaulting to SEQUENTIAL; a stored name that
	 * isn't a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences myPrefs = this.getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null)
		{
			shuffleMode = ShuffleMode.valueOf(myPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Returns true if the requested playlist is the currently playing one
	 **/
	private boolean isPlayingThisPlaylist()
	{
		boolean samePlaylist = false;
		if ( (audioService != null) && (playlist != null) )
		{
			samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return samePlaylist;
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist before startService, so the SAVE
	 * request itself only names the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.action.SAVE", null,
				this, Audio166108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166108_playlist.json");
		Audio166108_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows a confirmation dialog
	 */
	private void showConfirmDialog(String aMessage, Dialog.OnClickListener anOnClickListener, DialogInterface.OnCancelListener anOnCancelListener)
	{
		// The same listener gets both buttons and tells them apart by the button index passed to
		// onClick.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(aMessage)
				.setPositiveButton(android.R.string.ok, anOnClickListener)
				.setNegativeButton(android.R.string.cancel, anOnClickListener)
				.setOnCancelListener(anOnCancelListener)
				.create()
				.show();
	}

	/**
	 * The service gets the mode through its own setter, unlike shuffle, which edits the service's
	 * playlist. Our playlist, the indicator and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		// Update the service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save as preference
		SharedPreferences myPrefs = this.getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the plain icon in the icon colour, ONE_TRACK the repeat-one icon and ALL_TRACKS the
	 * plain icon, both tinted with the accent colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (modeIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					modeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					modeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as having no
	 * phone.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Before Android M (API 23) writing system settings needed no runtime grant, so true is
	 * returned there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	/**
	 * Stores the request, then asks the user. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles; negative or cancel drop the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new Dialog.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int buttonIndex)
					{
						switch (buttonIndex)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								// Request the permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
								startActivityForResult(intent, 50);
							}
							break;
							default:
							case Dialog.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its place. When the
	 * service's list differs from ours and is not the same playlist as the new one, nothing is
	 * changed. Otherwise the service's current position is carried over and its playback state
	 * copied in before setPlaylist.
	 */
	private void adoptPlaylist(Playlist newPlaylist)
	{
		if ( (audioService != null) && (newPlaylist != null) )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Copy the current position to the new list
					int index = servicePlaylist.getCurrentIndex();
					// If the service list's index is -1 or no longer holds the service's current
					// item, that item is looked up in the new list, by identity and then by URI.
					// Example: the item turns up at 2, so the new list's current index becomes 2;
					// a result of -1 leaves the new list's index unchanged.
					if ( (index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem serviceOutput = audioService.getCurrentItem();
						if (serviceOutput != null)
						{
							index = newPlaylist.indexOf(serviceOutput);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(serviceOutput.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Ensure we save the playback state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// As with every setPlaylist call in this class, startIndex is set to 0 straight after.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Puts an indeterminate progress view on the refresh item. If the item doesn't exist yet, it
	 * only sets progressStartPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressStartPending = false;
		}
		else
		{
			progressStartPending = true;
		}
	}

	/**
	 * Updates the seek bar and elapsed time from the service position, and reposts itself every
	 * 1000 ms while the service is playing; once it isn't, the chain stops. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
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

					// Update every second
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each BlinkTimer tick flips the elapsed-time label: starting from blinkVisible false, the
	 * first tick hides it and the next shows it again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlink()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}

	/**
	 * Stopping also forces the label visible, so a pause that ends mid-blink doesn't leave it
	 * hidden. Nothing happens until currentTimeView has been looked up.
	 */
	private void stopBlink()
	{
		if ( (blinkHelper != null) && (currentTimeView != null) )
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the playlist's index, then, if the adapter has an item there and the service exists,
	 * pushes our playlist and sends a play intent with TRACK_INDEX. Clearing titleView makes
	 * updateSeekBar fetch the title again. If the service is not yet bound, the same intent is
	 * used to bind.
	 */
	private void playTrackAt(int index)
	{
		// Set the index in the UI playlist
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;

		if ((item != null) && (audioService != null))
		{
			// Push our playlist into the service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;

			if (!serviceBound)
			{
				// Bind to the service
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Play is shown unless the service is playing this playlist, and pause is shown only in that
	 * case, so exactly one of them is visible when both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles the control bar. Prev and next send intents to the service only when it plays this
	 * playlist; otherwise they just move the list's current index and redraw it.
	 */
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		switch (view.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or at 0 without a playlist.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					// UI requested pause while playing
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					// Update the playlist only
					playlist.previous();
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

			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					// Update the playlist only
					playlist.advance(PlaylistTrigger.MANUAL);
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

			case R.id.indicator_shuffle:
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					// Enable shuffle mode
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Back to sequential
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * Dialog 2 fills the track info view from the trackInfo fields. Dialog 3 is the progress
	 * dialog and starts the lookup whose callback, through showTrackInfo, swaps it for dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Each section (artist, album, year, stream status, description) is shown only
				// when its text is non-empty; an empty title shows track_has_no_title.
				if(showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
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
					else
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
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
					else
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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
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
					else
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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
					else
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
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

							// Scroll back to the saved position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the description is laid out;
								// trackInfoScrollY is 0 for a fresh dialog and the saved offset
								// after recreation.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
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
				}
				break;

			case 3:
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					// Live streams fetch stream metadata through MetadataTask unless their uri
					// matches lastBadHtml, in which case the dialog opens straight away with empty
					// info. Other items use AssetInfoTask or RemoteInfoTask, and the dialog then
					// shows the item with empty stream info whatever the lookup returns.
					if (item.source.isLive())
					{
						if (isDifferentFromLastBad(item.uri))
						{
							// Look up the stream metadata
							pendingTrackInfoItem = item;
							MetadataTask.LoadListener callback = new MetadataTask.LoadListener()
							{
								public void onLoaded(StreamInfo aStreamInfo)
								{
									showTrackInfo(item, aStreamInfo);
								}
								public void onError(String aUrl, int code)
								{
									// onLoaded follows with empty info, which opens the dialog.
								}
							};
							MetadataTask metadataTask = new MetadataTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						}
						else
						{
							// We've already tried and failed
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						// Look up the track information
						pendingTrackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, StreamInfo.empty());
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try
							{
								// Asset paths are prefixed with the playlist folder when one is
								// set. Example: folder tracks and uri a.mp3 open tracks/a.mp3.
								String trackUrl = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if ( (folder != null) && !"".equals(folder) )
								{
									trackUrl = folder + "/" + trackUrl;
								}
								AssetFileDescriptor fileDescriptor = getAssets().openFd(trackUrl);
								assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
							}
							catch (IOException ex)
							{
								// If the asset can't be opened, the info dialog still opens with
								// the item's own fields, just as a finished lookup would.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(3);
											fillTrackInfo(item, StreamInfo.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
											isDifferentFromLastBad(item.uri);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// There is no item to look up, so the progress dialog is removed on a later
					// pass of the main loop.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Completion path for every lookup: clears the task and the pending item, then posts the swap
	 * from dialog 3 to a freshly filled dialog 2 scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo aStreamInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, aStreamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Dialog 2 is built around a new track info view kept in trackInfoView for onPrepareDialog; OK
	 * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling
	 * it cancels the running task and removes the dialog, so the next showDialog(3) builds it
	 * again.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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
	 * Reuses one Toast object, setting new text on it each time instead of creating a new toast
	 * per message.
	 */
	private void showToast(String newText)
	{
		if ((newText != null) && (newText.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(newText);
				toast.show();
			}
		}
	}

	/**
	 * Derives accentColor and toolbarIconColor and tints the controls. The value onCreate passes,
	 * 0xffffffff, selects the toolbar theme's foreground colour; any other value is used as the
	 * accent directly. Play, pause, prev, next and the time labels take the accent, while the two
	 * mode indicators take the icon colour, which equals the accent when no toolbar theme is set.
	 */
	private void applyToolbarColors(int aSwatchColor)
	{
		if (aSwatchColor == 0xFFFFFFFF)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			accentColor = aSwatchColor;
		}
		toolbarIconColor = accentColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int aSwatchColor, int aTextColor)
	{
		if (aSwatchColor != -1)
		{
			toolbarSwatchColor = aSwatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(aTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle anInstanceState)
	{
		// Inflates the control bar, wires the buttons to onClick, restores dialog, permission and
		// title state, then picks a playlist source. If the manager is idle, an expandable
		// playlist is loaded from file and a fixed one is built straight from resource arrays; if
		// it is busy, its result arrives later by broadcast.
		super.onCreate(anInstanceState);

		setToolbarTitle(R.string.Audio166108_activity_title);

		ViewStub controlsLayout = (ViewStub)findViewById(R.id.music_controls);
		if (controlsLayout != null)
		{
			controlsLayout.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the root id from its own file.
			controlsLayout.setInflatedId(View.NO_ID);
			View inflatedView = controlsLayout.inflate();
			if (inflatedView == null)
			{
				controlsLayout.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(listLayoutManager);

		if (themeId == -1)
		{
			themeId = AppTheme.getThemeId(this);
		}

		boolean newList = false;

		if (anInstanceState != null)
		{
			// newList becomes true when track info was showing or still being fetched.
			newList = showingTrackInfo = anInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = anInstanceState.getString("LastBad7Html");
			pendingPermissionType = anInstanceState.getInt("PendingPermissionType", -1);
			pendingTrackIndex = anInstanceState.getInt("PendingTrackIndex", -1);
			AudioItem trackInfoItem = anInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				pendingTrackInfoItem = trackInfoItem;
				newList = true;
			}
			trackInfoTitle = anInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = anInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = anInstanceState.getString("TrackInfoArtist");
			trackInfoYear = anInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = anInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = anInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = anInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = anInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending = anInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = anInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = anInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnConnect = false;
		if (!Audio166108_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio166108_track_types, R.array.Audio166108_track_files);
			// An expandable playlist is loaded with a max age of one day, 60 * 60 * 24 * 1000 =
			// 86,400,000 ms, or with 0 when track info has to come back after recreation.
			if (playlistExpandable)
			{
				// Need to expand the playlist

				// Show the refresh button
				needRefreshAction = true;

				// Load the playlist
				loadPlaylist( (newList || showingTrackInfo) ? 0 : (60 * 60 * 24 * 1000));
			}
			else
			{
				// Use the list as it is
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same key as in expandPlaylist, with the track arrays supplied through
				// withResources.
				expander.key = "Audio166108/playlist_638747_627090_166108";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio166108_track_files, R.array.Audio166108_track_titles, R.array.Audio166108_track_descriptions, R.array.Audio166108_track_types);
				resourceExpander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				Playlist newPlaylist = resourceExpander.build();
				playlist = newPlaylist;

				refreshPlaylistList();
			}
		}
		else
		{
			// The PlaylistManager already has the playlist, so we don't need to recreate it
			if (anInstanceState == null)
			{
				// Only a fresh start recomputes these; after recreation the restored values are
				// kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio166108_track_types, R.array.Audio166108_track_files);
			}

			if (Audio166108_PlaylistManager.isExpanding(this))
			{
				// It is still loading - show the progress
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Colours derived from the theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Saves what onCreate restores: the permission request, the track info fields and scroll
	 * offset, refresh state and title. The scroll offset is read from the live view only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle anInstanceState)
	{
		super.onSaveInstanceState(anInstanceState);

		if (pendingTrackInfoItem != null)
		{
			anInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		anInstanceState.putString("LastBad7Html", lastBadHtml);
		anInstanceState.putInt("PendingPermissionType", pendingPermissionType);
		anInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
		anInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				anInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		anInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		anInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		anInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		anInstanceState.putString("TrackInfoYear", trackInfoYear);
		anInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		anInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		anInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		anInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		anInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		anInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService unless already bound or a bind is pending, then registers the three
	 * receivers. Each is created only when null, and on API 33 and later registered with
	 * RECEIVER_NOT_EXPORTED, so broadcasts from other apps don't reach it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			// Bind to the service
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					registerReceiver(audioReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
				}
				else
				{
					registerReceiver(audioReceiver, intentFilter);
				}
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					registerReceiver(ringtoneReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
				}
				else
				{
					registerReceiver(ringtoneReceiver, intentFilter);
				}
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					registerReceiver(playlistReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
				}
				else
				{
					registerReceiver(playlistReceiver, intentFilter);
				}
			}
		}

		// Syncs the seek bar now in case the service was already bound.
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle aSaveState)
	{
		super.onRestoreInstanceState(aSaveState);
	}

	/**
	 * Marks that a configuration change is under way; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True when the playlist comes through the manager rather than straight from resources; saved
	 * across recreation.
	 */
	private boolean playlistExpandable;

	@Override
	protected void onUserLeaveHint()
	{
	}



	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * Saves the playlist position and track
	 */
	private void savePlaylistState()
	{
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
		// stored as 0. The playback state name and current index are stored with it when there is
		// a playlist.
		if (listLayoutManager != null)
		{
			int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences myPrefs = this.getPreferences(MODE_PRIVATE);
			if (myPrefs != null)
			{
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds and unregisters the receivers. seekBar and
	 * titleView are dropped so they are looked up again when the screen returns.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save pending data while the service may still be around
		if (playlistExpandable)
		{
			if (!Audio166108_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels any info lookup and stops the blink timer, so neither touches the views after
	 * destruction.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
	}

	/**
	 * statusText is updated even when the view can't be found, so the title can still be saved and
	 * compared.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Also clears progressStartPending, so a spinner requested earlier isn't attached later.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressStartPending = false;
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Finds the seek bar again on each call. It is enabled only when the service plays this
	 * playlist: max becomes the duration, progress the position (0 for -1), the time labels
	 * follow, the updater is scheduled while playing, and user drags seek the service. Otherwise
	 * the bar is disabled.
	 */
	private void updateSeekBar()
	{
		// Seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// Without a track only the progress is reset; the labels keep their text.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Change playback position on user-initiated change
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									// The label follows the drag even when the service plays
									// another list; only seekTo needs this playlist.
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Called for the Stopped state; finds the seek bar again if onStop cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The built playlist is handed over through setCurrentPlaylist before the service starts,
	 * along with the resource array ids. The file name is the same one loadPlaylist and
	 * savePlaylist use.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio166108_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio166108/playlist_638747_627090_166108";
		expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio166108_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166108_track_files);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166108_track_titles);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166108_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166108_track_types);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166108_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING status,
		// hides it.
		showRefreshProgress();
	}

	/**
	 * Both indicators read their modes from preferences, not from the playlist.
	 */
	private void refreshIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * When the screen comes back from being stopped, an expandable playlist is matched to the
	 * manager's last status: EXPANDED leads to a fresh expansion, SAVED to a load with a one-day
	 * max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus managerStatus = Audio166108_PlaylistManager.readStatus(this);
			if (managerStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (managerStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(60 * 60 * 24 * 1000);
			}
		}
	}

	/**
	 * Bound AudioService, set in onServiceConnected and cleared in onDestroy; null before binding,
	 * so callers check it first.
	 */
	private AudioService audioService;
}
