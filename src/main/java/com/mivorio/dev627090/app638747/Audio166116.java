/*
 * Runs a playlist screen that lists audio tracks and controls playback through a bound
 * AudioService, keeping the list, transport buttons, seek bar and shuffle and repeat indicators in
 * step with that service. A playlist without expandable entries is built locally from resource
 * arrays. One with expandable entries is loaded, expanded and saved by
 * Audio166116_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * handles. Playback changes arrive through AudioServiceReceiver broadcasts and the binder
 * connection, while shuffle and repeat modes are kept in a named SharedPreferences file and pushed
 * into both the local and the service playlist. Binding and receiver registration happen in
 * onStart and are undone in onStop, so fields that depend on the service can be null outside that
 * window.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Listens for clicks on the transport and mode buttons, and also serves as PlaylistAdapter's
 * track-select and context-menu listener. Row taps therefore arrive in onTrackSelected and row
 * menus in onCreateTrackContextMenu, both indexed by list position.
 */
public class Audio166116 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {

    // **********************************************************************************************
    // Fields
    // **********************************************************************************************

    // --- Static members ---
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen. isParentReachable consults it to decide whether a
     * parent screen can be navigated to.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // --- Declarations for theme chooser ---
    int themeId = -1;

    // --- Declarations for sound setting permission ---
    private int pendingSoundType = -1;
    /**
     * With pendingSoundType, holds a "set as sound" request across the permission round trips. A
     * value of -1 means no request is pending. Both are written to the saved state, so a request
     * survives recreation while the system settings screen or the permission prompt is in front.
     */
    private int pendingTrackIndex = -1;

    // --- Declarations for receiving broadcasts ---
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while registered. onStart creates and registers it, and
     * onStop unregisters it and sets it back to null, so a null check is enough to avoid
     * registering or unregistering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // --- Declarations for audio cache service ---
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects and otherwise null. The cache actions in
     * onContextItemSelected call it directly when it is set, and otherwise send an equivalent
     * intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;

    // --- Declarations for playlist ---
    private Playlist currentPlaylist;
    /**
     * Requests that track 0 start as soon as both the playlist and the service are available.
     * onCreate clears it, and onServiceConnected or refreshPlaylistView consume it, whichever
     * finds both ready first.
     */
    private boolean autoplayPending;
    /**
     * Assigned in onCreate and used without null checks in several handlers, so the layout must
     * provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // --- Declarations for AudioService callbacks ---
    private TextView titleView;
    /**
     * Last text put in the title view through setStatusText. It is saved and restored with the
     * instance state, and the Stopped and now-playing handlers compare it against the no_track
     * string.
     */
    private String statusText;
    /**
     * Fetched again on each updateSeekBar call and set to null in onStop, so the periodic updater
     * and the position broadcasts skip their work while the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Phase of the paused-time blink. blinkTimer flips it on every tick.
     */
    private boolean blinkOn = false;

    // --- Declarations for toasts ---
    private Toast toast = null;

    // --- Declarations for progress indicator or needed actionbar refresh ---
    private boolean needRefreshAction;
    /**
     * Refresh menu item, non-null only while the options menu keeps the refresh action.
     * showProgressIndicator needs it to swap in the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is requested before the refresh item exists. onCreateOptionsMenu checks
     * it and shows the spinner once the item has been created, and it is saved across recreation.
     */
    private boolean progressWhenReady;

    // --- Declarations for track info dialog ---
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is in progress. A non-null value means the progress dialog 3 is
     * gathering data. It is saved as a parcelable so the lookup can resume after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Together with the other track strings, these are the texts shown in dialog 2. setTrackInfo
     * fills them, and they are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is restored after recreation and reset to
     * 0 whenever a new dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * Background lookup for track info. It is cancelled when the progress dialog is cancelled or
     * the screen is destroyed.
     */
    TrackInfoTask trackInfoTask;

    // --- Declarations for getting and displaying web page info ---
    volatile String lastBadHtml;

    // --- Declarations for expanding the playlist from the service ---
    private boolean playlistExpandable;
    /**
     * Set to true when the framework retains a non-configuration instance and set back to false in
     * onPause.
     */
    private boolean retainingConfig;

    // --- Declarations for context menu and share actions ---
    private boolean ringtoneEnabled = true;
    /**
     * Gates for the context menu entries. Each one is checked both when the menu is built and when
     * an item is handled.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // --- Declarations for media control colors ---
    private int activeColor = -536870913;
    /**
     * Placeholder tints. applyColors replaces both during onCreate and again when a toolbar swatch
     * arrives.
     */
    private int inactiveColor = -536870913;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * bindRequested is set before bindService and serviceBound is set when the connection
     * completes. Checking both in onStart prevents a second bind while the first is still pending,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Service instance obtained from the binder. It stays set after a disconnect and is cleared
     * only in onDestroy, so most callers null-check it instead of serviceBound.
     */
    private AudioService audioService;
    /**
     * Links the local playlist with the service once the bind completes. It adopts the service's
     * playlist when the two hold the same list, and hands the local one over when the service has
     * none.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, so no IPC is involved, and the
            // service must run in this process.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player makes the elapsed-time label blink from the moment the screen
            // connects.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();
            // Reconciliation only runs when a local playlist already exists. Otherwise the
            // playlist broadcasts do the syncing later.
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist means nothing is queued there, so the
                    // local list is installed with autostart off. Playback begins only on an
                    // explicit play.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Service playlist was null or empty, so set the service playlist from the expanded playlist
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // Service playlist was found, so update the expanded playlist from the service playlist
                        if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                            // Expanded playlist is equal to the service playlist, so use the service playlist
                            currentPlaylist = servicePlaylist;
                            // The service's instance replaces the local one, so local state such
                            // as the current index follows what is playing. The adapter is told so
                            // that rows render from the new instance.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // Inform the adapter so it knows a new playlist is now set
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            // The adapter is null until refreshPlaylistView has run.
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Autoplay waits until both the playlist and the service exist. Track 0 is
                    // started here only when this path finds both.
                    if (autoplayPending) {
                        playTrack(0);
                        autoplayPending = false;
                    }
                }
            }
            // Indicators are refreshed last, so they reflect the modes after any playlist swap
            // above.
            updateModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference is kept, so calls on it can
            // still happen after a disconnect.
            serviceBound = false;
        }
    };
    /**
     * Resolves the repeat mode from the named preferences first, falling back to OFF when the key
     * is absent. The playlist and service fallbacks below apply only if no mode was read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First, attempt to get the repeat mode from shared preferences
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws for an unknown name instead of returning null. A stored name
            // must therefore match a current RepeatMode constant, and in practice the fallback
            // below runs only when no preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        // If the mode was not found in preferences, try getting it from the expanded playlist.
        // If the expanded playlist is not loaded yet, try getting it from the service
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * Applies the mode to the service and the local playlist, recolours the indicator, persists
     * the mode, and shows message as a toast when it is non-empty. The menu handlers pass null, so
     * they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null)
            audioService.setRepeatMode(value);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = value;
        updateRepeatIndicator(value);
        // Remember the mode
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                // commit writes synchronously, so a getRepeatMode call right after this returns
                // the new value.
                editor.commit();
            }
        }
        // If message was included, show it as feedback to the user
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Redraws the repeat indicator. OFF and unknown values use the plain icon in the inactive
     * tint, ONE_TRACK uses the single-repeat icon in the active tint, and ALL_TRACKS uses the
     * plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch(value) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    image.setColorFilter(themeColor);
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Mirrors getRepeatMode for the shuffle mode, which is stored under PLAYLIST_MODE with a
     * default of SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // First, attempt to get the playlist mode from shared preferences
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String playlistModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        // If the mode was not found in preferences, try getting it from the expanded playlist.
        // If the expanded playlist is not loaded yet, try getting it from the service
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Sets the shuffle mode on both playlists, shuffling each when the mode becomes SHUFFLE, then
     * updates the indicator, persists the mode and optionally toasts the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same order as the freshly shuffled local list, as
                // when both are one instance, it is not shuffled again. Otherwise the service list
                // is shuffled on its own, and the two orders may then differ.
                if (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist) ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(value);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Redraws the shuffle button. SHUFFLE keeps the current drawable and only applies the active
     * tint, while SEQUENTIAL and unknown values reset to the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch(value) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * On connect, the cache service is asked to load its data file named for this screen. On
     * disconnect, the bound flag is cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio166116_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label. blinkOn starts false, so the first tick hides the
     * label, the second shows it, and so on, until stopBlinking makes it visible for good.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the player position once a second while the service is playing and writes it to the
     * seek bar and the time label. It stops rescheduling itself as soon as isPlaying returns
     * false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 is shown as 0:00 in the label, while the seek bar receives
                    // the -1 unchanged.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // The rescheduling is tied to the seek bar's message queue, so the loop
                    // continues only while playing and restarts through updateSeekBar.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // **********************************************************************************************
    // Public override methods called by the framework
    // **********************************************************************************************

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a string-array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to inflate the screen layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate presumably calls setContentView, since the findViewById lookups below
        // depend on the layout already being inflated.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio166116_activity_title);
        // Inflate the music controls view stub in the content area. This must be done BEFORE
        // the music controls buttons are assigned
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A null stub means it was already inflated or is missing from the layout. Either way the
        // controls are looked up directly below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout, so later lookups by
            // the control ids still find it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // When inflation yields nothing, the stub is hidden so no empty space is left for the
            // control bar.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up music controls
        if (playButton == null) {
            // The buttons are cached in fields because updatePlayPauseButtons toggles their
            // visibility on every state change.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // The previous, next, shuffle and repeat buttons are not cached. onClick tells them apart
        // by view id.
        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (previous != null)
            previous.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);
        // Set up list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use this to set up linear layout
        layoutManager = new LinearLayoutManager(this);
        // Vertical list. refreshPlaylistView attaches the adapter once a playlist exists.
        recyclerView.setLayoutManager(layoutManager);
        // Load theme
        if (themeId == -1)
            themeId = AppTheme.getThemeId(this);
        // See if savedInstanceState has entries for various properties. If not, get the information
        // the first time.
        boolean waitingForTrackInfo = false;
        // On recreation, the saved dialog, permission, progress-indicator and playlist flags are
        // restored before the playlist load below decides what to do.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The saved-state key for this field is "LastBad7Html" in both directions, so the two
            // must change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the progress dialog was gathering info when the screen
            // went away. The playlist load below is forced to bypass its cache age in that case.
            if (pendingTrackItem != null)
                waitingForTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status line is restored at once instead of waiting for a service broadcast.
            if (statusText != null)
                setStatusText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is off for every creation path, including recreation.
        autoplayPending = false;
        // Get the track list
        if (!Audio166116_PlaylistManager.isBusyLoading(this)) {
            // The playlist is not loaded currently, so load and display the expanded playlist.
            // Determine whether this playlist contains expandable entries.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio166116_track_types,
                    R.array.Audio166116_track_files);
            // Expandable lists are loaded from the manager's saved file with a maximum age of
            // 86400000 ms, which is 24 hours. The age is 0 while track info is being shown or
            // fetched.
            if (playlistExpandable) {
                // The refresh action is needed for an expandable playlist
                needRefreshAction = true;
                // Need to load the onDemand playlist from the service
                long maxAge = showingTrackInfo || waitingForTrackInfo ?
                        0 : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // Expand the list locally and show it
                Playlist.PlaylistExpander expander = new Playlist.
                        PlaylistExpander(this);
                // The key identifies this playlist. expandPlaylist uses the same key, so both
                // paths build the same list.
                expander.key  = "Audio166116/playlist_638747_627090_166116";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio166116_track_files,
                        R.array.Audio166116_track_titles,
                        R.array.Audio166116_track_descriptions,
                        R.array.Audio166116_track_types);
                // Modes come from the preferences, so a locally built list starts in the shuffle
                // and repeat state the user chose last.
                loaded.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                currentPlaylist = loaded.build();
                // Attaches the adapter and restores the saved scroll position right away, because
                // no broadcast will deliver this playlist.
                refreshPlaylistView();
            }
        } else {
            // A load/expand/save operation is in progress.
            if (savedInstanceState == null) {
                // On a fresh start during a running manager operation, the refresh action still
                // has to match whether the list is expandable. On recreation, the saved flags
                // already cover this.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio166116_track_types,
                        R.array.Audio166116_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner. A plain load or save in progress does not.
            if (Audio166116_PlaylistManager.isExpanding(this))
                showProgressIndicator();
        }

        // Set up audio manager
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up contentAd view
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Fills the ad container from the layout.
        AdManager.loadInto(this, layout);

        // Remember the initial rotation
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The default display can be null, in which case lastRotation keeps -1.
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        // Set initial colors
        applyColors(-1);
    }

    /**
     * Binds to AudioService once per start, reads the player type, and registers the three
     * receivers. The receivers stay registered until onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Start the AudioService going if it is not running already
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked, so a start that arrives before the previous bind has connected
        // does not bind a second time.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this,
                    AudioService.class);
            // The player type sent with the bind is always 0, whatever the playerType field holds.
            intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            // Service broadcasts handled here are state, now-playing text, position, track change
            // and error. AudioServiceReceiver acts on them only while this playlist is the one
            // playing.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // From API 33 (TIRAMISU), receivers for app broadcasts are registered as not exported,
            // so only this app's broadcasts reach them.
            if (audioServiceReceiver != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
        }
        // Register for notification when a ringtone is set
        if (ringtoneReceiver == null) {
            // Ringtone-service results, both success and error.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(ringtoneReceiver, filter);
                }
        }
        // Register for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            // Playlist manager outcomes. Loaded and expanded install the new list, not-loaded
            // triggers an expansion, and error may hide the spinner.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistReceiver, filter);
                }
        }
        // Brings the seek bar up to date even when the bind already connected before this start.
        updateSeekBar();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared checker for the "material" variant.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row, the player state and the current track, so
        // refreshPlaylistView can scroll back to the same row later.
        savePlaylistState();
        // Pairs with onRetainCustomNonConfigurationInstance, which sets the flag when the screen
        // is being recreated for a configuration change.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs before onDestroy during a configuration change, after onPause has cleared the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Check the playlist manager for the status of expanding or loading the expanded playlist
        if (playlistExpandable) {
            // When an expandable list comes back into view, the ads are refreshed and the
            // manager's status is checked for work finished while the screen was stopped.
            AdManager.refresh();
            PlaylistStatus result = Audio166116_PlaylistManager.readStatus(this);
            // EXPANDED starts an expansion again. SAVED reloads the saved file with the 24-hour
            // maximum age.
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null pending item is stored. onCreate treats its presence as a lookup that is
        // still in progress.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PendingSoundType", pendingSoundType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the earlier stored value, if any, is left alone.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the onDemand playlist
        if (playlistExpandable && !Audio166116_PlaylistManager.isBusySaving(this)) {
            // An expandable list is saved each time the screen stops, unless the manager is
            // already busy saving.
            savePlaylist();
        }
        // The cache task is cancelled with interruption, so it stops at its next isCancelled
        // check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect from the AudioService
        if (serviceBound) {
            // Unbinding is done only after a completed bind. A bind that is still pending when the
            // screen stops is not undone here.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister the AudioService broadcast receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the ringtone receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the PlaylistManager receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear view references for AudioService events
        titleView = null;
        // Clearing the cached views makes setStatusText and updateSeekBar look them up afresh
        // after a restart.
        seekBar = null;
        // Hide progress indicator
        hideProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible icon or removed, and refresh
     * is kept only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.audio_list_options_menu, menu);

        // Update the menu item containing the share icon
        if (shareMenuEnabled) {
            // The flag decides whether share appears as a toolbar icon or is removed from the
            // menu.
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

        // Show the refresh icon if the playlist is expandable, and set the appropriate indicator
        // (progress indicator or refresh button) if necessary
        if (needRefreshAction) {
            // The refresh item is captured for the spinner. A spinner requested before the menu
            // existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showProgressIndicator();
        } else {
            refreshItem = null;
            // Without the refresh action, refreshItem is cleared, so showProgressIndicator only
            // records the request.
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and a false flag as well as the menu, and produces
        // the return value.
        return super.onCreateOptionsMenu(inflator, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the submenu items matching the current shuffle and repeat modes
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle submenu entry for the stored mode. Any mode other than SEQUENTIAL
        // checks the "on" entry.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int modeId;
                // Maps the stored repeat mode onto its submenu entry, falling back to the off
                // entry.
                switch (getRepeatMode()) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each branch sets handled. Anything unhandled, including the shuffle entries and repeat
     * entries chosen while no playlist exists, falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save the list state before expanding the playlist
                savePlaylistState();
                // The scroll position is saved first, so the list can return to it once the
                // expanded playlist arrives.
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat choices are ignored while no playlist exists.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String subject = "";
                // When the service has a track, its now-playing text becomes the share text,
                // followed by the item's URI if it is shareable. For example, "Song A" with a
                // shareable item gives the listening_to text for "Song A", a space, then the URI.
                if (audioService != null && (audioService.hasTrack())) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                            !statusText.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, statusText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (subject.length() > 0)
                                subject += " ";
                            subject += currentItem.uri;
                        }
                    }
                } else {
                    // Without a service track, the share text comes from the local current item
                    // through buildListeningText.
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem item1 = currentPlaylist.getCurrentItem();
                        subject = buildListeningText(item1);
                    }
                }
                // When no text could be built, the share falls back to the listening_to text with
                // the app name.
                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as an action intent to the service's own class, so it works the
                    // same way as the stop button.
                    Intent intent2 = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // Like the repeat entries, these apply the mode without a toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
        }
        // The base class sees only the items this switch left unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info. Its inflated view is stored for onPrepareDialog, which
            // fills it on every show.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not restored and the
                // saved scroll offset is no longer refreshed.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown while track info is gathered.
                // Showing it starts the lookup in onPrepareDialog.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and drops the pending item. removeDialog
                        // discards the dialog so the next showDialog(3) creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog call and when managed dialogs are restored
        // after recreation. Dialog 2 is refilled from the saved strings, and dialog 3 starts or
        // restarts the lookup.
        if (id == 2) {
            // The fields are filled only while info is meant to be shown, and only if the view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                // Set title text. If the title is blank, show a message saying
                // "Track has no title"
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty title still gets a visible line with the no-title text. The other
                // sections below hide entirely when empty.
                if (text != null) {
                    if (trackTitle != null && trackTitle.length() > 0)
                        text.setText(trackTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }
                View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                View line = (View)trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections each follow the same
                // rule: a non-empty value shows the heading, divider and text, while an empty or
                // null value hides all three.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = (View)trackInfoView.findViewById(R.id.album_heading);
                line = (View)trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = (View)trackInfoView.findViewById(R.id.year_heading);
                line = (View)trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = (View)trackInfoView.findViewById(R.id.description_heading);
                line = (View)trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the text has been laid
                        // out. Scrolling earlier could be clamped to the old content height.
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A pending item selects the lookup by source. Live streams query stream metadata,
            // assets read the packaged file, and anything else is looked up remotely.
            if (pendingTrackItem != null) {
                // A stream whose URI equals the last failed lookup, or whose URI is null, skips
                // the metadata query and shows info without it.
                if (pendingTrackItem.source.isLive()) {
                    // The track is a stream, so query its metadata
                    if (isChangedHtml(pendingTrackItem.uri)) {
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        AudioLoadListener listener = new AudioLoadListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        // Storing the task lets the progress dialog's cancel listener and
                        // onDestroy cancel it.
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Same stream as the last failed lookup, so show the info
                        // without stream metadata.
                        showTrackInfo(pendingTrackItem, StreamInfo.empty());
                    }
                } else {
                    final AudioItem item = pendingTrackItem;
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new AudioTrackInfoCallback(this, item);
                    // The callback takes results from whichever of the two non-stream tasks runs.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String assetPath = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Asset names are relative to the playlist folder. For example, folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3", and an empty or missing
                            // folder leaves the name unchanged.
                            if (assetPath != null && !"".equals(assetPath))
                                fileName = assetPath + "/" + fileName;
                            // openFd throws for a missing asset and also for one stored
                            // compressed. The catch then clears the lookup and posts
                            // AudioTrackInfoRunnable for the item.
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // On failure, the lookup state is cleared before the fallback runnable
                            // is posted, so onSaveInstanceState no longer treats a lookup as
                            // running.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AudioTrackInfoRunnable(this, item));
                            }
                        }

                    } else {
                        // Items that are neither live nor assets are looked up by URI.
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending track there is nothing to look up. AudioTrackInfoErrorRunnable is
                // posted, so it runs after this dialog callback returns.
                if (handler != null)
                    handler.post(new AudioTrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backColor,
                                        int textColor) {
        // A back colour of -1 leaves the control bar background unchanged.
        if (backColor != -1) {
            swatchColor = backColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }
        // The text colour is passed through to applyColors, where -1 means the colour is derived
        // from the toolbar theme.
        applyColors(textColor);
    }

    /**
     * Last toolbar back colour applied to the control bar.
     */
    private int swatchColor;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the track info task is still running, cancel it
        if (trackInfoTask != null) {
            // Cancelling keeps the lookup from delivering results to a destroyed screen.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Dropping the service reference makes the handlers that still run skip their service
        // work.
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always installs the local playlist in the service and sends the play action
                // with the local current index. The index is 0 when there is no playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent2 = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent2.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", trackIndex);
                intent2.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                startService(intent2);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent2);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent2);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local cursor moves and the list redraws to show it.
            if (isPlayingCurrentPlaylist()) {
                Intent intent2 = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent2);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent2 = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent2);
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode
            // with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Menus are built only for valid rows of a loaded playlist.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
            return;
        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id carries the action and the item id carries the row position.
            // onContextItemSelected reads them back in the same way, with group 6 for info, 1 for
            // ringtone, 2 for notification, 3 for alarm and 4 for share.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that report a phone type.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row position, and -1 means the item did not come from a track menu.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        // Groups 1, 2 and 3 set a sound, 4 shares, and 6 shows info. Groups 11 to 19 cover
        // download, play, pause, stop, progress reset and delete.
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    // Without permission to modify system settings, the request is stored and the
                    // user is sent to the system settings screen. onActivityResult resumes it.
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else {
                        requestWriteSettings(1,
                                position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    // The share intent is built only when the row resolves to an item. Otherwise a
                    // toast explains why nothing is shared.
                    Intent chooser = null;
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            // Build default share text
                            String subject = buildListeningText(item1);

                            // Now build and send the intent
                            if (subject.length() == 0)
                                subject = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                            chooser = intent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // There is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (chooser != null)
                        startActivity(chooser);
                }
                break;
            }

            case 6: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        // The pending item is read by onPrepareDialog(3), so it must be set before
                        // showDialog.
                        pendingTrackItem = selectedItem;
                        // Gather the track info behind a progress dialog
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        // Only downloadable, non-live items are downloaded. Group 11 asks for
                        // autoplay after the download and group 12 does not.
                        if (item1.isDownloadable() && !item1.source.isLive()) {
                            // A bound cache service is called directly. Otherwise the same
                            // download is sent to AudioCacheService as an intent.
                            if (cacheService != null) {
                                cacheService.downloadItem(item1.uri,
                                        false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev627090.app638747.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra(
                                        "com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 12: {
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        if (item1.isDownloadable() && !item1.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item1.uri,
                                        false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev627090.app638747.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra(
                                        "com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel needs a bound cache service. Without one, the item is ignored.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }

            // Both play groups start the chosen row the same way.
            case 14: {
                playTrack(position);
                break;
            }

            case 15: {
                playTrack(position);
                break;
            }

            case 16: {
                // Pause and stop only act when the service is playing this playlist and the row is
                // the current track. A menu on any other row does nothing.
                if (audioService != null && currentPlaylist != null) {
                    boolean playNow = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    playNow = playNow && currentPlaylist.isCurrentIndex(position);
                    if (playNow) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && currentPlaylist != null) {
                    boolean stopNow = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    stopNow = stopNow && currentPlaylist.isCurrentIndex(position);
                    if (stopNow) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent2 = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            }

            case 18: {
                if (audioService != null && currentPlaylist != null) {
                    boolean resetNow = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    resetNow = resetNow && currentPlaylist.isCurrentIndex(position);
                    // When the row is playing, progress is reset by seeking the player to 0. In
                    // every case, the cached progress is zeroed when the cache service is bound,
                    // and the list redraws after either change.
                    boolean doRefresh = false;
                    if (resetNow) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: {
                if (currentPlaylist != null) {
                    AudioItem item1 = currentPlaylist.getItem(position);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item1.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev627090.app638747.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev627090.app638747.extra.FROM_URI",
                                    item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Groups not listed above are left to the base class.
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        return handled;
    }

    // **********************************************************************************************
    // Callbacks
    // **********************************************************************************************

    @Override
    public void onTrackSelected(final int position) {
        // Launch the service and start playing the selected track
        if (position >= 0)
            playTrack(position);
    }

    // **********************************************************************************************
    // Private methods and classes
    // **********************************************************************************************

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * textColor -1 takes the foreground colour of the toolbar theme, and any other value is used
     * as the active colour. The inactive colour is derived from the active one when a toolbar
     * theme exists, and equals it otherwise.
     */
    @SuppressWarnings("deprecation")
    private void applyColors(int textColor) {
        // Set colors
        if (textColor == -1) {
            int mediaTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (mediaTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, mediaTheme));
            }
        } else {
            activeColor = textColor;
        }
        // This default applies when the theme attribute is missing.
        inactiveColor = activeColor;
        int mediaTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (mediaTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, mediaTheme), activeColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Both mode indicators start in the inactive tint. updateModes later applies the active
        // tint where a mode is on.
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Persists the first fully visible row, the playback state and the current track in this
     * screen's own preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // RecyclerView reports -1 when no row is fully visible, for example while the list is
            // empty. That is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save current list position
                    editor.putInt("listIndex", listIndex);
                    // Save current player state and track
                    if (currentPlaylist != null) {
                        // Player state and track are stored only when a playlist exists. The list
                        // index is stored regardless.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        int currentTrack = currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 (M), no runtime grant is needed to write system settings, so this always
     * returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks the user whether to open the system screen for granting
     * settings access. Declining or cancelling clears the request.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request WRITE_SETTINGS
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the permission screen for this app
                                // directly.
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev627090.app638747"));
                                // Request code 50 is the one onActivityResult handles for this
                                // screen.
                                Audio166116.this.startActivityForResult(intent,
                                        50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // No action
                                Audio166116.this.pendingSoundType = -1;
                                Audio166116.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel action
                        Audio166116.this.pendingSoundType = -1;
                        Audio166116.this.pendingTrackIndex = -1;
                        return;
                    }
                });
    }

    /**
     * Records the request, then makes sure external storage may be written. With permission
     * already granted, it calls setSound at once, mapping sound type 3 to ringtone type 4.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only after an earlier denial. Accepting it requests
            // the permission, and declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user has denied the WRITE_EXTERNAL_STORAGE permission before. Show information
                // explaining why this permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Accepted. Now request the permission.
                                        ActivityCompat.requestPermissions(Audio166116.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio166116.this.pendingSoundType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declined
                                        Audio166116.this.pendingSoundType = -1;
                                        Audio166116.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled, so drop the pending request
                                Audio166116.this.pendingSoundType = -1;
                                Audio166116.this.pendingTrackIndex = -1;
                                return;
                            }
                        });
            } else {
                // The sound type doubles as the permission request code, so
                // onRequestPermissionsResult can tell which sound was wanted.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Sound types 1, 2 and 3 become ringtone types 1, 2 and 4, the values getSoundTypeName
            // recognises.
            switch (soundType) {
                case 1:
                    setSound(trackIndex, 1);
                    break;
                case 2:
                    setSound(trackIndex, 2);
                    break;
                case 3:
                    setSound(trackIndex, 4);
                    break;
            }
            // The request is finished here, so the pending fields are cleared.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Resumes a settings-permission request after the system screen returns, checking the
     * permission itself instead of relying on resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                // The stored request is replayed only when both values are set.
                // setSoundWithPermission then goes on to the storage permission check.
                if (canWriteSettings()) {
                    // Request was granted
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    // Request was denied
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used in setSoundWithPermission. A grant sets the
     * sound with ringtone type 1, 2 or 4, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, 1);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, 2);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, 4);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, whether granted or not.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    // Returns true if hardware contains a telephony service
    private boolean hasTelephony() {
        // Assumes telephony when the manager is unavailable. Only an explicit PHONE_TYPE_NONE
        // counts as no phone.
        TelephonyManager tm = (TelephonyManager)this.getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean telephonyAvailable = true;
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                telephonyAvailable = false;
        }
        return telephonyAvailable;
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist. In every other
     * case, play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button while this playlist is playing, otherwise the play button
        boolean displaying = playing && isPlayingCurrentPlaylist();
        // The buttons are looked up again if the cached references are missing.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist matches them.
     * The service receivers and the prev and next buttons rely on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = false;
        if (audioService != null && currentPlaylist != null) {
            Playlist playlist = audioService.getPlaylist();
            playingCurrentPlaylist = currentPlaylist.isSamePlaylist(playlist);
        }
        return playingCurrentPlaylist;
    }

    // Returns true if the uri is given and differs from the last stream whose metadata lookup failed
    private boolean isChangedHtml(String uri) {
        // A null uri counts as unchanged, which sends null-URI streams to the no-metadata path in
        // onPrepareDialog.
        boolean changed = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }
    /**
     * Builds the share text. Without a title it uses the URI. With a title it adds album, artist
     * and year in parentheses, skipping empty ones, then appends a shareable URI.
     */
    private String buildListeningText(AudioItem selectedItem) {
        String title = "";
        if (selectedItem != null) {
            title = selectedItem.title;
            // A missing title falls back to the URI, or to an empty string, and in that case no
            // URI is appended.
            if (title == null || title.length() == 0) {
                title = selectedItem.uri;
                if (title == null || title.length() == 0)
                    title = "";
                else
                    title = selectedItem.uri;
            } else {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song" with album "Live" and artist "Band" but no year
                // becomes "Song (Live, Band)", while a title with none of the three stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    String prefix = title + " (";
                    if (hasAlbum) {
                        prefix += album;
                        if (hasArtist)
                            prefix += ", " + artist;
                        if (hasYear)
                            prefix += ", " + year;
                    } else if (hasArtist) {
                        prefix += artist;
                        if (hasYear)
                            prefix += ", " + year;
                    } else {
                        prefix += year;
                    }
                    title = prefix + ")";
                }
                // Only items with a shareable URI get it appended, separated by a space.
                if (selectedItem.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += selectedItem.uri;
                }
            }
        }

        // Get the message
        String prefix = getString(R.string.listening_to, title);
        return prefix;
    }
    /**
     * Checks storage, the playlist, the item, live status and telephony before handing the item
     * and playlist folder to SetRingtoneService. The result arrives later as a broadcast.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        // External storage must be mounted. Otherwise the toast names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot be used as sounds.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtone type 1 needs telephony. Notification and alarm sounds do not.
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only ringtone types 1, 2 and 4 have names, and any other value throws. Callers in this class
     * pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String ringTypeName;
        switch(ringtoneType) {
            case 1:
                ringTypeName = getString(R.string.ringtone);
                break;
            case 2:
                ringTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                ringTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringTypeName;
    }
    /**
     * Sets the local current index, then, when the row exists in the adapter and the service is
     * known, installs the playlist in the service and starts the play action at index.
     */
    private void playTrack(int index) {
        // Set the playlist in the audio service
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);
        // The adapter is used to confirm the row. A missing adapter or item leaves only the local
        // index changed.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes updateSeekBar take the now-playing text from the
                // service again.
                titleView = null;
                // If the connection has dropped, the play intent is reused to bind again.
                // Otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    /**
     * Looks the seek bar up again on every call, because onStop clears it. It is enabled only
     * while the service plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With a track loaded, the bar's range is the track duration, and both time labels
                // and the progress come from the service. A -1 position or duration is shown as
                // 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is set from the service only when the title view is not
                    // cached, for example after playTrack or onStop.
                    if (titleView == null)
                        setStatusText(audioService.getNowPlayingText());
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Start the seek bar updates
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Handle user changes to the seekBar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is playing. The time
                        // label follows the drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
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
                // The play and pause buttons follow the service state each time the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist is playing, or no service exists, so the bar is disabled.
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * The text is stored even when no title view exists, so it can be saved and restored.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    /**
     * Used when the player stops. It zeroes the bar and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * The manager reads the playlist handed over by Audio166116_PlaylistManager.setCurrentPlaylist, so it
     * is set before startService. SAVE_AFTER_EXPANDING asks for the result to be written to the
     * same file that startPlaylistLoad reads.
     */
    private void expandPlaylist() {
        // Hand the playlist to the playlist manager service and let it expand the tracks
        Intent intent = new Intent(
                "com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio166116_PlaylistManager.class);
        // The expander is given the same key and modes as the local build in onCreate. Resource
        // ids and the output file go to the manager through the intent.
        Playlist.PlaylistExpander expander = new Playlist.
                PlaylistExpander(this);
        expander.key  = "Audio166116/playlist_638747_627090_166116";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is handed over before startService.
        Audio166116_PlaylistManager.setCurrentPlaylist(expander.build());
        // Expand the onDemand tracks
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio166116_track_files);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio166116_track_titles);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio166116_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio166116_track_types);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                "Audio166116_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner appears now, or once the menu exists, and is hidden by PLAYLIST_EXPANDED or
        // by an ERROR_EXPANDING status.
        startService(intent);
        showProgressIndicator();
    }
    /**
     * Hands the current playlist to the manager and asks it to write the same JSON file that
     * startPlaylistLoad reads.
     */
    private void savePlaylist() {
        // Tell the onDemand playlist manager to save the current playlist
        Intent intent = new Intent(
                "com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.action.SAVE",
                null, this, Audio166116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                "Audio166116_playlist.json");
        Audio166116_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }
    /**
     * Fills the dialog strings from the item and optional stream data. Artist, album and year are
     * always cleared, so onPrepareDialog hides those sections for every track.
     */
    private void setTrackInfo(AudioItem selectedItem, StreamInfo streamInfo) {
        String lineSeparator = System.getProperty("line.separator");
        // Without stream metadata only the title is shown
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            // Without stream data, the stream section is empty and is hidden.
            trackTitle = selectedItem.title;
            trackShoutcast = "";
        } else {
            // A stream song title is appended after a blank line. For example, item "Station" with
            // song "Tune" gives "Station", two line separators, then "Tune".
            if (streamInfo.getSongTitle().length() > 0) {
                trackTitle = selectedItem.title + lineSeparator + lineSeparator
                        + streamInfo.getSongTitle();
            } else {
                trackTitle = selectedItem.title;
            }
            // Any non-zero status counts as online.
            String status = streamInfo.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            int currentListeners = streamInfo.currentListeners;
            int averageListeners = streamInfo.uniqueListeners;
            int peakListeners = streamInfo.peakListeners;
            int maxListeners = streamInfo.maxListeners;
            int bitrate = streamInfo.bitrate;
            // Each figure goes on its own line, in the order status, current and unique listeners,
            // peak, maximum, bitrate.
            trackShoutcast = status + lineSeparator
                    + getString(R.string.metadata_current_listeners, currentListeners, averageListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, bitrate);
        }
        // Description is the only field besides the title that comes from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = selectedItem.description;
    }
    /**
     * Ends the lookup and posts the dialog swap to the main thread, so it can be called from a
     * lookup's completion path.
     */
    void showTrackInfo(final AudioItem selectedItem, final StreamInfo streamInfo) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null)
            handler.post(new Runnable () {
                     @Override
                     public void run() {
                         // The progress dialog is removed before the info dialog opens, so the two
                         // are never shown together.
                         removeDialog(3);
                         setTrackInfo(selectedItem, streamInfo);
                         trackInfoScrollY = 0;
                         showingTrackInfo = true;
                         showDialog(2);
                         isChangedHtml(selectedItem.uri);
                     }
                 });
    }
    /**
     * True only when the cache service is bound, the URI is non-empty, and the path the service
     * reports exists on disk.
     */
    private boolean hasCachedFile(String uriString) {
        boolean hasCached = false;
        if (cacheService != null) {
            if (uriString != null && uriString.length() > 0) {
                String path = cacheService.getItemPath(uriString);
                hasCached = new File(path).exists();
            }
        }
        return hasCached;
    }
    /**
     * The same listener serves OK and Cancel. Callers tell them apart by switching on the button
     * id.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Build and show the dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    /**
     * Without a refresh item, the request is only recorded, and onCreateOptionsMenu shows the
     * spinner once the item exists.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat
                    .setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    /**
     * Clears the spinner and any deferred request for one.
     */
    void hideProgressIndicator() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        progressWhenReady = false;
    }
    /**
     * A new track info dialog opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }
    /**
     * Ends the track info lookup, so onSaveInstanceState no longer saves it.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }
    /**
     * maxLoadAge goes to the manager as the maximum age in milliseconds of the saved file it may
     * use. onCreate passes 0 when track info is involved and 86400000 otherwise.
     */
    private void startPlaylistLoad(long maxLoadAge) {
        Intent intent = new Intent(
                "com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.action.LOAD", null,
                this, Audio166116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                "Audio166116_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadAge);
        startService(intent);
    }
    /**
     * Passes a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service holds a different playlist, the new one is not handed over.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                int trackIndex;
                AudioItem item;
                Playlist.reset();
                // When the service's list differs from the local one, the new list is accepted
                // only if it is the same playlist as the service's. It then takes over the current
                // track.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                        trackIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only when it points at the item actually
                        // playing. Otherwise the playing item is searched in the new list, first
                        // by item and then by URI.
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                            item = audioService.getCurrentItem();
                            if (item != null) {
                                trackIndex = newPlaylist.indexOf(item);
                                if (trackIndex == -1)
                                    trackIndex = newPlaylist.indexOfUri(item.uri);
                            } else
                                trackIndex = -1;
                        }
                        // An index not found in the new list leaves the new playlist's current
                        // index unchanged.
                        if (newPlaylist.isValidIndex(trackIndex))
                            newPlaylist.setCurrentIndex(trackIndex);
                    } else
                        return;
                }
                // The playback state is copied, so the new instance reports the same state as the
                // list it replaces in the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or when the lists are compatible. The new
            // list replaces the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the row saved by savePlaylistState, and starts
     * track 0 when autoplay is pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        currentPlaylist, R.layout.audio_list_row_audio166116));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            // Set the saved list position. If no list position is saved, set it to first item.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolling defaults to row 0 when no position was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (autoplayPending && currentPlaylist != null && audioService != null) {
                boolean playingCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts when the service is stopped, or when it is paused on another
                // playlist. A paused service on this playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentList) {
                    playTrack(0);
                }
                autoplayPending = false;
            }
        }
    }
    /**
     * Stopping needs the time label, so the label ends up visible rather than halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }
    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModes() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            // A single toast is reused, so quick successive messages replace each other instead of
            // queuing up.
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // **********************************************************************************************
    // Broadcast receivers
    // **********************************************************************************************

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies service broadcasts to the controls, ignoring every one of them unless the
         * service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Be sure to act on the broadcast only if the current
            // playlist is playing
            if (!isPlayingCurrentPlaylist())
                return;
            // Handle external state change of media player
            if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra(
                        "com.mivorio.dev627090.app638747.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, because valueOf throws on
                // any other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // On stop, progress is reset, play is shown, blinking stops, and a status that
                    // is not the no-track text is cleared.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    // While preparing, the new now-playing text is shown with the pause button and
                    // zeroed progress.
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Rows are redrawn on every state change, so per-row playback markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
                    // Handle change in player position
                    if (seekBar != null) {
                        // Position changes are applied only while the seek bar is cached, between
                        // onStart and onStop.
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
            } else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text while the player is
                // stopped is blanked, unless the status line already shows no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setStatusText(nowPlayingText);
            } else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
                // Error messages replace the status line. A broadcast without a message changes
                // nothing.
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. A load or expansion installs the new list, a missing file
     * starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingChanged = false;
            if ("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before currentPlaylist is replaced, so it compares the service's list
                // with the old local one. The service is then switched to the new list when it had
                // none or was playing the old one.
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                    playingChanged = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list takes its modes from the preferences, so a loaded file cannot
                // override the user's shuffle and repeat choice.
                Playlist newPlaylist = Audio166116_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Order matters here: the service is synced before the view refresh, so a
                    // pending autoplay sees the service's current playlist.
                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModes();
                    // A freshly loaded list is saved again right away.
                    savePlaylist();
                    if (playingChanged) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist was not found, so expand it
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no save is requested here and the spinner
                // is hidden whether or not a playlist arrived.
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                    playingChanged = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio166116_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModes();
                    if (playingChanged) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgressIndicator();
            } else if ("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // The status must name a PlaylistStatus constant. Only ERROR_EXPANDING changes
                    // anything, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideProgressIndicator();
                            break;
                        }
                    }
                }
            }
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

    // **********************************************************************************************
    // Tasks
    // **********************************************************************************************

    final class CacheSyncTask extends AsyncTask {
        /**
         * Holds the activity and reads its playlist, services and cache helper directly.
         */
        Audio166116 activity;

        private CacheSyncTask(Audio166116 activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The result records whether any cache record changed. onPostExecute redraws the list
            // only if one did.
            boolean result = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // The two settings decide whether a downloaded flag can survive the check, and
                // whether queued items are prefetched.
                boolean syncCacheNow = CacheSettings.isRemoveStale();
                boolean queueForPrefetch = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // If the playlist is playing, get the playing audioItem
                    boolean isPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing this playlist, its current item is matched
                    // against each row. Otherwise an empty item stands in and matches no row.
                    AudioItem playingItem = isPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked once per row, so onStop's cancel stops the loop
                        // between rows.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A downloaded flag survives only when isRemoveStale() is true and
                                // the cached file exists. Otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    // Clear the downloaded flag if the cached file is missing
                                    boolean isDownloaded = (syncCacheNow
                                            && activity.hasCachedFile(itemUri));
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemDownloaded(itemUri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live start downloading without autoplay.
                                if (queueForPrefetch &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadItem(item.uri, false,
                                                false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Rows marked playing or streaming that are not the item now
                                    // playing are reset to STOPPED.
                                    if (!isPlaying || !isPlayingItem) {
                                        // Set all other playing/streaming items to STOPPED
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }

                            }
                            // Set the playing audioItem to the player's state
                            if (isPlaying && isPlayingItem) {
                                // The playing row takes the player's state: STREAMING or PLAYING
                                // while playing, PAUSED while paused. Other states leave the row
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only make sure that downloaded flags are
                    // really downloaded.
                    int size = activity.currentPlaylist.size();
                    // Without the service, only the downloaded flags are checked, using the same
                    // rule as above.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = (syncCacheNow
                                            && activity.hasCachedFile(itemUri));
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemDownloaded(itemUri,
                                                false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task is raw, so its result passes through Object.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object cacheDatabaseUpdated) {
            Boolean b = (Boolean)cacheDatabaseUpdated;
            // Rows are redrawn only when the task was not cancelled and a record changed.
            if (!isCancelled() && b) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }
}
