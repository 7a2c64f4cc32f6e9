/*
 * Shows one fixed set of audio tracks in a RecyclerView and controls a separately running
 * AudioService through started-service intents plus a bound ServiceConnection. The track list is
 * either built straight from resource arrays in onCreate or, when the arrays need expanding,
 * loaded, expanded and saved by Audio166128_PlaylistManager, whose replies arrive as broadcasts in
 * PlaylistManagerReceiver. onStart binds the player and registers three receivers, and onStop
 * unbinds and unregisters them. Almost every UI update is gated on isPlayingOurPlaylist, so the
 * controls only follow the service while it holds this screen's list. Shuffle and repeat modes are
 * stored in SharedPreferences and copied onto both the local and the service playlist, while
 * context-menu items drive a two-step permission flow for ringtones, sharing, track-info dialogs
 * and cache downloads.
 */
package com.mivorio.dev627090.app638747;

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

public class Audio166128 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Name of the cache index that audioCacheService is asked to load as soon as cacheConnection
     * reports the cache service connected.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio166128_cache.dat";
    /**
     * File name the playlist manager is given in every LOAD, EXPAND and SAVE intent, so all three
     * operations act on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio166128_playlist.json";

    /**
     * SharedPreferences file for the shuffle and repeat modes only; the scroll position and
     * playback state go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev627090.app638747.AudioActivity";
    /**
     * Both mode keys store an enum name() and are read back with valueOf, so renaming a
     * ShuffleMode or RepeatMode constant makes a previously stored value throw
     * IllegalArgumentException on the next read.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * -1 until onCreate reads it through AppTheme.
     */
    int themeId = -1;

    /**
     * Assumed non-null after onCreate, because the receivers, playTrackAt and several menu
     * handlers call getAdapter on it without a check.
     */
    protected RecyclerView trackList;
    /**
     * Used by savePlaybackState to record the first fully visible row and by refreshTrackList to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * The screen's own track list. onServiceConnected may replace it with the service's instance
     * when isSamePlaylist is true, after which changes to either object are changes to both.
     */
    private Playlist playlist;
    /**
     * When true, whichever of onServiceConnected and refreshTrackList first sees both a playlist
     * and a service starts playback at row 0 and clears it.
     */
    private boolean pendingPlaybackSync;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * One Toast is kept and its text replaced, so rapid shuffle or repeat taps update a single
     * toast rather than queueing several.
     */
    private Toast toast = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configurationChanging;
    /**
     * Both start as an ARGB white with alpha 0xdf and are replaced by applyToolbarColors, which
     * the indicator updaters then use for the on and off tint.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onStop or onServiceDisconnected. onStart
     * binds only when neither flag is set, while playTrackAt checks serviceBound alone; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private int swatchColor;
    /**
     * True while the track-info dialog is open. It is saved in instance state, and onCreate uses
     * it to pass a max age of 0 instead of one day to loadPlaylist.
     */
    private boolean showingTrackInfo;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; true whenever
     * the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Item whose details are being fetched for the track-info dialog. It is saved as a Parcelable
     * so onPrepareDialog can restart the fetch after recreation.
     */
    private AudioItem pendingTrackItem;
    /**
     * Null until the options menu is built, or when refresh was removed from it;
     * showRefreshProgress then records the request in actionProgressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable reports the resource arrays need the playlist manager.
     * Loading, expanding on restart and saving in onStop all depend on it.
     */
    private boolean playlistExpandable;
    /**
     * Feature switches checked both when the context or options menu is built and again when an
     * item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private static boolean firstRun = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Shared by every instance and consulted by isParentReachable with the "material" key.
     */
    private static final MivorioActivity.ParentChecker themeChecker =
            new MivorioActivity.ParentChecker();
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheLoader;
    /**
     * Cancelled and dropped in onStop, so a background pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The running metadata task for the track-info dialog. Cancelling the progress dialog and
     * onDestroy both cancel it with interruption.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Remembers that the refresh spinner was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu replays the request, and the flag survives recreation through instance
     * state.
     */
    private boolean actionProgressPending;
    /**
     * Last text passed to setTrackTitle. The Stopped state and the now-playing handler compare it
     * with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Flips on every blink tick, so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its Looper is the main one and runnables
     * posted from task callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * While playback is paused each tick toggles the current-time label; code that stops the blink
     * also forces the label VISIBLE, because the last tick may have left it hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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
    /**
     * Saved under "PendingRequestCode" and "PendingRequestArg" in onSaveInstanceState, so a
     * permission round trip can finish after the activity is recreated.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation read once in onCreate; -1 means no display was available.
     */
    private int rotation = -1;

    /**
     * Receives playlist-manager broadcasts. LOADED installs the saved list, NOT_LOADED falls back
     * to expanding from resources, EXPANDED installs the rebuilt list and hides the spinner, and
     * ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced below; after that, isSamePlaylist would compare
                // against the new list. It is also true when the service has no list yet, so the
                // fresh list is handed to it.
                boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes come from preferences rather than from the loaded file, so the user's
                // latest choice overrides whatever was stored with the list.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio166128_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter is refreshed so the list's current index already
                    // points at the track the service is playing when rows rebind.
                    syncPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the freshly loaded list back through the manager, with the preference
                    // modes applied.
                    savePlaylist();

                    // Takes over the service's list only when it was already playing this screen's
                    // list or had none. startIndex is reset to 0 whenever a list is handed to
                    // the service, here as everywhere else in this class.
                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Starts the paused-state blink in the same way as the service receiver's
                    // Paused case and onServiceConnected.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No usable saved list, so the list is rebuilt from the resource arrays; the
                // answer returns here as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Captured before the playlist field is replaced, for the same reason as in the
                // LOADED branch.
                boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio166128_PlaylistManager.getCurrentPlaylist();

                // Unlike the LOADED branch there is no savePlaylist or updateSeekBar call here;
                // expandPlaylist already asks the manager to save with SAVE_AFTER_EXPANDING.
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager had no current playlist to hand
                // back.
                hideRefreshProgress();

            } else if ("com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The extra holds a PlaylistStatus name; valueOf throws on a name that is not a
                // constant, while a missing extra is skipped by the null check below.
                final String statusName =
                        intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Registered and unregistered alongside the other receivers in onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service currently holds this screen's list, so
     * playback started from another screen never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingOurPlaylist()) {

                if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be present and name a PlaybackState constant; otherwise
                    // valueOf throws inside onReceive.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);

                    switch (state) {
                        case Stopped:

                            // onStop nulls seekBar, so a broadcast arriving after a restart looks
                            // the view up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Blanks the title on stop unless it already shows the "no track"
                            // text, which is left in place.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Preparing:

                            // Preparing shows the now-playing text and the pause button before
                            // audio starts, and resets the position display to the start.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;

                        // updateSeekBar re-reads the duration and, while the service is playing,
                        // starts the once-a-second progress poll.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // The blink runs until a later Stopped, Preparing or Playing state stops
                        // it and forces the label visible.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Every state change rebinds all rows so per-row playback indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        // The position is in the same unit as getDuration, which updateSeekBar
                        // used as the seek bar's max, so progress and label stay consistent.
                        int pos = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the "no track" string. A stopped service with a real
                    // title showing gets an empty title, matching what the Stopped case does.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title text; a broadcast without a message leaves
                    // the title unchanged.
                    String msg = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");

                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * On connect it reconciles the two playlists: an empty or missing service list receives this
     * screen's list, an isSamePlaylist match makes this screen adopt the service's instance and
     * hand it to the adapter, and a different list is left playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceReference is unwrapped once; from then on audioService is the
            // single handle every other method uses.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service list with zero tracks is treated the same as no list at all.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Every hand-over in this class also resets startIndex to 0 and clears
                    // autoStart, as on the next lines.
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After this assignment the screen and the service share one Playlist object,
                    // so local shuffle or index changes act on the service's list directly.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending start is honoured only once a playlist exists, and clearing the flag
                // prevents refreshTrackList from starting playback a second time.
                if (pendingPlaybackSync) {
                    playTrackAt(0);
                    pendingPlaybackSync = false;
                }
            }

            // The indicators are refreshed from preferences after binding, since the service may
            // have changed the playlist fields they reflect.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * As soon as the cache service connects it is asked to load the cache index named by
     * AUDIO_CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            // Called on every connect, so a reconnect reloads the index as well.
            audioCacheService.requestLoad(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheLoader on disconnect means it is never used against a service that has
            // gone away.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds the share text for one item. With a title it reads "Title (album, artist, year)",
     * including only the parts present, then adds a space and the URI when hasShareableUri is
     * true. For example, title "Song", album "A", year "1999" and no artist give "Song (A, 1999)".
     * Without a title the URI alone is used, and a null item gives an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            String trackFile = audioItem.uri;

            if (trackTitle == null || trackTitle.length() == 0) {
                if (trackFile != null && trackFile.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                nowPlaying = trackTitle;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets are added only when at least one of album, artist or year has text,
                // so a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // Only the titled branch appends the shareable URI; the untitled branch already
                // uses the URI as the whole text, so it is never repeated.
                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            }
        }

        // The assembled text, even an empty one, is substituted into the listening_to format
        // string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Storage-permission step for the context-menu sound actions. code is the sound type: 1
     * ringtone, 2 notification, 3 alarm, the same numbers as the menu groups. Both it and
     * trackIndex are kept in pendingRequestCode and pendingTrackIndex so that
     * onRequestPermissionsResult and onActivityResult can finish the action. -1 in either means
     * nothing is pending.
     */
    private void requestWritePermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        // With storage permission already granted the sound is set immediately; otherwise the
        // system dialog is shown, preceded by an explanatory dialog when Android asks for a
        // rationale.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode, still 1, 2 or 3 here, becomes the
                                        // request code, so onRequestPermissionsResult can tell
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio166128.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;

                                    // Any button other than OK, including an unexpected one,
                                    // abandons the flow and clears the pending pair.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the request is made directly, and the answer also arrives in
                // onRequestPermissionsResult with code as the request code.
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, code);
            }
        } else {
            switch (code) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Nothing is awaiting a result on this path, so the pending pair is cleared straight
            // away.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the manager's LOAD for PLAYLIST_FILENAME; the result comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms,
     * which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.action.LOAD", null, this,
                        Audio166128_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Called from task callbacks and error paths; it clears the task and pending item, then posts
     * the dialog work to handler so the dialog is always changed on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a fresh one through onCreateDialog.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    final String NEWLINE = System.getProperty("line.separator");

                    // StreamInfo.empty() is compared by identity as the marker for no data, in
                    // which case only the item title and description are shown.
                    if (result != null && result != StreamInfo.empty()) {

                        if (result.getSongTitle().length() > 0) {
                            // A known song title is shown under the item title after a blank line;
                            // an item "Radio X" playing "Tune" gives "Radio X", an empty line,
                            // then "Tune".
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        String liveString = result.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String listenersString =
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners);
                        String peakString = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = liveString + NEWLINE + listenersString + NEWLINE +
                                peakString + NEWLINE + maxString + NEWLINE +
                                bitrateString;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // All the trackInfo fields must be set before this call, because
                    // onPrepareDialog reads them to fill the dialog's views.
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the local and the service playlist, persists it, and toasts
     * msg when one is given. Choosing SHUFFLE reorders the local list and then also the service's
     * list, unless hasSameOrder reports the service list already matches the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                    // Nulling servicePlaylist here only skips the second shuffle below; the mode
                    // was already written to it above.
                    servicePlaylist = null;
                }

                if (servicePlaylist != null) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so loadShuffleMode calls made right afterwards,
                // such as in onPrepareOptionsMenu, already see the new value.
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null and change the mode silently; the indicator tap passes
        // a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the active colour, while every other mode
     * resets the shuffle icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleModeIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleModeIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unlisted mode get the plain repeat icon in the inactive tint; ONE_TRACK gets the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator
                            .setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its own setter while the local list has its field
     * written; both are persisted under PREF_REPEAT_MODE so loadRepeatMode returns it afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same listener serves both buttons and must switch on the button value; dismissing with
     * back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A true argument is honoured only while the service plays this screen's list, so exactly one
     * of play and pause is visible and play shows whenever another list is active.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml, the last live URL whose metadata
     * fetch failed; onPrepareDialog uses it to avoid fetching a known-bad URL again.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First half of the ringtone flow on devices that need WRITE_SETTINGS. It always explains
     * first, and OK opens the system screen for this package; onActivityResult then continues with
     * requestWritePermission using the saved pending pair.
     */
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio166128.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no colour is known, and the active colour then comes from the toolbar theme's
     * foreground; otherwise the given colour is used. The inactive colour is derived from the
     * active one through the theme. Transport controls and time labels get the active colour,
     * while the shuffle and repeat indicators get the inactive tint until updateShuffleIndicator
     * or updateRepeatIndicator retints them.
     */
    private void applyToolbarColors(int activeColorFromImage) {
        if (activeColorFromImage == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor =
                        ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = activeColorFromImage;
        }

        // Starts as the active colour, so without a toolbar theme both tints are equal.
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, theme),
                    activeColor);
        }

        ImageView playButtonIndicator =
                (ImageView) findViewById(R.id.play);
        if (playButtonIndicator != null) {
            playButtonIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonIndicator =
                (ImageView) findViewById(R.id.pause);
        if (pauseButtonIndicator != null) {
            pauseButtonIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView =
                (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        // This local shadows the cached currentTimeView field, which is left untouched here.
        TextView currentTimeView =
                (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        {
            ImageView iconView = (ImageView) findViewById(R.id.prev);
            if (iconView != null) {
                iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView iconView = (ImageView) findViewById(R.id.next);
            if (iconView != null) {
                iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView shuffleModeIndicatorView =
                    (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleModeIndicatorView != null) {
                shuffleModeIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView repeatIndicatorView =
                    (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatIndicatorView != null) {
                repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        TextView totalTimeView =
                (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony when a ringtone is asked for. Any
     * failure shows a long toast; success hands the item, its folder and the type to
     * SetRingtoneService, which answers with a broadcast.
     */
    private void setAsRingtone(final int index, final int type) {
        final String SDCARD_MOUNTED = Environment.MEDIA_MOUNTED;
        String state = Environment.getExternalStorageState();

        if (SDCARD_MOUNTED.equals(state)) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    // Live streams are refused for every sound type, and the toast names the type
                    // through getRingtoneTypeName.
                    if (audioItem.source.isLive()) {
                        Toast
                                .makeText(Audio166128.this,
                                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Audio166128.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final String folder = playlist.folder;

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio166128.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio166128.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio166128.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike the title
     * and seek bar.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects position locally and, when the adapter has an item there and the service exists,
     * hands the whole list to the service and sends its play action with TRACK_INDEX. Without a
     * service only the local selection changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            // The item is read through the adapter rather than the playlist, so nothing is played
            // before refreshTrackList has installed an adapter.
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing titleView makes the next updateSeekBar re-read the now-playing text from
            // the service, because it only sets the title when this cache is null.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // The play intent doubles as the bind intent; once bound, onServiceConnected calls
                // updateSeekBar instead of the else branch.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        switch (type) {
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
     * Rebuilds the list from the Audio166128 resource arrays in the playlist manager service. The
     * expander is built without withResources and stored as the manager's current playlist before
     * the service starts. The four array ids and SAVE_AFTER_EXPANDING go in the intent. The answer is
     * PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {

        Intent intent =
                new Intent("com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Audio166128_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The same key is used by onCreate when it builds the list directly from the resource
        // arrays.
        expander.key = "Audio166128/playlist_638747_627090_166128";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio166128_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio166128_track_files);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio166128_track_titles);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio166128_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio166128_track_types);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Hands newPlaylist to the service and keeps the track it is playing selected. If the service
     * holds a different list (isSamePlaylist is false), this returns early and leaves the service alone,
     * so playback started from another screen is not replaced. If the service has no list yet,
     * newPlaylist is installed unchanged.
     */
    private void syncPlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist playlistInService = audioService.getPlaylist();

            if (playlistInService != null) {
                Playlist.reset();

                // When the service list is equal to the field playlist, index matching is skipped
                // and only the playback state is copied onto newPlaylist.
                if (!playlistInService.isEqualTo(playlist)) {
                    if (!playlistInService.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newIndex = playlistInService.getCurrentIndex();

                    // Keep the service's index only if it still points at the track being played
                    if (newIndex == -1 ||
                            !AudioItem.areSame(playlistInService.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        // For example, if the service's index is 3 but its current item has moved
                        // to row 5 of newPlaylist, indexOf returns 5; when identity matching
                        // fails, the URI match is tried next.
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            newIndex = newPlaylist.indexOf(playingItem);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list carries the service's playback state, so rows can be drawn playing
                // or paused without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The stored name defaults to OFF, and valueOf either returns a constant or throws, so the
     * fallback chain below only runs when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String modeName =
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Mirrors loadRepeatMode: the stored name defaults to SEQUENTIAL, and the playlist, service
     * and SEQUENTIAL fallbacks only apply when prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String modeName =
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Stores the first fully visible row, or 0 when none is, under "listIndex", plus the
     * playlist's state name and current index, in the activity's private preferences.
     * refreshTrackList reads "listIndex" back; onPause and the refresh action call this.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (trackIndex == -1) {
                trackIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared themeChecker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * False whenever the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingOurPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * API 23 and later need the runtime WRITE_SETTINGS grant; older versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean can = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }

        return can;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE means
     * none. The ringtone menu entry and setAsRingtone both depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored because canWriteSettings re-checks the grant itself. On success
        // the flow moves to the storage-permission step with the saved pair; on refusal the pair
        // is cleared.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play, pause and stop send the matching service action; prev and next either drive the
     * service or only move the local selection, depending on whose list is playing. The indicators
     * cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so pressing play
                    // takes over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int trackIndex = 0;

                    if (playlist != null) {
                        int newIndex = playlist.getCurrentIndex();

                        trackIndex = newIndex;
                    }

                    intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // With another list playing, prev and next only move this list's selection and
                // redraw; nothing starts playing.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {

                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap toggles between exactly
                // the two modes.
                Playlist.ShuffleMode currentMode = loadShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode modeToSet;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
                switch (repeatMode) {
                    case OFF:
                        modeToSet = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(modeToSet,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        modeToSet = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(modeToSet,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        modeToSet = Playlist.RepeatMode.OFF;
                        setRepeatMode(modeToSet,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The first call creates the adapter, passing this activity as context and both listeners;
     * later calls only swap in the current playlist. It then scrolls to the saved row and resolves
     * any pending playback start.
     */
    private void refreshTrackList() {

        if (trackList != null) {

            if (trackList.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio166128);

                trackList.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) trackList.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int trackIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(trackIndex);
                }
            }

            if (pendingPlaybackSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A pending start plays row 0 only when the service is stopped, or paused on a
                // different list; the flag is cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the title survives in instance
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The seek bar is always looked up afresh here. It is enabled only while the service plays
     * this screen's list, and then takes its max, position and labels from the service; a position
     * or duration of -1 shows "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only filled when the cache is null, which onStop and
                    // playTrackAt arrange by clearing it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The poll is started only when the service is playing; progressUpdater
                        // re-posts itself every 1000 ms until it is not.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call. User drags seek the
                // service only while it holds this list, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBarControl, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarControl) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarControl) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second. It stops re-posting when the service is not
     * playing, and shows "0:00" when the position is -1.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Puts this screen's list into the manager's static slot, then asks it to SAVE under
     * PLAYLIST_FILENAME; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.action.SAVE", null,
                        this, Audio166128_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio166128_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onTrackSelected(int trackIndex) {

        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    /**
     * The group id chooses the action and the item id carries the track index, which
     * onContextItemSelected reads back. Groups 1 to 3 are the sound types also used as permission
     * request codes, 4 is share and 6 is track info.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id with the item id as the track index; an id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc = true;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // The three sound actions share one flow: WRITE_SETTINGS first when it is missing,
                // otherwise straight to the storage-permission step with the group number as the
                // request code.
                case 1: // SetRingtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;

                case 2: // SetNotificationSound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;

                case 3: // SetAlarmSound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;

                // Builds the share text from the chosen row rather than from what the service is
                // playing.
                case 4: // Share
                    if (shareEnabled) {
                        String status = "";
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                status = buildNowPlayingText(audioItem);

                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to,
                                            AppTheme.getAppName(this, themeId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(Audio166128.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio166128.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }

                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6: // Audio metadata
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.source.isLive();

                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }

                    break;

                // Groups 11 and 12 download a non-live, downloadable item with autoplay true and
                // false respectively, using the bound cache service when present and a DOWNLOAD
                // intent otherwise.
                case 11: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13: // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    break;

                case 14: // Play
                    playTrackAt(index);

                    break;

                case 15: // Play
                    playTrackAt(index);

                    break;

                // Pause and stop act only when the service holds this list and the row is its
                // current index, so a menu on another row does nothing.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                // For the playing row the service seeks to 0 and cached progress is reset; for any
                // other row only cached progress is reset, which needs the bound cache service.
                // Rows are redrawn only if something changed.
                case 18: // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean update = false;

                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            update = true;

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);

                                audioCacheService.setItemProgress(uri, 0);
                            }
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(index);

                            audioCacheService.setItemProgress(uri, 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached copy for the row, through the bound service or a DELETE
                // intent.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    rc = super.onContextItemSelected(item);
            }
        } else {
            rc = super.onContextItemSelected(item);
        }

        return (rc);
    }

    /**
     * Wires the controls, restores instance state, and then either asks the manager to load an
     * expandable list or builds the list directly from the resource arrays. When the manager is
     * already busy, the result is left to arrive by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio166128_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the music_controls layout gives its root instead of
            // assigning a new one.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedView = musicControlsStub.inflate();

            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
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

        ImageButton shuffleModeIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList =
                (RecyclerView) findViewById(R.id.recycler);
        // trackList is dereferenced without a check, so the layout must contain this RecyclerView.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        trackList.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean trackInfoShowing = false;

        // Keys match those written in onSaveInstanceState. A fetch in progress also counts as
        // showing track info, for the max-age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRequestArg", -1);
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoShowing = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always false here, so neither onServiceConnected nor refreshTrackList starts playback on
        // their own after creation.
        pendingPlaybackSync = false;

        if (!Audio166128_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio166128_track_types,
                            R.array.Audio166128_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // The max age is 24 hours normally and 0 when the track-info dialog was open or
                // being prepared.
                loadPlaylist(!showingTrackInfo && !trackInfoShowing ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio166128/playlist_638747_627090_166128";

                // The non-expandable path reads the four resource arrays itself and shows the list
                // at once without involving the manager.
                Playlist.PlaylistExpander builder = expander.withResources(this,
                        R.array.Audio166128_track_files,
                        R.array.Audio166128_track_titles,
                        R.array.Audio166128_track_descriptions,
                        R.array.Audio166128_track_types);

                builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshTrackList();
            }
        } else {
            // While the manager is busy its reply arrives through PlaylistManagerReceiver; only a
            // fresh start recomputes the expandable flag, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio166128_track_types,
                                R.array.Audio166128_track_files);

                needRefresh = playlistExpandable;
            }

            if (Audio166128_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadInto(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme-derived colours apply until onToolbarSwatchReady supplies colours from an image.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog's view is inflated once and filled later by onPrepareDialog; OK or cancel
     * clears showingTrackInfo. The progress dialog's cancel stops the running task and removes the
     * dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(Audio166128.this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                retVal = builder.create();

                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);

                retVal =
                        trackInfoProgressDialog;

                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);

                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                break;

            default:
                retVal = super.onCreateDialog(id);
                break;
        }

        return (retVal);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and a spinner requested earlier
        // is replayed onto it now that it exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (actionProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch and stops the blink so no later tick touches views; audioService
     * is dropped without unbinding, which onStop handles.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;

        switch (item.getItemId()) {
            // Prefers the service's current track unless its text is the "no track" string, and
            // appends a shareable URI; otherwise it uses the local selection. If both are empty,
            // the text names the app instead.
            case R.id.share:
                String status = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (status.length() > 0) {
                            status += " ";
                        }

                        status += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    status = buildNowPlayingText(audioItem);
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to,
                            AppTheme.getAppName(this, themeId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(share);
                rc = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                rc = true;
                break;

            // The scroll position is saved first so refreshTrackList can return to it once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                rc = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items are handled only when a playlist exists; otherwise rc stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                rc = true;
                Toast.makeText(Audio166128.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
        }

        if (!rc) {
            rc = super.onOptionsItemSelected(item);
        }

        return (rc);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the scroll position and playback state are recorded before the screen
        // can be stopped or killed.
        savePlaybackState();

        configurationChanging = false;
    }

    /**
     * For the info dialog, each of artist, album, year, shoutcast and description is shown with
     * its heading and divider only when its text is non-empty, and the title falls back to
     * track_has_no_title. For the progress dialog it starts the fetch for pendingTrackItem, or
     * removes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View lineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                headingView =
                        trackInfoView.findViewById(R.id.album_heading);
                lineView =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                headingView =
                        trackInfoView.findViewById(R.id.year_heading);
                lineView =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                lineView =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restoring the scroll is posted so it runs after the new description
                            // text has been laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                final AudioItem item = audioItem;
                boolean live = audioItem.source.isLive();

                // Live items fetch stream metadata unless their URL is the last one that failed,
                // in which case the empty info is shown at once without another request.
                if (live) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem =
                                item;

                        MetadataTask.LoadListener callbacks = new MetadataTask.LoadListener() {
                            public void onLoaded(StreamInfo result) {
                                // A failed fetch arrives as the empty StreamInfo and records this
                                // URL as failed. Any real result clears the record.
                                if (result != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    result = StreamInfo.empty();

                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, result);
                            }

                            public void onError(String url, int code) {
                                // The empty StreamInfo that follows records the failure.
                            }
                        };

                        MetadataTask task = new MetadataTask(callbacks);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    // For non-live items the callback ignores the TrackInfo it receives, so the
                    // dialog shows only the item title and description.
                    TrackInfoCallback callbacks = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    };
                    boolean local = audioItem.isAsset();

                    if (local) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);

                        trackInfoTask = task;

                        try {
                            String assetName = item.uri;
                            // Asset names are prefixed with the playlist folder when one is set,
                            // so "a.mp3" in folder "music" is opened as "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callbacks);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a recreation where the fetch was not
                // restored, the progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = loadShuffleMode();

                menuItem = subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode carries only the sound type; the track index comes from pendingTrackIndex.
        // An empty or denied result does nothing. The pending pair is cleared for every code,
        // including ones passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status expands again and
        // SAVED reloads with a 24-hour max age, while other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio166128_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The info dialog's scroll offset is captured
     * only while it is showing; otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestArg", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player at most once per start/stop cycle and registers each receiver only when its
     * field is null, so calls stay paired with onStop. On API 33 and later the receivers are
     * registered not exported, so broadcasts from other apps are not delivered to them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent =
                    new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this,
                            AudioService.class);

            // PLAYER_TYPE 0 is the same value the play button sends.
            intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, intentFilter);
                }
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(setRingtoneReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(setRingtoneReceiver, intentFilter);
                }
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, intentFilter);
                }
            }
        }

        // The service may still be connected from before, so the controls are refreshed without
        // waiting for a reconnect.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable &&
                !Audio166128_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next lookups find them again; titleView being null
        // also makes updateSeekBar re-set the title.
        titleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color, and the controls keep their background.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;

            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        // textColor goes to applyToolbarColors, where -1 falls back to the theme foreground.
        applyToolbarColors(textColor);
    }

    /**
     * Removes the spinner from the refresh item and drops any deferred request.
     */
    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        actionProgressPending = false;
    }

    /**
     * Puts an indeterminate progress view on the refresh item, or remembers the request until
     * onCreateOptionsMenu provides the item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            actionProgressPending = false;
        } else {
            actionProgressPending = true;
        }
    }

    /**
     * Ids passed to showDialog and removeDialog, and the activity-result code for the
     * WRITE_SETTINGS screen; that code travels a different channel from the permission request
     * codes 1 to 3.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * they are saved across recreation.
     */
    private String trackInfoTitle;
    private String trackInfoAlbum;
    private String trackInfoArtist;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;
    private int trackInfoScrollY;
    /**
     * Written in the metadata callback and read when preparing the dialog; volatile makes a write
     * on one thread visible to reads on another.
     */
    private volatile String lastBadHtml;

    /**
     * Background pass that reconciles cache entries with the playlist: it unmarks downloads whose
     * file cannot be confirmed, queues auto-downloads, and sets the playing row's cache state from
     * the service. activity must be assigned before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio166128 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            int count;
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isRemoveStale();
                boolean autoDownload = CacheSettings.isAutoDownload();
                boolean playingOurPlaylist = false;
                AudioItem audioItem = null;

                if (activity.audioService != null) {
                    playingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (playingOurPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        // With another list playing, the empty item is the comparison target for
                        // currentTrack, so the service's track is never treated as a row of this
                        // list.
                        audioItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fullPath = item.uri;
                            boolean currentTrack = item.isSameAs(audioItem);

                            if (activity.audioCacheService.hasItem(fullPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fullPath);
                                boolean downloaded = cacheItem.downloaded;

                                if (downloaded) {
                                    // A downloaded entry stays marked downloaded only if
                                    // isRemoveStale is on and a file exists at the cache path; in
                                    // every other case it is unmarked.
                                    boolean localFileExists =
                                            cacheEnabled && activity.audioCacheService != null &&
                                                    fullPath != null && fullPath.length() > 0 &&
                                                    new File(activity.audioCacheService
                                                            .getItemPath(fullPath)).exists();

                                    if (!localFileExists) {
                                        activity.audioCacheService.setItemDownloaded(fullPath, false);
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED entries are downloaded only with auto-download on and
                                // only for downloadable, non-live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the service's current track on this list.
                                    if (!playingOurPlaylist || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(fullPath, CacheItem
                                                .CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused; any other state leaves it unchanged.
                            if (playingOurPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fullPath, CacheItem
                                                .CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fullPath,
                                                CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fullPath, CacheItem
                                            .CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download-file check runs, since no row can be the
                    // playing one.
                    count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fullPath = item.uri;

                            if (activity.audioCacheService.hasItem(fullPath)) {
                                boolean downloaded = activity.audioCacheService.getItem(fullPath).downloaded;

                                if (downloaded) {
                                    boolean localFileExists =
                                            cacheEnabled && activity.audioCacheService != null &&
                                                    fullPath != null && fullPath.length() > 0 &&
                                                    new File(activity.audioCacheService
                                                            .getItemPath(fullPath)).exists();

                                    if (!localFileExists) {
                                        activity.audioCacheService.setItemDownloaded(fullPath, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;

            if (!isCancelled() && cacheUpdated) {

                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
