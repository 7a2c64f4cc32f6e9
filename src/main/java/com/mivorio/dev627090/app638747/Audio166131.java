/*
 * Runs a music screen that lists one playlist, built from array resources, in a RecyclerView and
 * drives playback through a bound AudioService with play, pause, previous, next, shuffle, repeat
 * and a seek bar. onStart binds the service and registers three broadcast receivers, and onStop
 * saves, unbinds and unregisters them, so those two callbacks must stay paired. When the resources
 * mark the playlist as expandable, Audio166131_PlaylistManager is asked by intent to load, expand
 * or save it, and its broadcasts swap a new Playlist into the list and into the service. Track
 * context menu entries dispatch by group id to ringtone setting behind permission steps, sharing,
 * a track info dialog and cache actions. Shuffle and repeat modes live in a shared preferences
 * file that the mode getters read before any playlist value.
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
import android.graphics.Color;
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
 * Acts as the click listener for the control buttons and as the track select and context menu
 * listener of PlaylistAdapter; refreshList passes this activity three times to the adapter's
 * constructor.
 */
public class Audio166131 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * The playlist shown in the list. It can be built directly in onCreate, replaced by the
     * service's own instance on connect, or replaced by the manager's loaded or expanded playlist;
     * many paths treat null as no playlist yet.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved as
     * "StatusText" and compared against the no_track string when playback stops.
     */
    private String statusText;
    private View trackInfoView;
    int themeId = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable passes it this activity and the name "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleView;

    private int swatchColor;
    /**
     * A ringtone request waiting for a permission answer: the type is the context menu group (1
     * ringtone, 2 notification, 3 alarm), not a RingtoneManager constant, and the position is the
     * playlist index. -1 in either means nothing is pending; both survive recreation through the
     * instance state bundle.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick taps on the shuffle or repeat button update one
     * toast's text rather than creating a new toast each time.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive control icons; applyToolbarColors recomputes both from the
     * toolbar theme or the swatch text color, and updateShuffleIcon and updateRepeatIcon choose
     * between them by mode.
     */
    private int iconColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int lastRotation = -1;

    /**
     * Set by playerConnection on connect and cleared in onDestroy; the handlers that talk to the
     * service check it for null first, directly or through isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onStop or onServiceDisconnected;
     * serviceStarting marks a bind in flight so onStart does not bind a second time, and onStop
     * clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives the AudioService binder. On connect it syncs the seek bar and mode icons and
     * reconciles playlists: the activity adopts the service's instance when both describe the same
     * playlist, or hands its own to a service that has none.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; serviceReference is read once here and the
            // result kept in audioService for every later call.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs after audioService is set, because updateSeekBar leaves the bar disabled while
            // the service is null.
            updateSeekBar();

            // A service that is already paused makes the current time blink straight away,
            // matching what the Paused broadcast does later.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Both checks matter: playlist can still be null while the manager is loading it.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already plays the same playlist, its instance replaces the
                    // activity's so the list shows the service's current index and state; if the
                    // service holds a different non-empty playlist, neither side changes.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;

                        // Sets the same startIndex and setAutoStart(false) pair that playTrack and
                        // the pause, stop and rewind menu actions set before talking to the
                        // service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given the activity's
                    // playlist so later play requests can index into it.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending refresh starts the first track once the service is available; the flag
                // is cleared so the start happens once.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The icons follow the stored preferences, not the adopted playlist's own mode fields.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService still refers to the last service object
            // until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader pendingTask;
    /**
     * Connection for AudioCacheService. On connect it keeps the service in cacheService and asks
     * it to load "Audio166131_cache.dat"; a non-null cacheService is what lets the download,
     * cancel, rewind and delete menu actions call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.requestLoad("Audio166131_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnect drops the bound flag and pendingTask but leaves cacheService set.
            pendingTask = null;
        }
    };

    /**
     * Cancelled and dropped in onStop; CacheSyncTask checks isCancelled before each track, so a
     * cancel ends its loop at the next item.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Texts of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them into
     * the views and hides each section whose text is null or empty, and all of them plus the
     * scroll offset survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private static boolean firstLaunch = true;
    /**
     * Whether the resources describe a playlist that must go through Audio166131_PlaylistManager;
     * when true, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Item whose details dialog 3 is fetching; set before showDialog(3), saved as
     * "GettingTrackInfo", and cleared by showTrackInfo, a failed asset open, cancelling the
     * progress dialog or onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream page whose metadata came back as StreamInfo.empty(); hasNewHtml
     * compares against it so that page is not fetched again. volatile makes a write from another
     * thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Set when showProgress runs before the options menu exists; onCreateOptionsMenu sees it and
     * shows the spinner once refreshItem is known.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; cleared by its OK button and by
     * cancel, and used in onCreate to choose a load max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Switches for the context menu; the ringtone, notification, alarm and share entries are added
     * and acted on only when the matching flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick applies to the current time text.
     */
    private boolean progressBlinkOn = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from dialog code and
     * track info callbacks run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Toggles the current time text on each tick while playback is paused; it is started on a
     * Paused state and stopped on Preparing, Playing, Stopped and in onDestroy.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (progressBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                // Flipped only when the text view exists; because the flag starts false, the first
                // tick after start hides the text.
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Inflates the controls, wires the buttons, restores saved state, then picks a playlist path:
     * with the manager idle, an expandable playlist is loaded through it while a fixed one is
     * built and shown here; with the manager busy, only the flags and spinner are set and the
     * manager's broadcast later supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio166131_activity_title);

        // Replaces the stub with music_controls; setInflatedId(View.NO_ID) leaves the inflated
        // root with the id from its own layout instead of one taken from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            // The fields are filled once and reused by updatePlayButtons, which swaps the
            // visibility of play and pause.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler: setHasFixedSize is called with no null check, and
        // playTrack and other handlers read the adapter through recyclerView the same way.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme id is not resolved yet, so the theme is read once.
        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean restoringTrackInfo;

        // Restores what onSaveInstanceState wrote; the keys must match those written there,
        // including "LastBad7Html" exactly as spelled.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
            pendingPosition = savedInstanceState.getInt("PendingPosition", -1);

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog open or a fetch in flight before recreation counts as restoring track info,
            // which later selects a load max age of 0 instead of one day.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back before the service reconnects; setTrackTitle also
                // stores it in statusText again.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        pendingPlaylistRefresh = false;

        // With the manager not already loading or expanding, this activity decides the playlist
        // itself; otherwise an earlier load or expand is still running and its broadcast will
        // deliver the playlist.
        if (!Audio166131_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio166131_track_types,
                    R.array.Audio166131_track_files);

            if (playlistExpandable) {
                // Do this so that we can show an indeterminate progress bar if necessary
                needRefreshAction = true;

                // Max age is 1000*60*60*24 = 86,400,000 ms, one day, in the usual case, and 0 when
                // track info is being restored or shown.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 1000*60*60*24 : 0);
            }
            else {
                // A fixed playlist is built in place from the four array resources with automatic
                // fill, the stored shuffle and repeat modes and this class name as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as the one expandPlaylist gives its expander.
                expander.key = "Audio166131/playlist_638747_627090_166131";
                expander = expander.withResources(
                        this,
                        R.array.Audio166131_track_files,
                        R.array.Audio166131_track_titles,
                        R.array.Audio166131_track_descriptions,
                        R.array.Audio166131_track_types);
                expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;

                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Creates the adapter for the new playlist and scrolls to the saved list position.
                refreshList();
            }
        }
        else {
            // After recreation playlistExpandable and needRefreshAction came from the bundle, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio166131_track_types,
                        R.array.Audio166131_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio166131_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, showProgress only sets progressPending and the
                // spinner appears in onCreateOptionsMenu.
                showProgress();
            }
        }

        // Set volume control stream of the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ad layout and load ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White selects the theme-derived icon color until onToolbarSwatchReady supplies a swatch
        // text color.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Reads the player type, binds to AudioService unless bound or binding, registers the three
     * receivers that onStop unregisters, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Determine which player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!serviceBound && !serviceStarting) {
            // Set before bindService so a repeated onStart before the connection arrives does not
            // bind again.
            serviceStarting = true;
            // The start action and a player type extra of 0 travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection then
            // receives it asynchronously.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, so registration happens once per
        // onStart and onStop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
                // sent by other apps are not delivered to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }
        if (ringtoneReceiver == null) {
            // Results of the SetRingtoneService request started by setAsRingtone.
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(ringtoneReceiver, filter);
                }
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistReceiver, filter);
                }
            }
        }

        // On a first start audioService is still null here, so the bar starts disabled until
        // onServiceConnected repeats the call.
        updateSeekBar();
    }

    /**
     * Saves the list scroll position and playlist playback info before the activity can be
     * stopped, then clears retainingInstance.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved through the manager unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio166131_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) also interrupts the background thread if the task is running.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting is cleared with the bound flag so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones; the null checks
        // keep unregisterReceiver from being called on a receiver that is not registered, which
        // would throw IllegalArgumentException.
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

        // Dropping trackTitleView makes the next updateSeekBar set the title from the service
        // again, and dropping seekBar stops progressUpdater from posting itself again.
        trackTitleView = null;

        seekBar = null;

        // Removes any spinner from the refresh item and clears progressPending.
        hideProgress();
    }

    /**
     * Cancels a running track info fetch, forgets the pending item and the service, and stops the
     * blinker so its runnable no longer changes the time text.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    /**
     * Inflates the options menu; share is shown as an always-visible action or removed, and
     * refresh is kept and remembered in refreshItem only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Applies a spinner that showProgress requested before refreshItem existed.
            if (progressPending) {
                showProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to MivorioActivity's three-argument overload with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; a repeat mode outside the three known cases checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                MenuItem checkedItem = modeSubMenu.findItem(
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                modeItem = modeSubMenu.findItem(menuItemId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, stop, go to current track, the mode submenus and share; anything left
     * unhandled is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String title;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, since expanding replaces the playlist and
                // refreshList later scrolls back to the saved index.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as an intent to the service's own class with its stop action.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text: with a track loaded in the service, the now playing text in the
                // listening_to string plus the item URI when shareable, so "Song" with URI u gives
                // the formatted string, a space, then u; otherwise the current playlist item
                // through describeTrack; failing both, listening_to with the app name.
                String shareSubject = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    // A title equal to no_track counts as no title, so only the URI is shared.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareSubject = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // -1 as current index means no track is selected, so nothing is described and
                    // the app name fallback applies.
                    shareSubject = describeTrack(playlist.getCurrentItem());
                }

                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to,
                            AppTheme.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Creates managed dialogs: 2 is the track info dialog and 3 an indeterminate progress dialog
     * shown while details are fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
            case 2:
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio166131.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so a recreated
                                // activity does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dlg = builder.create();
                break;
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(Audio166131.this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the wait cancels the fetch, clears the pending item and
                        // removes dialog 3 from the managed dialogs.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the details fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2:
                // Each section below follows one rule: with text, heading, divider and text are
                // visible; with null or empty text, all three are GONE. Views that cannot be found
                // are skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog's views are laid
                            // out, restoring the offset kept in trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the fetch while it is being shown; with no pending item it posts
                // its own removal and an error toast instead.
                AudioItem item = pendingItem;
                if (item != null) {
                    // For live streams, a page URI that earlier returned no stream info
                    // (lastBadHtml) is not fetched again. The dialog goes straight to
                    // showTrackInfo with StreamInfo.empty().
                    if (item.source.isLive()) {
                        // pageSeen is true when the URI is non-null and is not the last bad page.
                        boolean pageSeen = hasNewHtml(item.uri);
                        if (pageSeen) {
                            pendingItem = item;
                            final AudioItem streamItem = item;
                            // The listener shows the details with whatever result arrives; a
                            // result that is the StreamInfo.empty() object also marks this URI as
                            // bad.
                            MetadataTask.LoadListener listener = new MetadataTask.LoadListener() {
                                @Override
                                public void onLoaded(StreamInfo result) {
                                    // Remember pages that gave no stream info
                                    if (result == StreamInfo.empty()) {
                                        lastBadHtml = streamItem.uri;
                                    }
                                    showTrackInfo(streamItem, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The empty result that follows is remembered above.
                                }
                            };
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            // Kept in trackInfoTask so cancelling dialog 3 or onDestroy can stop
                            // it.
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final AudioItem fileItem = item;
                        // A file has no stream info; its dialog shows the item only.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                showTrackInfo(fileItem, StreamInfo.empty());
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // A non-empty playlist folder is prefixed, so folder "audio" and
                                // uri "a.mp3" open "audio/a.mp3" from the assets.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, which leads to the catch below.
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the fetch state is cleared and the item is shown with
                                // no stream data instead.
                                trackInfoTask = null;
                                pendingItem = null;

                                // Posted rather than run inline, so removeDialog(3) runs after the
                                // current showDialog call has returned.
                                if (handler != null) {
                                    final AudioItem assetItem = item;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(assetItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any other non-live item is fetched by its URI through
                            // RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio166131.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Runs the chosen track action. Ringtone, notification and alarm go through the write-settings
     * permission first, the cache actions call the bound AudioCacheService or fall back to an
     * intent, and pause, stop and rewind act on the player only when the service is playing this
     * playlist at that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the playlist position that onCreateTrackContextMenu passed to menu.add,
        // and the group id is the action. -1 marks an item that names no track.
        final int trackIndex = item.getItemId();
        AudioItem audioItem;

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1, 2, 3, 4 and 6 match the group ids used in onCreateTrackContextMenu.
        switch (item.getGroupId()) {
            case 1: // Ringtone
                // With the flag off the choice is still consumed. On API 23 and later the
                // write-settings screen comes first, then setRingtoneWithPermission handles the
                // storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                handled = true;
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                handled = true;
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                handled = true;
                break;
            case 4: // Share
                if (shareEnabled) {
                    // describeTrack output goes into a plain text ACTION_SEND intent; a null
                    // playlist or a missing item shows a toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareSubject = describeTrack(audioItem);
                            if (shareSubject.length() == 0) {
                                shareSubject = getString(R.string.listening_to,
                                        AppTheme.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            case 6: // Show track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    // Downloads are offered only for downloadable, non-live items. The last
                    // downloadItem argument and the AUTOPLAY extra are true here and false in the
                    // download only case.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // With the cache service bound it is called directly; otherwise the
                        // request is started as an intent to AudioCacheService carrying the item
                        // URI.
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 12: // Download only
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            case 14: // Play
                playTrack(trackIndex);
                handled = true;
                break;
            case 15: // Play
                playTrack(trackIndex);
                handled = true;
                break;

            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service is playing this playlist and the chosen row
                    // is its current track; stop below uses the same test.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case 18: // Back to the beginning of the track
                if (audioService != null && playlist != null) {
                    boolean playlistUpdated;
                    // The current track is rewound in the service and its stored progress reset;
                    // another track only has its stored progress reset, which needs the cache
                    // service. The list is redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }

                        playlistUpdated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        playlistUpdated = true;
                    }
                    else {
                        playlistUpdated = false;
                    }

                    if (playlistUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case 19: // Delete cached copy
                // Delete uses the same direct call or intent fallback as the download cases.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

        }

        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Plays the tapped row; a negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Builds the track's context menu. Each entry uses its action as group id and the position as
     * item id, which onContextItemSelected reads back; nothing is added for an invalid position.
     * Track info needs an item, and the ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                int trackInfoId = 6;
                menu.add(trackInfoId, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                int ringtoneId = 1;
                menu.add(ringtoneId, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                int notifyId = 2;
                menu.add(notifyId, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                int alarmId = 3;
                menu.add(alarmId, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                int shareId = 4;
                menu.add(shareId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Writes the state that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only a non-null pending item is stored, so a bundle without it gives null from
        // getParcelable on restore.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putInt("PendingRingtoneType", pendingRingtoneType);
        bundle.putInt("PendingPosition", pendingPosition);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed: expanded again when the
     * manager reports EXPANDED, or reloaded with a one-day max age (86,400,000 ms) when it reports
     * SAVED; other statuses leave it alone.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio166131_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted the stored ringtone request continues; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingPosition);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone group code passed by setRingtoneWithPermission: 1 ringtone,
     * 2 notification, 3 alarm, each mapped to its RingtoneManager type. The pending request is
     * cleared afterwards whatever the answer, including for codes the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package with request code 50; declining or cancelling drops the request.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {

        pendingRingtoneType = ringtoneType;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Second step of a ringtone request, needing WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog or the system prompt asks, with the ringtone type as request code; with it,
     * setAsRingtone runs now and the request is cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int position) {

        pendingRingtoneType = ringtoneType;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // when the user confirms it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code equals the group code so
                                        // onRequestPermissionsResult can map it back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio166131.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingPosition = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // A type outside 1 to 3 starts nothing but still clears the request.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not live, and that a ringtone is not asked for on a device without
     * telephony, toasting the first failure; then starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, final int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * trackInfo fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Stream stats are shown only for a real result. With null or empty(), only the
                    // item title appears and the stats section is hidden.
                    if (info != null && info != StreamInfo.empty()) {
                        // With song title "Tune" and item title "Radio", the title becomes
                        // "Radio", two line separators, then "Tune"; an empty song title leaves
                        // "Radio".
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        // Any non-zero status reads as online.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast = status + crlf
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, so those sections of the dialog are
                    // hidden, and the scroll returns to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showDialog calls onPrepareDialog automatically
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as new.
     */
    private boolean hasNewHtml(String uri) {

        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences; refreshList
     * scrolls back to "listIndex".
     */
    private void savePosition() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                final SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and isSamePlaylist says it holds this playlist; broadcast
     * handling and the prev and next buttons depend on it.
     */
    private boolean isPlayingPlaylist() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE is not phone capable; if no TelephonyManager is available
     * the method assumes it is.
     */
    private boolean isPhoneCapable() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE ? true : false;
        }

        return true;
    }

    /**
     * Puts an indeterminate spinner in place of the refresh item's icon, or defers it through
     * progressPending when the menu has not been created yet.
     */
    private void showProgress() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(
                    refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any deferred request for one.
     */
    private void hideProgress() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Dispatches the control buttons by view id. Play hands the playlist to the service and starts
     * at its current index; prev and next go to the service when it plays this playlist and
     * otherwise only move the list's current index; the mode buttons cycle shuffle and repeat with
     * a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent as TRACK_INDEX, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service playing this list, only the highlighted row moves;
                    // nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * Looks the seek bar up again and syncs it with the service: max and position from the
     * service, formatted times with -1 shown as "0:00", the title when not yet set, the seek
     * listener and the play and pause buttons. The bar is enabled only while the service is
     * playing this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // While playing, progressUpdater is scheduled one second later and then posts
                    // itself again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Replaced on each call; only moves made by the user seek, and only while the
                // service plays this playlist, though the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Makes position current in the list, then, if the adapter has an item there and the service
     * is known, gives the service the playlist and sends a play intent with TRACK_INDEX. If the
     * service is not bound the same intent is used to bind; otherwise the seek bar is refreshed
     * now.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(position)) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar put the new track's text into the
            // title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the saved title stays current.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Refreshes the seek bar and time every second; it stops posting itself once playback stops,
     * audioService is null, or onStop has dropped seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to expand the playlist: an expander playlist with key, fill and modes is
     * handed over as the manager's current playlist, and the intent carries the four array
     * resource ids, the JSON file name and a save-after-expanding flag. The result arrives as
     * PLAYLIST_EXPANDED or ERROR while the spinner shows.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio166131_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the fixed playlist built in onCreate.
        expander.key = "Audio166131/playlist_638747_627090_166131";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio166131_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio166131_track_files);
        i.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio166131_track_titles);
        i.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio166131_track_descriptions);
        i.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio166131_track_types);
        i.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166131_playlist.json");
        i.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist with maxAge milliseconds as its age limit;
     * PLAYLIST_LOADED brings it in, and PLAYLIST_NOT_LOADED makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.action.LOAD", null,
                this, Audio166131_PlaylistManager.class);
        i.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166131_playlist.json");
        i.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Passes the current playlist to the manager through its static setter before starting the
     * save, so the manager can find it when the intent arrives.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.action.SAVE", null,
                Audio166131.this, Audio166131_PlaylistManager.class);
        i.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166131_playlist.json");
        Audio166131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved "listIndex", or 0 if none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio166131));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                int index = sharedPref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // With a refresh pending, the first track starts when the service is stopped, or is
            // paused on a different playlist; the flag is then cleared.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF; the playlist
     * and service values are consulted only if the preferences are unavailable. A stored string
     * that names no RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            mode = Playlist.RepeatMode.valueOf(
                    sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf rule for
     * unknown names.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shows pause and hides play only while playing this playlist; otherwise play is shown and
     * pause hidden, so one of the two is visible when both exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean doShow = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doShow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doShow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void attachPlaylistToService(Playlist dstPlaylist) {
        if (audioService != null && dstPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.reset();
                // If the service holds neither this activity's playlist nor one matching
                // dstPlaylist, the method returns and the service keeps what it plays.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(dstPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when its item matches the service's
                    // current item; otherwise the current item is searched in dstPlaylist by item,
                    // then by URI. Example: if index 3 no longer holds the playing item and that
                    // item sits at 5 in dstPlaylist, 5 becomes current.
                    int srcIndex = audioPlaylist.getCurrentIndex();
                    if (srcIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(srcIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            srcIndex = dstPlaylist.indexOf(currentItem);
                            if (srcIndex == -1) {
                                srcIndex = dstPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            srcIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves dstPlaylist's current index as it was.
                    if (dstPlaylist.isValidIndex(srcIndex)) {
                        dstPlaylist.setCurrentIndex(srcIndex);
                    }
                }
                // dstPlaylist takes the service's playback state, so the list shows playing or
                // paused correctly.
                dstPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the service then receives dstPlaylist
            // with startIndex 0.
            audioService.setPlaylist(dstPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles manager broadcasts: a loaded or expanded playlist replaces the activity's, takes the
     * stored modes and is handed to the service; not loaded starts an expand; an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // plays the old one.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio166131_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back at once; the expanded branch skips this,
                    // since expandPlaylist's intent carries SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Hands the new instance to a service that had none or had the old playlist,
                    // even when attachPlaylistToService returned early.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // After the seek bar sync, a paused service makes the time blink.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio166131_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist was available.
                hideProgress();
            }
            else if ("com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must be the exact name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = Enum.valueOf(PlaylistStatus.class, status);

                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * SHUFFLE tints the current drawable with the active color; SEQUENTIAL and any other mode
     * reset the shuffle drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the active
     * color, OFF and any other mode with the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffles when turning
     * shuffle on, updates the icon, stores PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder reports that its order
                // differs from the activity's playlist, which was just shuffled above.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, updates the icon and
     * stores REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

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

    /**
     * Maps service broadcasts to the controls: state changes drive the buttons, blinker, seek bar
     * and title; position updates move the seek bar; now playing text and errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the UI if the service is playing this activity's playlist
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);

                    // STATE must carry the exact name of a PlaybackState constant.
                    AudioService.PlaybackState playbackState = Enum.valueOf(
                            AudioService.PlaybackState.class, state);

                    switch (playbackState) {
                        // Preparing shows the pause button, a steady time and resets the bar and
                        // time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }

                            updatePlayButtons(true);

                            if (progressBlinker != null && currentTimeText != null) {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        case Playing:
                            // updateSeekBar reads max and position again and restarts the
                            // one-second updater.
                            updateSeekBar();

                            updatePlayButtons(true);

                            if (progressBlinker != null && currentTimeText != null) {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the time.
                            updatePlayButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }

                            break;
                        case Stopped:
                            // seekBar may have been dropped in onStop, so it is looked up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayButtons(false);

                            if (progressBlinker != null && currentTimeText != null) {
                                progressBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked when stopped unless it already reads no_track.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state broadcast so the current track's row
                    // matches the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when missing.
                        int progress = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track; while stopped, a title other than no_track is
                    // blanked instead of updated. Example: stopped with title "Song" and new text
                    // "Other" leaves an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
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
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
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
     * The result is the title, then any album, artist and year in brackets, then the
     * URI when it is shareable, all wrapped in the "listening to" string. Title "Song" with album
     * "A" and year "C" gives "Song (A, C)". With no title, the URI alone is used, or an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String shareSubject;

        if (item != null) {
            shareSubject = item.title;
            if ( shareSubject != null && shareSubject.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear =
                        (year != null && year.length() > 0);

                // Only artist gives "Song (B)"; artist and year "Song (B, C)"; album, artist and
                // year "Song (A, B, C)".
                if (hasAlbum || hasArtist || hasYear) {

                    shareSubject += " (";

                    if (hasAlbum) {
                        shareSubject += album;
                        if (hasArtist) {
                            shareSubject += ", " + artist;
                        }
                        if (hasYear) {
                            shareSubject += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareSubject += artist;
                        if (hasYear) {
                            shareSubject += ", " + year;
                        }
                    } else if (hasYear) {
                        shareSubject += year;
                    }

                    shareSubject += ")";
                }

                // A shareable URI follows after a space, so "Song (A)" with URI u becomes "Song
                // (A) u".
                if (item.hasShareableUri()) {
                    if (shareSubject.length() > 0) {
                        shareSubject += " ";
                    }
                    shareSubject += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    shareSubject = item.uri;
                }
                else {
                    shareSubject = "";
                }
            }
        }
        else {
            shareSubject = "";
        }

        shareSubject = getString(R.string.listening_to, shareSubject);

        return shareSubject;
    }

    /**
     * Background pass over the playlist that reconciles AudioCacheService records with the files
     * and the player, returning whether any record changed. activity must be assigned before
     * execute, since doInBackground and onPostExecute read it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio166131 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean removeEnabled = CacheSettings.isRemoveStale();
                boolean queueEnabled = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    // The service's current item is used only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared, and isCurrentItem is read together
                    // with isPlayingPlaylist below.
                    AudioItem currentItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    // isCancelled is checked before each track, so the cancel in onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String origUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(origUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(origUri);

                                if (cacheItem.downloaded) {
                                    // If the item is marked as downloaded, but is not actually downloaded,
                                    // clear the downloaded flag.
                                    boolean fileExists = activity.cacheService != null
                                            && origUri != null && origUri.length() > 0
                                            && new File(activity.cacheService.getItemPath(origUri)).exists();
                                    if (!(removeEnabled && fileExists)) {
                                        activity.cacheService.setItemDownloaded(origUri, false);
                                        dirty = true;
                                    }
                                }

                                // With auto download on, a QUEUED item is requested again, as
                                // download only, when it is downloadable and not live.
                                CacheItem.CacheState status = cacheItem.state;
                                // If an item is marked as queued, and automatically queue
                                // is enabled, try to download it again.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadItem(
                                                item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on anything but the current
                                    // item of this playlist is reset to STOPPED.
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(
                                                origUri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current item's state follows the player: playing while streaming
                            // gives STREAMING, playing otherwise gives PLAYING, paused gives
                            // PAUSED, and a stopped player leaves it unchanged.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                origUri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                origUri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            origUri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String origUri = item.uri;

                            if (activity.cacheService.hasItem(origUri)
                                    && activity.cacheService.getItem(origUri).downloaded) {
                                // If the item is marked as downloaded, but is not actually downloaded,
                                // clear the downloaded flag.
                                boolean fileExists = activity.cacheService != null
                                        && origUri != null && origUri.length() > 0
                                        && new File(activity.cacheService.getItemPath(origUri)).exists();
                                if (!(removeEnabled && fileExists)) {
                                    activity.cacheService.setItemDownloaded(origUri, false);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            // dirty is boxed because the raw AsyncTask types pass results as Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object dirtyObject) {
            Boolean dirty = (Boolean) dirtyObject;
            // Runs on the UI thread; the list is redrawn only for a pass that was not cancelled
            // and changed something.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A swatch other than white also colors the music controls background; the text color is
     * passed to applyToolbarColors in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    /**
     * White means no swatch text color: the icon color becomes the contrast color of the toolbar
     * theme background, or stays as it was when the theme attribute resolves to 0; any other value
     * is used as is. inactiveColor starts equal to iconColor and becomes a themed inactive tint
     * when the attribute resolves. Play, pause, prev, next, the title and both times take
     * iconColor; shuffle and repeat take inactiveColor.
     */
    private void applyToolbarColors(int swatchTextColor) {

        if (swatchTextColor == Color.WHITE) {
            int iconTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (iconTheme != 0) {
                int themedToolbarBgColor = ThemeUtils.getBackgroundColor(this, iconTheme);
                this.iconColor = ThemeUtils.getContrastColor(themedToolbarBgColor);
            }
        }
        else {
            this.iconColor = swatchTextColor;
        }

        inactiveColor = iconColor;

        int iconTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (iconTheme != 0) {
            int themedToolbarBgColor = ThemeUtils.getBackgroundColor(this, iconTheme);
            inactiveColor = ThemeUtils.getInactiveColor(themedToolbarBgColor, iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * audio_main must provide the views onCreate looks up, including the music_controls stub and
     * the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
