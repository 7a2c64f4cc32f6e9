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

public class Audio166127 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * -1 means the theme id has not been resolved yet; onCreate fills it from AppTheme, and the
     * share paths use it to get the app name for the fallback text.
     */
    int themeId = -1;
    private AudioService audioService;
    /**
     * True when the track resource arrays need the playlist manager to expand them; it decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it, and is kept
     * across restarts under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
     * expandable lists and saved under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null when the menu has not been built or refresh was removed;
     * showProgressIndicator and hideProgressIndicator swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * show it once the item is there; it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag, so the start happens at most once per request.
     */
    private boolean refreshPending;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    /**
     * The last text given to setTrackTitle; it survives restarts under "StatusText" and is
     * compared with the no_track string to decide whether the title can be blanked.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Colour for the active controls and labels; applyThemeColors replaces this starting value
     * from the toolbar theme or swatch.
     */
    private int accentColor = -536870913;
    /**
     * Colour for shuffle and repeat when they are off; applyThemeColors derives it from the accent
     * through ThemeUtils.getInactiveColor.
     */
    private int iconColor = -536870913;
    private CacheSyncTask cacheTask;
    private Audio166127.SetRingtoneReceiver ringtoneReceiver;
    private Audio166127.AudioServiceReceiver serviceReceiver;
    private Audio166127.PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the binding started in onStart or playTrack; on connect it stores the service,
     * refreshes the controls and makes sure the service and this screen share one playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Unwraps the service instance held by the binder; this assumes the service returns a
            // ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Must run after audioService is set, because updateSeekBar returns early and disables
            // the bar while the service is null.
            updateSeekBar();
            // Restarts the blinking time label when the screen comes back to a paused track.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkAnimator != null) {
                blinkAnimator.start();
            }
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    // When the service already plays this same playlist, the service's instance is
                    // adopted, so its current index and state drive the list and the adapter is
                    // pointed at it.
                    if(playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // startIndex is reset and auto start turned off, the same two steps this
                        // class takes each time it hands a list to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no list or an empty one is given this screen's list without
                    // being told to play.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending refresh starts the first track now that a service exists to play it.
                if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Both indicators are redrawn from the saved preferences, since the service may have
            // been connected after onCreate drew them.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding for the cache service; once connected it keeps the instance, which the context menu
     * and CacheSyncTask call directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Asks the cache service to load its state from this screen's own cache file.
            cacheService.requestLoad("Audio166127_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops any pending loader along with the binding.
            pendingTask = null;
        }
    };
    private AudioCacheService cacheService;
    private CacheLoader pendingTask;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and hidden, which makes it blink
     * while a track is paused; the first tick hides it, since blinkVisible starts false.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not exist yet, in which case the tick does nothing and the phase does
            // not change.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True while the track info dialog is up; the dialog's OK button and cancel clear it, and it
     * is saved so a restart reopens the dialog.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Filled in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tone request code (1 ringtone, 2 notification, 3 alarm) kept while the user answers a
     * permission prompt or visits the system write-settings screen; -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index of the track waiting to become a tone; it pairs with pendingPermissionCode
     * and both go back to -1 together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Each of these flags gates one context menu entry and its handler; all start true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created with the activity, so posts run on the main thread; the track info callbacks use it
     * to touch dialogs from background tasks.
     */
    private final Handler handler = new Handler();
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2); onSaveInstanceState reads
     * its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, restored after the dialog's next layout pass in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text shown by the track info dialog; an empty or null value hides that
     * section, and all of them are saved across restarts.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; set before dialog 3 is shown and saved as
     * "GettingTrackInfo" so an interrupted fetch is noticed in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL whose stream metadata fetch failed with code -1 or -3; hasNewHtml rejects it, so that
     * station's info dialog opens without a new fetch. It is volatile so a write made on one
     * thread is seen on another.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while the service reports playing; once playback stops the chain ends, and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track from its tags. For title "Song", artist "Band", no album
     * and year "1999" the detail is "Song (Band, 1999)", followed by " " and the URI when the item
     * has a shareable one. With no title the URI alone is used, and a null item gives an empty
     * detail; the result is always passed through the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // present, and commas go only between parts that exist.
                if(haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String address = item.uri;
                if(address != null && address.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws, so
     * callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch(type) {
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

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so the
     * check is skipped and true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True only when the service is bound and holds a list that isSamePlaylist matches with this
     * screen's list; the seek bar, the play and pause state, the previous and next buttons and
     * AudioServiceReceiver all depend on it.
     */
    private boolean isAudioServiceReadyToPlayPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE cannot use a ringtone, so the ringtone entry and
     * action are refused there; a missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists its action view becomes an indeterminate spinner; otherwise the
     * request is remembered in progressActive and replayed by onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any remembered request, so a later menu rebuild
     * will not show the spinner.
     */
    private void hideProgressIndicator() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * The bar is looked up on every call because onStop drops the reference. With a ready service
     * it is enabled and given the track's duration, position and time labels, the one-second
     * updater starts while playing, and a drag listener is installed; otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isAudioServiceReadyToPlayPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null before the first title or after playTrack and onStop reset
                    // it, so this is where the title is refreshed from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    // A duration of -1 means none is known, shown as 0:00.
                    if(dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the polling chain; progressUpdater keeps reposting itself while
                    // playback continues.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek; the service is asked to seek only while it
                // holds this list, but the time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isAudioServiceReadyToPlayPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is known non-null here, since isAudioServiceReadyToPlayPlaylist
                // passed above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * On first use creates the adapter around the current list, later only swaps the list in. It
     * then scrolls to the row saved as "listIndex" by savePlaylistState and settles any pending
     * refresh.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio166127));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list, so a track already playing is never interrupted; the flag is cleared
            // either way.
            if(refreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Clears the fetch fields at once, then on the main thread removes the progress dialog, builds
     * the dialog text from the track and the stream metadata, and shows dialog 2.
     */
    private void showTrackInfo(
            final AudioItem item,
            final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference and stands for "no metadata",
                    // which gives a dialog with only the title and description.
                    if(info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            // For a station titled "Radio One" playing "Song" the title becomes
                            // "Radio One", two line breaks, then "Song".
                            trackInfoTitle = item.title +
                                eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and the bitrate
                        // follow, one per line.
                        trackInfoShoutcast = (info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                            eol +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) +
                            eol +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            eol +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            eol +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no tags, so these sections are blanked and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each when the mode
     * is SHUFFLE, then redraws the indicator, saves the mode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
        if(audioList != null) {
            audioList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder says it differs from the
                // local list, so a list both sides share is not shuffled a second time after
                // playlist.shuffle() above.
                boolean sameList = playlist != null ?
                        audioList.hasSameOrder(playlist) : false;
                if (!sameList) {
                    audioList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Modes live in the shared "...AudioActivity" preferences file, which getShuffleMode reads
        // back; commit writes synchronously before the toast.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev627090.app638747.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Toolbar taps pass a message; the options menu passes null and stays silent.
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * False for a null URL and for the URL recorded in lastBadHtml, so a station that already
     * failed is not fetched again.
     */
    private boolean hasNewHtml(String url) {
        return url != null &&
                !url.equals(lastBadHtml);
    }

    /**
     * The one listener serves both buttons and tells them apart by its which argument;
     * cancelListener covers back presses and outside taps.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request, then makes sure the storage permission is granted before setting a
     * tone. If it is missing, the user sees an explanation first when the system asks for one, or
     * the request goes straight out; the answer comes back in onRequestPermissionsResult with the
     * tone code as request code.
     */
    private void ensureStoragePermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRequest = ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRequest) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, because
                                        // this runs later when the user taps OK.
                                        ActivityCompat.requestPermissions(
                                                Audio166127.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    default:
                                    // Any answer other than OK, including negative, clears the
                                    // pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The tone code doubles as the request code so onRequestPermissionsResult knows
                // which tone type to set.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // We already have permission - assign the ringtone
            switch(permissionCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // After a direct call nothing is waiting, so the pending pair is cleared.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package with request code 50; onActivityResult checks the permission again and carries on
     * into ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing another.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A hint of -1 means no colour was given and the accent is taken from the toolbar theme's
     * foreground; any other value is used as the accent directly. The play, pause, previous and
     * next images and the text labels get the accent, while shuffle and repeat get the derived
     * inactive colour.
     */
    private void applyThemeColors(int accentHint) {
        if(accentHint == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            accentColor = accentHint;
        }
        // Without a toolbar theme the inactive colour stays equal to the accent.
        iconColor = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons; a service playing some other list counts as
     * not playing, so play stays visible for this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying &&
                            isAudioServiceReadyToPlayPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A file counts only when the cache service is bound, the URL is non-empty and the path the
     * service gives for it exists on disk.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Hands a new or reloaded list to the service while keeping the track the service is on. When
     * the service's list differs from the current local list and is not the same playlist as the
     * new one, nothing is changed. Otherwise the current index is carried over, the playback state
     * copied, and the new list given to the service.
     */
    private void syncPlaylists(Playlist newList) {
        if(audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.reset();
                if(!serviceList.isEqualTo(playlist)) {
                    if(!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Carry the service's current track over to the new list
                    int index = serviceList.getCurrentIndex();
                    // The service's stored index is trusted only when its item matches what the
                    // service is playing; otherwise the playing item is searched for in the new
                    // list, first as an item and then by URI.
                    if(index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            index = newList.indexOf(current);
                            if(index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // alone.
                    if(newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, which then simply gets the new one.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index is invalid, the track
     * is a live stream, or a ringtone is asked for on a device without telephony. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the tone type, and its
     * result comes back as a broadcast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                            .show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                                    .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                            .show();
            }
        }
    }

    /**
     * Also records the text in statusText so it survives restarts; the view is looked up lazily
     * because onStop and playTrack drop it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a background expansion: an empty playlist builder with this screen's key, modes and
     * owner is handed to the playlist manager as its current list, and the EXPAND intent names the
     * resource arrays to fill it from. The manager saves the result and broadcasts
     * PLAYLIST_EXPANDED or ERROR; the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio166127_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio166127/playlist_638747_627090_166127";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio166127_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio166127_track_files);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio166127_track_titles);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio166127_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio166127_track_types);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                "Audio166127_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Reads the saved mode, with SEQUENTIAL as default. Enum.valueOf throws on an unknown stored
     * name rather than returning null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev627090.app638747.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            result =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Runs only when the preferences object was null, falling back to the local list, then the
        // service, then SEQUENTIAL.
        if(result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup as getShuffleMode for the "REPEAT_MODE" key, with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev627090.app638747.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            result =
                    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if(result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, saves the mode
     * and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev627090.app638747.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL, and any value reaching default, shows the shuffle icon in the inactive colour;
     * SHUFFLE keeps the current drawable and switches to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {

            switch(mode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(mode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The manager reads the list from its static current playlist, so it is set before the SAVE
     * intent starts; the result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.action.SAVE",
            null,
            this,
            Audio166127_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
            "Audio166127_playlist.json");
        Audio166127_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON list no older than the given age; it answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.action.LOAD",
                null,
                this,
                Audio166127_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166127_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Saves the first fully visible row for refreshList, using row 0 when none is fully visible,
     * plus the list's playback state and current index.
     */
    private void savePlaylistState() {
        // Track scroll position
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Marks the row current, hands the whole list to the service and starts its play action with
     * TRACK_INDEX. When not bound yet the same intent is used to bind, so the connection callback
     * refreshes the controls; otherwise updateSeekBar does. Nothing is sent when the adapter has
     * no item at that position or no service is connected.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view makes the next updateSeekBar fetch the new track's title
            // from the service.
            titleView = null;
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Shared static checker; the parent is looked up under "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then gets a playlist: directly from
     * resources, through the playlist manager, or by waiting for the manager's broadcast when it
     * is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio166127_activity_title);

        // The control bar is inflated from a stub; if inflation gives nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep the id from its own root instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as click listener; onClick tells them apart by view id.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout is expected to contain the recycler; setHasFixedSize tells it row changes
        // never alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        // Set when track info was showing or being fetched before a restart
        boolean trackInfoPending;
        // Restores the track info dialog text, pending permission request, spinner flag, refresh
        // flag and title text saved in onSaveInstanceState.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was cut short, which counts as info pending even
            // if the dialog was not yet showing.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        refreshPending = false;
        // While the manager is not already loading or expanding: an expandable list is loaded from
        // the saved file, a plain one is built from the four resource arrays and shown at once.
        if(!Audio166127_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio166127_track_types,
                            R.array.Audio166127_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead when the info
                // dialog was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio166127/playlist_638747_627090_166127";
                Playlist.PlaylistExpander filled = expander
                        .withResources(this,
                                R.array.Audio166127_track_files,
                                R.array.Audio166127_track_titles,
                                R.array.Audio166127_track_descriptions,
                                R.array.Audio166127_track_types);
                filled.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list; the flags are worked
            // out only on a fresh start because a restart restored them above.
            if(savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio166127_track_types, R.array.Audio166127_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or queues it until the menu exists.
            if(Audio166127_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // No swatch colour yet, so the theme colours are used until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    /**
     * Saves what onCreate restores; the key names must match there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Track what we're loading, if anything
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PendingPermissionCode", pendingPermissionCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value is saved unchanged.
        if(showingTrackInfo && trackInfoView != null) {
            View sview = trackInfoView.findViewById(R.id.scrollview);
            if(sview != null) {
                trackInfoScrollY = sview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any info fetch and stops the blink timer so no callback touches this destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if(blinkAnimator != null) {
            blinkAnimator.stop();
        }
    }

    /**
     * Binds the service once, with bindRequested guarding against a second bind while the first is
     * pending, registers the three receivers once each, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                new Intent(
                    "com.mivorio.dev627090.app638747.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The start intent carries player type 0, the same value the play button sends.
            intent.putExtra(
                    "com.mivorio.dev627090.app638747.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection fills audioService
            // when it connects.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(serviceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new Audio166127.AudioServiceReceiver();
            if(serviceReceiver != null) {
                // From Android 13 (TIRAMISU) a runtime receiver must state whether it is exported;
                // these only take broadcasts from inside the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(serviceReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(serviceReceiver, filter);
                }
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio166127.SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(ringtoneReceiver, filter);
                }
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio166127.PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistReceiver, filter);
                }
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping state across recreation; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists refresh here: an expanded list is expanded again, a saved one is
     * reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio166127_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll row and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Saves the list unless the manager is already saving or expanding, cancels the cache task,
     * and undoes what onStart did; the flags and receivers are reset so the next onStart binds and
     * registers again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio166127_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped views are looked up again by updateSeekBar and the setters when needed.
        titleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions such as RecyclerView's -1 for no position are ignored.
        if(position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The group id of each entry encodes the action and the item id the row position;
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6, // track info
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, // ringtone
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, // notification sound
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, // alarm sound
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, // share
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action; an id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int position = menuItem.getItemId();
        if(position != -1) {
            switch(menuItem.getGroupId()) {
                // Storing the item and showing dialog 3 starts the fetch, since onPrepareDialog(3)
                // launches the task.
                case 6: // track info
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            item.source.isLive();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // ringtone
                    if(ringtoneEnabled) {
                        // A missing write-settings permission is requested first; once granted,
                        // the storage check and then the tone setting follow.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Builds a plain-text share intent from the row's tags; a missing list or item
                // shows an error toast and nothing is sent.
                case 4: // share
                    if(shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildListeningText(item);
                                if(text.length() == 0) {
                                    text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                        .show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download and then play: calls the bound cache service directly, otherwise sends
                // a DOWNLOAD intent with AUTOPLAY true; live streams and non-downloadable items
                // are skipped.
                case 11: // download and play
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null &&
                           item.isDownloadable() &&
                           !item.source.isLive()) {
                            if(cacheService != null) {
                                cacheService.downloadItem(item.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Same as group 11 but with autoplay off.
                case 12: // download only
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null &&
                           item.isDownloadable() &&
                           !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(playlist != null &&
                            cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service holds, so a menu on another row cannot stop the playing track.
                case 16: // pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                // For the playing row the service seeks to 0 and the cached progress is cleared;
                // for any other row only the cached progress is cleared. The list is redrawn when
                // either happened.
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or a DELETE intent.
                case 19: // delete
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev627090.app638747.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI",
                                        item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Returns at once, so result is not used for unknown groups.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Dispatches on view id to play, pause, stop, previous, next, shuffle toggle or repeat cycle.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                // Play hands the whole list to the service and starts at the list's current index,
                // or 0 when there is no list.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0);
                    playIntent.putExtra(
                            "com.mivorio.dev627090.app638747.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // With the service on this list the service moves; otherwise only the list's
                // current pointer moves and the list is redrawn to show it.
                if(isAudioServiceReadyToPlayPlaylist()) {
                    startService(new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                                .show();
                }
            } else if(id == R.id.next) {
                if(isAudioServiceReadyToPlayPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if(playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                                    .show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A background of -1 means no colour, so the control bar keeps its colour; the title text
     * colour always becomes the new accent.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int titleTextColor) {
        if(toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed when sharing is off.
        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh makes sense, and a spinner requested
        // earlier is shown now that the item exists.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus that match the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOptions =
                menu.findItem(R.id.shuffle_mode);
        if(shuffleOptions != null) {
            int shuffleOptionId = R.id.shuffle_mode_on;
            SubMenu shuffleMenu = shuffleOptions.getSubMenu();
            if (shuffleMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleOption =
                        shuffleMenu.findItem(shuffleOptionId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatOptions =
                menu.findItem(R.id.repeat_mode);
        if(repeatOptions != null) {
            SubMenu repeatMenu = repeatOptions.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatOptionId = R.id.repeat_mode_off;
                switch(mode) {
                    case OFF:
                        repeatOptionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatOption = repeatMenu.findItem(repeatOptionId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; shuffle entries leave result false, so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.share:
                String listeningText = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, then
                // appends the current item's URI when it can be shared; otherwise it uses the
                // list's current track, and as a last resort the app name.
                if(audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if(playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if(listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are ignored until a list exists.
                if(playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                                .show();
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 shows the track info view, and its OK button and cancel clear showingTrackInfo;
     * dialog 3 is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: // Track metadata
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3: // Loading...
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so a late
                // result cannot open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is refilled from the stored strings each time it is shown; dialog 3 starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: // Track info
                // Each of the five sections shows its heading, divider and text only when its
                // string is non-empty, otherwise all three are hidden.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView txtTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txtTitle != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            txtTitle.setText(trackInfoTitle);
                        } else {
                            txtTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View txtArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View txtArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView txtArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (txtArtistHeading != null) {
                            txtArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (txtArtistLine != null) {
                            txtArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (txtArtist != null) {
                            txtArtist.setText(trackInfoArtist);
                            txtArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (txtArtistHeading != null) {
                            txtArtistHeading.setVisibility(View.GONE);
                        }
                        if (txtArtistLine != null) {
                            txtArtistLine.setVisibility(View.GONE);
                        }
                        if (txtArtist != null) {
                            txtArtist.setVisibility(View.GONE);
                        }
                    }

                    View txtAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View txtAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView txtAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (txtAlbumHeading != null) {
                            txtAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (txtAlbumLine != null) {
                            txtAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (txtAlbum != null) {
                            txtAlbum.setText(trackInfoAlbum);
                            txtAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (txtAlbumHeading != null) {
                            txtAlbumHeading.setVisibility(View.GONE);
                        }
                        if (txtAlbumLine != null) {
                            txtAlbumLine.setVisibility(View.GONE);
                        }
                        if (txtAlbum != null) {
                            txtAlbum.setVisibility(View.GONE);
                        }
                    }

                    View txtYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View txtYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView txtYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (txtYearHeading != null) {
                            txtYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (txtYearLine != null) {
                            txtYearLine.setVisibility(View.VISIBLE);
                        }
                        if (txtYear != null) {
                            txtYear.setText(trackInfoYear);
                            txtYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (txtYearHeading != null) {
                            txtYearHeading.setVisibility(View.GONE);
                        }
                        if (txtYearLine != null) {
                            txtYearLine.setVisibility(View.GONE);
                        }
                        if (txtYear != null) {
                            txtYear.setVisibility(View.GONE);
                        }
                    }

                    View txtShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View txtShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView txtShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (txtShoutcastHeading != null) {
                            txtShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (txtShoutcastLine != null) {
                            txtShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (txtShoutcast != null) {
                            txtShoutcast.setText(trackInfoShoutcast);
                            txtShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (txtShoutcastHeading != null) {
                            txtShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (txtShoutcastLine != null) {
                            txtShoutcastLine.setVisibility(View.GONE);
                        }
                        if (txtShoutcast != null) {
                            txtShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View txtDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View txtDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView txtDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (txtDescriptionHeading != null) {
                            txtDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (txtDescriptionLine != null) {
                            txtDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (txtDescription != null) {
                            txtDescription.setText(trackInfoDescription);
                            txtDescription.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be clamped to the old height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (txtDescriptionHeading != null) {
                            txtDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (txtDescriptionLine != null) {
                            txtDescriptionLine.setVisibility(View.GONE);
                        }
                        if (txtDescription != null) {
                            txtDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Captured as a final local so the callbacks keep this item even after pendingItem
                // changes.
                final AudioItem item = pendingItem;
                if(item != null) {
                    // Live streams fetch stream metadata, unless the URL already failed, in which
                    // case the dialog opens at once with title and description only.
                    if(item.source.isLive()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.LoadListener streamListener = new MetadataTask.LoadListener() {
                                @Override
                                public void onLoaded(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only -1 and -3 mark the url as bad, so it is not asked
                                    // again.
                                    if(code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataTask streamTask = new MetadataTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Files and assets read their tags instead; the callback clears the fetch
                        // state and shows the dialog on the main thread.
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // No tags read gives empty values.
                                final String title = info != null ? info.title : "";
                                final String album = info != null ? info.album : "";
                                final String artist = info != null ? info.artist : "";
                                final String year = info != null ? info.year : "";
                                infoTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    // The callback may arrive off the main thread, so dialog
                                    // changes are posted to the handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened by file descriptor from the playlist folder; opening
                        // can throw IOException, and then the dialog opens with basic info
                        // instead.
                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String assetUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For folder "audio" and URI "a.mp3" the path is "audio/a.mp3";
                                // with no folder the URI is used as is.
                                String assetPath = folder != null && !"".equals(folder) ?
                                        folder + "/" + assetUri : assetUri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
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
                            // Other items are read from their URI by a remote task.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, only the progress dialog is removed.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Request codes 1 to 3 are the tone codes used in ensureStoragePermission; on a grant the
     * stored track is set as that tone type. The pending pair is cleared after any answer.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch(requestCode) {
            case 1: // ringtone
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm tone
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the write-settings screen; when permission is now granted and a request is
        // waiting, the chain carries on with the storage check, otherwise the request is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingPermissionCode != -1 &&
                        pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Background pass that brings the cache service's record of each playlist item in line with
     * files on disk and with what the service plays. host must be set before execute; the result
     * is a Boolean telling whether anything changed, and onPostExecute redraws the list when it
     * did.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio166127 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(host.playlist != null &&
                host.cacheService != null) {
                boolean removeInaccessibleItems = CacheSettings.isRemoveStale();
                boolean downloadQueuedItems = CacheSettings.isAutoDownload();
                if(host.audioService != null) {
                    // The service's current item only counts when the service holds this list.
                    // Otherwise a placeholder item is used, and isCurrentItem is only acted on
                    // together with samePlaylist.
                    boolean samePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ?
                            host.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop also ends early once the task is cancelled.
                    for (int i = 0, count = host.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = host.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(serviceItem);
                            // Only items the cache service already knows about are checked against
                            // the cache settings.
                            if(host.cacheService.hasItem(itemUri)) {
                                CacheItem item = host.cacheService.getItem(itemUri);
                                if(item.downloaded &&
                                        !(removeInaccessibleItems && host.cachedFileExists(itemUri))) {
                                    host.cacheService.setItemDownloaded(itemUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // Still queued for caching?
                                if(downloadQueuedItems && itemState == CacheItem.CacheState.QUEUED) {
                                    // Queued items are downloaded only when downloadable and not a
                                    // live stream.
                                    if(playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        host.cacheService.downloadItem(playlistItem.uri, false, false);
                                    }
                                } else {
                                    // Was being played or streamed but this is different to current item
                                    if ((itemState == CacheItem.CacheState.PLAYING ||
                                            itemState == CacheItem.CacheState.STREAMING) &&
                                            (!samePlaylist || !isCurrentItem)) {
                                        // A PLAYING or STREAMING record on an item that is not the
                                        // service's current one is reset to STOPPED.
                                        host.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Now check actual playing
                            if(samePlaylist && isCurrentItem) {
                                // The service's state decides the record: STREAMING or PLAYING
                                // while playing, PAUSED while paused; a stopped service leaves it
                                // unchanged.
                                if(host.audioService.isPlaying()) {
                                    if(host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        host.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    for(int i = 0, count = host.playlist.size();
                        i < count && !isCancelled();
                        i++) {
                        AudioItem playlistItem = host.playlist.getItem(i);
                        if(playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            if (host.cacheService.hasItem(itemUri) &&
                                    host.cacheService.getItem(itemUri).downloaded &&
                                    !(removeInaccessibleItems && host.cachedFileExists(itemUri))) {
                                host.cacheService.setItemDownloaded(itemUri, false);
                                changed = true;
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
            Boolean cacheChanged = (Boolean)result;
            // Skips the redraw when cancelled or when nothing changed.
            if(!isCancelled() && cacheChanged && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list, so events from
            // another list never change these controls.
            if(isAudioServiceReadyToPlayPlaylist()) {
                if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause, stops the blink with the label visible, and
                        // resets the bar and time to zero.
                        case Preparing: // Show pause, hide play
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinkAnimator != null && currentTimeView != null) {
                                blinkAnimator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing refreshes the bar, which also restarts the one-second updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinkAnimator != null && currentTimeView != null) {
                                blinkAnimator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blink on the time label.
                        case Paused:
                            // Show play, hide pause
                            updatePlayPauseButtons(false);
                            if(blinkAnimator != null) {
                                blinkAnimator.start();
                            }
                            break;
                        case Stopped:
                            // Set current back to zero if it isn't already
                            if(seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            // Show play, hide pause
                            updatePlayPauseButtons(false);
                            if(blinkAnimator != null && currentTimeView != null) {
                                blinkAnimator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if(statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Redraw list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The broadcast carries the new position; 0 is used when the extra is
                        // missing.
                        int pos = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; a real text arriving while the
                    // service is stopped and the title is not the placeholder is blanked instead.
                    if (text == null ||
                            text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if(audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the local one,
     * keeps the saved modes, is synced with the service and redrawn; a failed load falls back to
     * expanding, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced, so it compares the service's list with
                // the old local list.
                boolean matchesPlayer =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio166127_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the loaded list back through the manager.
                    savePlaylist();
                    // When the service had no list or this same one, it is handed the new list
                    // again after the sync.
                    if (matchesPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A track paused on this list starts the blink again.
                    if(audioService != null &&
                            isAudioServiceReadyToPlayPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio166127_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchesPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner that expandPlaylist started, whether or not a list arrived.
                hideProgressIndicator();
            } else if ("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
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
