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
 * The activity is its own click listener for the transport and indicator buttons, and the
 * adapter's track-select and context-menu listener, so row taps come back through onTrackSelected
 * and long presses through onCreateTrackContextMenu.
 */
public class Audio166132 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Named preferences file that holds only the shuffle and repeat modes; the list scroll
	 * position goes to getPreferences instead, in savePlaylistState.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev627090.app638747.AudioActivity";
	/**
	 * The stored value is ShuffleMode.name() and is parsed back with valueOf, so a renamed enum
	 * constant would make valueOf throw IllegalArgumentException for a value saved earlier.
	 */
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	/**
	 * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism: GET_TRACK_INFO is the
	 * spinner shown while metadata loads, and TRACK_INFO is the dialog that shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	
    /**
     * The trackInfo fields hold the text that the TRACK_INFO dialog renders. showTrackInfo writes
     * them, onSaveInstanceState saves them and onCreate restores them, so a dialog rebuilt after
     * recreation shows the same content and scroll offset.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A non-null value means a GET_TRACK_INFO fetch is requested or running for this item.
     * onPrepareDialog reads it to start the task, and it is parceled across recreation so the
     * request is not lost.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so that cancelling the spinner, or onDestroy, can cancel the running metadata task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose live-stream metadata fetch last failed with code -1 or -3; isNewHtml checks
     * against it so the same URL is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the TRACK_INFO dialog is open. The OK button and cancel clear it, onPrepareDialog
     * fills the views only while it is set, and onCreate treats it like a pending fetch when
     * choosing the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from the manager service through load, expand and save, rather
     * than being built in place from the resource arrays.
     */
    private boolean playlistExpandable;
	/**
	 * When set, the next playlist install or service connection starts playback at index 0 and
	 * then clears it; onCreate resets it to false on every creation.
	 */
	private boolean pendingPlaylistSync;
	/**
	 * Set while the activity hands over a non-configuration instance, and reset to false in
	 * onPause.
	 */
	private boolean retainingInstance;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme, and the share fallback uses it
     * to get the app name.
     */
    int themeId = -1;
    /**
     * Last text put into the title view. It is saved and restored across recreation, and when
     * playback stops it is compared with the no_track string.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * 0xDFFFFFFF is only the starting value; applyToolbarColors replaces it from the toolbar theme
     * or from the swatch hint.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the menu exists; onCreateOptionsMenu then shows the
	 * spinner as soon as it finds refreshMenuItem.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	private CacheLoader activeOverlay;
	
	protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The playlist the list shows. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with a newly loaded or expanded one.
     */
    private Playlist playlist;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private static boolean initialized = true;
	/**
	 * One checker is shared by all instances of this activity; isParentReachable queries it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private boolean cacheServiceBound;
	/**
	 * One toast is reused by showToast, so a new mode message replaces the text already on screen
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio166132_activity_title);

		// The controls come from a ViewStub. With NO_ID as the inflated id, the inflated view
		// keeps whatever id its own layout gives it instead of taking the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Each control is looked up and wired only if the layout has it, so a layout that lacks a
		// button does not break onCreate.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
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
		
		// The layout must contain R.id.recycler, because the result is used without a null check.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on its rows, so adapter updates can skip a
		// full relayout of the view.
		this.recyclerView.setHasFixedSize(true);
		
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// -1 marks the theme as unresolved.
		if (this.themeId == -1) {
			this.themeId = AppTheme.getThemeId(this);
		}

		// True when the saved state shows a track-info fetch or dialog was active; below, this
		// makes the playlist load pass 0 as the max age instead of one day.
		boolean gettingTrackInfo;

		// Reads back the keys that onSaveInstanceState writes; the names must match exactly,
		// including the LastBad7Html spelling.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
			this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A parceled pending item counts as an active request even if the info dialog itself
			// was not yet showing.
			gettingTrackInfo = this.pendingTrackItem != null ? true : this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Writing the saved status back through setTitleText restores the now-playing line
			// after a rotation.
			if (this.statusText != null) {
				setTitleText(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// Cleared on every creation, so a sync requested before recreation does not carry over.
		this.pendingPlaylistSync = false;

		// While the manager is already loading, no second load is started; the PLAYLIST_LOADED or
		// NOT_LOADED broadcast is handled by the receiver that onStart registers.
		if (!Audio166132_PlaylistManager.isLoading(this)) {
			// Expandable playlists go through the manager service; any other playlist is built
			// synchronously from the four resource arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166132_track_types, R.array.Audio166132_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAgeMillis;
				// With the track-info dialog or its fetch active, the load is asked with max age
				// 0; otherwise it uses 86400000 ms.
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 86400000; // 24 hours
				}
				
				loadPlaylist(maxAgeMillis);
			} else {
				// The expander collects files, titles, descriptions and types from resource
				// arrays. It takes the shuffle and repeat modes from preferences, so the list
				// reopens in the user's last modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio166132/playlist_638747_627090_166132";
				Playlist.PlaylistExpander loaded = expander.withResources(
						this,
						R.array.Audio166132_track_files,
						R.array.Audio166132_track_titles,
						R.array.Audio166132_track_descriptions,
						R.array.Audio166132_track_types);
				loaded.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				this.playlist = loaded.build();
				
				refreshPlaylistView();
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation the saved flags
			// restored above are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166132_track_types, R.array.Audio166132_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			
			// The refresh spinner is requested during an expansion; if the menu is not built yet,
			// showRefreshProgress records the request in startProgressWhenReady instead.
			if (Audio166132_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Make sure the volume control buttons control media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		
		// -1 tells applyToolbarColors to derive the accent from the toolbar theme, since no swatch
		// color is known at creation.
		applyToolbarColors(-1);
	}

	@Override
	protected boolean isParentReachable() {
		return Audio166132.parentChecker.isReachable(this, "material");
	}

	/**
	 * windowColor -1 means no window color, and then the control bar keeps its background. The
	 * toolbarColor parameter hides the field of the same name: the field takes windowColor, and
	 * the parameter becomes the accent hint.
	 */
	@Override
	protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {
		if (windowColor != -1) {
			this.toolbarColor = windowColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(toolbarColor);
	}
	
	/**
	 * A hint of -1 takes the accent from the toolbar theme's foreground; any other hint becomes
	 * the accent directly. Shuffle and repeat get a dimmer inactive color, so the indicator
	 * methods can show on or off by switching between iconColor and accentColor.
	 */
	private void applyToolbarColors(int toolbarColorHint) {
		if (toolbarColorHint == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = toolbarColorHint;
		}
		
		// iconColor stays equal to the accent when the theme has no toolbar_theme attribute, which
		// the lookup reports as 0.
		this.iconColor = this.accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
		}
		
		// SRC_IN tints only the icon's opaque pixels, so each glyph keeps its shape and takes the
		// accent color.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView track = (TextView)findViewById(R.id.track_title);
		if (track != null) {
			track.setTextColor(this.accentColor);
		}
		
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(this.accentColor);
		}
		
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	/**
	 * The framework builds each dialog once per id and caches it, and onPrepareDialog fills it on
	 * every show. The spinner is removed with removeDialog after each request, so each request
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the spinner cancels the task and clears pendingTrackItem, so
				// onSaveInstanceState stops saving the request and recreation does not restart the
				// fetch.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field because onPrepareDialog fills its sections
				// and onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
			    .setCancelable(true)
			    .setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					// Both OK and cancel clear showingTrackInfo, so saved state no longer reports
					// the dialog as open and onPrepareDialog stops refilling it.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
			    .create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For TRACK_INFO each section is filled from its trackInfo string, and the heading, rule and
	 * text are hidden together when the string is null or empty. For GET_TRACK_INFO every show of
	 * the spinner starts a fetch for pendingTrackItem: live streams use MetadataTask, assets use
	 * AssetInfoTask and other items use RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null){
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// An empty title falls back to track_has_no_title; the title row is the
						// only section that is not hidden when empty.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout; before layout the
							// ScrollView has no content height, and trackInfoScrollY could not be
							// reached.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				break;
			}
			
			case DIALOG_GET_TRACK_INFO: {
				// Copied into a final local so the callbacks below still have the item after the
				// field is cleared.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.source.isLive()) {
						// A URL that failed last time is not fetched again; the dialog opens
						// directly with StreamInfo.empty().
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							MetadataTask.LoadListener listener = new MetadataTask.LoadListener() {
								@Override
								public void onLoaded(StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}

								@Override
								public void onError(String url, int code) {
									// Only an unusable url or a page that is no status line is
									// remembered, so it is not asked again.
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
								}
							};
							MetadataTask task = new MetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						// A file has no stream metadata, so the dialog shows the item alone.
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, StreamInfo.empty());
							}
						};

						// Asset names are relative to the playlist folder when one is set. For
						// example, folder music and uri a.mp3 open music/a.mp3, and an empty or
						// null folder opens a.mp3.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);

							trackInfoTask = task;
							try {
								String filename = item.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								// openFd throws IOException for a missing asset or one stored
								// compressed. The catch clears the request and still shows the
								// dialog with the item's own fields.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the spinner is removed in
					// a posted step after this preparation has returned.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				
				break;
			}
		}
	}

	/**
	 * With showShareAction the share item is always visible as an action with its icon; otherwise
	 * it is removed. The refresh item survives only when needRefreshAction is set, and its
	 * reference is kept so showRefreshProgress can put a spinner in its place.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// Shows a spinner that was requested before the menu existed.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Each time the menu opens it checks the submenu entries that match the stored modes, so the
	 * menu and the indicator buttons agree. Any shuffle mode other than SEQUENTIAL checks
	 * shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem target = mode == Playlist.ShuffleMode.SEQUENTIAL ?
					subMenu.findItem(R.id.shuffle_mode_off) : subMenu.findItem(R.id.shuffle_mode_on);
				if (target != null) {
					target.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode current = getRepeatMode();
				
				switch (current) {
					// default shares the OFF branch, so an unexpected mode checks the off entry.
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				
				MenuItem target = subMenu.findItem(id);
				if (target != null) {
					target.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The group id selects the action and the item id carries the track index, matching how
		// onCreateTrackContextMenu adds entries.
		int trackIndex = item.getItemId();

		// An item id of -1 did not come from onCreateTrackContextMenu, so the base class handles
		// it.
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1: { // set as ringtone
					// Setting a sound is done in two steps: write-settings access first
					// (canWriteSettings), then storage permission. Both steps keep the sound type
					// and row index in the pending fields until they finish.
					if (this.ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
						} else {
							requestSettingsPermission(PERMISSION_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
						}
					}
					break;
				}

				case 2: { // set as notification sound
					if (this.notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackIndex);
						} else {
							requestSettingsPermission(PERMISSION_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackIndex);
						}
					}
					break;
				}

				case 3: { // set as alarm sound
					if (this.alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
						} else {
							requestSettingsPermission(PERMISSION_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
						}
					}
					break;
				}

				case 4: { // share track
					// Shares the row's listening text as text/plain through ACTION_SEND; without a
					// playlist or item, a toast explains why nothing is sent.
					if (this.shareTrackMenuEnabled) {
						Intent intent = null;

						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(trackIndex);

							if (audioItem != null) {
								String text = buildListeningText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				
				case 6: { // track info
					// pendingTrackItem must be set before showDialog, because onPrepareDialog
					// reads it to start the fetch and removes the spinner when it is null.
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.source.isLive();

							pendingTrackItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				}

				case 11: { // download and play
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						// Only downloadable, non-live items are queued. With the cache service
						// connected the call goes to it directly; otherwise a DOWNLOAD intent
						// starts the service with the URI and AUTOPLAY true.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}

				case 12: { // download
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case 13: { // cancel download
					// There is no intent path for cancelling, so this does nothing unless
					// cacheService is connected.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case 19: { // delete cached file
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				case 14: { // play track
					playTrackAt(trackIndex);
					break;
				}

				case 15: { // play this item
					playTrackAt(trackIndex);
					break;
				}

				case 16: { // pause current track
					if (this.audioService != null && this.playlist != null) {
						// Pause and stop act only when the service holds this same playlist and
						// the row is its current track; a press on any other row is ignored.
						if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.startIndex = 0;
							
							this.audioService.setAutoStart(false);
							Intent intent = new Intent(this, this.audioService.getClass());
							intent.setAction(this.audioService.getPauseAction());
							startService(intent);
						}
					}
					break;
				}

				case 17: { // stop current track
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.startIndex = 0;

							this.audioService.setAutoStart(false);
							Intent intent = new Intent(this, this.audioService.getClass());
							intent.setAction(this.audioService.getStopAction());
							startService(intent);
						}
					}
					break;
				}

				case 18: { // reset position to zero
					if (this.audioService != null && this.playlist != null) {
						boolean refresh = false;

						// For the current track the service seeks to 0 and the cached progress is
						// zeroed; for any other row only the cached progress resets, and only with
						// the cache service connected. The adapter then redraws so the row shows
						// its new position.
						if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.startIndex = 0;

							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							refresh = true;
							if (this.cacheService != null) {
								this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
							}
						} else if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				default: {
					result = super.onContextItemSelected(item);
				}
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * List position and playback state are saved on every pause, so refreshPlaylistView can scroll
	 * back to the same row on return.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		
		this.retainingInstance = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// The repeat items need a playlist and report the item as handled. The shuffle items
			// leave result false, so super.onOptionsItemSelected is also called for them.
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
				
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
				
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
				
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
				
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
				
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this, this.audioService.getClass());
					intent.setAction(this.audioService.getStopAction());
					startService(intent);
				}
				result = true;
				break;
			}
				
			// Uses the service's now-playing text when a track is loaded, with a space and the
			// item URI appended when it is shareable; for example, text Song A and URI u give the
			// listening_to text for Song A, then " u". Without a loaded track it describes the
			// playlist's current item, and empty text falls back to the app name.
			case R.id.share: {
				String listeningText = "";

				if (this.audioService != null && this.audioService.hasTrack()) {
					String text = this.audioService.getNowPlayingText();
					// The no_track placeholder is not shared as if it were a title.
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, text);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += audioItem.uri;
					}
				} else {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						listeningText = buildListeningText(this.playlist.getCurrentItem());
					}
				}

				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				result = true;
				break;
			}
				
			// The list position is saved first, so the rebuilt list reopens at the same row;
			// expandPlaylist then shows the spinner.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				result = true;
				break;
			}
				
			default: {
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Walks the playlist in the background, matching each item's cache record against the files on
	 * disk and against the service's playback state. It returns whether any record changed, so the
	 * list is redrawn once at the end; both loops stop early once the task is cancelled, which
	 * onStop does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio166132 activity;
		
		@Override
		protected void onCancelled() {
			
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean needRefresh = false;
			
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				// Each setting is read once per pass, so a change during the loop takes effect on
				// the next run.
				boolean autoDelete = CacheSettings.isRemoveStale();
				boolean autoDownload = CacheSettings.isAutoDownload();
				
				if (this.activity.audioService != null) {
					boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the selection
					// for the isSameAs checks below.
					AudioItem selectedItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = this.activity.playlist.size();
					
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSelected = item.isSameAs(selectedItem);
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A record marked downloaded is unmarked unless stale removal
									// is on and the cached file still exists. For example,
									// autoDelete off clears it even when the file is present.
									if (!autoDelete || !this.activity.cachedFileExists(uri)) {
										this.activity.cacheService.setItemDownloaded(uri, false);
										needRefresh = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued records start downloading when auto-download is on. A
								// record left PLAYING or STREAMING is set to STOPPED when its row
								// is not the service's current track on this playlist.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										this.activity.cacheService.downloadItem(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isSelected)) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}

							// The selected row's record then follows the service: STREAMING or
							// PLAYING while playing, and PAUSED when paused.
							if (playingThisPlaylist) {
								if (isSelected) {
									if (this.activity.audioService.isPlaying()) {
										if (this.activity.audioService.isStreaming()) {
											this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
											needRefresh = true;
										} else {
											this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
											needRefresh = true;
										}
									} else if (this.activity.audioService.isPaused()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										needRefresh = true;
									}
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags are checked.
					int len = this.activity.playlist.size();
					
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!autoDelete || !this.activity.cachedFileExists(uri)) {
										this.activity.cacheService.setItemDownloaded(uri, false);
										needRefresh = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.cacheService;
				}
			}
			
			return new Boolean(needRefresh);
		}
		
		@Override
		protected void onPostExecute(Boolean needRefresh) {
			// The list is redrawn once for the whole pass, and only when some record changed.
			if (!isCancelled()) {
				if (needRefresh) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Binds the audio service at most once per start; serviceBindRequested prevents a second bind
	 * while onServiceConnected is still pending. It then registers the three receivers if they are
	 * absent and refreshes the playback controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayerType(this);

		if( !this.serviceBound && !this.serviceBindRequested ) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				// From TIRAMISU on, the export flag can be passed; RECEIVER_NOT_EXPORTED accepts
				// these actions only from this app.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(this.audioServiceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(this.audioServiceReceiver, intentFilter);
				}
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(this.ringtoneReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(this.ringtoneReceiver, intentFilter);
				}
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(this.playlistReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(this.playlistReceiver, intentFilter);
				}
			}
		}

		// This runs before the bind completes, so with no service yet it disables the seek bar;
		// onServiceConnected calls it again once the service is available.
		updatePlaybackUi();
	}
	
	/**
	 * Phase of the paused-time blink, flipped on each tick.
	 */
	private boolean indicatorVisible = false;
	private final Handler handler = new Handler();
	
	/**
	 * Each tick switches the current-time text between visible and invisible. It is started when
	 * playback pauses and stopped on play, prepare and stop, which also force the text back to
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (indicatorVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				indicatorVisible = !indicatorVisible;
			}
		}
	});
	
    /**
     * Copies the service position into the seek bar and time text, then schedules itself again one
     * second later only while the service reports playing, so the loop ends on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (Audio166132.this.audioService != null) {
				if (Audio166132.this.seekBar != null) {
					int pos = Audio166132.this.audioService.getPosition();
					if (pos != -1) {
						Audio166132.this.seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else{
						Audio166132.this.seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (Audio166132.this.audioService.isPlaying()) {
						Audio166132.this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
    	
    };
    
    /**
     * Storage step of setting a sound. With permission already granted it calls setAudioAs at once
     * and clears the pending fields. Otherwise it requests permission using the type (1, 2 or 3)
     * as the request code, so onRequestPermissionsResult knows which sound to set; when the system
     * asks for a rationale, a dialog comes first, and refusing or cancelling it clears the pending
     * state.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
    	this.pendingPermissionType = type;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The pending type is equal to type here, since it was assigned at
								// the start of this method.
								ActivityCompat.requestPermissions(Audio166132.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio166132.this.pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Audio166132.this.pendingPermissionType = -1;
								Audio166132.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio166132.this.pendingPermissionType = -1;
						Audio166132.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// A type other than the three constants sets nothing, but the pending state is still
			// cleared.
			switch (type) {
				case PERMISSION_EXTERNAL_STORAGE_FOR_RINGTONE:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_EXTERNAL_STORAGE_FOR_ALARM:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingPermissionType = -1;
			this.pendingTrackIndex = -1;
		}
    }

	/**
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult checks canWriteSettings again and, if access was granted, continues with
	 * the pending type and index.
	 */
	private void requestSettingsPermission(int type, int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI names this app, so the settings screen opens on this
						// app's own toggle.
						intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Audio166132.this.pendingPermissionType = -1;
						Audio166132.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio166132.this.pendingPermissionType = -1;
				Audio166132.this.pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
	 * preferences; when a playlist exists it also stores the playback state name and the current
	 * index. refreshPlaylistView reads listIndex back, and commit writes synchronously.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * Asks the manager service to load the saved JSON file, passing maxAgeMillis through unchanged
	 * (86400000 for one day, 0 from onCreate). The outcome arrives at PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The same filename is used in savePlaylist and expandPlaylist, and all three must match
		// for a save to be found by a later load.
		final String PLAYLIST_FILENAME = "Audio166132_playlist.json";

		Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.action.LOAD", null, this, Audio166132_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The intent carries only the filename, so the playlist itself is handed over through the
	 * manager's static setter before the service starts.
	 */
	private void savePlaylist() {
		final String PLAYLIST_FILENAME = "Audio166132_playlist.json";

		Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.action.SAVE", null, this, Audio166132_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio166132_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * Publishes an expander that holds the current modes and owner class, then starts EXPAND with
	 * the four resource array ids and a request to save after expanding. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio166132_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio166132/playlist_638747_627090_166132";
		expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		Audio166132_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166132_track_files);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166132_track_titles);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166132_track_descriptions);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166132_track_types);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166132_playlist.json");
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshProgress();
	}
	
	/**
	 * On connect it takes the service from the binder, refreshes the controls and starts blinking
	 * if playback is paused. Then it matches up the playlists: a service with an empty or missing
	 * playlist receives this one, and a service already holding the same playlist has its instance
	 * adopted here and in the adapter, so both refer to one object. A pending sync then starts
	 * track 0, and the indicators are redrawn from preferences.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)Audio166132.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				
				if (Audio166132.this.pendingPlaylistSync) {
					playTrackAt(0);
					Audio166132.this.pendingPlaylistSync = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * On connect it asks the cache service to load this screen's cache file; on disconnect it
     * clears the bound flag and activeOverlay.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestLoad("Audio166132_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
			activeOverlay = null;
        }
    };

	/**
	 * Each flag decides whether a context-menu entry is added and whether its handler acts; the
	 * ringtone entry also needs a phone radio.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareTrackMenuEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String typeLabel;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * -1 means no sound action is waiting for a permission. Otherwise it holds one of the
	 * PERMISSION constants, and pendingTrackIndex names the row. Both values are saved across
	 * recreation so the result callbacks still know what to set.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request codes are the PERMISSION types, and a grant in the first result slot sets the
	 * pending row as that sound. The pending state is cleared afterwards whether or not access was
	 * granted, including for codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
									 String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_EXTERNAL_STORAGE_FOR_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_EXTERNAL_STORAGE_FOR_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * resultCode is not used; canWriteSettings is checked again instead. The storage step
	 * continues only when access now exists and both pending values are set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch (requestCode) {
			case 50: { // write settings request
				if (canWriteSettings()) {
					if (this.pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					this.pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, result);
	}

	/**
	 * For expandable playlists, a restart reads the manager's last status: EXPANDED triggers
	 * another expansion, and SAVED triggers a reload with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio166132_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running, and cancels the cache sync.
	 * It then unbinds and clears both bind flags so onStart binds again, and unregisters the
	 * receivers so no broadcast reaches a stopped activity. titleView and seekBar are dropped so
	 * they are looked up again, and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (this.playlistExpandable) {
			if (!Audio166132_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		this.titleView = null;
		this.seekBar = null;
		
		hideRefreshProgress();
	}
	
	/**
	 * Cancels any metadata task and drops the service reference; the blink timer is stopped so its
	 * runnable stops changing the time view.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
	 * while the info dialog is showing; otherwise no offset is written, and onCreate defaults it
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putInt("PendingPermissionType", this.pendingPermissionType);
		outState.putInt("PendingTrackIndex", this.pendingTrackIndex);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				this.trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Marks that an instance is being handed across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Puts an indeterminate progress view in place of the refresh action. When the menu does not
	 * exist yet, it only sets startProgressWhenReady so onCreateOptionsMenu can apply the spinner
	 * later.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the normal refresh action and cancels any deferred spinner request.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}

		this.startProgressWhenReady = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Last step of setting a sound. It checks, in order, mounted external storage, a playlist, a
     * valid index, a non-live item, and for ringtones a phone radio; each failure shows a toast
     * naming the sound type. On success SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setAudioAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	if (this.playlist != null) {
            	AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            	if (item != null) {
    				if (item.source.isLive()) {
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				} else {
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
    					intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    					intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    					startService(intent);
    				}
            	} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
        	} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect.
     * serviceBindRequested is set when bindService is called, so onStart does not bind a second
     * time while waiting.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    /**
     * Shuffle on tints the icon with accentColor; sequential, or any other mode, resets the icon
     * and uses the dimmer iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    	ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffle != null) {
    		switch (mode) {
    		case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    			break;
    			
    		case SHUFFLE:
				shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
                
    		default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    		}
    	}
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * shuffle is turned on. The service's playlist is shuffled separately only when there is no
     * local playlist or hasSameOrder reports a different order. The method then redraws the
     * indicator, stores the mode name and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    	if (this.playlist != null) {
    		this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
    	}

		Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    
    /**
     * Preferences decide the mode: a stored name is parsed with valueOf, and SEQUENTIAL is the
     * default when nothing is stored. Since valueOf does not return null, the fallbacks to the
     * playlist or service run only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = null;
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return mode;
    }
    
    /**
     * OFF shows the plain repeat icon in iconColor, ALL_TRACKS shows the same icon in accentColor,
     * and ONE_TRACK shows the repeat-one icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    	ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeat != null) {
    		switch (mode) {
    		case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                break;
                
    		case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
                
    		case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
                
    		default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    		}
    	}
    }
    
    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
     * mode name, so the next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	if (this.audioService != null) {
    		this.audioService.setRepeatMode(mode);
    	}
    	
    	if (this.playlist != null) {
    		this.playlist.repeatMode = mode;
    	}

		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    
    /**
     * Same lookup as getShuffleMode: the stored name wins, OFF is the default, and the playlist
     * and service fallbacks apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = null;
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
    }

	/**
	 * Builds title plus an optional part in parentheses, then a space and the URI when the item
	 * has a shareable one, and finally formats everything through listening_to. For example, title
	 * Blue with artist Ann and year 1999 but no album gives "Blue (Ann, 1999)". An item without a
	 * title gives just its URI, or empty text when that is also empty.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String result = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				String extra = "";

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;

				// The parts are joined by commas in the order artist, album, year. For example,
				// album Live with year 2001 gives "(Live, 2001)", and year 2001 alone gives
				// "(2001)".
				if (hasArtist || hasAlbum || hasYear) {
					extra += " (";
					if (hasArtist) {
						extra += artist;
						if (hasAlbum) {
							extra += ", " + album;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					} else {
						if (hasAlbum) {
							extra += album;
							if (hasYear) {
								extra += ", " + year;
							}
						} else {
							if (hasYear) {
								extra += year;
							}
						}
					}
					extra += ")";
				}

				result += title + extra;
				
				if (audioItem.hasShareableUri()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += audioItem.uri;
				}
			} else {
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0) {
					result += audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, result);
	}

    /**
     * Null or empty messages do nothing; otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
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
     * Before M there is no runtime write-settings grant, so the answer is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
    	boolean result = true;

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
    }

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False when the cache service is absent or the URI is null or empty; otherwise it checks
	 * whether the service's path for the URI exists on disk.
	 */
	private boolean cachedFileExists(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File(this.cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Looks up the seek bar again and enables it only when the service is playing this playlist.
	 * With a loaded track it sets the maximum to the duration, fills the position and time texts
	 * (0:00 for -1), starts the one-second update loop while playing and attaches the seek
	 * listener, then matches the play/pause buttons to the service. Without the service or with
	 * another playlist, the bar is disabled.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					int dur = this.audioService.getDuration();
					this.seekBar.setMax(dur);

					// The title is read from the service only when titleView has been dropped (in
					// onStop or playTrackAt), so a title set by a broadcast is not overwritten on
					// every refresh.
					if (this.titleView == null) {
						setTitleText(this.audioService.getNowPlayingText());
					}
					int pos = this.audioService.getPosition();
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if( this.audioService.isPlaying() ) {
						// Keep the progress bar updating every second while playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only while the service still plays this
						// playlist; setProgress calls from the updater do not lead to seekTo.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * Records the text in statusText before touching the view, so it is saved across recreation
	 * even when the view is missing.
	 */
	private void setTitleText(String title) {
		this.statusText = title;

		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}


	/**
	 * Creates the adapter on the first call and otherwise only swaps its playlist, then scrolls to
	 * the saved listIndex. If a sync is pending and the service is bound, it starts track 0 when
	 * the service is stopped, or when it is paused on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio166132));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (this.pendingPlaylistSync && this.playlist != null && this.audioService != null) {
				boolean isPlaylistSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				
				if (this.audioService.isStopped()) {
					playTrackAt(0);
				} else if (this.audioService.isPaused()) {
					if (!isPlaylistSame)
						playTrackAt(0);
				}
				
				this.pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Pause is shown only when the service is playing and holds this playlist; in every case
	 * exactly one of the play and pause buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();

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
	
	/**
	 * False when either the service or the local playlist is missing; otherwise isSamePlaylist
	 * decides.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	// Hands the new playlist to the audio service, keeping the selected track when the service already plays it.
	private void syncServicePlaylist(Playlist targetPlaylist) {
		if (this.audioService != null && targetPlaylist != null) {
			Playlist currentAudioServicePlaylist = this.audioService.getPlaylist();
			if (currentAudioServicePlaylist != null) {
				Playlist.reset();
				// When the service's playlist equals the current local one, the target only takes
				// the playback state. Otherwise the target must be the same playlist as the
				// service's, or the method returns without touching the service.
				if (!currentAudioServicePlaylist.isEqualTo(this.playlist)) {
					if (!currentAudioServicePlaylist.isSamePlaylist(targetPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise the item is looked up in the target first with
					// indexOf and then by URI, so an item that indexOf does not find can still
					// match by its URI.
					int currentIndex = currentAudioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(currentAudioServicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem selectedItem = this.audioService.getCurrentItem();
						if (selectedItem != null) {
							currentIndex = targetPlaylist.indexOf(selectedItem);
							if (currentIndex == -1) {
								currentIndex = targetPlaylist.indexOfUri(selectedItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the target's current index as it was.
					if (targetPlaylist.isValidIndex(currentIndex)) {
						targetPlaylist.setCurrentIndex(currentIndex);
					}
				}
				targetPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(targetPlaylist);
			this.audioService.startIndex = 0;
		}
	}

    @Override
    public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play gives the service the whole playlist and starts at its current index, or at
				// 0 when there is no playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this, this.audioService.getClass());
					intent.setAction(this.audioService.getPlayAction());
					intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this, this.audioService.getClass());
					intent.setAction(this.audioService.getPauseAction());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this, this.audioService.getClass());
					intent.setAction(this.audioService.getStopAction());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is not playing this playlist, prev and next only move this
				// playlist's selection and redraw the rows; otherwise the service's prev or next
				// action is sent.
				if (!isPlayingThisPlaylist()) {
					if (this.playlist != null) {
						this.playlist.previous();
						
						RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(this, this.audioService.getClass());
					intent.setAction(this.audioService.getPrevAction());
					startService(intent);
				}
			} else if (id == R.id.next) {
				if (!isPlayingThisPlaylist()) {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.PlaylistTrigger.MANUAL);

						RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(this, this.audioService.getClass());
					intent.setAction(this.audioService.getNextAction());
					startService(intent);
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// at each step.
				switch (mode) {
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
    }

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onTrackSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/**
	 * Each entry's group id is its action and its item id is the row index; onContextItemSelected
	 * decodes both. Track info is offered only when the row has an item, and the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneMenuEnabled && hasPhoneService()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareTrackMenuEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Marks the index as current. Then, if the adapter has an item there and the service is known,
	 * it gives the service the playlist and a play intent for that index. titleView is cleared so
	 * updatePlaybackUi reloads the title from the service, and when not yet bound, the same intent
	 * is used to bind.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
		AudioItem selected = adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(index) : null;

		if (selected != null) {
			if (audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
					startService(intent);

					this.titleView = null;

					if (!this.serviceBound) {
						this.serviceBindRequested = true;
						bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
					} else {
						updatePlaybackUi();
					}
			}
		}
	}
	
	/**
	 * Used both as permission request codes and as pending sound types; setRingtoneWithPermission
	 * and onRequestPermissionsResult switch on them.
	 */
	static final int PERMISSION_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	static final int PERMISSION_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	static final int PERMISSION_EXTERNAL_STORAGE_FOR_ALARM = 3;

	/**
	 * False for null or for the URL that failed last time. For example, with lastBadHtml u, uri u
	 * gives false and any other uri gives true.
	 */
	private boolean isNewHtml(String uri) {
		boolean result = false;
		if (uri != null) {
			if (!uri.equals(this.lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Clears the task and the pending item at once, then on the UI thread removes the spinner,
	 * builds the info strings and shows TRACK_INFO. With stream info other than the
	 * StreamInfo.empty() instance, the title gets the stream's song after a blank line, and the
	 * status block lists online state, listeners, peak, maximum and bitrate. Artist, album and
	 * year are emptied, so those sections are hidden.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
		final AudioItem fItem = item;
		final StreamInfo fStreamInfo = streamInfo;

		this.trackInfoTask = null;
		this.pendingTrackItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					String lineBreak = System.getProperty("line.separator");

					if (fStreamInfo != null
							&& fStreamInfo != StreamInfo.empty()) {
						if (fStreamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = fItem.title + lineBreak
									+ lineBreak + fStreamInfo.getSongTitle();
						} else {
							trackInfoTitle = fItem.title;
						}

						// A status of 0 reads as offline; any other value reads as online.
						trackInfoShoutcast = (fStreamInfo.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineBreak
								+ getString(R.string.metadata_current_listeners, fStreamInfo.currentListeners, fStreamInfo.uniqueListeners)
								+ lineBreak
								+ getString(R.string.metadata_peak_listeners, fStreamInfo.peakListeners)
								+ lineBreak
								+ getString(R.string.metadata_max_listeners, fStreamInfo.maxListeners)
								+ lineBreak
								+ getString(R.string.metadata_bitrate, fStreamInfo.bitrate);
					} else {
						trackInfoTitle = fItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = fItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(fItem.uri);
				}
			});
		}
	}
	
	/**
	 * One click listener handles both OK and Cancel; callers tell them apart by the which
	 * argument.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, click)
			.setNegativeButton(android.R.string.cancel, click)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}
	
	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
	 * the buttons, blinking and time text for each state and redraws the rows; POSITION_CHANGED
	 * moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if( isPlayingThisPlaylist() )
			{
				if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
					intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
					// A missing or unknown state name makes this lookup throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// On stop a real title is blanked, while the no_track placeholder is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					// Paused starts the blink instead of forcing the time text visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
					}
					
					RecyclerView.Adapter<?> adapter = Audio166132.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra(
								"com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String title = intent
							.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");

					// Empty text shows no_track. While stopped, a new title is blanked unless the
					// status already reads no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null
										&& !statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}

					setTitleText(title);
				} else if ("com.mivorio.dev627090.app638747.broadcast.ERROR"
						.equals(action)) {
					String error = intent
							.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
					if (error != null) {
						setTitleText(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// needRefresh is true when the service exists and either has no playlist or holds the
			// same playlist as the old local one; it is computed before the local playlist is
			// replaced.
			boolean needRefresh = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

			// The modes are read from preferences and applied to the new playlist, so a reload
			// does not undo the user's choices.
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
			Playlist newPlaylist = Audio166132_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				playlist = newPlaylist;
				playlist.repeatMode = currentRepeatMode;
				playlist.shuffleMode = currentShuffleMode;

				syncServicePlaylist(playlist);

				refreshPlaylistView();
				
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
				// After a load the playlist is saved again through the manager.
				savePlaylist();

				if (needRefresh) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}

				updatePlaybackUi();

				if (audioService != null && isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
		} else if ("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved file exists, so the playlist is rebuilt by expanding it from
			// resources.
			expandPlaylist();
		} else if ("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same install steps as a load, but with no save here, because the expand intent asked
			// the manager to save after expanding. The spinner is hidden even when no playlist
			// arrived.
			boolean needRefresh = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
			
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
			Playlist newPlaylist = Audio166132_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				playlist = newPlaylist;
				playlist.repeatMode = currentRepeatMode;
				playlist.shuffleMode = currentShuffleMode;

				syncServicePlaylist(playlist);

				refreshPlaylistView();
				
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
				if (needRefresh) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
			}

			hideRefreshProgress();
		} else if ("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// Only ERROR_EXPANDING needs handling here: it hides the spinner that
				// expandPlaylist started.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING: {
						hideRefreshProgress();
						break;
					}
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
}
