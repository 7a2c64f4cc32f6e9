/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, next, previous, seek, shuffle and repeat to a bound AudioService,
 * through startService intents and direct calls. onStart binds AudioService and registers three
 * broadcast receivers, and onStop unbinds and unregisters them, so the service reference and the
 * broadcast updates depend on that start/stop window. Playlists that need expanding are loaded,
 * expanded and saved by Audio166113_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver turns into a new currentPlaylist, a service sync and a refreshed
 * adapter. Ringtone, notification and alarm requests pass through write-settings and storage
 * permission steps before reaching SetRingtoneService, with pendingRequestCode and
 * pendingTrackIndex carrying the request across dialogs. A track-info dialog is filled by
 * background lookups, and its text survives recreation through the saved instance state.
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

import com.mivorio.dev627090.app638747.AudioService.PlaybackState;
import com.mivorio.dev627090.app638747.CacheItem.CacheState;
import com.mivorio.dev627090.app638747.Playlist.PlaylistTrigger;
import com.mivorio.dev627090.app638747.Playlist.PlaylistFillMode;
import com.mivorio.dev627090.app638747.Playlist.RepeatMode;
import com.mivorio.dev627090.app638747.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the player buttons and both PlaylistAdapter listener
 * interfaces, so the adapter reports row taps to onTrackSelected and builds row context menus
 * through onCreateTrackContextMenu; both identify a track by its adapter position, which is also
 * its playlist index.
 */
public class Audio166113 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean firstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When false, onCreateOptionsMenu removes the refresh action; it is set only for expandable
     * playlists and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Captured in onCreateOptionsMenu so startRefreshProgress and stopRefreshProgress can swap its
     * action view; null whenever the refresh action was removed or the menu is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested before refreshItem existed; onCreateOptionsMenu
     * checks it and shows the progress once the item is there.
     */
    private boolean progressActive;

    /**
     * The playlist shown in the list. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, and on connect it can be swapped for the service's own instance, after which
     * both share one object.
     */
    private Playlist currentPlaylist;

    /**
     * When true, the next service connection or setupAdapter run starts track 0 and then clears
     * it. onCreate resets it to false.
     */
    private boolean reloadPending;

    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme, and the share fallbacks pass it
     * to AppTheme.getAppName.
     */
    int themeId = -1;

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm. Together with
     * pendingTrackIndex this keeps a sound request alive across the permission dialog, the system
     * settings screen and recreation; -1 in either field means nothing is pending, and every
     * outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reassigned from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text handed to setTrackTitle, kept even when no title view exists so it can be saved
     * and restored; the receiver compares it with the no_track string to decide whether a stop
     * clears the title.
     */
    private String statusText;

    /**
     * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so most
     * callers check for null before using it.
     */
    private AudioService audioService;
    /**
     * cacheBound and audioCacheService are set by cacheServiceConnection; every cache action below
     * falls back to intents or does nothing while audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheStore;

    /**
     * Inflated once when dialog 2 is created and reused by onPrepareDialog and onSaveInstanceState
     * to reach the dialog's views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured on save and reapplied
     * after the description text is set.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog sections, filled by showTrackInfo or the TrackInfoCallback just
     * before showDialog(2). onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean retainingInstance;

    /**
     * Track whose info is being fetched. It is saved as a parcelable, and a non-null value on
     * restore forces a fresh playlist load with a zero age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last stream whose metadata lookup reported an error; isNewBadHtml compares
     * against it. Declared volatile, so a write from any thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is meant to be shown; the OK button and cancel clear it, and on
     * restore it forces a zero-age playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Next visibility for the current-time label: the blink runnable shows the label when this is
     * true and hides it otherwise, then flips it.
     */
    private boolean blinkOn = false;

    /**
     * True when the playlist is managed by Audio166113_PlaylistManager (loaded, expanded, saved);
     * false when it is built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * A single Toast reused by showToast, so each new shuffle or repeat message replaces the text
     * of the same toast.
     */
    private Toast toast = null;

    /**
     * iconColor and toolbarTint start at the same constant and are recomputed by
     * applyToolbarColors; iconColor marks active controls and toolbarTint inactive indicators.
     */
    private int iconColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * Last primary swatch colour, used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Cancelled and cleared in onStop; while it runs its activity field refers back to this
     * activity.
     */
    private CacheStateTask cacheStateTask;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * set before each bindService call here and cleared only in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each flag hides its entry in onCreateTrackContextMenu and is checked again in
     * onContextItemSelected; all start true. showShare decides whether the share action is pinned
     * to the toolbar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;

    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run there, where the dialogs live.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    /**
     * Receives the local AudioService instance and reconciles its playlist with the one shown
     * here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only when the binder is the service's own ServiceBinder, that is,
            // when the service runs in this process; its serviceReference yields the service
            // object.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar and play/pause buttons at once, because the service may
            // already be mid-track when the activity binds.
            updateSeekBar();

            if (audioService.getPlaybackState() == PlaybackState.Paused && blinkController != null) {
                blinkController.start();
            }

            // Three cases: the service has no playlist, so ours is handed over with auto start
            // off; the service holds the same playlist, so its instance is adopted so the list
            // reflects its current index and state; otherwise both keep their own lists.
            if (!(currentPlaylist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // From here currentPlaylist and the service's playlist are one object, so
                    // later index changes made here are seen by the service.
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A deferred request to start from the first track is carried out once the service
                // exists, and cleared so a later reconnect does not replay it.
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // Indicators are redrawn from the stored modes now that the service exists.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The same ServiceBinder cast as the audio connection; only a service in this process
            // can be reached this way.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // Asks the cache service to load its entries from this file name.
            audioCacheService.requestLoad("Audio166113_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStore is dropped along with the binding, so nothing keeps using it after the
            // service goes away.
            cacheStore = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the label has been looked up by setCurrentTime. Trace from
            // blinkOn false: first tick hides the label and sets true, second tick shows it and
            // sets false.
            if (!(currentTimeView == null)) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself only while isPlaying() is true,
     * so the loop ends by itself on pause or stop; updateSeekBar and the Playing broadcast restart
     * it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null && progressBar != null) {
                position = audioService.getPosition();
                // -1 means the service has no position; the bar still receives the value and the
                // label shows 0:00.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Brings the cache entries of the playlist's tracks in line with the current playback.
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be assigned before execute, since every step in doInBackground dereferences it.
         */
        Audio166113 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // With isRemoveStale off, every downloaded flag is cleared. With it on,
                // only flags whose cached file no longer exists are cleared.
                boolean removeStale = CacheSettings.isRemoveStale();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // playlistActive tells whether the service plays this list; when it does not,
                    // a placeholder from AudioItem.empty() stands in for the service's current
                    // item.
                    boolean playlistActive = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    dirty = false;
                    // Checked each pass so a cancelled task stops early; dirty then reflects only
                    // the entries already visited.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && (!removeStale || !activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    dirty = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // With isAutoDownload on, a queued entry is passed back to
                                // downloadItem with both flags false. This happens only for
                                // downloadable tracks that are not live streams.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!playlistActive || !trackIsCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves its entry as it is. This
                            // runs whether or not the cache already had an entry for the uri.
                            if (playlistActive && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked; playback states
                    // are not touched.
                    int count = activity.currentPlaylist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && (!removeStale || !activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                dirty = false;
            }
            // Every branch assigns dirty, so the cast and unboxing in onPostExecute always receive
            // a value.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // view still exists.
            if (!isCancelled() && dirty.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text. Title "Song" with artist "A" and year "2001" gives "Song (A, 2001)";
     * album "B" alone gives "Song (B)"; a shareable uri is appended after a space. Without a title
     * only the uri, or an empty string, is used. The result is formatted into
     * R.string.listening_to, and a null item formats an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of artist, album or year is
                // non-empty; the parts keep the order artist, album, year, separated by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        String info2 = info + artist;
                        if (hasAlbum) {
                            info2 = info2 + ", " + album;
                        }
                        if (hasYear) {
                            info2 = info2 + ", " + year;
                        }
                        info = info2;
                    } else if (hasAlbum) {
                        String info3 = info + album;
                        if (hasYear) {
                            info3 = info3 + ", " + year;
                        }
                        info = info3;
                    } else if (hasYear) {
                        info = info + year;
                    }
                    title = info + ")";
                }
                // The uri is appended whenever hasShareableUri is true, with or without the
                // bracketed details.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                text = (uri == null || uri.length() <= 0) ? "" : item.uri;
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of a sound request, after write-settings access. Request codes 1, 2 and 3 map to
     * setAsSound types 1, 2 and 4. The pending fields are set first because the dialog and
     * permission callbacks read them later.
     */
    private void setMediaWithStoragePermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains the request first: OK asks for the
            // permission with the stored code, and Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio166113.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult with this request code, which
                // maps to the same sound type as below.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: act at once and clear the pending request, since no
            // callback will follow.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio166113_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.action.LOAD", null,
                this, Audio166113_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166113_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Menu groups are 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share; each item id is
        // the row position, which onContextItemSelected reads back as the track index.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only when the row has an item; an empty row gets the
                // generic header and only the sound and share entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasTelephony returns true, the same
            // check setAsSound applies to type 1.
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
        // Class names of possible parent activities, taken from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // setWriteSettingsWithPermission. If access was granted and a request is pending, it moves
        // on to the storage step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    setMediaWithStoragePermission(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.next:
                    if (isCurrentPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (currentPlaylist != null) {
                        currentPlaylist.advance(PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.prev:
                    if (isCurrentPlaying()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.play:
                    // Hands the shown playlist to the service and plays from its current index, or
                    // 0 when there is no playlist, with player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                    if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                    // mode.
                    switch (loadRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean hit;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setMediaWithStoragePermission(1, index);
                            break;
                        }
                        setWriteSettingsWithPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setMediaWithStoragePermission(2, index);
                            break;
                        }
                        setWriteSettingsWithPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setMediaWithStoragePermission(3, index);
                            break;
                        }
                        setWriteSettingsWithPermission(3, index);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String info;
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem track = currentPlaylist.getItem(index);
                            if (track != null) {
                                // Share text comes from describeTrack, with the app name in the
                                // listening_to template as a fallback when that text is empty.
                                info = describeTrack(track);
                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, themeId)});
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            track.source.isLive();
                            // Stores the track and opens progress dialog 3; onPrepareDialog then
                            // starts the lookup for this stored track.
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live track, with autoplay true and
                // false respectively: through the bound cache service, or through a DOWNLOAD
                // intent to AudioCacheService when it is not bound.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (!(currentPlaylist == null || audioCacheService == null)) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start playback of the row.
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    // Acts only when the row is the current track of the playlist the service
                    // holds; other rows are ignored. Group 17 below follows the same rule with the
                    // stop action.
                    if (!(audioService == null || currentPlaylist == null)) {
                        boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (!(audioService == null || currentPlaylist == null)) {
                        boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Restart: the current track seeks to 0 and its cached progress resets; any
                    // other row only has its cached progress reset, which needs the cache service.
                    // The list redraws when either happened.
                    if (!(audioService == null || currentPlaylist == null)) {
                        boolean playbackRefresh = false;
                        boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                            }
                            playbackRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                            playbackRefresh = true;
                        }
                        if (playbackRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // to AudioCacheService when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            hit = true;
        } else {
            hit = super.onContextItemSelected(item);
        }
        return hit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio166113_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A null inflation result hides the stub instead of leaving an empty placeholder.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Cached so later lookups reuse the same views; updatePlayPauseButtons relies on these
        // fields.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip remeasuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean waitingForTrackInfo = false;
        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }
        // Restores the pending request, track-info text, title and refresh state written by
        // onSaveInstanceState; missing keys give null, false, or the stated defaults of -1 and 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup or the info dialog was active before recreation; it forces a zero
            // maxAge below.
            waitingForTrackInfo = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.reloadPending = false;
        // The manager is idle, so this instance decides how to get the playlist: expandable lists
        // are requested from the manager, others are built synchronously from the four resource
        // arrays.
        if (!Audio166113_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166113_track_types, R.array.Audio166113_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; a zero age is used while track info is pending or
                // shown.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || waitingForTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio166113/playlist_638747_627090_166113";
                playlistBuilder = playlistBuilder.withResources(this, R.array.Audio166113_track_files, R.array.Audio166113_track_titles, R.array.Audio166113_track_descriptions, R.array.Audio166113_track_types);
                playlistBuilder.fillMode = PlaylistFillMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                // The built playlist is attached at once and uses the stored shuffle and repeat
                // modes.
                this.currentPlaylist = playlistBuilder.build();
                setupAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no new request is made; on a fresh
            // start the expandable flag is recomputed, and progress is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166113_track_types, R.array.Audio166113_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio166113_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, bannerLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        Audio166113.this.showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface dialog) {
                                                Audio166113.this.showingTrackInfo = false;
                                            }
                                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio166113.this.trackInfoTask != null) {
                            Audio166113.this.trackInfoTask.cancel(true);
                            Audio166113.this.trackInfoTask = null;
                            Audio166113.this.pendingTrackItem = null;
                            Audio166113.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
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

        // When shown, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (showShare) {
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

        // Keeps the refresh item only when refreshing applies, and shows progress that was
        // requested before the menu existed.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass overload taking the inflater, the menu and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String info = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        info = describeTrack(currentPlaylist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        info = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (info.length() > 0) {
                            info = info + " ";
                        }
                        info = info + currentItem.uri;
                    }
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, themeId)});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // Saves the scroll position before expansion replaces the playlist, so
                // setupAdapter can scroll back.
                savePosition();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle menu items change the mode without a toast and still return false,
                // so the superclass also sees the item.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items change the mode only when a playlist exists; otherwise they
                // report the item unhandled.
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // handled is true when the item was handled here; otherwise the superclass decides.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, playback state and current index on every pause.
        savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog on each showDialog(2): a missing title shows track_has_no_title,
        // and each other section hides its heading, divider and text when its string is null or
        // empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView info = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(this.trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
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
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // description text.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio166113.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for the stored track. Live streams get a metadata request unless
            // the same uri already failed, in which case empty info is shown directly; other
            // tracks use AssetInfoTask for assets and RemoteInfoTask otherwise.
            final AudioItem currentItem = this.pendingTrackItem;
            if (currentItem != null) {
                if (currentItem.source.isLive()) {
                    if (isNewBadHtml(currentItem.uri)) {
                        this.pendingTrackItem = currentItem;
                        MetadataTask.LoadListener callback = new MetadataTask.LoadListener() {
                            @Override
                            public void onLoaded(StreamInfo result) {
                                Audio166113.this.showTrackInfo(currentItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Recorded so that opening info for the same stream again skips
                                // the failing lookup. onLoaded follows with empty info.
                                Audio166113.this.lastBadHtml = currentItem.uri;
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                        return;
                    }
                    showTrackInfo(currentItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = currentItem;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Uses the lookup's title when present, else the item's title; artist,
                        // album and year become "" when info is null, and the description always
                        // comes from the playlist item.
                        String title = info != null ? info.title : "";
                        Audio166113.this.trackInfoTask = null;
                        Audio166113.this.pendingTrackItem = null;
                        Audio166113.this.removeDialog(3);
                        Audio166113.this.trackInfoTitle = title != null && title.length() > 0 ? title : currentItem.title;
                        Audio166113.this.trackInfoArtist = info != null ? info.artist : "";
                        Audio166113.this.trackInfoAlbum = info != null ? info.album : "";
                        Audio166113.this.trackInfoYear = info != null ? info.year : "";
                        Audio166113.this.trackInfoShoutcast = "";
                        Audio166113.this.trackInfoDescription = currentItem.description;
                        Audio166113.this.trackInfoScrollY = 0;
                        Audio166113.this.showingTrackInfo = true;
                        Audio166113.this.showDialog(2);
                    }
                };
                if (currentItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = currentItem.uri;
                        // Assets live under the playlist folder when it is set: folder "music" and
                        // uri "a.mp3" open "music/a.mp3".
                        String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            uri = folder + "/" + uri;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio166113.this.removeDialog(3);
                                    Audio166113.this.showTrackInfo(currentItem, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{currentItem.uri});
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio166113.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (!(repeatItem == null || repeatItem.getSubMenu() == null)) {
            RepeatMode repeatMode = loadRepeatMode();
            MenuItem modeItem = null;
            switch (repeatMode) {
                case OFF:
                    modeItem = repeatItem.getSubMenu().findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    modeItem = repeatItem.getSubMenu().findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    modeItem = repeatItem.getSubMenu().findItem(R.id.repeat_mode_all);
                    break;
                default:
                    modeItem = repeatItem.getSubMenu().findItem(R.id.repeat_mode_off);
                    break;
            }
            if (modeItem != null) {
                modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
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
        // Returning to an expandable playlist re-reads the manager's status: EXPANDED expands
        // again, SAVED loads with a 24-hour age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio166113_PlaylistManager.readStatus(this);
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a retained instance is requested and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read live only while the info dialog is shown; otherwise the key is
        // not written and restore falls back to 0.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putInt("PendingRequestCode", this.pendingRequestCode);
        outState.putInt("PendingTrackIndex", this.pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a second bindService from starting while a connection is pending.
        // Context.BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // On API 33 and newer, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of these
        // receivers.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.ERROR");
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
        // Binding is asynchronous, so on the first start audioService is still null here and the
        // bar is disabled until onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio166113_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // Unbinding only when bound, then clearing both flags, lets the next onStart bind again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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
        // Cleared so the next setTrackTitle and updateSeekBar look the views up again.
        this.titleView = null;
        this.progressBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int tint) {
        // -1 means no primary swatch, so the header keeps its colour; the tint is still passed on,
        // where -1 selects the theme colours.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.action.SAVE", null,
                this, Audio166113_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166113_playlist.json");
        // The intent carries only the file name; the playlist itself reaches the manager through
        // this static setter, which must run before startService.
        Audio166113_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter once, or hands the new playlist to the existing one, then scrolls to the
     * row saved by savePosition and handles a pending restart.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio166113));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (!this.reloadPending || this.currentPlaylist == null || this.audioService == null) {
                return;
            }
            boolean reload = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
            // Reads as isStopped() || (isPaused() && !reload). A finished service always restarts at
            // track 0; a paused one restarts only when it holds a different playlist.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !reload) {
                playTrack(0);
            }
            this.reloadPending = false;
        }
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list is not equal to the shown one but is the same playlist,
                // the service's track is located in the new list: its own index if that still
                // points at the service's current item, else a search by item and then by uri.
                // Example: the item moved from 4 to 6, so indexOf yields 6.
                if (!servicePlaylist.isEqualTo(this.currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 (no current item, or not found) fails isValidIndex and leaves the
                    // new playlist's selection as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist and the lists
                // were not different playlists; for different playlists the method returned above
                // without touching the service.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which simply receives the new one.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Moves the playlist to the index, reads the row from the adapter at that index, hands the
     * playlist to the service and sends a play intent with TRACK_INDEX. Nothing is sent when the
     * row or the service is missing.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updateSeekBar writes the new now-playing text.
            this.titleView = null;
            // When not bound, the same intent is used to bind; onServiceConnected then refreshes
            // the seek bar.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Clears the lookup state at once and posts the dialog work to the handler. With stream info
     * the title gains two line breaks and the current song, and the stream section lists online or
     * offline (status non-zero means online), current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo trackResult) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio166113.this.removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    if (trackResult == null || trackResult == StreamInfo.empty()) {
                        Audio166113.this.trackInfoTitle = track.title;
                        Audio166113.this.trackInfoShoutcast = "";
                    } else {
                        if (trackResult.getSongTitle().length() > 0) {
                            Audio166113.this.trackInfoTitle = track.title + nl + nl + trackResult.getSongTitle();
                        } else {
                            Audio166113.this.trackInfoTitle = track.title;
                        }
                        Audio166113.this.trackInfoShoutcast = (trackResult.status != 0 ? Audio166113.this.getString(R.string.metadata_status_online) : Audio166113.this.getString(R.string.metadata_status_offline)) + nl + Audio166113.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)}) + nl + Audio166113.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackResult.peakListeners)}) + nl + Audio166113.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackResult.maxListeners)}) + nl + Audio166113.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackResult.bitrate)});
                    }
                    Audio166113.this.trackInfoArtist = "";
                    Audio166113.this.trackInfoAlbum = "";
                    Audio166113.this.trackInfoYear = "";
                    Audio166113.this.trackInfoDescription = track.description;
                    Audio166113.this.trackInfoScrollY = 0;
                    Audio166113.this.showingTrackInfo = true;
                    Audio166113.this.showDialog(2);
                    Audio166113.this.isNewBadHtml(track.uri);
                }
            });
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // The shown list is shuffled on SHUFFLE; the service's list is shuffled too, unless it
        // already has the same order as the shown one.
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE with commit, which writes synchronously, so loadShuffleMode
        // right after reads the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (!(message == null || message.length() <= 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the button with iconColor; every other mode restores the icon and uses the
     * inactive toolbarTint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL; the playlist, the service and then
     * SEQUENTIAL are consulted only when mode is still null.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", 0);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the shown playlist, redraws the indicator, stores it
     * under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (!(message == null || message.length() <= 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in toolbarTint; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both in iconColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same precedence as loadShuffleMode, with OFF as the stored default.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", 0);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void savePosition() {
        if (this.layoutManager != null) {
            // The first fully visible row; -1, meaning no row is fully visible, is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences(0) is the activity's private preference file, the same one
            // setupAdapter reads listIndex from.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The builder passed through the static setter carries the key and the stored
     * modes; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent actionIntent = new Intent("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio166113_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio166113/playlist_638747_627090_166113";
        playlistBuilder.fillMode = PlaylistFillMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio166113_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        actionIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166113_track_files);
        actionIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166113_track_titles);
        actionIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166113_track_descriptions);
        actionIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166113_track_types);
        actionIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166113_playlist.json");
        actionIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);
        startRefreshProgress();
    }

    // Shows the progress view on the refresh action, or defers it until the menu exists.
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            // Cleared once shown, so onCreateOptionsMenu does not start it again.
            this.progressActive = false;
            return;
        }
        this.progressActive = true;
    }

    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            // Removing the action view brings back the normal refresh icon; the flag is cleared
            // even when there is no item.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressActive = false;
    }

    /**
     * Looks the bar up again on each call. It is disabled unless the service holds the shown
     * playlist; otherwise it takes the duration as its maximum, the current position and time
     * labels, and restarts progressRunnable while playing.
     */
    private void updateSeekBar() {
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService == null || !isCurrentPlaying()) {
                this.progressBar.setEnabled(false);
                return;
            }
            this.progressBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.progressBar.setMax(this.audioService.getDuration());
                // The title is rewritten only after titleView was cleared, as playTrack and onStop
                // do.
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.progressBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.progressBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.progressBar.setProgress(0);
            }
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, so the runnable's own setProgress calls never
                    // feed back into the service; a drag while another playlist plays moves only
                    // the label.
                    if (fromUser && Audio166113.this.audioService != null) {
                        if (Audio166113.this.isCurrentPlaying()) {
                            Audio166113.this.audioService.seekTo(progress);
                        }
                        Audio166113.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isNowPlaying) {
        // Playing counts only for the shown playlist, so while another list plays the play button
        // stays visible and pause stays hidden.
        boolean isCurrentPlaying = isNowPlaying && isCurrentPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrentPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isCurrentPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service holds the shown playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaying() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean cachedFileExists(String uri) {
        // False without a cache service or with a null or empty uri; otherwise checks for a file
        // at the path the cache service reports for the uri.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so the text is kept for saving even when the view is
        // missing.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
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

    private boolean isNewBadHtml(String html) {
        // A null uri gives false. Example: with lastBadHtml "x", "x" gives false and "y" gives
        // true.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setWriteSettingsWithPermission(final int requestCode, int trackIndex) {
        // First step when write-settings access is missing. OK opens the system write-settings
        // screen for this package with code 50, which onActivityResult picks up; Cancel or
        // dismissal clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setAsSound(int index, int type) {
        // Every path ends in either the service request or a long toast (duration 1 is
        // Toast.LENGTH_LONG). The toasts cover no external storage, no playlist, no item at the
        // index, a live stream, and a ringtone request when hasTelephony returns false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem item = this.currentPlaylist.isValidIndex(index) ? this.currentPlaylist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only types 1, 2 and 4 are valid; the callers in this class pass only those values.
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private boolean canWriteSettings() {
        // Runtime write-settings access exists only from API 23; older versions are treated as
        // always granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
        // false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private void applyToolbarColors(int windowColor) {
        // -1 takes iconColor from the toolbar theme's foreground and leaves it unchanged when the
        // theme has no toolbar_theme; any other value is used as given. toolbarTint is the theme's
        // inactive shade of iconColor, or iconColor itself without that theme.
        if (windowColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.iconColor = windowColor;
        }
        this.toolbarTint = this.iconColor;
        int tintTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tintTheme != 0) {
            this.toolbarTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tintTheme), this.iconColor);
        }

        // Playback buttons and time texts use iconColor; shuffle and repeat use toolbarTint until
        // their indicators are redrawn for the current mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.iconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.iconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.iconColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the service holds the shown playlist. STATE_CHANGED updates the title,
     * buttons, seek bar and blinking for the new state and redraws the list; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio166113.this.isCurrentPlaying()) {
                if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf accepts nothing
                    // else.
                    switch (PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio166113.this.audioService != null) {
                                Audio166113.this.setTrackTitle(Audio166113.this.audioService.getNowPlayingText());
                            }
                            Audio166113.this.updatePlayPauseButtons(true);
                            if (Audio166113.this.blinkController != null && Audio166113.this.currentTimeView != null) {
                                Audio166113.this.blinkController.stop();
                                Audio166113.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio166113.this.progressBar != null) {
                                Audio166113.this.progressBar.setProgress(0);
                            }
                            Audio166113.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (Audio166113.this.progressBar == null) {
                                Audio166113.this.progressBar = (SeekBar) Audio166113.this.findViewById(R.id.seekbar);
                            }
                            if (Audio166113.this.progressBar != null) {
                                Audio166113.this.progressBar.setProgress(0);
                            }
                            Audio166113.this.setCurrentTime("0:00");
                            Audio166113.this.updatePlayPauseButtons(false);
                            if (Audio166113.this.blinkController != null && Audio166113.this.currentTimeView != null) {
                                Audio166113.this.blinkController.stop();
                                Audio166113.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless it is null or already shows the
                            // no_track text.
                            if (Audio166113.this.statusText != null && !Audio166113.this.statusText.equals(Audio166113.this.getString(R.string.no_track))) {
                                Audio166113.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio166113.this.updateSeekBar();
                            Audio166113.this.updatePlayPauseButtons(true);
                            if (Audio166113.this.blinkController != null && Audio166113.this.currentTimeView != null) {
                                Audio166113.this.blinkController.stop();
                                Audio166113.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio166113.this.updatePlayPauseButtons(false);
                            if (Audio166113.this.blinkController != null) {
                                Audio166113.this.blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio166113.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio166113.this.progressBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
                        Audio166113.this.progressBar.setProgress(position);
                        Audio166113.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text arriving while the service is
                    // stopped and the title is something other than no_track blanks the title
                    // instead.
                    String text = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Audio166113.this.getString(R.string.no_track);
                    } else if (!(Audio166113.this.audioService == null || Audio166113.this.audioService.getPlaybackState() != PlaybackState.Stopped || Audio166113.this.statusText == null || Audio166113.this.statusText.equals(Audio166113.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                    Audio166113.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is skipped; ERROR shows its message as the title when one is
                    // present.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio166113.this.setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // audioWasStopped is decided before the playlist is replaced: false with no service,
            // or when the service holds a different playlist; true when the service has no
            // playlist or the same one.
            boolean audioWasStopped = true;
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio166113.this.audioService == null || (Audio166113.this.audioService.getPlaylist() != null && !Audio166113.this.audioService.getPlaylist().isSamePlaylist(Audio166113.this.currentPlaylist))) {
                    audioWasStopped = false;
                }
                RepeatMode repeatMode = Audio166113.this.loadRepeatMode();
                ShuffleMode shuffleMode = Audio166113.this.loadShuffleMode();
                Playlist playlist = Audio166113_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The loaded list takes the stored modes, is synced into the service and
                    // attached to the adapter, and is then saved back through the manager.
                    Audio166113.this.currentPlaylist = playlist;
                    Audio166113.this.currentPlaylist.repeatMode = repeatMode;
                    Audio166113.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio166113.this.syncServicePlaylist(Audio166113.this.currentPlaylist);
                    Audio166113.this.setupAdapter();
                    Audio166113.this.updateShuffleIndicator(Audio166113.this.loadShuffleMode());
                    Audio166113.this.updateRepeatIndicator(Audio166113.this.loadRepeatMode());
                    Audio166113.this.savePlaylistFile();
                    if (audioWasStopped) {
                        // Only reached with a service, since a null service made audioWasStopped
                        // false.
                        Audio166113.this.audioService.setPlaylist(Audio166113.this.currentPlaylist);
                        Audio166113.this.audioService.startIndex = 0;
                    }
                    Audio166113.this.updateSeekBar();
                    // Restarts the blinking time when the service is paused on the shown playlist.
                    if (Audio166113.this.audioService != null && Audio166113.this.isCurrentPlaying()
                            && Audio166113.this.audioService.getPlaybackState() == PlaybackState.Paused
                            && Audio166113.this.blinkController != null) {
                        Audio166113.this.blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expanding the resources.
                Audio166113.this.expandPlaylist();
            } else if ("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio166113.this.audioService == null || (Audio166113.this.audioService.getPlaylist() != null && !Audio166113.this.audioService.getPlaylist().isSamePlaylist(Audio166113.this.currentPlaylist))) {
                    audioWasStopped = false;
                }
                RepeatMode repeatMode = Audio166113.this.loadRepeatMode();
                ShuffleMode shuffleMode = Audio166113.this.loadShuffleMode();
                Playlist playlist = Audio166113_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio166113.this.currentPlaylist = playlist;
                    Audio166113.this.currentPlaylist.repeatMode = repeatMode;
                    Audio166113.this.currentPlaylist.shuffleMode = shuffleMode;
                    // Same steps as a load, without saving back or refreshing the seek bar;
                    // refresh progress stops whether or not a playlist arrived.
                    Audio166113.this.syncServicePlaylist(Audio166113.this.currentPlaylist);
                    Audio166113.this.setupAdapter();
                    Audio166113.this.updateShuffleIndicator(Audio166113.this.loadShuffleMode());
                    Audio166113.this.updateRepeatIndicator(Audio166113.this.loadRepeatMode());
                    if (audioWasStopped) {
                        Audio166113.this.audioService.setPlaylist(Audio166113.this.currentPlaylist);
                        Audio166113.this.audioService.startIndex = 0;
                    }
                }
                Audio166113.this.stopRefreshProgress();
            } else if (!"com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusValue = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
                    if (statusValue != null) {
                        // Only ERROR_EXPANDING stops the refresh progress; the STATUS extra must
                        // name a PlaylistStatus constant.
                        switch (PlaylistStatus.valueOf(statusValue)) {
                            case ERROR_EXPANDING:
                                Audio166113.this.stopRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}
