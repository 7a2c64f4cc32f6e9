/*
 * Activity that lists a playlist of audio tracks above a bar of player controls and drives
 * playback through a bound AudioService. It mirrors the service's broadcasts into the seek bar,
 * the title line, the play and pause buttons and a blinking elapsed time. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio166135_PlaylistManager, which answers with broadcasts and hands the list over through its
 * static cached-playlist slot. Shuffle and repeat choices live in shared preferences and are
 * pushed into both the local playlist and the service's copy. Binding and receiver registration
 * happen in onStart and are undone in onStop.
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
import android.graphics.Bitmap;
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
 * Acts as the click listener for every control in the music bar and as the adapter's callbacks for
 * row taps and row context menus, so both paths end in playTrackAtIndex or in service intents
 * built here.
 */
public class Audio166135 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Managed dialog ids for showDialog. Showing DIALOG_GETTING_TRACK_INFO starts the metadata
     * fetch in onPrepareDialog, and the fetch's result removes it and shows DIALOG_TRACK_INFO.
     * These ids share values with the menu groups below, but the two sets are never compared with
     * each other.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups; the first three are also the permission request codes.
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * These groups are only menu groups, not request codes. In every group the menu item's id
     * carries the row position, which onContextItemSelected reads back as the track index.
     */
    private static final int SHARE_TRACK = 4;
    private static final int TRACK_INFO = 6;
    private static final int PLAY_DOWNLOADED_TRACK = 11;
    private static final int DOWNLOAD_TRACK = 12;
    private static final int CANCEL_DOWNLOAD_TRACK = 13;
    private static final int PLAY_TRACK = 14;
    private static final int RESUME_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int REWIND_TRACK = 18;
    private static final int DELETE_TRACK = 19;

    /**
     * -1 until onCreate resolves the theme through AppTheme; the share actions pass it to
     * AppTheme.getAppName for their fallback text.
     */
    int themeId = -1;
    /**
     * The action and track waiting on a permission: SET_RINGTONE, SET_NOTIFICATION_SOUND or
     * SET_ALARM_SOUND plus a playlist position, with -1 meaning none. They survive the round trip
     * to the settings screen and activity recreation through the saved bundle, and are cleared
     * once the request ends in any way.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put in the title line. It is kept even when the view is not found, so it can be
     * saved, restored and compared against the no-track text.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private Toast toast = null;
    /**
     * Placeholders only; applyThemeColors overwrites both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int iconColorNormal = 0xDfffffff;
    private int iconColorInactive = 0xDfffffff;
    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart from binding
     * twice while a bind is still pending. onStop clears both after unbinding, so the next start
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the track context menu and its handlers; nothing in this class
     * reassigns them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The inflated body of the info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown in the info dialog. showTrackInfoDialog fills these, onPrepareDialog renders
     * them, and the bundle carries them across recreation together with the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Phase of the elapsed-time blink; each blinker tick applies it and then flips it.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; task callbacks use it to
     * reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose info is being fetched. Non-null means a fetch is wanted or running. It is saved
     * as a parcelable so a recreated activity restarts the fetch, and showTrackInfoDialog clears
     * it when a result arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -1 or -3. isNewHtml
     * returns false for it, so that stream skips the fetch and shows empty stream info. Written by
     * the fetch's error callback and saved in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when Audio166135_PlaylistManager owns the playlist; it gates the reload in onRestart,
     * the save in onStop and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both the playlist and the service are
     * available; onCreate sets it false, and both consumers reset it after acting.
     */
    private boolean resumePlaybackOnLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation seen in onCreate, -1 until read.
     */
    private int lastRotation = -1;
    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. refreshPending records a spinner
     * request made before that, and onCreateOptionsMenu applies it. needRefreshAction decides
     * whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. OK and cancel clear it, and it is saved
     * so onCreate knows to load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The list this activity shows. After binding it may be replaced by the service's own instance
     * of the same list, so index and state changes are then shared with the service.
     */
    private Playlist playlist;

    /**
     * Runs on every bind. It also refreshes the seek bar and the shuffle and repeat icons, and
     * starts the elapsed-time blink while the service is paused.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service object, and the cast assumes the service
            // returns a ServiceBinder. updateSeekBar runs first, so the controls reflect the
            // service before the playlist handover.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // There are three outcomes. A service with no playlist, or an empty one, takes ours
            // without starting. A service holding the same list donates its instance, which
            // replaces ours and the adapter's, so both share current index and state. A service
            // holding a different list keeps it, ours stays local, and isPlayingCurrentPlaylist is
            // false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Plays the first track once and then clears the flag, so later rebinds do not
                // restart playback.
                if (resumePlaybackOnLoad) {
                    playTrackAtIndex(0);
                    resumePlaybackOnLoad = false;
                }
            }

            // Applied here because loadShuffleMode and loadRepeatMode can fall back to the
            // service's modes, which are only reachable once bound.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService still refers to the last instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service to load its records from this data file as soon as it is
            // connected.
            audioCacheService.requestLoad("Audio166135_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cached state belongs to the lost connection, so it is dropped with it.
            pendingCacheState = null;
        }
    };

    /**
     * Blinks the elapsed time while playback is paused. It is started on Paused and stopped on
     * Preparing, Playing, Stopped and in onDestroy. Its ticks do nothing until setCurrentTimeText
     * has found the time view.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (statusBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    private CacheLoader pendingCacheState;

    /**
     * Updates the seek bar and elapsed time once a second. It reschedules itself only while the
     * service reports playing, so a pause ends the loop, and updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position, and the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Row taps arrive here; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position >= 0) {
            playTrackAtIndex(position);
        }
    }

    /**
     * Each entry's group names the action and its item id is the row position, which
     * onContextItemSelected reads back as the track index. The info entry needs a real item. The
     * ringtone entry also needs telephony, while the notification and alarm entries only need
     * their switches.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", and a shareable uri is appended after a space. With no title
     * the uri alone is used, and with neither the format gets an empty argument. The result always
     * passes through the listening_to format.
     */
    private String getListeningText(AudioItem item) {
        String trackTitle = "";

        if (item != null && (item.title != null && item.title.length() > 0)) {
            trackTitle = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean validArtist = artist != null && (artist.length() > 0);
            boolean validAlbum = album != null && (album.length() > 0);
            boolean validYear = year != null && (year.length() > 0);

            if (validArtist || validAlbum || validYear) {
                trackTitle += " (";

                if (validArtist) {
                    trackTitle += artist;

                    if (validAlbum) {
                        trackTitle += ", " + album;
                    }
                    if (validYear) {
                        trackTitle += ", " + year;
                    }
                } else if (validAlbum) {
                    trackTitle += album;

                    if (validYear) {
                        trackTitle += ", " + year;
                    }
                } else if (validYear) {
                    trackTitle += year;
                }

                trackTitle += ")";
            }

            if (item.hasShareableUri()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }

                trackTitle += item.uri;
            }
        } else if (item != null && (item.uri != null && item.uri.length() > 0)) {
            trackTitle = item.uri;
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Second step of the ringtone chain, after WRITE_SETTINGS. It records the pending action, then
     * acts at once when storage writing is granted. Otherwise it asks for the permission, either
     * after a rationale dialog whose OK asks again, or directly. The grant arrives in
     * onRequestPermissionsResult under the same request code, 1 to 3.
     */
    private void saveToStorageWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Try again
                                        ActivityCompat.requestPermissions(Audio166135.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining abandons the action, so nothing waits on a
                                        // later result.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; any other code does nothing but
            // still clears the pending values.
            switch (requestCode) {
            case SET_RINGTONE: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                setAsRingtone(trackIndex,  RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SET_ALARM_SOUND: {
                setAsRingtone(trackIndex,  RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is younger than maxAge milliseconds. The answer arrives as PLAYLIST_LOADED, which installs
     * the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.action.LOAD",
                null, this, Audio166135_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166135_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task and the pending item at once, so onSaveInstanceState stops saving the item,
     * then builds the dialog text on the main thread. Artist, album and year are always blank
     * here, so onPrepareDialog hides those sections.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String lineEnd = System.getProperty("line.separator");

                    // StreamInfo.empty() is compared by reference and means no stream data, so the
                    // listener section is then left empty and hidden. Example: item title "Radio"
                    // with song "Tune" gives "Radio", two line separators, then "Tune".
                    if (result != null && result != StreamInfo.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is reported as offline and any other value as online.
                        // Current and unique listeners, peak, maximum and bitrate follow, one per
                        // line.
                        trackInfoShoutcast = new StringBuilder()
                                .append((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                .append(lineEnd)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; the saved offset is only for recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets shuffle on the local playlist and on the service's playlist, reshuffling each when
     * shuffle is turned on. The service list is not shuffled again when hasSameOrder says it
     * already matches ours. The mode is persisted synchronously with commit, and the toast shows
     * only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the shuffle mode for next time.
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL, and any unexpected mode, restore the shuffle drawable with the inactive colour.
     * SHUFFLE only recolours, keeping the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The button is looked up on each call; a layout without it makes this a no-op.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleButton.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The playlist and service fallbacks apply
     * only when getSharedPreferences returns null. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(
                    pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as loadRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Repeat mode lives in three places: the service, the local playlist and preferences. This
     * writes all three, so the toggle in onClick and the menu checks in onPrepareOptionsMenu,
     * which read preferences, agree with playback.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

        // Save the repeat mode for next time.
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable in the inactive colour. ONE_TRACK swaps
     * in the repeat-one drawable and ALL_TRACKS the plain one, both in the normal colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (mode) {
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; cancelling with back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }

    /**
     * Shows pause only when the service is playing and holds this activity's playlist; every other
     * case shows play. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseVisibility(boolean playerStateIsPlaying) {
        boolean playing = playerStateIsPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * False for null and for the uri that last failed, so a failed live stream is not fetched
     * again for the life of this activity or its restored state.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone chain on API 23 and later. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult then rechecks and
     * continues with the pending values. Decline or cancel clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Try again
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The new list is handed over unless the service already plays a list that is neither
        // equal to ours nor the same playlist as the new one. When it is handed over, the
        // service's current track is carried into the new list. Example: the service plays b.mp3,
        // but its list's index does not point at it; b.mp3 is found at position 5 of the new list
        // by item or by uri, so 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service list equals ours, the index transfer is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service list's own index is trusted only if its item is the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by uri.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's index untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Completes the storage-permission step for request codes 1 to 3, acting only if the first
     * result is a grant; an empty array means the request was cancelled. The track comes from
     * pendingTrackIndex, which may have been restored from the bundle. Pending values are cleared
     * in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case SET_NOTIFICATION_SOUND: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsRingtone(pendingTrackIndex,  RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case SET_ALARM_SOUND: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses. If writing is now allowed and both
        // pending values are set, the chain resumes at the storage step; otherwise the pending
        // request is dropped. Super runs for every code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveToStorageWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Respond to ImageButton clicks in the view
    @Override
    public void onClick(View v) {
        // Play hands this activity's playlist to the service, replacing whatever it held, and
        // plays the playlist's current index, or 0 without a playlist. Pause and stop are plain
        // service actions.
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service. Otherwise
                // only the local current index moves and the list is redrawn, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio166135.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes using the stored value, not the playlist's
                // field.
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = loadRepeatMode();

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id carries the row position, and -1 marks an item not built by
        // onCreateTrackContextMenu, which goes to super. A handled group reports true even if
        // nothing ran because a switch was off or the playlist was missing. Unknown groups return
        // super's answer.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            AudioItem audioItem;

            switch(item.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case TRACK_INFO: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioItem.source.isLive();

                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Each ringtone-type entry first needs WRITE_SETTINGS, then storage permission, and
            // ends in setAsRingtone; the request code passed along selects the ringtone type.
            case SET_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }
            case SET_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }
            case SHARE_TRACK: {
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String trackTitle = getListeningText(audioItem);

                            // Falls back to a listening line with the app name if the text came
                            // out empty.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(Audio166135.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio166135.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Play and resume both restart through playTrackAtIndex, which hands the playlist to
            // the service.
            case PLAY_TRACK: {
                playTrackAtIndex(trackIndex);

                break;
            }
            case RESUME_TRACK: {
                playTrackAtIndex(trackIndex);

                break;
            }
            case DOWNLOAD_TRACK: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Only downloadable, non-live items are fetched. A bound cache service is
                        // called directly; otherwise the cache service is started with a DOWNLOAD
                        // intent. This case and PLAY_DOWNLOADED_TRACK differ only in whether
                        // playback follows the download.
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case PLAY_DOWNLOADED_TRACK: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_TRACK: {
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case PAUSE_TRACK: {
                // Pause and stop act only when the row is the current track of the list the
                // service holds, so a menu on another row does not affect playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)
                       ) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                break;
            }
            case STOP_TRACK: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)
                       ) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                break;
            }
            case REWIND_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    // On the current track the service seeks to 0 and the cached progress is
                    // reset. On another track only the cached progress is reset, which needs the
                    // cache service. The list is redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)
                       ) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);

                            audioCacheService.setItemProgress(uri, 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);

                            audioCacheService.setItemProgress(uri, 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DELETE_TRACK: {
                // Deletion goes to the cache service directly when it is bound, otherwise through
                // a DELETE intent carrying the uri.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls, restores saved state, then obtains the playlist, either from resources
     * at once or from the playlist manager asynchronously. Colours are applied last, so every
     * control already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio166135_activity_title);
        // The controls must be inflated before the button lookups below. NO_ID keeps the id the
        // layout gives its root instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // UI elements
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain this view, since it is used without a null check here and in
        // several handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the permission chain, an interrupted info fetch, the info dialog text, the
        // title line and the refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        resumePlaybackOnLoad = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file if it is under one day old (86,400,000 ms), or with a zero maximum age when the
        // info dialog was showing or fetching. A fixed playlist is built from the resource arrays
        // and shown at once.
        if (!Audio166135_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio166135_track_types,
                    R.array.Audio166135_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 24 * 60 * 60 * 1000;

                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio166135/playlist_638747_627090_166135";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio166135_track_files,
                    R.array.Audio166135_track_titles,
                    R.array.Audio166135_track_descriptions,
                    R.array.Audio166135_track_types);
                resourceExpander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                // The built list is shown at once; the service receives it when binding finds the
                // service without a playlist.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for instance across a rotation, so this instance waits
            // for its broadcast. Expandability is only recomputed on a fresh start, since a
            // restored bundle already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio166135_track_types,
                        R.array.Audio166135_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress gets its spinner back, or a pending spinner request if the
            // menu is not built yet.
            if (Audio166135_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Let the hardware volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad banner
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the icon colour from the toolbar theme; onToolbarSwatchReady later reapplies
        // the colours with the measured foreground.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once. The info dialog keeps its view in trackInfoView and clears
     * showingTrackInfo on OK or cancel. Cancelling the progress dialog stops the running fetch and
     * removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);

            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);

            dialogBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            dialog = dialogBuilder.create();
            break;
        }

        case DIALOG_GETTING_TRACK_INFO: {
            dialog = new ProgressDialog(this);

            ProgressDialog progress = (ProgressDialog)dialog;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its icon when showShareAction is set, and
        // removed otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the fetch and the blinker so no callback touches this instance after destruction,
        // and drops the service reference.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
    }

    /**
     * Share prefers the service's current track and treats the no-track text as empty. It then
     * falls back to the playlist's current item, and finally to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String trackTitle = "";

                // Uses the service's now-playing text when it has a track, treating empty or
                // no-track text as nothing; a shareable uri is then appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();

                    if (trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    } else {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    // Without a service track, the playlist's current item feeds getListeningText;
                    // if no text results, the app-name line is used below.
                    AudioItem currentItem = playlist.getCurrentItem();

                    trackTitle = getListeningText(currentItem);
                } else {
                    trackTitle = "";
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }

            // Saves the scroll position and state first, then asks the manager to rebuild the
            // playlist.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }

            // Shuffle items leave handled false, so super is also given the item after the mode
            // changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items need a playlist; without one nothing changes and super decides.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Super runs only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, playback state and current index on every pause, so a return
     * restores the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    /**
     * Runs on every showDialog, including when a recreated activity reshows its managed dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Each section follows one pattern: non-empty text shows heading, divider and text,
            // while empty or null text hides all three. Only the title always shows, with a
            // placeholder when it is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so it runs after this layout pass, when the description has a
                            // size to scroll within.
                            scrollView.post(new Runnable() {
                                             public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }

        case DIALOG_GETTING_TRACK_INFO: {
            // Starts the fetch for the pending item. Live streams use MetadataTask unless their
            // uri failed before; other items use AssetInfoTask for packaged assets and
            // RemoteInfoTask otherwise. Whatever the outcome, the dialog gets the item's title and
            // description; only live results add stream data.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataTask.LoadListener listener = new MetadataTask.LoadListener() {
                            @Override
                            public void onLoaded(StreamInfo trackResult) {
                                showTrackInfoDialog(item, trackResult);
                            }

                            // Only -1 and -3 mark the uri as bad; the task then reports an
                            // empty result through onLoaded.
                            @Override
                            public void onError(String url, int code) {
                                // Any other error code leaves lastBadHtml unchanged, so that
                                // stream is fetched again next time.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);

                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfoDialog(item, StreamInfo.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            // Assets sit under the playlist's folder when it has one. Example:
                            // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);

                            task.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened still ends in a dialog, with empty
                            // stream data, posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfoDialog(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // There is nothing to fetch, so the progress dialog is removed on the next
                // main-thread turn.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes, so the menu reflects preferences
        // rather than the playlist's fields; an unknown repeat mode checks OFF.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem item;
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem item;
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                case OFF: {
                    item = subMenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                case ONE_TRACK: {
                    item = subMenu.findItem(R.id.repeat_mode_single);
                    break;
                }
                case ALL_TRACKS: {
                    item = subMenu.findItem(R.id.repeat_mode_all);
                    break;
                }
                default: {
                    item = subMenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For manager-owned playlists, returning from the background re-runs expansion if the last
        // status was EXPANDED, or reloads a saved list under a day old if it was SAVED; other
        // statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio166135_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Use the saved playlist for up to one day.
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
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
        // Marks that this instance is going away for a configuration change; the flag resets in
        // onPause.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An in-flight fetch is saved by its item, so the new instance restarts it in
        // onPrepareDialog when the progress dialog is reshown.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog shows; otherwise no offset is saved and
        // the restore uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        // refreshPending is saved under this key and read back into refreshPending in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds on each start unless a bind is already pending. BIND_AUTO_CREATE creates the
        // service if needed, and the START action and player type 0 travel in the binding intent.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START",
                        null, this, AudioService.class);

                intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered once per start and unregistered in onStop. From API 33 the
        // RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(setRingtoneReceiver, filter);
                }
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }

        // Refreshes the controls; if the service is not bound yet, the seek bar is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-owned playlist is saved on each stop unless a save is already running.
        if (playlistExpandable && !Audio166135_PlaylistManager.isSaving(this)) {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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

        // Dropping the cached title view makes updateSeekBar reload the title text after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Sets the normal and inactive icon colours and applies them to the player controls. -1 means
     * "derive the normal colour from the toolbar theme", and opaque white (0xFFFFFFFF) is also -1
     * as an int, so it takes that path too. The inactive colour starts equal to the normal colour
     * and changes only when the toolbar theme resolves to a non-zero resource.
     */
    private void applyThemeColors(final int iconNormalColor) {
        if (iconNormalColor == -1) {
            int themeResources = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResources != 0) {
                iconColorNormal = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResources));
            }
        } else {
            iconColorNormal = iconNormalColor;
        }

        // The inactive colour is derived from the normal one through the toolbar theme, so it is
        // recomputed whenever the normal colour changes.
        iconColorInactive = iconColorNormal;

        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResource != 0) {
            iconColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResource), iconColorNormal);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(iconColorNormal);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(iconColorNormal);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColorNormal, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // recolour them for the active modes.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(iconColorNormal);
        }
    }

    // Called when the toolbar's background and foreground colours are known.
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // A background of -1 leaves the controls' background alone. The foreground goes to
        // applyThemeColors, where -1 again means derive it from the theme.
        if (bg != -1) {
            toolbarColor = bg;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fg);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks the view up once and caches it; calls made before the controls exist are dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into the saved
     * bundle.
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

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if(toast == null){
                toast = Toast.makeText(Audio166135.this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null){
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist by isSamePlaylist, whether or not
     * it is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Names the three RingtoneManager types and throws for any other; the callers only pass those
     * three.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            name = getString(R.string.ringtone);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            name = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            name = getString(R.string.alarm_sound);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }

        return name;
    }

    /**
     * Last step of the ringtone chain. It needs mounted external storage and a valid row; live
     * streams cannot be used, and the ringtone type needs telephony. SetRingtoneService gets the
     * item, the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio166135.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Only warn if setting ringtone.
                        Toast.makeText(Audio166135.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio166135.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio166135.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio166135.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences, along with the playback state and the current index.
     * refreshPlaylistView scrolls back to that row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex;

            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 there is no runtime check for writing system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True when the telephony service is unavailable or reports any phone type other than NONE, so
     * only a device known to lack a phone radio returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Seeds the manager's static cache with an expander-built playlist carrying the current modes,
     * then starts EXPAND with the resource ids and the file name. SAVE_AFTER_EXPANDING asks the
     * manager to store the result, and PLAYLIST_EXPANDED or ERROR ends the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio166135_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio166135/playlist_638747_627090_166135";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio166135_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166135_track_files);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166135_track_titles);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166135_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166135_track_types);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166135_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Without a menu item yet, this only records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Finds the seek bar again on each call. It is enabled only when the service holds this
     * playlist. With a track, it takes the service's duration as its maximum and the current
     * position, showing -1 for position or duration as 0:00. The title is loaded only when the
     * title view is not cached, and progressRunnable starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags move the time label at once but seek only while the service still
                // holds this playlist; programmatic changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Notification that the progress level has changed. Clients can use the fromUser parameter
                    // to distinguish user-initiated changes from those that occurred programmatically.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist from its static cache, so the cache is set before the SAVE
     * request starts; PLAYLIST_SAVED needs no action here.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.action.SAVE",
                null, this, Audio166135_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166135_playlist.json");
        Audio166135_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the current index, then plays only if the adapter yields an item for that row and the
     * service reference exists. The service receives this playlist without autostart, then a play
     * intent with the index. Clearing trackTitleView makes the next updateSeekBar reload the
     * title, and an unbound service is bound with the same intent.
     */
    private void playTrackAtIndex(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio166135.this, audioService.getClass());

                intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The list
     * scrolls back to the row saved by savePlaylistState. A pending resume starts the first track
     * only if the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, Audio166135.this,
                        playlist, R.layout.audio_list_row_audio166135);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (resumePlaybackOnLoad && playlist != null
                    && audioService != null) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrackAtIndex(0);
                }

                resumePlaybackOnLoad = false;
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them while the service is
     * unbound or holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);

                // The state name must match a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing resets the time to 0:00 and shows the elapsed time steadily. The
                    // title is taken from the service because no now-playing text may have arrived
                    // yet.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);

                        if (statusBlinker != null && currentTimeView != null) {
                            statusBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);

                        if (statusBlinker != null && currentTimeView != null) {
                            statusBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        // Only the blink starts; the seek bar keeps its last position.
                        updatePlayPauseVisibility(false);

                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    }

                    // Stopped resets progress and shows the time steadily at 0:00. A real track
                    // title is cleared, but the no-track text is left in place.
                    case Stopped: {
                        // The seek bar may have been released in onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        if (statusBlinker != null && currentTimeView != null) {
                            statusBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and the label only when the bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track text. A real title that arrives while the
                // service is stopped and another real title is showing is blanked, as the Stopped
                // state does.
                String newStatusText = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");

                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newStatusText = "";
                }

                setTrackTitle(newStatusText);
            } else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs the playlists announced by the playlist manager and drives the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this activity's list is computed against the old
                // list, before it is replaced; a service with no playlist counts as following.
                boolean playingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio166135_PlaylistManager.getCachedPlaylist();

                // Stored modes override whatever the loaded file held. The list is then synced to
                // the service, shown, given refreshed icons and saved back to disk.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Store in storage cache for later.
                    savePlaylistToDisk();

                    // A service that followed the old list is given the new instance even if
                    // syncServicePlaylist declined to hand it over.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A pause on this list restarts the blink once the controls have been
                    // refreshed.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from scratch.
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio166135_PlaylistManager.getCachedPlaylist();

                // Same installation as for PLAYLIST_LOADED minus the save, since the expansion
                // request already asked the manager to save; the spinner stops whatever the
                // result.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");

                // Only an expansion error has a visible effect: the spinner stops.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshProgress();

                        break;
                    }

                    default: {
                        break;
                    }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist and with playback in the background, and reports
     * whether any record changed; onPostExecute then redraws the list unless the task was
     * cancelled. The activity field must be set before execute, since doInBackground reads the
     * playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio166135 activity;

        @SuppressWarnings("unchecked")
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Stale-file checking and automatic download follow cache settings read once per
                // run.
                boolean deleteFileEnabled = CacheSettings.isRemoveStale();
                boolean downloadQueued = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        // Checked on every row, so onStop's cancel ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A record marked downloaded is reset to not downloaded unless its
                                // file was confirmed to exist. The file is checked only when
                                // CacheSettings.isRemoveStale() is true and the uri is non-empty.
                                if (cacheItem.downloaded) {
                                    // Example: with stale checking off, every downloaded record is
                                    // reset to not downloaded, because its file is never
                                    // confirmed.
                                    boolean cacheFileExists = false;

                                    if (deleteFileEnabled) {
                                        if (uri != null && uri.length() > 0) {
                                            if (activity.audioCacheService != null) {
                                                File cacheFile = new File(activity.audioCacheService.getItemPath(uri));

                                                cacheFileExists = cacheFile.exists();
                                            }
                                        }
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Queued records start downloading only with auto-download on, and
                                // only for downloadable, non-live items.
                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Items that are no longer the one playing are marked as stopped.
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track then gets its live status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Example:
                            // with track 2 streaming and track 0 still marked STREAMING from
                            // before, the pass leaves them STREAMING and STOPPED.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs; play states are left
                    // as they are.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;

                                    if (deleteFileEnabled) {
                                        if (uri != null && uri.length() > 0) {
                                            if (activity.audioCacheService != null) {
                                                File cacheFile = new File(activity.audioCacheService.getItemPath(uri));

                                                cacheFileExists = cacheFile.exists();
                                            }
                                        }
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task leaves the list alone.
            if (isCancelled()) {
                return;
            }

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
