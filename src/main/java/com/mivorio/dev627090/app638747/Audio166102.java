/*
 * Drives one built-in audio playlist screen: it shows the playlist's tracks in a RecyclerView and
 * controls playback through a bound AudioService. The playlist either comes straight from four
 * resource arrays or goes through the Audio166102_PlaylistManager service, which loads, expands or
 * saves a JSON file. The manager swaps playlists through its static setPlaylist/getPlaylist and
 * reports each outcome as a broadcast that PlaylistManagerReceiver handles. onStart binds the
 * service and registers the receivers, and onStop saves, cancels, unbinds and unregisters them.
 * The playlist field is shared with the service through syncPlaylistWithService,
 * onServiceConnected and playTrack. Shuffle and repeat choices live in shared preferences, and the
 * track context menu routes its items by group id to ringtone setting, sharing, track-info dialogs
 * and cache commands.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the track-select and context-menu
 * listener that refreshTrackList passes to PlaylistAdapter.
 */
public class Audio166102 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener
{
	@Override
	protected void setContentView()
	{
		// Inflate our UI from its XML layout description.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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

	/**
	 * Asks the static themeChecker whether this activity can reach its parent under the "material"
	 * name; the answer feeds the base activity's navigation.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Runs on UI thread
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless isPlaybackActive() holds, that is, the service is
		 * bound and holds the same playlist as this screen. Events about another screen's playlist
		 * therefore never touch these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaybackActive())
			{
				// The state arrives as an enum constant name, so PlaybackState.valueOf throws if
				// the extra is missing or holds a name the enum does not define.
				if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
					// Preparing shows the service's title and the pause button, stops the pause
					// blink and resets the seek bar and time to zero before the new track reports
					// its position.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						// The label is forced visible after stopping the blinker, because the
						// blink may have stopped on its invisible phase.
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// onStop nulls seekBar, so it is looked up again here before being reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it doesn't already show the "no track"
						// text, so that placeholder message survives a stop.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								setTitleText("");
						}
						break;
					// Playing pulls duration, position and title from the service through
					// updatePlaybackUi, which also restarts the once-a-second progress updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts blinking the current-time label, and the Playing and Stopped
					// cases stop the blink again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
					}
					// After any state change the whole list is redrawn; recyclerView is assumed
					// set, since onCreate assigns it without a null check.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing position extra reads as 0. The value feeds both the seek bar
						// and TimeFormatter, so it must be in the same unit as the max set from
						// getDuration.
						int progress = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
					// Null or empty text becomes the "no track" string. While the service is
					// stopped, real text is shown as blank unless the label already reads "no
					// track". For example, stopped with status "Song A" and incoming "Song B"
					// gives an empty title.
					if (nowPlaying == null || nowPlaying.length() == 0)
						nowPlaying = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								nowPlaying = "";
						}
					}
					setTitleText(nowPlaying);
				}
				else if ("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action))
				{
					;
				}
				else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action))
				{
					// A null message is ignored, and anything else replaces the title text.
					String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTitleText(errorMessage);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	// Runs on UI thread
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				;
			}
			else if ("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action))
			{
				;
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	// Runs on UI thread
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before the playlist field is replaced, so it compares the
				// service's playlist with the old one. The service receives the new object only if
				// it had no playlist or was already on this screen's list.
				boolean setPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The stored preferences override whatever repeat and shuffle modes the loaded
				// file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the loaded playlist back through its static getter rather than
				// the broadcast intent.
				Playlist loadedPlaylist = Audio166102_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync playlist with service
					syncPlaylistWithService(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded playlist is queued for saving again straight away, with
					// the preference modes applied.
					savePlaylist();

					// Restore playlist to player
					if (setPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// When the service is paused on this playlist, the blinking time label
					// resumes.
					if (audioService != null && isPlaybackActive())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the playlist is rebuilt from resources. That
				// request shows the progress spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING
				// status arrives.
				expandPlaylist();
			}
			else if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This follows the loaded case except that it neither saves nor calls
				// updatePlaybackUi. The expand request already asked the manager to save
				// afterwards.
				boolean setPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio166102_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync playlist with service
					syncPlaylistWithService(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Restore playlist to player
					if (setPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when the getter returned null and the playlist was
				// left unchanged.
				hideProgressIndicator();
			}
			else if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				;
			}
			else if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is an enum name parsed with valueOf. Only ERROR_EXPANDING hides the
				// spinner, and other statuses leave it as it is.
				String statusName = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideProgressIndicator();
						break;
					default:
						break;
					}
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

	/**
	 * Each request code both names the sound type and serves as the Android permission request
	 * code stored in pendingRequestCode. Values 1 to 3 stay distinct from
	 * REQ_MANAGE_WRITE_SETTINGS.
	 */
	private final static int REQ_REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
	private final static int REQ_REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
	private final static int REQ_REQUEST_STORAGE_PERMISSION_ALARM_SOUND = 3;

	private void requestStoragePermission(int code, int trackIndex)
	{
		// The pending code and track are stored first, because the permission result arrives later
		// in onRequestPermissionsResult or in the rationale dialog's button handler.
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, a confirm dialog asks first. Cancel,
			// or dismissing the dialog, clears the pending pair so no sound is set later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio166102.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
		}
		else
		{
			// Permission is already granted, so the sound is set at once. The index used is the
			// one just stored from trackIndex.
			switch (code)
			{
			case REQ_REQUEST_STORAGE_PERMISSION_RINGTONE:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults array, as for an interrupted request, counts as a denial. The
		// pending pair is cleared on every path, including codes handed to the superclass.
		switch (requestCode)
		{
		case REQ_REQUEST_STORAGE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQ_REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQ_REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On API 23 and above, writing system settings needs the user to flip a switch in a system
	 * screen. Its return lands in onActivityResult with REQ_MANAGE_WRITE_SETTINGS, which then
	 * continues into requestStoragePermission with the stored pair.
	 */
	private void requestWriteSettingsPermission(int code, int trackIndex)
	{
		pendingRequestCode = code;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI takes the settings screen straight to this app's own entry.
					intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
					startActivityForResult(intent, REQ_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener and are told apart by the which argument. Back or an
		// outside tap reaches only the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Hands the selected track to the ringtone service; type is 1 (ringtone), 2 (notification) or 4 (alarm)
	private void setAsSound(int trackIndex, int type)
	{
		// The checks run in order: storage mounted, playlist present, index valid, not a live
		// stream, and telephony present when the sound is a ringtone. The first failure shows its
		// toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if (item != null)
				{
					if (item.source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The service gets the item, the playlist's folder and the sound type. Its
						// RINGTONE_SET or ERROR broadcast is the one SetRingtoneReceiver listens
						// for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Turns a RingtoneManager type into its localized name for toasts. Only the three types used
	 * here are accepted, and any other throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private static boolean firstLaunch = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheLoader cacheListener;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	/**
	 * The playlist this screen lists. onServiceConnected may replace it with the service's own
	 * object, after which changes to the index or order are seen by both.
	 */
	private Playlist playlist;
	/**
	 * When true, the next refreshTrackList or service connection starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean pendingPlaylistRestore;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Set once onServiceConnected runs and cleared in onStop together with serviceBinding.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is issued, so a second onStart before the connection arrives
	 * doesn't bind twice.
	 */
	private boolean serviceBinding;
	/**
	 * Kept after unbinding in onStop and cleared only in onDestroy, so null checks alone don't
	 * prove the binding is live.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Track index awaiting a permission or settings result; -1 means none. It is saved and
	 * restored with the instance state, like pendingRequestCode.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private boolean playlistExpandable;

	private boolean retainingInstance;
	/**
	 * One Toast is reused by showToast, so rapid messages replace each other instead of queueing.
	 */
	private Toast toast = null;

	private int toolbarBackgroundColor;
	/**
	 * Initial tints. applyToolbarColors in onCreate replaces both when the toolbar theme attribute
	 * resolves, and onToolbarSwatchReady replaces them again.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	/**
	 * The last text passed to setTitleText. It is saved across recreation and compared with the
	 * "no track" string to decide whether a stop blanks the title.
	 */
	private String statusText;
	/**
	 * Blink phase. Each tick shows the label when it is true, hides it when false, then flips it.
	 */
	private boolean timeLabelVisible = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Blinks the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The tick does nothing until the time view has been found by setCurrentTimeText.
			if (currentTimeView != null)
			{
				if (timeLabelVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Save the first completely visible item.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example an empty list or one taller row, so 0 is stored instead.
			if (index == -1)
				index = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					// Reading back "listIndex" in refreshTrackList scrolls the list to the same
					// place after a reload or a restart.
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so a refresh that reads the preferences right
					// after this call sees the new values.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The stored name from the shared "AudioActivity" preferences wins, and OFF is the default
	 * when nothing has been stored. A stored name that RepeatMode doesn't define makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		// The playlist and the service are consulted, in that order, only when no value came from
		// the preferences.
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Works like getRepeatMode, with key "PLAYLIST_MODE" and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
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
	 * False when the cache service isn't bound or the uri is null or empty. Otherwise it checks
	 * that the file exists at the path the cache service gives for that uri.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
	}

	// Runs on UI Thread.
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be assigned before execute. doInBackground runs on the AsyncTask worker thread and
		 * reads the activity's fields directly, while onPostExecute runs on the main thread.
		 */
		Audio166102 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true whenever a cache entry is written, and decides whether onPostExecute
			// redraws the list.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both cache settings are read once per run, so a change made while the task runs
				// takes effect on the next run.
				boolean deleteUnmarked = CacheSettings.isRemoveStale();
				boolean autoStart = CacheSettings.isAutoDownload();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, the current item becomes
					// AudioItem.empty(), so the loop compares each row with that item instead of
					// the service's track.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();

					// The loop checks isCancelled on every track, so cancel(true) from onStop ends
					// it partway through.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.isSameAs(currentItem);

							// Keep service in sync
							if (activity.audioCacheService.hasItem(uri))
							{
								// hasItem was just checked, so getItem is expected to return an
								// entry here.
								CacheItem item = activity.audioCacheService.getItem(uri);
								// A downloaded flag is kept only when stale removal is enabled and the
								// cached file exists. Otherwise it is cleared, so for example a
								// flagged entry with no file on disk is always cleared.
								if (item.downloaded && !(deleteUnmarked && activity.isCachedFileAvailable(uri)))
								{
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
								// Queued entries start downloading only when auto-download is on
								// and the track is downloadable and not live. Otherwise a PLAYING
								// or STREAMING entry that is no longer the service's current track
								// is set to STOPPED. For example, track 3 marked STREAMING while
								// the service plays track 5 becomes STOPPED.
								CacheItem.CacheState state = item.state;
								if (autoStart && state == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isDownloadable() && !playlistItem.source.isLive())
										activity.audioCacheService.downloadItem(playlistItem.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING while
							// playing a stream, PLAYING while playing otherwise, PAUSED when
							// paused. A stopped service leaves the entry as it is. changed is set
							// even when the state was already equal.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service, no entry can be matched to a current track, so only
					// downloaded flags are checked, by the same rule as above.
					int playlistSize = activity.playlist.size();
					// Without the player service only the downloaded flags can be checked.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							// Keep service in sync
							if (activity.audioCacheService.hasItem(uri)
								&& activity.audioCacheService.getItem(uri).downloaded
								&& !(deleteUnmarked && activity.isCachedFileAvailable(uri)))
							{
								activity.audioCacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so it fits AsyncTask's Object result and can be unboxed in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task never redraws, even if it had already changed entries.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// Uses the same file name as loadPlaylist and expandPlaylist, so all three act on one
		// stored playlist.
		Intent intentSavePlaylist = new Intent("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.action.SAVE", null, this, Audio166102_PlaylistManager.class);
		intentSavePlaylist.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166102_playlist.json");
		// The manager reads the playlist through this static slot when it handles SAVE, so the
		// slot must be filled before startService.
		Audio166102_PlaylistManager.setPlaylist(playlist);
		startService(intentSavePlaylist);
	}

	private void expandPlaylist()
	{
		// Uses the application context, so the request doesn't hold on to this activity.
		Intent intentExpandPlaylist = new Intent("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio166102_PlaylistManager.class);

		// The playlist built here carries only the key, fill mode, modes and owner class. The
		// manager receives it through the static setter, along with the four resource array ids
		// below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio166102/playlist_638747_627090_166102";
		expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// This local shadows the field. The screen's playlist changes only when PLAYLIST_EXPANDED
		// arrives.
		Playlist playlist = expander.build();

		Audio166102_PlaylistManager.setPlaylist(playlist);
		intentExpandPlaylist.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166102_track_files);
		intentExpandPlaylist.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166102_track_titles);
		intentExpandPlaylist.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166102_track_descriptions);
		intentExpandPlaylist.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166102_track_types);
		intentExpandPlaylist.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166102_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED handler doesn't call
		// savePlaylist itself.
		intentExpandPlaylist.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intentExpandPlaylist);
		// If the options menu isn't built yet, this only records progressActive, and
		// onCreateOptionsMenu then shows the spinner.
		showProgressIndicator();
	}

	private void refreshTrackList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once, with this activity as both track listeners; later calls
			// only swap its playlist.
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166102));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore playlist UI state
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				// Restores the scroll position saved by savePlaylistState, or the top when nothing
				// has been saved.
				int listIndex = pref.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if (pendingPlaylistRestore && playlist != null && audioService != null)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so track 0 starts when the service is stopped, or when
				// it is paused on a different playlist. Paused on this same playlist leaves it
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
					playTrack(0);
				pendingPlaylistRestore = false;
			}
		}
	}

	// Brings the service's playlist in line with a freshly loaded or expanded one
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// With no bound service or no new playlist nothing happens, so a later onServiceConnected
		// has to hand the playlist over instead.
		if (audioService != null && newPlaylist != null)
		{
			// A service with no playlist skips reconciliation and simply receives the new one
			// below.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// Two objects holding the same playlist need their current track reconciled. If
				// the service already holds our own object there is nothing to carry over, and
				// only playbackState is copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// If the service is playing a different playlist, it is left untouched and the
					// method returns before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int curTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item being
					// played. Otherwise the playing item is looked up in the new list, first as an
					// object and then by uri. For example, "b.mp3" at index 4 in the old list and
					// index 2 in the new one makes 2 current.
					if (curTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(curTrack), audioService.getCurrentItem()))
					{
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null)
						{
							curTrack = newPlaylist.indexOf(curItem);
							if (curTrack == -1)
								curTrack = newPlaylist.indexOfUri(curItem.uri);
						}
						else
							curTrack = -1;
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(curTrack))
						newPlaylist.setCurrentIndex(curTrack);
				}
				// The new object takes over the service's state, so indicators built from it match
				// what is actually playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * -1 until onCreate resolves the app theme; the share texts use it to look up the app name.
	 */
	int themeResId = -1;

	/**
	 * Uri of the last live stream whose metadata came back empty. It is saved with the instance
	 * state, and isNewHtml uses it to skip refetching that stream.
	 */
	volatile String lastBadHtml;

	/**
	 * False for null or for the uri that last failed. In that case the track-info flow shows empty
	 * stream info instead of starting another MetadataTask.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Posts itself again every 1000 ms while the service reports playing, so the chain ends by
	 * itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Request code awaiting a permission or settings result; -1 means none. It pairs with
	 * pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;

	/**
	 * The steps run in order: controls inflated, views wired, saved state restored, then the
	 * playlist loaded, built or awaited. The menu and the receivers are set up later, in
	 * onCreateOptionsMenu and onStart.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		setToolbarTitle(R.string.Audio166102_activity_title);

		// The controls layout is inflated before any findViewById for the player buttons, since
		// those views live inside it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id, which onToolbarSwatchReady later looks up as
			// R.id.music_controls.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Configure Play/Pause buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Configure Prev and Next buttons
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		// Configure Shuffle and Repeat buttons
		ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null)
			shuffleMode.setOnClickListener(this);
		ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatMode != null)
			repeatMode.setOnClickListener(this);

		// Get a reference to the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The RecyclerView is looked up without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		// Using a LinearLayoutManager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; themeResId stays set if onCreate runs again on the same instance.
		if (themeResId == -1)
			themeResId = AppTheme.getThemeId(this);

		boolean showingTrack = false;
		if (savedState != null)
		{
			// Restores the track-info dialog, the pending permission request, the title text and
			// the spinner flags. The keys must match those written in onSaveInstanceState.
			showingTrack = showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingRequestCode = savedState.getInt("PendingRequestCode", -1);
			pendingTrackIndex = savedState.getInt("PendingTrackIndex", -1);
			// A track whose info was still being fetched counts as showing track info, which keeps
			// the playlist load from using the 24-hour limit below.
			pendingTrackItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				showingTrack = true;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			// The spinner state is restored as a flag and applied once onCreateOptionsMenu finds
			// the refresh item.
			progressActive = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		pendingPlaylistRestore = false;

		// If the manager is not already busy, the playlist is either loaded from its file or built
		// directly. If it is busy, its broadcast will deliver the playlist later.
		if (!Audio166102_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio166102_track_types, R.array.Audio166102_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The load is capped at 86400000 ms (24 hours) normally and at 0 while a
				// track-info dialog is being restored. The cap goes to the manager as
				// MAX_AGE_MILLISECS.
				loadPlaylist(!showingTrackInfo && !showingTrack ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so no manager round trip or refresh action is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio166102/playlist_638747_627090_166102";
				expander = expander.withResources(this,
						R.array.Audio166102_track_files,
						R.array.Audio166102_track_titles,
						R.array.Audio166102_track_descriptions,
						R.array.Audio166102_track_types);
				expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start during a busy manager, the expandable flag is recomputed. After
			// recreation it came from the saved state instead.
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio166102_track_types, R.array.Audio166102_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only for an expand, not for a plain load.
			if (Audio166102_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		}

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Records the display rotation at creation; -1 remains when no display is available.
		if (display != null)
			lastDisplayRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds share text for one item. For example, title "Song", artist "A", no album and year
	 * "1999" gives "Song (A, 1999)". A shareable uri is appended after a space. Without a title
	 * only the uri is used, or an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String result;

		if (item != null)
		{
			result = item.title;
			if (result != null && result.length() > 0)
			{
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					result += " (";
					if (hasArtist)
					{
						result += artist;
						if (hasAlbum)
							result += ", " + album;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasAlbum)
					{
						result += album;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasYear)
						result += year;
					result += ")";
				}
				if (item.hasShareableUri())
				{
					if (result.length() > 0)
						result += " ";
					result += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					result = item.uri;
				else
					result = "";
			}
		}
		else
			result = "";

		// Every path ends in the listening_to format string, so even a null item yields that
		// string with an empty argument.
		return getString(R.string.listening_to, result);
	}

	// Runs on UI thread
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is ignored and canWriteSettings is checked again. If granted, the flow
		// moves on to the storage permission with the saved pair; otherwise the pair is cleared.
		// Other request codes go only to the superclass.
		switch (requestCode)
		{
		case REQ_MANAGE_WRITE_SETTINGS:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
	 */
	private static final int REQ_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Fields shown by the track-info dialog. They are filled by showTrackInfo or the file-info
	 * callback and saved across recreation so the dialog can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports false,
	 * which hides the ringtone menu entry and makes setAsSound refuse ringtones.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Below API 23 there is no runtime switch for writing settings, so it always counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	private int lastDisplayRotation = -1;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (shareActionEnabled)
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

		// The refresh item exists only for expandable playlists. Keeping a reference lets the
		// progress indicator replace its icon, and a spinner requested before the menu existed is
		// applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				showProgressIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater to the base activity's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.share:
			{
				// The share text is the service's now-playing text plus a shareable uri, else the
				// local playlist's current item, else the app name.
				String title = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, nowPlaying);

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasShareableUri())
					{
						if (title.length() > 0)
							title += " ";
						title += currentTrack.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						title = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (title.length() == 0)
					title = getString(R.string.listening_to, AppTheme.getAppName(this, themeResId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);

				handled = true;
			}
			break;
		// The shuffle items leave handled false, so the return value comes from the superclass,
		// unlike the repeat items.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items do nothing while no playlist exists.
			if (playlist == null)
				break;
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
			break;
		case R.id.repeat_mode_single:
			if (playlist == null)
				break;
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist == null)
				break;
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		// The scroll position is saved before expanding so the rebuilt list can scroll back to it.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		// This item always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react. The manager's last status decides: EXPANDED expands
		// again, SAVED loads the file with the 24-hour limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio166102_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and auto-create. serviceBinding blocks a second bind until
		// onServiceConnected sets serviceBound.
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
				bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// it to null again.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// On API 33 and above the receiver is registered as not exported, so broadcasts from
			// other apps are not delivered to it.
			if (audioServiceReceiver != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
				}
				else {
					registerReceiver(audioServiceReceiver, filter);
				}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
				}
				else {
					registerReceiver(setRingtoneReceiver, filter);
				}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
				}
				else {
					registerReceiver(playlistManagerReceiver, filter);
				}
		}

		// Runs before the bind completes, so with no current binding it usually just disables the
		// seek bar.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves only when the manager isn't already saving or expanding, so a pending
		// expand-and-save isn't raced.
		if (playlistExpandable && !Audio166102_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// cancel(true) makes the cache task's loop stop at its next isCancelled check, and the
		// task is dropped.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding doesn't clear audioService; onDestroy does that.
		if (serviceBound)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next updatePlaybackUi and setTitleText look them up
		// again.
		titleView = null;
		seekBar = null;

		// Also clears progressActive, so a spinner isn't carried over to the next start.
		hideProgressIndicator();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position, playback state and current index are saved on every pause, before
		// the activity can be stopped or destroyed.
		savePlaylistState();
		// Cleared on pause and set again by onRetainCustomNonConfigurationInstance during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// An unfinished track-info fetch is cancelled so its callback doesn't reach a destroyed
		// activity.
		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;

		// Dropping the service reference makes later callbacks see no service.
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// Save the item whose track info is being fetched, if any
		if (pendingTrackItem != null)
			state.putParcelable("GettingTrackInfo", pendingTrackItem);

		// Keys mirror the reads in onCreate, so renaming one side breaks restoring.
		state.putString("LastBad7Html", lastBadHtml);
		state.putInt("PendingRequestCode", pendingRequestCode);
		state.putInt("PendingTrackIndex", pendingTrackIndex);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view, so a recreated dialog reopens at
		// the same place.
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

		state.putBoolean("StartProgressWhenActionReady", progressActive);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	private void showProgressIndicator()
	{
		// Without a menu item the request is only remembered in progressActive; with one, the
		// refresh icon is replaced by the progress layout.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		}
		else
			progressActive = true;
	}

	/**
	 * Restores the refresh icon when the menu exists and always clears the remembered request.
	 */
	private void hideProgressIndicator()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		progressActive = false;
	}

	/**
	 * Created during field initialization, on the thread that builds the activity, and used to
	 * post dialog changes from background-task callbacks.
	 */
	private final Handler handler = new Handler();

	// Asks the playlist manager service to load the saved playlist.
	private void loadPlaylist(long maxAge)
	{
		// Uses the same file name as save and expand. The maximum age is in milliseconds, and the
		// outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intentLoadPlaylist = new Intent("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.action.LOAD", null, this, Audio166102_PlaylistManager.class);
		intentLoadPlaylist.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166102_playlist.json");
		intentLoadPlaylist.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intentLoadPlaylist);
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService)
		{
			// The binder is expected to be this app's ServiceBinder, and its reference is cast to
			// AudioCacheService.
			audioCacheService = (AudioCacheService)((ServiceBinder)boundService).serviceReference.get();
			cacheServiceBound = true;
			// Once bound, the cache service is asked to load this screen's own cache file.
			audioCacheService.requestLoad("Audio166102_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Disconnection clears only the flag and the listener; audioCacheService keeps its
			// reference.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	// Runs on UI Thread
	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService)
		{
			audioService = (AudioService)((ServiceBinder)boundService).serviceReference.get();
			serviceBound = true;

			// If the service has a current track that's playing audio, update the UI.
			// Otherwise, reset the UI using the local preferences.
			updatePlaybackUi();

			// A service that is already paused restarts the blinking time label.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// If the service already holds the same non-empty playlist, this screen adopts the
			// service's object so both share one current index and order. Otherwise the service
			// receives this screen's playlist.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A pending restore starts track 0 once the service is available.
				if (pendingPlaylistRestore)
				{
					playTrack(0);
					pendingPlaylistRestore = false;
				}
			}

			// The indicators come from the preferences, not from the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; serviceBinding stays true until onStop resets it.
			serviceBound = false;
		}
	};

	/**
	 * True only when the service is bound and its playlist is the same playlist as this screen's.
	 * Most receiver, button and menu actions use this to decide whether to command the service.
	 */
	private boolean isPlaybackActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Click handler for the player controls
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// Play always hands this screen's playlist to the service and starts its current
				// index, taking over from whatever the service was playing.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
						startService(playIntent);
					}
					break;
				case R.id.pause:
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					break;
				case R.id.stop:
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					break;
				// While this playlist plays, the service moves tracks; otherwise only the local
				// cursor moves and the list is redrawn.
				case R.id.prev:
					if (isPlaybackActive())
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				case R.id.next:
					if (isPlaybackActive())
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					else if (playlist != null)
					{
						playlist.advance(Playlist.PlaylistTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeat = getRepeatMode();
					switch (repeat)
					{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
					break;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored
				// preference.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffle = getShuffleMode();
					if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog. Each section is filled from the stored fields, and a section
		// with no text has its heading, divider and text hidden.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// A missing title shows a fixed "no title" string instead of hiding the
					// section.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll restore is posted so it runs after the dialog has laid
							// out its text.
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
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// The item is set from the context menu before showDialog.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					// A live stream fetches its metadata unless this uri failed before, in which
					// case empty stream info is shown right away.
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						final MetadataTask.LoadListener metaDataCallback = new MetadataTask.LoadListener()
						{
							@Override
							public void onError(String url, int code)
							{
							}

							@Override
							public void onLoaded(StreamInfo info)
							{
								// Remember a stream whose metadata could not be read
								if (info == null || info == StreamInfo.empty())
									lastBadHtml = item.uri;
								showTrackInfo(item, info);
							}
						};
						// The task is stored so cancelling the progress dialog or destroying the
						// activity can cancel it.
						MetadataTask task = new MetadataTask(metaDataCallback);
						pendingTrackTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					// Files and assets are read through a TrackInfoTask, and the callback below
					// builds the dialog fields from whatever it returns.
					pendingTrackItem = item;
					final TrackInfoCallback fileInfoCallback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// The callback clears the pending task and item, swaps the progress
							// dialog for the info dialog, and turns a null info into empty
							// strings. The stream-statistics section stays blank for files.
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							trackInfoTitle = info != null ? info.title : "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Assets are opened through a file descriptor from the AssetManager, and
					// anything else is treated as a remote uri.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(fileInfoCallback);
						pendingTrackTask = task;
						try
						{
							// When the playlist has a folder, it is prefixed to the asset path.
							// For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
							String assetRoot = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								assetRoot = playlist.folder + "/" + assetRoot;
							task.execute(getAssets().openFd(assetRoot));
						}
						catch (IOException e)
						{
							// On an open failure the info dialog is shown with whatever fields it
							// already holds. The swap is posted, so it runs after this prepare
							// call returns.
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(fileInfoCallback);
						pendingTrackTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
				// Without an item, the progress dialog is swapped for the info dialog straight
				// away.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GET_TRACK_INFO);
						showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * The running track-info task, or null. It is cleared by every completion, cancel and destroy
	 * path.
	 */
	TrackInfoTask pendingTrackTask;

	/**
	 * Dialog ids for the managed-dialog API: the progress dialog while fetching, and the info
	 * dialog.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Kept after the info dialog is created so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The managed-dialog API creates each dialog once and reuses it until removeDialog. That reuse
	 * is why the progress dialog is removed after each fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// Both ways of closing the info dialog clear showingTrackInfo, so it isn't reopened
			// after recreation.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			return result;
		}
		case DIALOG_GET_TRACK_INFO:
		{
			result = new ProgressDialog(this);
			ProgressDialog pd = (ProgressDialog)result;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// the next request creates a fresh one.
					if (pendingTrackTask != null)
					{
						pendingTrackTask.cancel(true);
						pendingTrackTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return result;
		}
		}
		result = super.onCreateDialog(id);
		return result;
	}

	/**
	 * The item whose info is being fetched. It is saved as a Parcelable so the fetch restarts
	 * after recreation.
	 */
	AudioItem pendingTrackItem;

	/**
	 * True while the info dialog should be visible; saved and restored with the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Called from the MetadataTask callback. The pending task and item are cleared first, and the
	 * dialog work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		pendingTrackTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					String lineSep = System.getProperty("line.separator");
					if (info != null && info != StreamInfo.empty())
					{
						String nowPlaying = info.getSongTitle();
						// The stream's current song goes under the item's title, separated by two
						// line separators; an empty song title leaves the title alone.
						if (nowPlaying.length() > 0)
							trackInfoTitle = item.title + lineSep + lineSep + nowPlaying;
						else
							trackInfoTitle = item.title;
						// A nonzero status shows as online. Listener counts and bitrate come from
						// format strings and are joined one per line.
						String onOffLine = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = onOffLine + lineSep + listeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitrate;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Runs on UI Thread
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu items that match the modes stored in preferences, so the menu
		// reflects changes made through the indicator buttons.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffle = getShuffleMode();
				MenuItem mi = subMenu.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int itemId;
				switch (repeat)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem mi = subMenu.findItem(itemId);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Gates for each context-menu entry and for the share action. All start true and are checked
	 * again when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, final int position)
	{
		if (playlist != null)
		{
			// Every entry stores the track position as its item id and its action as its group id;
			// onContextItemSelected decodes both.
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				// The ringtone entry appears only on devices that report telephony.
				if (ringtoneMenuEnabled && hasTelephony())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Runs on UI Thread
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		int index = item.getItemId();
		// An item id of -1 carries no track position, so the superclass handles it.
		if (index == -1)
			return super.onContextItemSelected(item);
		// Groups 1 to 4 and 6 come from onCreateTrackContextMenu. The cache and playback groups are also
		// handled here, and any other group goes to the superclass.
		switch (item.getGroupId())
		{
		// The sound entries go through write-settings first when that isn't granted, then the
		// storage permission, and finally setAsSound. The request code carries the sound type
		// across each step.
		case 1:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(REQ_REQUEST_STORAGE_PERMISSION_RINGTONE, index);
				else
					requestWriteSettingsPermission(REQ_REQUEST_STORAGE_PERMISSION_RINGTONE, index);
			}
			break;
		case 2:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(REQ_REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
				else
					requestWriteSettingsPermission(REQ_REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
			}
			break;
		case 3:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(REQ_REQUEST_STORAGE_PERMISSION_ALARM_SOUND, index);
				else
					requestWriteSettingsPermission(REQ_REQUEST_STORAGE_PERMISSION_ALARM_SOUND, index);
			}
			break;
		// Shares the chosen row's text, falling back to the app name, through an ACTION_SEND
		// chooser.
		case 4:
			if (shareMenuEnabled)
			{
				String title = "";
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						title = buildNowPlayingText(audioItem);
						if (title.length() == 0)
							title = getString(R.string.listening_to, AppTheme.getAppName(this, themeResId));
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
		case 6: // Track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.source.isLive();
					// The item is stored before showDialog so onPrepareDialog can start the
					// matching fetch.
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			break;
		case 11: // Download and play the track
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// Live or non-downloadable tracks are skipped. With a bound cache service it
					// is called directly; otherwise a DOWNLOAD intent starts the service with the
					// same uri and autoplay choice.
					if (audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if (audioCacheService != null)
							audioCacheService.downloadItem(audioItem.uri, false, true);
						else
						{
							Intent intentStartCaching = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intentStartCaching.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
							intentStartCaching.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
							startService(intentStartCaching);
						}
					}
				}
			}
			break;
		case 12: // Download the track without playing it
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if (audioCacheService != null)
							audioCacheService.downloadItem(audioItem.uri, false, false);
						else
						{
							Intent intentQueueCaching = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intentQueueCaching.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
							intentQueueCaching.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
							startService(intentQueueCaching);
						}
					}
				}
			}
			break;
		// Cancelling a download needs a bound cache service; without one the entry does nothing.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		case 14: // Play this track
			playTrack(index);
			break;
		case 15:
			playTrack(index);
			break;
		case 16: // Pause this track
			// Pause acts only when the row is the current track of the playlist the service is
			// playing.
			boolean isCurrent = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
			if (isCurrent)
			{
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17: // Stop this track
			boolean isTrackCurrent = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
			if (isTrackCurrent)
			{
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18: // Restart this track
			boolean updateUI = false;
			if (audioService != null && playlist != null)
			{
				boolean isContextCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
				if (isContextCurrent)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					// The current track is rewound and its cached progress reset.
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					updateUI = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
					updateUI = true;
				}
				if (updateUI)
				{
					// Redrawn only when a progress reset was actually issued.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the cached copy, directly or through a DELETE intent when the cache service
		// isn't bound.
		case 19:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteItem(audioItem.uri);
					else
					{
						Intent intentSetCacheDelete = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intentSetCacheDelete.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
						startService(intentSetCacheDelete);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	// Click handler for a track in the playlist
	@Override
	public final void onTrackSelected(int index)
	{
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (index < 0)
			return;

		playTrack(index);
	}

	// Hands the playlist to the service and starts playing the specified track
	private void playTrack(int index)
	{
		// The local index is moved first, even when no service is available to play it.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item is read through the adapter, so the RecyclerView must already have one.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		// A start request is sent only with a valid item and a service reference.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing the cached title view makes updatePlaybackUi take the title from the
			// service again.
			titleView = null;
			// If the binding was lost, binding again with the play intent brings back the
			// connection, and that callback refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	// Updates the UI using the current state of the audio service, if there is one, or
	// the default UI state, if there isn't.
	private void updatePlaybackUi()
	{
		// The seek bar's range is the track duration, and its progress is the service position in
		// the same unit. Both are read again on every call.
		int position;

		// Looked up again every call because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// While another playlist plays or no service is bound, the bar is only disabled and
			// keeps its last values.
			if (audioService != null && isPlaybackActive())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is set only when the cached title view was cleared, as playTrack
					// and onStop do.
					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());

					position = audioService.getPosition();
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
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// Starts the progress updater chain, which repeats every second while the
					// service keeps playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// A new listener is installed on every call. Dragging seeks the service only while
				// this playlist is active, but always updates the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlaybackActive())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// The play and pause buttons follow the service's real playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Remembers a spinner request made before the menu existed, for onCreateOptionsMenu to apply.
	 */
	private boolean progressActive;
	/**
	 * True when the playlist is expandable; it decides whether the refresh item stays in the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item, or null when the menu isn't built or the item was removed.
	 */
	private MenuItem refreshMenuItem;

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text, and each message then replaces its text
			// before showing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int colorSwatch)
	{
		// -1 means no color was supplied, so the active tint comes from the toolbar theme's
		// foreground. If that theme attribute is missing, the previous tint stays.
		if (colorSwatch == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
			activeTint = colorSwatch;
		// The inactive tint starts equal to the active one and is dimmed through the theme when it
		// resolves.
		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeTint);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeTint);
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start with the inactive tint, and their update methods apply the tint
		// for the current mode.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeTint);
	}

	@Override
	protected void onToolbarSwatchReady(int colorSwatch, int textColor)
	{
		// A -1 swatch leaves the controls background as it is.
		if (colorSwatch != -1)
		{
			toolbarBackgroundColor = colorSwatch;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarBackgroundColor);
		}
		// The text color becomes the active tint; a -1 text color falls back to the theme.
		applyToolbarColors(textColor);
	}

	private void setTitleText(String text)
	{
		if (statusText != text)
			statusText = text;

		// The view is cached, and onStop and playTrack clear the cache so it is looked up again.
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	// Shows the pause button while this playlist is playing, the play button otherwise.
	private void updatePlayPauseButtons(boolean playing)
	{
		// A request to show playing is honored only while this playlist is the active one in the
		// service.
		if (playing && isPlaybackActive())
			playing = true;
		else
			playing = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the preferences, in
	 * that order, and then shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// Written synchronously so getRepeatMode, which reads only the preferences,
				// returns the new mode at once.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF uses the plain icon with the inactive tint, ONE_TRACK uses the single-repeat icon, and
	 * ALL_TRACKS uses the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeat)
			{
			case OFF:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the local and service playlists, then the indicator and preferences, then shows the
	 * optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the local playlist each time.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		boolean playlistChanged = false;
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when its order differs from the local one,
				// or when there is no local playlist. Two lists in the same order are left alone.
				if (playlist != null)
					playlistChanged = !serviceList.hasSameOrder(playlist);
				else
					playlistChanged = true;
				if (playlistChanged)
					serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save settings for next run
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SEQUENTIAL, or an unknown mode, shows the shuffle icon in the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps whatever drawable is set and only applies the active tint.
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
}
