/*
 * Runs an audio playlist screen. It binds to AudioService for playback and shows transport
 * buttons, a seek bar and the track list. Play, pause, stop, previous and next requests go to the
 * service as intents. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Audio166097_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver; service state changes arrive at AudioServiceReceiver. Shuffle and
 * repeat modes are kept in a SharedPreferences file and pushed to both the activity's playlist and
 * the service's. Context-menu actions set a track as a system sound after permission steps, share
 * it, manage cached downloads through AudioCacheService or open a track info dialog, and the
 * receivers and service binding are set up in onStart and released in onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button and indicator, and its own
 * receiver for the adapter's track-selection and context-menu callbacks, so all of those paths
 * meet in onClick, onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio166097
	extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.TrackSelectListener,
			PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Returned by getActivityTypeForAnalytics.
	 */
	private static final String ACTIVITY_MARKER = "Audio";

	/**
	 * Set from the palette swatch in onToolbarSwatchReady and painted onto the bottom controls
	 * container.
	 */
	private int toolbarColor;

	/**
	 * These codes serve two roles. They are the pendingType value and also the requestCode for the
	 * storage permission request, so onRequestPermissionsResult can pick the ringtone type from
	 * the code alone.
	 */
	private final static int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private final static int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private final static int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * resuming the pending ringtone request.
	 */
	private final static int REQUEST_MODIFY_SETTINGS = 50;

	// Dialog identifiers
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds, and
	 * onPrepareDialog fills, the dialog chosen by these values.
	 */
	private final static int DIALOG_GET_TRACK_INFO = 3;

	// Context menu groups
	private final static int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * The group id of a context menu item selects the action, while its item id carries the track
	 * position. onCreateTrackContextMenu adds the track info, ringtone, notification, alarm and
	 * share groups, and onContextItemSelected handles every group listed here.
	 */
	private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private final static int CONTEXT_MENU_ALARM_SOUND = 3;
	private final static int CONTEXT_MENU_SHARE = 4;
	private final static int CONTEXT_MENU_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_DOWNLOAD = 11;
	private final static int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_PLAY = 14;
	private final static int CONTEXT_MENU_LOAD = 15;
	private final static int CONTEXT_MENU_PAUSE = 16;
	private final static int CONTEXT_MENU_STOP = 17;
	private final static int CONTEXT_MENU_RESTART = 18;
	private final static int CONTEXT_MENU_DELETE = 19;

	/**
	 * Preferences file for shuffle and repeat modes. List scroll position and player state go to
	 * getPreferences instead, which is a different file.
	 */
	private final static String APP_PREFS_NAME = "com.mivorio.dev627090.app638747" + ".AudioActivity";
	/**
	 * File name passed to the playlist manager for both loading and saving, so a saved list is
	 * found again by a later load.
	 */
	private final static String PLAYLIST_FILENAME = "Audio166097_playlist.json";
	private final static String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
	private final static String LIST_INDEX_NAME = "listIndex";
	private final static String PLAYER_STATE_NAME = "playerState";
	private final static String CURRENT_TRACK_NAME = "currentTrack";
	private final static String REPEAT_MODE_NAME = "REPEAT_MODE";

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean ready = true;

	// Current playlist
	private Playlist playlist;

	// Status text shown as track title
	private String statusText;

	// Audio play state
	private TextView titleView;

	/**
	 * Set when the binding connects and cleared in onDestroy; nearly every playback path checks it
	 * for null first, because the binding completes after onStart.
	 */
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each receiver is registered in onStart only while its field is null, and unregistered and
	 * nulled in onStop, so one instance of each is live per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * One Toast is reused by showToast, so repeated shuffle or repeat taps replace the text
	 * instead of queuing more toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting tints only; applyTheme replaces both, with the inactive tint used for shuffle and
	 * repeat indicators when they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * A value of -1 means the theme id is not yet known; onCreate fills it from AppTheme, and the
	 * share fallback uses it to get the app name.
	 */
	int themeId = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Context menu and share options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean shareActionEnabled = true;

	// Playlist
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist is produced by the playlist manager service rather than built at
	 * once. It decides whether onCreate loads from file, onRestart reloads or expands, and onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needsRefresh;
	/**
	 * Set while the instance is handed over for a configuration change and reset on every pause.
	 */
	private boolean retainingInstance;
	/**
	 * Held so showProgressIndicator and hideProgressIndicator can put and remove a spinner in the
	 * refresh item; null until the menu is built.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu shows the
	 * spinner once the item is found. Saved across recreation.
	 */
	private boolean progressPending;

	// Audio cache service
	private AudioCacheService cacheService;
	/**
	 * Cache service state: cacheBound follows the cache connection, cacheSyncTask is cancelled in
	 * onStop, and pendingRequest is cleared when the cache service disconnects.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private CacheLoader pendingRequest;

	// Audio service bound flag
	private boolean serviceBound = false;
	// Audio service bind requested
	private boolean bindRequested = false;

	/**
	 * Hold a ringtone-type request while permission dialogs or the settings screen are open,
	 * because the answer arrives in a later callback. A value of -1 means no request; both are
	 * saved in the instance state.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Cached views found lazily by their setters. seekBar is dropped in onStop and looked up again
	 * when next needed.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Inflated when the track info dialog is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	// Blinker
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted here run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each time the BlinkTimer runs this action, the current-time text switches between visible
	 * and invisible, making it flash. The timer is started when playback pauses and stopped on
	 * play, prepare or stop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Position updater runnable
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Copies the service position into the seek bar and time text. A position of -1 shows
			// "0:00". The runnable posts itself again after 1000 ms only while the service reports
			// playing, so the loop ends on pause or stop until updateSeekBar starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Current screen rotation
	private int screenRotation = -1;

	// Audio service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs when the binding started in onStart or playTrackAt completes. It syncs the seek
		// bar, resumes the pause blink, reconciles playlists and redraws the indicators.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance, so the service's methods are
			// called directly from here on.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// The activity may connect to a service that is already paused, so the flashing time
			// display is restarted here.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service already holds a non-empty list that isSamePlaylist matches, the
			// activity takes the service's instance so the list shows the service's current track
			// and state. If the service holds nothing, it receives this activity's playlist. A
			// different non-empty service list is left as it is.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						// startIndex 0 and autostart off keep the handover from starting playback
						// by itself.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A pending refresh starts the first track once, now that both the playlist and
				// the service exist.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Indicators are drawn from the stored preferences, which take precedence over the
			// playlist and service values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here; onStop checks this flag before unbinding.
			serviceBound = false;
		}
	};

	// Cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// As soon as the cache service connects it is asked to load the cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.requestLoad("Audio166097_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A cache request held for the old connection is dropped.
			pendingRequest = null;
		}
	};

	/**
	 * Ask user for permission to access external storage
	 */
	private void ensureStoragePermission(
		final int type,
		final int trackIndex) {

		// The type and index are stored before anything else, because the permission answer comes
		// back later in onRequestPermissionsResult, which reads pendingTrackIndex rather than its
		// arguments.
		pendingType = type;
		pendingTrackIndex = trackIndex;

		// When storage permission is already granted, the request is carried out at once and the
		// pending values are cleared at the end.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				) {
				// An explanation dialog comes first. Its OK button requests the permission with
				// pendingType as the request code. For example, an alarm request uses code 3,
				// which onRequestPermissionsResult maps to TYPE_ALARM.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									// User has clicked positive, ask for the permission
									ActivityCompat.requestPermissions(Audio166097.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;
								// The default label falls through into the negative case, so any
								// button other than OK clears the pending request.
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									// User has clicked negative, clean up
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							// User cancels the dialog; clean up
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// The request code maps to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value sets nothing.
			switch (type) {
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_REQUEST_SET_ALARM:
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * From Android M onward the system is asked whether this app may change system settings. Below
	 * M there is no such runtime check, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean hasSetting;

		// Can we modify system settings?
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			boolean canWrite = Settings.System.canWrite(this);
			hasSetting = canWrite;
		} else {
			hasSetting = true;
		}

		return hasSetting;
	}


	/**
	 * A missing TelephonyManager is treated as having telephony. The method returns false only for
	 * PHONE_TYPE_NONE, which hides and refuses the ringtone option on devices without phone
	 * service.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Return a description of a track
	 *
	 * @param item
	 * @return
	 */
	private String describeTrack(AudioItem item) {
		// Builds the text "title (album, artist, year) uri", leaving out empty parts, and wraps it
		// in the listening_to string. For example, a title "Song" with no album, artist "A", year
		// "1999" and a shareable uri "u" gives "Song (A, 1999) u". A null item formats an empty
		// track.
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				track = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or year is
				// present, so a bare title gets none.
				if (haveAlbum || haveArtist || haveYear) {
					track += " (";
					if (haveAlbum) {
						track += album;
						if (haveArtist) {
							track += ", " + artist;
						}
						if (haveYear) {
							track += ", " + year;
						}
					} else if (haveArtist) {
						track += artist;
						if (haveYear) {
							track += ", " + year;
						}
					} else if (haveYear) {
						track += year;
					}
					track += ")";
				}
				// The uri is appended only when the item reports it as shareable.
				if (item.hasShareableUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else {
				// Without a title, the raw uri becomes the whole description. This branch does not
				// check hasShareableUri.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					track = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, track);
	}


	/**
	 * Asks the playlist manager service to load the saved list file, passing the name and maximum
	 * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver, and the second case triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.mivorio.dev627090.app638747" + ".Audio166097.PlaylistManager.action.LOAD",
			null,
			this,
			Audio166097_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Snapshot of the track info dialog contents and request. It is written to the instance state
	 * so the dialog can be rebuilt with the same text and scroll offset after recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * The last uri remembered for a failed metadata fetch; isNewErrorHtml compares against it.
	 * Saved under "LastBad7Html".
	 */
	volatile String lastErrorHtml;
	/**
	 * When true, the first track is played once, either when the service connects or when
	 * refreshPlaylistView runs with a service present; it is reset to false after that.
	 */
	private boolean refreshPending;
	/**
	 * Ends the running request at once by clearing the task and pending track, so
	 * onSaveInstanceState stops saving it. The dialog work is posted to the handler because this
	 * can be called from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Snapshot the metadata for restoration
					removeDialog(DIALOG_GET_TRACK_INFO);
					String separator = System.getProperty("line.separator");
					// Stream data is used only when it is present and not the empty instance. A
					// song title is put under the item title after two line separators; for
					// example, "Radio X" with song "Tune" gives "Radio X", a blank line, then
					// "Tune".
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						if (streamInfo.getSongTitle().length() > 0) {
							trackTitle = item.title + separator + separator + streamInfo.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// A nonzero status counts as online; the remaining lines list listener
						// counts and bitrate from the stream info.
						String statusString = streamInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackShoutcast = statusString + separator +
							getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
							getString(R.string.metadata_bitrate, streamInfo.bitrate)
						;
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// this dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// The new dialog opens at the top, and showingTrackInfo tells onPrepareDialog
					// to fill the views and onSaveInstanceState to keep them.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show the (recreated) metadata
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * All saved fields are read back in onCreate; this override only calls super.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore state members from saved instance
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Set true when the info dialog is shown and false when it is closed with OK or cancelled; it
	 * is saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * SHUFFLE only changes the tint to the active color and keeps the current drawable. Every
	 * other mode resets the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; every other mode uses the plain repeat icon,
	 * active for ALL_TRACKS and inactive otherwise.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The stored preference wins and defaults to SEQUENTIAL. The playlist, then the service, are
	 * consulted only when no preferences object is returned. An unknown stored name makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Context context = this;
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_NAME, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Context context = this;
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_NAME, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to the activity's list and then to the service's list, shuffling each when
	 * the mode is SHUFFLE. The mode is then stored, so later calls to getShuffleMode return it.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is not shuffled again when hasSameOrder reports that it already
				// matches the activity's freshly shuffled list, so both show one order.
				boolean needShuffle = true;
				if (playlist != null) {
					needShuffle = !serviceList.hasSameOrder(playlist);
				}

				if (needShuffle) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// commit writes synchronously, so a getShuffleMode call right after this sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_NAME, mode.name());
				editor.commit();
			}
		}

		// Menu paths pass null and get no toast; the indicator button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is updated through its setter and the activity's playlist through its field,
	 * then the mode is stored the same way as the shuffle mode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_NAME, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's playlist to the service and asks it to start the
			// playlist's current track, or index 0 when there is no playlist. The player type
			// extra is fixed at 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the request goes to the service. Otherwise
				// only the local selection moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.PlaylistTrigger.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Only SEQUENTIAL turns shuffle on; any other stored mode turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, ALL_TRACKS back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
			}
		}
	}

	/**
	 * Shows pause and hides play only when enable is true and the service holds this playlist; in
	 * every other case play is shown and pause hidden. The buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean enable) {
		boolean isPlaying = enable && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true for any non-null uri that differs from the remembered one, so a null
	 * lastErrorHtml makes every uri new. onPrepareDialog uses it to decide whether to fetch live
	 * metadata.
	 */
	private boolean isNewErrorHtml(final String pageUrl) {
		return (pageUrl != null && !pageUrl.equals(lastErrorHtml));
	}

	/**
	 * Whether the cached file for the given key exists on disk
	 */
	private boolean isCachedFilePresent(final String key) {
		// Returns false without a cache service or for a null or empty key; otherwise it asks the
		// cache service for the item path and checks the file on disk.
		return cacheService != null
			&& key != null
			&& key.length() > 0
			&& new File(cacheService.getItemPath(key)).exists();
	}

	/**
	 * Looks the view up once and caches it; a missing view is skipped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The text is also kept in statusText, which is saved across recreation and compared against
	 * the no_track string when playback stops.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Background pass that brings the cache service's records in line with the playlist and
	 * playback. It returns whether anything changed, and onPostExecute then redraws the list. The
	 * activity field must be set before execute, since doInBackground uses it without a null
	 * check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio166097 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean refresh = false;

			if (activity.playlist != null
				&& activity.cacheService != null) {

				// Settings are read once at the start of each pass.
				boolean doRemoveStale = CacheSettings.isRemoveStale();
				final boolean isAutoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					// The current item only counts when the service holds this playlist. Otherwise
					// an empty item is used, and comparisons with it decide which entries are
					// treated as current.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks for cancellation on each item so onStop can end it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);

								// Marked as downloaded, but the backing file is not confirmed, so fix it
								if (cacheItem.downloaded && !(doRemoveStale && activity.isCachedFilePresent(key))) {
									activity.cacheService.setItemDownloaded(key, false);
									refresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Item marked as queued, download it if required
								if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.downloadItem(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
									// Item marked as playing or streaming, but it is not
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// Sync track info
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
										refresh = true;
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded-flag check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.hasItem(key)
								&& activity.cacheService.getItem(key).downloaded
								&& !(doRemoveStale && activity.isCachedFilePresent(key))) {
								activity.cacheService.setItemDownloaded(key, false);
								refresh = true;
							}
						}
					}
				}
			}

			return refresh;
		}

		@Override
		protected void onPostExecute(Object o) {
			// The background result is a Boolean, and the list is redrawn only when something
			// changed and the task was not cancelled.
			Boolean refresh = (Boolean) o;

			if (!isCancelled() && refresh) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in on later calls. It then
	 * scrolls to the index saved by saveListState, or 0 if none was saved.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio166097));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore scroll
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX_NAME, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// With a refresh pending, the first track is played when the service is stopped, or
			// when it is paused on a different playlist. The && binds tighter than ||, so a
			// stopped service plays whatever list it holds.
			if (refreshPending && playlist != null && audioService != null) {
				Playlist appList = playlist;
				Playlist serviceList = audioService.getPlaylist();
				boolean isSamePlaylist = appList.isSamePlaylist(serviceList);
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	private void applyTheme(int color) {
		// A color of -1 means the active color comes from the toolbar theme's foreground. If the
		// theme has no toolbar attribute, the previous active color is kept.
		boolean isDefaultColor = color == -1;

		Context context = this;
		if (isDefaultColor) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(context, toolbarThemeId));
			}
		} else {
			activeColor = color;
		}

		// The inactive color equals the active color unless the toolbar theme provides a dimmed
		// version of it.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(context, toolbarThemeId), activeColor);
		}

		// Transport buttons and time texts get the active color, while shuffle and repeat get the
		// inactive one. The local view lookups here do not fill the cached view fields.
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color; the controls keep their background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}

		// The swatch text color is applied even when there is no swatch background; in that case
		// applyTheme receives -1 and falls back to the theme.
		applyTheme(swatchTextColor);
	}

	/**
	 * Save list position and player state
	 */
	private void saveListState() {
		// Runs only once the list has a layout manager. When no row is fully visible the index is
		// -1 and 0 is stored instead. The playlist's state and current index are stored with it.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(LIST_INDEX_NAME, listIndex);
					if (playlist != null) {
						prefsEditor.putString(PLAYER_STATE_NAME, playlist.playbackState.name());
						prefsEditor.putInt(CURRENT_TRACK_NAME, playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_MARKER;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" argument.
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
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// super.onCreate runs first because the layout and toolbar must exist before views are
		// looked up below.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio166097_activity_title);

		// Bottom toolbar
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout. NO_ID lets the inflated root keep the
		// id from its own layout. If inflation returns nothing, the stub is hidden.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Configure the playlist and adapter
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The list uses a fixed-size RecyclerView and a vertical LinearLayoutManager;
		// saveListState and refreshPlaylistView read and set its scroll position through
		// layoutManager.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeId == -1) themeId = AppTheme.getThemeId(this);

		//
		// Read member variables from savedInstanceState
		//
		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote, under the same keys. trackInfoPending becomes
		// true when a track info request or dialog was active before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingType = savedInstanceState.getInt("PendingType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrack != null ? true : showingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Load or create the playlist
		refreshPending = false;
		// If the manager is not already loading or expanding, the code decides here between
		// loading an expandable list from file and building a fixed one.
		if (!Audio166097_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio166097_track_types,
				R.array.Audio166097_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Reload immediately while track info is shown or pending
				long maxPlaylistAge = 1000 * 60 * 60 * 24;
				// 1000*60*60*24 is 86,400,000 ms, one day, which fits in an int. A maximum age of
				// 0 is sent while track info is shown or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? maxPlaylistAge : 0);
			} else {
				// A non-expandable list is built at once from resource arrays, with the stored
				// modes and this class as owner, and shown immediately.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio166097/playlist_638747_627090_166097";
				playlistExpander = playlistExpander.withResources(
					this,
					R.array.Audio166097_track_files,
					R.array.Audio166097_track_titles,
					R.array.Audio166097_track_descriptions,
					R.array.Audio166097_track_types);
				playlistExpander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();

				playlist = playlistExpander.
					build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy, so the result arrives as a broadcast once onStart
			// registers the receiver. The expandable flag is recomputed only on a fresh start,
			// since otherwise it was restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio166097_track_types,
					R.array.Audio166097_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio166097_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		//
		// Finish UI initialization
		//

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads if any
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the screen rotation
		Display defaultDisplay = ((WindowManager)
			getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored in screenRotation at creation.
		if (defaultDisplay != null) {
			screenRotation = defaultDisplay.getRotation();
		}
		// Default theme colors are applied until a palette swatch arrives.
		applyTheme(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The info task is cancelled so its callback does not act on this activity. The service
		// reference and blinker are released here, while the binding itself is released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		AudioItem track = null;

		// Item ids are track positions, as added in onCreateTrackContextMenu. The group id picks the
		// action. An id of -1 is left to super.
		int itemId = item.getItemId();
		// Item ids carry track positions. An id of -1 is not handled here and goes to super.
		if (itemId != -1) {
			consumed = true;
			int type = item.getGroupId();
			switch (type) {
				case CONTEXT_MENU_RINGTONE:
					// Each sound type takes two permission steps. If settings can be written, the
					// storage step comes next; otherwise the settings screen opens first and
					// onActivityResult continues from there.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, itemId);
						}
					}
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(MY_PERMISSIONS_REQUEST_SET_ALARM, itemId);
						} else {
							requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, itemId);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							track = playlist.getItem(itemId);
							if (track != null) {
								String sharedTrack;
								sharedTrack = describeTrack(track);

								// If the description comes out empty, the app name is shared
								// instead.
								if (sharedTrack.length() == 0) {
									sharedTrack = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, sharedTrack);
							} else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Download and play. A bound cache service is called directly; otherwise the cache
				// service is started with a DOWNLOAD intent and AUTOPLAY true. Live streams and
				// non-downloadable items are ignored.
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						track = playlist.getItem(itemId);
						if (track != null
							&& track.isDownloadable()
							&& !track.source.isLive()) {
							// Download and play
							if (cacheService != null) {
								cacheService.downloadItem(track.uri, false, true);
							} else {
								Intent intent = new Intent(
									"com.mivorio.dev627090.app638747" + ".AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				// Same as download, but AUTOPLAY is false, so the file is only fetched.
				case CONTEXT_MENU_DOWNLOAD_ONLY:
					if (playlist != null) {
						track = playlist.getItem(itemId);
						if (track != null
							&& track.isDownloadable()
							&& !track.source.isLive()) {
							// Download, no action
							if (cacheService != null) {
								cacheService.downloadItem(track.uri, false, false);
							} else {
								Intent intent = new Intent(
									"com.mivorio.dev627090.app638747" + ".AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one nothing happens.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						track = playlist.getItem(itemId);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						track = playlist.getItem(itemId);
						if (track != null) {
							// Delete the cached file
							if (cacheService != null) {
								// Deleting falls back to a DELETE intent when the cache service is
								// not bound.
								cacheService.deleteItem(track.uri);
							} else {
								Intent intent = new Intent(
									"com.mivorio.dev627090.app638747" + ".AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				// Both play and load start the chosen track through playTrackAt.
				case CONTEXT_MENU_PLAY:
					playTrackAt(itemId);
					break;
				case CONTEXT_MENU_LOAD:
					playTrackAt(itemId);
					break;
				// Pause acts only when the chosen row is the current track of the playlist the
				// service holds. Autostart is switched off first so the pause is not followed by a
				// new play.
				case CONTEXT_MENU_PAUSE:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemId)) {
								// Avoid playlist resume and prevent plays
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemId)) {
								// Avoid playlist resume and prevent plays
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				// For the service's current track, the player seeks to 0 and the cached progress
				// is reset. For any other track only the cached progress is reset, and that needs
				// a cache service. The list is redrawn when either happened.
				case CONTEXT_MENU_RESTART:
					if (audioService != null && playlist != null) {
						boolean isCurrent = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {

							if (playlist.isCurrentIndex(itemId)) {
								isCurrent = true;

								// Avoid playlist resume and prevent plays
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);

								// Set item progress
								if (cacheService != null) {
									cacheService.setItemProgress(playlist.getUri(itemId), 0);
								}
							}
						}

						boolean refresh = isCurrent;
						if (!refresh) {
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(itemId), 0);
								refresh = true;
							}
						}

						if (refresh) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Remembers the track and shows the progress dialog; onPrepareDialog then starts
				// the fetch for pendingTrack.
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						track = playlist.getItem(itemId);
						if (track != null) {
							track.source.isLive();
							pendingTrack = track;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				default:
					consumed = false;
					break;
			}
		} else {
			consumed = false;
		}
		// Groups not handled here, and ids of -1, go to super.
		return consumed || super.onContextItemSelected(item);
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package. The
	 * result comes back in onActivityResult under REQUEST_MODIFY_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
							startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							// User has clicked negative, clean up
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// User cancels the dialog; clean up
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showPermissionDialog(final String explanation, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener) {
		// The same click listener is given to both buttons; each listener tells them apart by the
		// button argument it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(explanation)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The request code is the pendingType value. A grant carries out the stored track index
		// with the matching sound type; an empty result array means the request was cancelled.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared in every case, including denial and codes handled by
		// super.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MODIFY_SETTINGS) {
			// Check whether permission granted
			if (canWriteSettings()) {
				// After the settings screen closes, a granted permission moves on to the storage
				// step with the stored values; a refusal drops the request.
				if (pendingType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. Any other type throws
	 * IllegalArgumentException; the callers here pass only the three handled types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	private void setTrackAs(final int index, final int ringtoneType) {
		// Checks, in order: external storage mounted, a playlist, a valid index, a non-live track,
		// and telephony for ringtones. Each failure shows its own toast. On success
		// SetRingtoneService receives the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else {
						// The ringtone option is refused on devices without phone service.
						// onCreateTrackContextMenu hides that item by the same test.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							// Ringtones are refused on devices without phone service.
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share action is pinned to the toolbar with its icon; otherwise
		// it is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem must be set before showProgressIndicator runs, because the spinner goes into
		// that item. A spinner requested earlier is shown now.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.share:
				consumed = true;
				String sharedTrack = "";
				// If the service has any track, its now-playing text is shared, but not the
				// placeholder no_track text, followed by the item's uri when shareable. This
				// branch applies even when the service holds another playlist. Otherwise the
				// playlist's current item is described.
				if (audioService != null && audioService.hasTrack()) {
					String currentTrackTitle = audioService.getNowPlayingText();
					if (currentTrackTitle != null && currentTrackTitle.length() > 0
						&& !currentTrackTitle.equals(getString(R.string.no_track))) {
						sharedTrack = getString(R.string.listening_to, currentTrackTitle);
					}
					AudioItem playerItem = audioService.getCurrentItem();
					if (playerItem != null && playerItem.hasShareableUri()) {
						if (sharedTrack.length() > 0) {
							sharedTrack += " ";
						}
						sharedTrack += playerItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedTrack = describeTrack(playlist.getCurrentItem());
				}

				// With nothing else to share, the app's name is used.
				if (sharedTrack.length() == 0) {
					// When neither source gives text, the app name is shared.
					sharedTrack = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedTrack);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				consumed = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;
			// The scroll position is saved before expansion replaces the list, so
			// refreshPlaylistView can scroll back to it.
			case R.id.refresh:
				consumed = true;
				saveListState();
				expandPlaylist();
				break;
			// These shuffle cases leave consumed false, so super also receives the item after the
			// mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat menu items act only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.goto_current_track:
				consumed = true;
				// This item shows the no_current_track toast every time.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns true when the service holds a list that isSamePlaylist matches, whether or not it is
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being handed over for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and player state are saved on every pause.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Applies only to expandable lists. EXPANDED status triggers a fresh expansion, SAVED
		// reloads the file with a one-day maximum age, and any other status does nothing. Ads
		// refresh only in this branch.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio166097_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev627090.app638747" + ".Audio166097.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio166097_PlaylistManager.class);

		// A playlist with the key and current modes, but without resource arrays, is stored as the
		// manager's cached playlist. The array ids go in the intent instead, and the manager is
		// asked to save after expanding.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio166097/playlist_638747_627090_166097";
		playlistExpander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio166097_PlaylistManager.setCachedPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166097_track_files);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166097_track_titles);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166097_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166097_track_types);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
		showProgressIndicator();
	}

	private void showProgressIndicator() {
		// Without a menu item yet, the request is remembered and applied in onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	void hideProgressIndicator() {
		if (refreshItem != null) {
			// The progress flag is cleared whether or not the menu item exists, so
			// onCreateOptionsMenu does not bring the spinner back.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * A new track info dialog opens at its top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the track info request, so onSaveInstanceState no longer saves it.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call and enabled only when the service holds this
		// playlist; otherwise it is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, and the position is set in the same
					// units. A position or duration of -1 shows 0 and "0:00".
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only while titleView is null, as after
					// playTrackAt or onStop clear it.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					} else {
						setTotalTimeText("0:00");
					}

					// The once-a-second progress loop starts here only when playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek, and only when the service holds this playlist.
							// Programmatic setProgress calls do not come back here as seeks.
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

					});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onTrackSelected(final int index) {
		// Negative indices from the adapter are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		// Menu item ids are the row position, which onContextItemSelected reads back. Track info
		// is offered only when the item exists.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is added only on devices with telephony, the same test setTrackAs
			// applies.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private void playTrackAt(final int index) {
		if (playlist != null) {
			// The selection moves first. The item is then read from the adapter, so nothing plays
			// without an adapter and a connected service. playlistView must already be set by
			// onCreate.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView lets updateSeekBar take the title from the service.
			titleView = null;
			// The play intent is also used to bind when not yet bound, and the connection callback
			// then syncs the views. When already bound, the seek bar is synced directly.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent,
					audioConnection,
					BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's current track selected
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign newPlaylist to the playlist field first, so isEqualTo compares the
		// service list with the new list itself. A different service playlist makes the method
		// return without a handover. With no service list, the new list is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the current item is searched in the new list by value, then
					// by uri. For example, if the service is at index 3 but that item now sits at
					// 5, the new list selects 5.
					int currentIndex = serviceList.getCurrentIndex();

					// Guess the best selection index
					if (currentIndex == -1
						|| !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Try using item values, then keys
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index that is not valid for the new list, including -1, leaves the new
					// list's selection unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int identifier) {

		Dialog dialog;
		Context context = this;

		DialogInterface.OnClickListener listener = null;
		DialogInterface.OnCancelListener cancelListener = null;

		// Dialogs are created once per id and then reused. The track info content is filled in
		// onPrepareDialog, not here.
		switch (identifier) {
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling stops the running fetch and clears the request. Nothing
							// is done when no task is running.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;

								pendingTrack = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}

					});
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Closing the dialog by OK or cancel clears showingTrackInfo, so the dialog is not
				// saved as open.
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				};
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				};
				dialog = new android.support.v7.app.AlertDialog.Builder(context).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, listener)
					.setOnCancelListener(cancelListener)
					.create();
				break;
			default:
				dialog = super.onCreateDialog(identifier);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int identifier, final Dialog dialog) {
		// Runs each time a managed dialog is shown. For the info dialog it fills rows from the
		// snapshot fields; for the progress dialog it starts the fetch.
		super.onPrepareDialog(identifier, dialog);
		TextView textView;
		if (identifier == DIALOG_TRACK_INFO) {
			// Rows are filled only while showingTrackInfo is set. Each section is shown only when
			// its text is non-empty and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else {
						// A missing title gets the track_has_no_title text.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}


				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// ShoutCast metadata
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog lays out its text;
						// scrolling earlier would have no content height to scroll within.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (identifier == DIALOG_GET_TRACK_INFO) {
			// Chooses the fetch by source: live streams use MetadataTask, assets use AssetInfoTask
			// and everything else uses RemoteInfoTask. The running task is stored so it can be
			// cancelled.
			if (pendingTrack != null) {
				if (pendingTrack.source.isLive()) {
					// IceCast or ShoutCast stream
					if (isNewErrorHtml(pendingTrack.uri)) {
						// A live stream is fetched only when its uri differs from the remembered
						// one; otherwise the empty stream info is shown at once.
						AudioItem item = pendingTrack;
						pendingTrack = item;

						MetadataTask.LoadListener callback = new TrackLoadListener(this, item);

						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						// Tell the user it could not be done
						showTrackInfo(pendingTrack, StreamInfo.empty());
					}
				} else {
					// Asset or remote file
					final AudioItem item = pendingTrack;
					pendingTrack = item;

					// The callback carries the activity and the item so the result can be shown
					// against this track.
					TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String path = item.uri;
							// Get folder name and prepend to path
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is put in front of the asset path; for
							// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ex) {
							// If the asset cannot be opened, the request is cleared and a runnable
							// is posted to show the track without fetched data.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new ShowTrackRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending track, an error runnable is posted instead of a fetch.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The submenu entry that matches the stored shuffle mode is marked checked: SEQUENTIAL
		// checks "off", any other mode checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// The repeat submenu entry matching the stored mode is checked, with OFF as the fallback.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Save state members to savedInstanceState
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads. The pending track is written only while a
		// fetch is outstanding.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putInt("PendingType", pendingType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the info dialog is open; otherwise the key is
		// left out, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is requested once per start, and bindRequested blocks a second request while the
		// first is still connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev627090.app638747.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
			bindService(intent,
				audioConnection,
				BIND_AUTO_CREATE);
		}

		// From API 33 the receivers are registered as not exported, so broadcasts from other apps
		// do not reach them.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(audioServiceReceiver, audioServiceFilter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(audioServiceReceiver, audioServiceFilter);
				}
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(ringtoneReceiver, ringtoneFilter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(ringtoneReceiver, ringtoneFilter);
				}
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(playlistReceiver, playlistFilter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(playlistReceiver, playlistFilter);
				}
			}
		}

		// The service is usually not connected yet here, so the seek bar is disabled until the
		// connection callback calls this again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			// Save unless a save or expansion is already running
			if (!Audio166097_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling the sync task stops its loop at the next item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also resets bindRequested so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These cached views are dropped and looked up again on next use.
		titleView = null;
		seekBar = null;

		// The spinner is removed and the pending progress flag cleared.
		hideProgressIndicator();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev627090.app638747" + ".Audio166097.PlaylistManager.action.SAVE",
			null,
			this,
			Audio166097_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed to the manager through its static cache, and the intent carries
		// only the file name. The PLAYLIST_SAVED reply needs no action here.
		Audio166097_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Receives service broadcasts and ignores all of them unless the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
					String stateExtra = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
					// The state extra is parsed as a PlaybackState name, so an unknown name throws
					// IllegalArgumentException.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
					switch (state) {
						// Playing syncs the seek bar and buttons and stops the flashing time
						// display.
						case Playing:
							// Sync button and seekbar state
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Preparing shows the new title and resets the position to 0 before the
						// track starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Paused shows the play button and starts the flashing time display.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinker != null) {
								blinker.start();
							}
							break;
						// Stopped resets position and buttons and stops the flashing time display.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							// Sync button state
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Clear current track description
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								// The title is cleared unless it already shows the no_track text.
								setTrackTitle("");
							}

							break;
						default:
							break;
					}

					// Always update adapter for state change
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					// The list is redrawn after every state change so row states follow the
					// service.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates apply only while the seek bar is cached, which it is not
					// after onStop.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track string. While stopped, other incoming text
					// is replaced by an empty title unless the title already shows no_track, so
					// the old track name is not shown again after a stop.
					String track = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
					if (track == null || track.length() == 0) {
						track = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								track = "";
							}
						}
					}
					setTrackTitle(track);
				} else if ("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
					// Service errors are shown in place of the track title.
					String message = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean isSamePlaylist;

			String action = intent.getAction();

			if ("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old list. It is true when the service holds no list or that same
				// list; without a service it is false.
				isSamePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the swap because the loaded list may carry different
				// ones, and the stored preferences take precedence.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();
				Playlist newPlaylist = Audio166097_PlaylistManager.getCachedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					// The new list is synced to the service, then the list, indicators and seek
					// bar are refreshed, and the list is saved back to file.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// When the service was on the old list, it gets the new instance directly.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A service already paused on this list resumes the flashing time display.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState currentState = audioService.getPlaybackState();
						if (currentState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so one is built by expansion instead.
				expandPlaylist();
			} else if ("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except there is no save here and the spinner is hidden even
				// when no list arrived.
				isSamePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();
				Playlist newPlaylist = Audio166097_PlaylistManager.getCachedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideProgressIndicator();
			} else if ("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by hiding the spinner; other status values are
				// ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Playlist could not be expanded
							hideProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
