/*
 * Runs one playlist screen: a list of audio tracks above a transport bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, all driving a bound AudioService. The playlist
 * is either built at once from resource arrays or requested from Audio166111_PlaylistManager,
 * which loads, expands and saves a JSON file and answers with broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver updates the bar from player broadcasts, but only
 * while the service's playlist matches this one according to isPlayingCurrentPlaylist. Shuffle and
 * repeat modes are stored in shared preferences and read back by loadShuffleMode and
 * loadRepeatMode. A per-track context menu opens an info dialog, shares text, or sets a track as a
 * system sound after a write-settings step and then a storage-permission step. onStart binds the
 * player and registers the receivers, and onStop undoes both, so each visible period has its own
 * binding.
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
 * Acts as the click listener for its own transport buttons and as the selection and context-menu
 * callback for the PlaylistAdapter that refreshList installs.
 */
public class Audio166111 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection; cacheService itself stays non-null after a disconnect,
	 * so the code below tests cacheService rather than this flag.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * The inflated body of dialog 2, kept so onPrepareDialog can fill its text views and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved across recreation and reapplied in onPrepareDialog
	 * after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by applyTrackInfo, saved and restored through the bundle,
	 * and read only by onPrepareDialog; an empty or null value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for dialog 3; non-null means a fetch is in progress, and
	 * onSaveInstanceState stores it under "GettingTrackInfo" so a recreated activity still knows
	 * about it.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * A live item whose uri equals this value skips the metadata fetch in onPrepareDialog and is
	 * shown with empty stream info instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist manager rather than being built directly;
	 * it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts playback of track 0 and then
	 * clears the flag; onCreate always sets it to false.
	 */
	private boolean restorePending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays the request once the item is inflated.
	 */
	private boolean refreshing;
	/**
	 * Decides whether the refresh action stays in the options menu; it is set whenever the
	 * playlist is expandable.
	 */
	private boolean needsRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; both of its dismiss paths clear it, and onCreate
	 * uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppTheme once, and the share text uses it
	 * to look up the app name.
	 */
	int themeId = -1;
	/**
	 * The request type (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound
	 * action, kept across the write-settings screen and the permission prompt; -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tint for the transport controls until applyToolbarColor replaces it with a theme or
	 * toolbar color.
	 */
	private int controlColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators, recomputed from controlColor in
	 * applyToolbarColor.
	 */
	private int indicatorColor = -536870913;
	/**
	 * serviceBound becomes true only when the connection arrives; bindRequested covers the gap
	 * between bindService and that callback so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The phase of the blinking time display; the blinker runnable flips it on each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Receives the player service once bindService in onStart or playTrack succeeds, then
	 * reconciles playlists and refreshes the transport bar.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object itself, so the activity calls
			// AudioService methods directly instead of through intents.
			Audio166111.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio166111.this.serviceBound = true;
			Audio166111.this.bindSeekBar();
			// A service already paused when the screen binds shows its position blinking straight
			// away.
			if (Audio166111.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio166111.this.startBlinking();
			}
			if (Audio166111.this.playlist != null && Audio166111.this.audioService != null) {
				Playlist servicePlaylist = Audio166111.this.audioService.getPlaylist();
				// A service with no playlist or an empty one takes this activity's list; otherwise
				// the service's copy is kept and, when it is the same playlist, shown in the
				// adapter.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy when it holds the same playlist.
					if (Audio166111.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio166111.this.playlist = servicePlaylist;
						// Each time a playlist is handed over in this file, startIndex is reset to
						// 0 and, in most places, auto start is turned off, so handing a list over
						// does not by itself start a track.
						Audio166111.this.audioService.startIndex = 0;
						Audio166111.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio166111.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio166111.this.audioService.setPlaylist(Audio166111.this.playlist);
					Audio166111.this.audioService.startIndex = 0;
					Audio166111.this.audioService.setAutoStart(false);
				}
				// A restore requested before the service was bound is carried out here, starting
				// from the first track.
				if (Audio166111.this.restorePending) {
					Audio166111.this.playTrack(0);
					Audio166111.this.restorePending = false;
				}
			}
			// Shuffle and repeat icons depend on playlist and service state, so they are redrawn
			// after every connection.
			Audio166111.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio166111.this.serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it asks the service to load the named cache
	 * file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio166111.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio166111.this.cacheBound = true;
			Audio166111.this.cacheService.requestLoad("Audio166111_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio166111.this.cacheBound = false;
			// Drops the observer along with the binding.
			Audio166111.this.cacheObserver = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio166111.this.currentTimeView != null) {
				if (Audio166111.this.blinkVisible) {
					Audio166111.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio166111.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick shows or hides the view, then flips the flag, so a running blinker
				// alternates the view between visible and invisible.
				Audio166111.this.blinkVisible = !Audio166111.this.blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio166111.this.audioService != null) {
				if (Audio166111.this.seekBar != null) {
					int position = Audio166111.this.audioService.getPosition();
					// A position of -1 from the service is shown as "0:00" on the time label.
					if (position != -1) {
						Audio166111.this.seekBar.setProgress(position);
						Audio166111.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio166111.this.seekBar.setProgress(position);
						Audio166111.this.setCurrentTime("0:00");
					}
					// Reschedules itself only while the service reports playing, so the loop ends
					// on pause or stop; bindSeekBar starts it again.
					if (Audio166111.this.audioService.isPlaying()) {
						Audio166111.this.seekBar.postDelayed(Audio166111.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the title.
		setToolbarTitle(R.string.Audio166111_activity_title);
		// The controls live in a ViewStub that is inflated here; if inflation gives nothing the
		// stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not cached yet; updateControlVisibility uses the same lazy
		// pattern on these two fields.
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when rows change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeId == -1) {
			this.themeId = AppTheme.getThemeId(this);
		}
		boolean wasShowing;
		// Restores every value that onSaveInstanceState wrote; the key strings must match on both
		// sides.
		if (savedInstanceState != null) {
			boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
			this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info fetch counts as the dialog being shown, so the playlist is then
			// loaded with age 0 below.
			wasShowing = this.pendingItem != null ? true : showing;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Restoring the title through setTrackTitle also puts it back into statusText.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			wasShowing = false;
		}
		this.restorePending = false;
		// If the manager is idle, the playlist is either requested from the manager with a maximum
		// age of 86400000 ms (24 hours), or 0 when an info dialog was open, or built directly from
		// the resource arrays.
		if (!Audio166111_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166111_track_types,
					R.array.Audio166111_track_files);
			if (this.playlistExpandable) {
				this.needsRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !wasShowing ? 86400000L : 0L);
			} else {
				// The direct path: the expander combines file, title, description and type arrays
				// into a playlist under a fixed key, with the stored shuffle and repeat modes, and
				// refreshList shows it immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio166111/playlist_638747_627090_166111";
				expander = expander.withResources(this, R.array.Audio166111_track_files,
						R.array.Audio166111_track_titles, R.array.Audio166111_track_descriptions,
						R.array.Audio166111_track_types);
				expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		} else {
			// The manager is already busy, so the result will arrive as a PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED broadcast; only a fresh start needs to work out the flags that a
			// restore already brought back.
			if (savedInstanceState == null) {
				this.needsRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio166111_track_types, R.array.Audio166111_track_files);
			}
			if (Audio166111_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Set the stream type so that the volume keys work.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Ad content is loaded into the content ad layout.
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarColor to take the control color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			// Check to see if we need to expand the playlist.
			PlaylistStatus status = Audio166111_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the player
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent playerService = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is sent here and again with the play action in onClick.
			playerService.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
			// Context.BIND_AUTO_CREATE makes binding create the service if it is not
			// running.
			bindService(playerService, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so each start registers once.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				// From API 33, receivers registered at runtime must say whether they are exported;
				// RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(this.audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(this.audioServiceReceiver, filter);
				}
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(this.setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(this.setRingtoneReceiver, filter);
				}
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(this.playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(this.playlistManagerReceiver, filter);
				}
			}
		}
		// Bind the seek bar.
		bindSeekBar();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The view is kept in a field because onPrepareDialog and onSaveInstanceState look
				// up its children later.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						// Clearing the flag on OK or cancel stops a recreated activity from
						// reopening the dialog.
						Audio166111.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio166111.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the fetch and removes the dialog, so the
						// next showDialog(3) builds it fresh and onPrepareDialog starts a new
						// fetch.
						if (Audio166111.this.infoTask != null) {
							Audio166111.this.infoTask.cancel(true);
							Audio166111.this.infoTask = null;
							Audio166111.this.pendingItem = null;
							Audio166111.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Fills the view only when the dialog is meant to be showing and has been
				// inflated.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title is replaced by a placeholder string instead of being
						// hidden like the other sections.
						if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(this.trackInfoTitle);
						}
					}
					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					// Each optional section has a heading, a divider line and a text view that are
					// hidden or shown together, so an empty field leaves no gap.
					if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description text has
							// been laid out; an immediate scrollTo could fall short of the saved
							// offset.
							final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, Audio166111.this.trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				return;
			case 3:
				AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null) {
					// A live stream gets its metadata from the network unless its uri matches
					// lastBadHtml, in which case the dialog opens at once with empty stream info.
					if (pendingItem.source.isLive()) {
						if (isNewHtml(pendingItem.uri)) {
							this.pendingItem = pendingItem;
							MetadataTask.LoadListener loadListener = new Audio166111StreamInfoListener(this, pendingItem);
							MetadataTask metadataTask = new MetadataTask(loadListener);
							this.infoTask = metadataTask;
							metadataTask.execute(new String[]{pendingItem.uri});
						} else {
							showTrackInfo(pendingItem, StreamInfo.empty());
						}
					} else {
						this.pendingItem = pendingItem;
						TrackInfoCallback infoResult = new Audio166111TrackInfoCallback(this, pendingItem);
						// Bundled tracks are read from the assets; the path is folder plus "/"
						// plus uri, for example folder "music" and uri "a.mp3" give "music/a.mp3",
						// and a null or empty folder leaves the uri as the path.
						if (pendingItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoResult);
							this.infoTask = assetTask;
							try {
								String uri = pendingItem.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								this.infoTask = null;
								this.pendingItem = null;
								if (handler != null) {
									handler.post(new TrackInfoApplyRunnable(this, pendingItem));
								}
							}
						} else {
							// Tracks that are neither live nor assets have their info read from
							// the uri by RemoteInfoTask.
							RemoteInfoTask remoteTask = new RemoteInfoTask(infoResult);
							this.infoTask = remoteTask;
							remoteTask.execute(new String[]{pendingItem.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Audio166111TrackInfoErrorRunnable(this));
				}
				return;
			default:
				return;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			// Don't overwrite a playlist that is being saved or expanded elsewhere.
			if (!Audio166111_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Both flags are cleared so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Clean up references.
		this.titleView = null;
		this.seekBar = null;
		// Remove the status spinner UI.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		if (this.blinker != null) {
			this.blinker.stop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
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
		if (this.needsRefreshAction) {
			// store refresh MenuItem for progress indicator
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshing) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int selectId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					selectId = R.id.shuffle_mode_off;
				} else {
					selectId = R.id.shuffle_mode_on;
				}
				MenuItem selectItem = subMenu.findItem(selectId);
				if (selectItem != null) {
					selectItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int selectId;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
				switch (repeatMode) {
					case OFF:
						selectId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectId = R.id.repeat_mode_all;
						break;
					default:
						selectId = R.id.repeat_mode_off;
						break;
				}
				MenuItem selectItem = subMenu.findItem(selectId);
				if (selectItem != null) {
					selectItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean applied;
		switch (item.getItemId()) {
			case R.id.stop:
				applied = true;
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					break;
				}
				break;
			case R.id.refresh:
				// Saves the scroll position and track state before the playlist is rebuilt from
				// resources.
				applied = true;
				savePlaybackState();
				expandPlaylist();
				break;
			case R.id.goto_current_track:
				applied = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				applied = true;
				// Share text is built from the first source that gives something: the service's
				// now-playing text plus the track uri if shareable, then the local current track,
				// then the app name.
				String trackInfo = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					// The placeholder for no track is not worth sharing, so it is left out.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (trackInfo.length() > 0) {
							trackInfo = trackInfo + " ";
						}
						trackInfo = trackInfo + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					trackInfo = describeTrack(this.playlist.getCurrentItem());
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				applied = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				applied = false;
				break;
			case R.id.repeat_mode_off:
				applied = false;
				// Repeat changes are applied only when a playlist exists; otherwise the superclass
				// handles the selection.
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					applied = true;
				}
				break;
			case R.id.repeat_mode_single:
				applied = false;
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					applied = true;
				}
				break;
			case R.id.repeat_mode_all:
				applied = false;
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					applied = true;
				}
				break;
			default:
				applied = false;
				break;
		}
		return applied || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		boolean applied;
		if (trackIndex != -1) {
			AudioItem audioItem;
			Intent shareIntent;
			switch (menuItem.getGroupId()) {
				case 1:
					// Setting a sound needs system-settings write access first; with it the
					// storage step runs next, and without it the user is sent to the settings
					// screen and onActivityResult continues the chain.
					if (this.ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				case 4:
					// Shares the selected row's description, falling back to the app name when it
					// is empty, and shows a toast when the playlist or item is missing.
					if (this.shareEnabled) {
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(trackIndex);
							if (item != null) {
								String trackInfo = describeTrack(item);
								if (trackInfo.length() == 0) {
									trackInfo = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					// Setting pendingItem before showDialog(3) matters, because onPrepareDialog
					// reads it to start the fetch.
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.source.isLive();
							this.pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Add to cache and autoplay.
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// A bound cache service is called directly; without one, an intent
							// starts the service to do the download, with the same autoplay flag.
							if (this.cacheService != null) {
								this.cacheService.downloadItem(audioItem.uri, false, true);
								break;
							}
							Intent cacheIntent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
					break;
				case 12:
					// Add to cache but don't autoplay.
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(audioItem.uri, false, false);
								break;
							}
							Intent cacheIntent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
					break;
				case 13:
					// Cancel download
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem2 = this.playlist.getItem(trackIndex);
						if (audioItem2 != null) {
							this.cacheService.cancelDownload(audioItem2.uri);
						}
					}
					break;
				case 14:
					playTrack(trackIndex);
					break;
				case 15:
					playTrack(trackIndex);
					break;
				case 16:
					// Pause acts only when the chosen row is the current track of the playlist the
					// service is playing; other rows are ignored.
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case 18:
					// Restarting the current track seeks the player to 0; for any row, a known
					// cache service also has its stored progress reset to 0 so the row redraws
					// from the start.
					if (this.audioService != null && this.playlist != null) {
						boolean refreshList;
						boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
							}
							refreshList = true;
						} else if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
							refreshList = true;
						} else {
							refreshList = false;
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteItem(audioItem.uri);
								break;
							}
							Intent cacheIntent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Every handled group reports true; unknown groups returned the superclass result
			// above.
			applied = true;
		} else {
			applied = super.onContextItemSelected(menuItem);
		}
		return applied;
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					// Play always hands this playlist to the service first and sends the current
					// index as TRACK_INDEX, or 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and shows a toast naming the new state.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Each tap moves repeat one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Only offer the ringtone on phones.
			if (this.ringtoneEnabled && isCellPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isToolbarEnabled() {
		return true;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putInt("PendingRequestType", this.pendingRequestType);
		outState.putInt("PendingTrackIndex", this.pendingTrackIndex);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
		outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			this.toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(fgColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isCellPhone() {
		// A missing TelephonyManager is treated as a phone; only a device reporting
		// PHONE_TYPE_NONE is not one.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Remembers the request, then asks the user to open the write-settings screen; request code 50
	 * brings the result to onActivityResult.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Any answer but OK clears the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio166111.this.pendingRequestType = -1;
								Audio166111.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
								Audio166111.this.startActivityForResult(settingsIntent, 50);
								break;
							default:
								Audio166111.this.pendingRequestType = -1;
								Audio166111.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio166111.this.pendingRequestType = -1;
						Audio166111.this.pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Both buttons report to the same click listener, which tells them apart by the which
	 * argument; a cancel goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener posAction, DialogInterface.OnCancelListener negAction) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, posAction).setNegativeButton(android.R.string.cancel, posAction).setOnCancelListener(negAction).create().show();
	}

	private boolean isNewHtml(String html) {
		// Null is never new, so a live item without a uri opens with empty stream info.
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch to the handler created with the
	 * activity, so the UI work runs on its thread even when called from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		this.infoTask = null;
		this.pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The spinner is removed before the info dialog is shown, and the scroll
					// offset is reset so the new dialog opens at the top.
					Audio166111.this.removeDialog(3);
					Audio166111.this.applyTrackInfo(item, streamInfo);
					Audio166111.this.trackInfoScrollY = 0;
					Audio166111.this.showingTrackInfo = true;
					Audio166111.this.showDialog(2);
					Audio166111.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The next track info dialog opens scrolled to the top.
	 */
	void updateTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Ends the track info request, so onSaveInstanceState no longer saves it as pending.
	 */
	void prepareTrackInfoDialog() {
		this.infoTask = null;
		this.pendingItem = null;
	}

	/**
	 * With real stream info, the title is the item title, two line separators and the current
	 * song, for example "Radio\n\nSong"; the shoutcast block lists status, listeners, peak,
	 * maximum and bitrate on separate lines. Artist, album and year are cleared so those sections
	 * are hidden.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(streamInfo.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
					.append(lineSep)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
					.append(lineSep)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
					.append(lineSep)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Formats a track as title plus any of artist, album and year in parentheses, for example
	 * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a shareable uri is
	 * appended, an item without a title uses its uri, and the result goes into the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String nowPlayingText;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					nowPlayingText = text + ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				} else {
					nowPlayingText = "";
				}
			}
		} else {
			nowPlayingText = "";
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen; if access was granted, the remembered request
		// continues to the storage-permission step, and otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
					requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the request, then either sets the sound at once when storage access is already
	 * granted, or asks for it, first with an explanation dialog if the system suggests one.
	 */
	private void requestStoragePermission(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Audio166111.this.pendingRequestType = -1;
										Audio166111.this.pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request type is used as the request code, so
										// onRequestPermissionsResult can tell which sound was
										// asked for.
										ActivityCompat.requestPermissions(Audio166111.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio166111.this.pendingRequestType);
										break;
									default:
										Audio166111.this.pendingRequestType = -1;
										Audio166111.this.pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio166111.this.pendingRequestType = -1;
								Audio166111.this.pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					setAsSound(trackIndex, 1);
					break;
				case 2:
					setAsSound(trackIndex, 2);
					break;
				case 3:
					// The alarm request (type 3) is sent as sound type 4, matching soundTypeName
					// and onRequestPermissionsResult.
					setAsSound(trackIndex, 4);
					break;
				default:
					break;
			}
			this.pendingRequestType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a ringtone is not being set on a non-phone, with a toast for
	 * each failure; otherwise SetRingtoneService gets the item, folder and type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!isCellPhone() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type but 1, 2 and 4; every call in this file passes one of those three.
	 */
	private String soundTypeName(int soundType) {
		switch (soundType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file if it is no older than maxAge
	 * milliseconds; the result arrives as a broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistService = new Intent("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.action.LOAD", null,
				this, Audio166111_PlaylistManager.class);
		playlistService.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166111_playlist.json");
		playlistService.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistService);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE tints it with the active
	 * control color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list, then stores it under
	 * PLAYLIST_MODE; the service's list is reshuffled only when there is no local list or
	 * hasSameOrder reports a different order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so loadShuffleMode sees the new value immediately.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local list, redraws the indicator and stores it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private void updateControlVisibility(boolean playing) {
		// The pause button replaces play only when the service is playing this playlist; a service
		// busy with another list leaves play visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCached(String uri) {
		// Tests the file system, not the cache index: true only when a file exists at the cache
		// service's path for this uri.
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File(this.cacheService.getItemPath(uri)).exists();
	}

	private void showToast(String message) {
		// One Toast is reused, so quick taps replace the message instead of queuing several
		// toasts.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 takes the control color from the toolbar theme's foreground; any other value is used as
	 * is. The indicator color is the theme's inactive version of it, and both are applied to every
	 * control.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.controlColor = color;
		}
		this.indicatorColor = this.controlColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.controlColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.controlColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.controlColor);
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local cursor first, then plays only if the adapter has an item at that index and
	 * the service is bound.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes bindSeekBar refresh the title for the new track.
			this.titleView = null;
			// If the binding was lost, the play intent is reused to bind again, and the connection
			// callback will update the bar.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Keeps the text in statusText as well, which is saved across recreation and checked by the
	 * stopped-state logic.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Installs the adapter once and later only swaps its playlist, then scrolls to the row saved
	 * by savePlaybackState.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio166111));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.restorePending && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// The expression reads as stopped, or paused on a different list, so a service
				// paused on this same list is not restarted.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				this.restorePending = false;
			}
		}
	}

	/**
	 * The stored name wins; the playlist, the service and SEQUENTIAL are used in that order only
	 * when no preferences object is available. A stored name that matches no constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", 0);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup order as loadShuffleMode, with OFF as the default name and final fallback.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", 0);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
	 * playlist's playback state and current index.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Without a menu item yet, only the refreshing flag is set, and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.refreshing = false;
		} else {
			this.refreshing = true;
		}
	}

	void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.refreshing = false;
	}

	/**
	 * The blinker can stop while the label is hidden, so the label is made visible explicitly.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hands the manager an expander-built template carrying the key, modes and owner, plus the
	 * resource ids of the four arrays; the manager expands it, saves the result to the JSON file
	 * and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent playlistService = new Intent("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio166111_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio166111/playlist_638747_627090_166111";
		expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio166111_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistService.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166111_track_files);
		playlistService.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166111_track_titles);
		playlistService.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166111_track_descriptions);
		playlistService.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166111_track_types);
		playlistService.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166111_playlist.json");
		playlistService.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistService);
		startRefreshAnimation();
	}

	/**
	 * The playlist goes to the manager through its static setter before the save intent starts the
	 * service.
	 */
	private void savePlaylist() {
		Intent playlistService = new Intent("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.action.SAVE", null,
				this, Audio166111_PlaylistManager.class);
		playlistService.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166111_playlist.json");
		Audio166111_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(playlistService);
	}

	/**
	 * True only when the service is bound and its playlist matches this one according to isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	// Carries the service's current track position over to a newly loaded playlist.
	private void mergePlaybackState(Playlist newList) {
		// With no service or no new list, nothing is merged.
		if (this.audioService != null && newList != null) {
			Playlist oldList = this.audioService.getPlaylist();
			if (oldList != null) {
				Playlist.reset();
				// If the service's list differs from the one shown until now and is not the same
				// playlist as the new one, nothing is handed over. Otherwise the track index is
				// recovered.
				if (!oldList.isEqualTo(this.playlist)) {
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}
					int index = oldList.getCurrentIndex();
					// The service list's index is kept only if it still points at the service's
					// current item; otherwise the new list is searched for that item, then for its
					// uri, giving -1 when neither matches.
					if (index == -1 || !AudioItem.areSame(oldList.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state and hands the new list to the service.
				newList.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newList);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the bar up again each time because onStop clears it, and disables it unless the
	 * service is playing this playlist.
	 */
	private void bindSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				// The bar's range is the track duration, so progress values and service positions
				// use the same units.
				this.seekBar.setMax(this.audioService.getDuration());
				if (this.titleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = this.audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}
				// Starts the once-a-second updater only while playing; paused or stopped tracks
				// keep a fixed position.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only for this playlist; progress set from code
					// does not seek the player.
					if (fromUser && Audio166111.this.audioService != null) {
						if (Audio166111.this.isPlayingCurrentPlaylist()) {
							Audio166111.this.audioService.seekTo(progress);
						}
						Audio166111.this.setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updateControlVisibility(this.audioService.isPlaying());
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlists delivered by the manager: loaded and expanded lists replace the current
	 * one, a failed load triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The replace decision is taken before this.playlist is reassigned, so isSamePlaylist
				// compares the service's list with the playlist shown until now. It stays false
				// when no service is bound or the service holds a different list, and it is true
				// when the service has no list.
				boolean replaceCurrentPlaylist = true;
				if (Audio166111.this.audioService == null
						|| Audio166111.this.audioService.getPlaylist() != null
						&& !Audio166111.this.audioService.getPlaylist().isSamePlaylist(Audio166111.this.playlist)) {
					replaceCurrentPlaylist = false;
				}
				// Modes are read from preferences before the new list is adopted, so stored
				// choices override whatever the file held.
				Playlist.RepeatMode repeatMode = Audio166111.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio166111.this.loadShuffleMode();
				Playlist loaded = Audio166111_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio166111.this.playlist = loaded;
					Audio166111.this.playlist.repeatMode = repeatMode;
					Audio166111.this.playlist.shuffleMode = shuffleMode;
					Audio166111.this.mergePlaybackState(Audio166111.this.playlist);
					Audio166111.this.refreshList();
					Audio166111.this.updateModeIndicators();
					// A loaded list is saved back right away; an expanded list is not saved here
					// because expandPlaylist asks the manager to save after expanding.
					Audio166111.this.savePlaylist();
					if (replaceCurrentPlaylist) {
						Audio166111.this.audioService.setPlaylist(Audio166111.this.playlist);
						Audio166111.this.audioService.startIndex = 0;
					}
					Audio166111.this.bindSeekBar();
					if (Audio166111.this.audioService != null && Audio166111.this.isPlayingCurrentPlaylist()
							&& Audio166111.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio166111.this.startBlinking();
					}
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from the resource arrays.
				Audio166111.this.expandPlaylist();
			} else if ("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceCurrentPlaylist = true;
				if (Audio166111.this.audioService == null
						|| Audio166111.this.audioService.getPlaylist() != null
						&& !Audio166111.this.audioService.getPlaylist().isSamePlaylist(Audio166111.this.playlist)) {
					replaceCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Audio166111.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio166111.this.loadShuffleMode();
				Playlist expanded = Audio166111_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio166111.this.playlist = expanded;
					Audio166111.this.playlist.repeatMode = repeatMode;
					Audio166111.this.playlist.shuffleMode = shuffleMode;
					Audio166111.this.mergePlaybackState(Audio166111.this.playlist);
					Audio166111.this.refreshList();
					Audio166111.this.updateModeIndicators();
					if (replaceCurrentPlaylist) {
						Audio166111.this.audioService.setPlaylist(Audio166111.this.playlist);
						Audio166111.this.audioService.startIndex = 0;
					}
				}
				// The spinner stops even if the manager returned no list.
				Audio166111.this.stopRefreshAnimation();
			} else if (!"com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR_EXPANDING status stops the spinner; other error statuses are
				// ignored.
				String statusText = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							Audio166111.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores all player broadcasts unless the service is playing this playlist, so another list's
	 * progress never appears here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio166111.this.isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateText)) {
						// A track being prepared resets the bar to 0:00, shows pause and takes its
						// title from the service.
						case Preparing:
							if (Audio166111.this.audioService != null) {
								Audio166111.this.setTrackTitle(Audio166111.this.audioService.getNowPlayingText());
							}
							Audio166111.this.updateControlVisibility(true);
							Audio166111.this.stopBlinking();
							if (Audio166111.this.seekBar != null) {
								Audio166111.this.seekBar.setProgress(0);
							}
							Audio166111.this.setCurrentTime("0:00");
							break;
						case Stopped:
							Audio166111.this.resetSeekBar();
							Audio166111.this.updateControlVisibility(false);
							Audio166111.this.stopBlinking();
							// On stop the title is cleared, unless it already shows the no-track
							// placeholder.
							if (Audio166111.this.statusText != null
									&& !Audio166111.this.statusText.equals(Audio166111.this.getString(R.string.no_track))) {
								Audio166111.this.setTrackTitle("");
							}
							break;
						case Playing:
							Audio166111.this.bindSeekBar();
							Audio166111.this.updateControlVisibility(true);
							Audio166111.this.stopBlinking();
							break;
						case Paused:
							Audio166111.this.updateControlVisibility(false);
							Audio166111.this.startBlinking();
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change so the list marks the current
					// track's state.
					RecyclerView.Adapter adapter = Audio166111.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio166111.this.seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
						Audio166111.this.seekBar.setProgress(position);
						Audio166111.this.setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track placeholder; while stopped, new text is
					// blanked if a real title was showing, matching the Stopped case above.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio166111.this.getString(R.string.no_track);
					} else if (Audio166111.this.audioService != null
							&& Audio166111.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio166111.this.statusText != null
							&& !Audio166111.this.statusText.equals(Audio166111.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					Audio166111.this.setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
					// Player errors replace the title with the message.
					String msgText = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
					if (msgText != null) {
						Audio166111.this.setTrackTitle(msgText);
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and services through
		 * it.
		 */
		Audio166111 owner;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean result;
			// Without a playlist or cache service there is nothing to sync, and the result is
			// false.
			if (this.owner.playlist != null && this.owner.cacheService != null) {
				boolean autoDelete = CacheSettings.isRemoveStale();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (this.owner.audioService != null) {
					boolean isPlaylistPlaying = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in as the current
					// one, so no row is treated as current.
					AudioItem currentItem = isPlaylistPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.owner.playlist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);
							if (this.owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.owner.cacheService.getItem(uri);
								// The downloaded flag stays only when automatic deletion is on and
								// the file exists; otherwise it is cleared and the change counted.
								if (cacheItem.downloaded && !(autoDelete && this.owner.isCached(uri))) {
									this.owner.cacheService.setItemDownloaded(uri, false);
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With autoDownload set, queued downloadable non-stream items are
								// passed to downloadItem again. Otherwise PLAYING or STREAMING
								// states left on tracks other than the current one go back to
								// STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										this.owner.cacheService.downloadItem(audioItem.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistPlaying || !isCurrentTrack)) {
									this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track of the playing list gets STREAMING or PLAYING
							// while playing, or PAUSED while paused.
							if (isPlaylistPlaying && isCurrentTrack) {
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (this.owner.audioService.isPaused()) {
									this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the downloaded flags are checked, with the same rule
					// as above.
					int count = this.owner.playlist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.owner.cacheService.hasItem(uri) && this.owner.cacheService.getItem(uri).downloaded
									&& !(autoDelete && this.owner.isCached(uri))) {
								this.owner.cacheService.setItemDownloaded(uri, false);
								result = true;
							}
						}
					}
				}
			} else {
				result = false;
			}
			// true when any cache entry was changed, which tells onPostExecute to redraw.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			// The list is redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && changed && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
