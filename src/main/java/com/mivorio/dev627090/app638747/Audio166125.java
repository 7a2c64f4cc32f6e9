/*
 * Runs an audio playlist screen: a RecyclerView of tracks above transport controls, a seek bar and
 * shuffle and repeat indicators that drive a bound AudioService, mostly by sending play, pause,
 * stop, previous and next action intents to it. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio166125_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns back into the playlist field. Shuffle and repeat modes live in
 * shared preferences and are read back on each use. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Track context actions lead either
 * through permission steps into SetRingtoneService or through a lookup behind the track info
 * dialog.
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

public class Audio166125 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean needsInit = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Background color of the music controls, stored by onToolbarSwatchReady only when a real
     * swatch (not -1) arrives.
     */
    private int toolbarSwatch;
    /**@var String
     *  The text in the now-playing display.
     */
    private String statusText;
    /**@var AudioService
     *  The audio service for playing background music.
     */
    private AudioService audioService;
    /**@var AudioServiceReceiver
     *  The broadcast receiver for audio service events.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**@var boolean
     * True if the audio cache service is bound to this activity.
     */
    private boolean cacheBound;
    /**@var AudioCacheService
     *  The audio cache service for keeping tracks cached on device.
     */
    private AudioCacheService cacheService;
    /**@var SetRingtoneReceiver
     *  The broadcast receiver for the SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**@var PlaylistManagerReceiver
     *  The broadcast receiver for the PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**@var CacheSyncTask
     *  The background task to sync the UI with the cache service.
     */
    private CacheSyncTask cacheTask;
    /**@var View
     *  The inflated view for the track info dialog.
     */
    private View trackInfoView;
    /**@var int
     * The latest scroll position of the track info dialog.
     */
    int trackInfoScrollY;
    /**@var String
     * The title of the latest track info to be shown.
     */
    String trackInfoTitle;
    /**@var String
     * The album of the latest track info to be shown.
     */
    String trackInfoAlbum;
    /**@var String
     * The artist of the latest track info to be shown.
     */
    String trackInfoArtist;
    /**@var String
     * The year of the latest track info to be shown.
     */
    String trackInfoYear;
    /**@var String
     * The shoutcast stats of the latest track info to be shown.
     */
    String trackInfoShoutcast;
    /**@var String
     * The description of the latest track info to be shown.
     */
    String trackInfoDescription;
    /**@var AudioItem
     * The item currently queued to load track info for.
     */
    AudioItem pendingItem;
    /**@var TrackInfoTask
     * The background task retrieving track info for a URL.
     */
    TrackInfoTask infoTask;
    /**@var String
     * The last URL known as bad, kept across restarts.
     */
    volatile String lastBadHtml;
    /**@var boolean
     * True if the playlist should be expanded when the activity restarts.
     */
    private boolean playlistExpandable;
    /**@var boolean
     * True if we need to play an item right after binding to the service.
     * This will be false the rest of the time.
     */
    private boolean startPlaybackPending;
    /**@var boolean
     * True while the activity is being retained across a configuration change.
     */
    private boolean retainingInstance;
    /**@var RecyclerView
     *  The recycler view displaying the playlist.
     */
    protected RecyclerView recyclerView;

    /**@var LinearLayoutManager
     * The recycler view's layout manager.
     */
    protected LinearLayoutManager layoutManager;
    /**@var MenuItem
     * The refresh menu item from the options menu.
     */
    private MenuItem refreshItem;

    /**@var boolean
     * True if we were asked to show refresh progress before the menu item existed.
     */
    private boolean startProgressWhenReady;
    /**@var boolean
     * True if the refresh action should be in the options menu.
     */
    private boolean needRefreshAction;

    /**@var boolean
     *  True if the track info dialog is showing.
     */
    boolean showingTrackInfo;
    /**@var Playlist
     *  The playlist for this activity.
     */
    private Playlist playlist;
    /**@var CacheLoader
     *  Cache store in use; cleared when the cache service disconnects.
     */
    private CacheLoader pendingLoader;
    /**@var SeekBar
     *  The current position/progress of the playing track.
     */
    private SeekBar seekBar;
    /**@var TextView
     *  The display of elapsed track play time.
     */
    private TextView currentTimeView;
    /**@var TextView
     *  The display of total track play time.
     */
    private TextView totalTimeView;
    /**@var TextView
     *  The display of the name of the current track.
     */
    private TextView trackTitleView;
    /**@var ImageButton
     *  The button to resume playback.
     */
    private ImageButton playButton;
    /**@var ImageButton
     *  The button to pause playback.
     */
    private ImageButton pauseButton;
    /**@var int
     * Theme id of the app, used for its name in share texts.
     */
    int appThemeId = -1;
    /**@var int
     * Request code of the pending permission request, or -1.
     */
    private int pendingPermissionRequest = -1;
    /**@var int
     * List position the pending permission request is for, or -1.
     */
    private int pendingItemId = -1;
    /**@var PlayerType.
     *  The type of player for current audio playback.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**@var Toast
     *  A little information bubble to make playlist actions feel more responsive.
     */
    private Toast toast = null;
    /**@var int
     * Color for the controls in the bottom of the screen (transport and indicators).
     */
    private int controlColor = 0xdfffffff;
    /**@var int
     * Mode indicator color.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect. onStop
     * only unbinds while this is true, and playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared in onStop only when the service was bound.
     * Together with serviceBound it keeps onStart from issuing a second bind while one is still in
     * flight.
     */
    private boolean bindRequested = false;
    /**@var boolean
     * True if ringtone menu option is enabled.
     */
    private boolean ringtoneEnabled = true;
    /**@var boolean
     * True if notification menu option is enabled.
     */
    private boolean notificationEnabled = true;
    /**@var boolean
     * True if alarm menu option is enabled.
     */
    private boolean alarmEnabled = true;
    /**@var boolean
     * True if share menu option is enabled.
     */
    private boolean shareEnabled = true;
    /**@var boolean
     *  True if the share menu item should be in the options menu.
     */
    private boolean shareInMenu = true;
    /**@var boolean
     *  True if the time display is shown on the next blink.
     */
    private boolean blinkVisible = false;
    /**@var Handler
     *  Posts work to the UI thread.
     */
    private final Handler handler = new Handler();
    /**@var int
     *  The display rotation when the activity was created.
     */
    private int lastRotation = -1;

    /** The connection object to bind for the AudioService. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, then reconciles playlists. When the
        // service already holds a non-empty list with the same tracks, the activity adopts the
        // service's instance so both share one object; when the service holds none or an empty
        // list, it is given the activity's list. In both of those cases startIndex goes to 0 and
        // auto start is turned off. When the service holds a different non-empty list, neither
        // side's list is replaced.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so it judges whether the service
            // plays this list against the activity's playlist as it was before adoption.
            updateSeekBar();

            // A paused service blinks the elapsed time.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if(playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's copy if it holds the same tracks.
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // After this assignment playlist and the service's list are the same
                        // object, so later isSamePlaylist and isEqualTo checks compare the list
                        // with itself.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter is pointed at the adopted instance so rows show the
                        // service's copy, including its current index and order.
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service had nothing to play, so it is handed this screen's list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A deferred start is consumed exactly once here and cleared so a later reconnect
                // does not restart track 0.
                if(startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Indicators are repainted from the stored preferences, not from either playlist.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /** The connection object to bind for the CacheService. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // Asks the cache service to load its records from the named data file as soon as the
            // binding exists.
            cacheService.requestLoad("Audio166125_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader belongs to the lost cache service, so it is dropped with it.
            pendingLoader = null;
        }
    };

    /**@var BlinkTimer
     *  The controller of the play time blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
        @Override
        public void run() {
            // Each tick applies the current blinkVisible value and then flips it, so the elapsed
            // time alternates: starting from false the first tick hides it, the second shows it,
            // and so on. stopBlink forces it visible again afterwards.
            if(currentTimeView != null)
            {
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
     * Polls the service position once a second while it plays and re-posts itself on the seek bar;
     * it stops on its own once the service is not playing, or when the service or the seek bar is
     * gone. A position of -1 still goes to the bar while the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int ms = audioService.getPosition();
                    if(ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as -1, are ignored; any other position goes straight to playTrack.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if(position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds a track's context menu where the group id names the action and the item id carries
     * the list position, which onContextItemSelected reads back. Groups: 6 track info (only when
     * the item exists), 1 ringtone (also needs a phone radio), 2 notification sound, 3 alarm
     * sound, 4 share. An invalid position or missing playlist yields an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(ringtoneEnabled && isPhoneCapable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if(notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Builds the share and now-playing line as "title (artist, album, year)" followed by the URI
     * when the item allows sharing it, then wraps it in the listening_to string. Missing parts and
     * their commas are dropped: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". With no title the URI alone is used, or an empty string when that is also missing; a
     * null item also yields an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            text = item.title;
            if(text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear) {
                    // Bracket text is built only when at least one of artist, album or year is
                    // non-empty, so a bare title gets no empty "()".
                    text += " (";
                    if(hasArtist) {
                        text += artist;
                        if(hasAlbum) {
                            text += ", " + album;
                        }
                        if(hasYear) {
                            text += ", " + year;
                        }
                    } else if(hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if(hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if(item.hasShareableUri())
                {
                    // A space separates the URI from the preceding text; text is non-empty here
                    // because the title was.
                    if(text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                text = item.uri;
                if(text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    // Setting a ringtone, notification or alarm sound needs permission to write external storage.
    private void ensureStoragePermission(int requestCode, int itemId)
    {
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then ask.
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending request code stored above, so the answer
                                // reaches the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio166125.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have permission.
            switch(requestCode)
            {
                case 1: setRingtoneFor(itemId, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneFor(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneFor(itemId, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            // Nothing is waiting on a callback in this branch, so the pending values are reset to
            // their -1 idle state.
            pendingPermissionRequest = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist; maxAgeMillis bounds how
     * old the saved file may be. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass either 0 or 86400 *
     * 1000 = 86,400,000 ms, which is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.action.LOAD", null, Audio166125.this, Audio166125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166125_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**  Provide dialog content from desired track info. */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            final String line_break = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + line_break + line_break + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status = "";
            // status is treated as a flag: any non-zero value counts as online.
            if(info.status != 0)
                status = getString(R.string.metadata_status_online);
            else  status = getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + line_break +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_break +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + line_break +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + line_break +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Shows the track info dialog for this item, on the UI thread. */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Updates the view of the show shuffle indicator. */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(view == null)
            return;

        switch(mode)
        {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity's list first, shuffling it when SHUFFLE is chosen, and then
     * to the service's list. The service's list is shuffled only when there is no activity list or
     * hasSameOrder reports a different order from the activity's list. The mode is then painted,
     * stored and, for click toggles, announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist == null || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Remember the chosen mode.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Indicator clicks pass a message; options menu choices pass null and get no toast.
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * OFF and unknown modes use the plain repeat icon in the dim indicator color; ONE_TRACK
     * switches to the repeat-one icon; ALL_TRACKS uses the plain icon. Both active modes end
     * tinted with the full control color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view == null) {
            return;
        }
        switch(mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Sets the mode on the service first, then on the activity's list, then repaints and stores it
     * under REPEAT_MODE so loadRepeatMode and the menu see the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Remember the chosen mode.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener)
    {
        // The same click listener serves both buttons, so listeners tell OK from Cancel by
        // comparing which with BUTTON_POSITIVE; back or an outside touch goes to the cancel
        // listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel_listener).create().show();
    }

    /** Show the correct play or pause button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service plays and its playlist is this screen's list; playback
        // of another list leaves Play visible here. The button views are looked up lazily and
        // kept.
        boolean show_pause = isPlaying && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A URL counts as cached only when the cache service is bound and the file at the path it
     * reports exists; no service, a null URL or an empty URL all give false.
     */
    private boolean isFileCached(String url)
    {
        if(cacheService == null || url == null || url.length() <= 0) {
            return false;
        }
        final String path = cacheService.getItemPath(url);
        final File file = new File(path);
        final boolean result = file.exists();
        return result;
    }

    /** Returns true if this url is not the last one known as bad. */
    private boolean isNewHtml(String url) {
        // A null URL gives false; otherwise false only when it equals the last URL recorded as
        // bad. For example, after lastBadHtml is set to a stream's URL, that stream skips its
        // lookup until another URL replaces the record.
        final boolean result = url != null && (!url.equals(lastBadHtml));
        return result;
    }

    /**
     * Turns playlist manager broadcasts into screen state. LOADED and EXPANDED replace the
     * playlist with the manager's current one, apply the stored modes, restore playback from the
     * service, refresh the list and indicators, and re-attach the service when it was on this
     * list. NOT_LOADED falls back to expanding from resources. ERROR hides the refresh progress
     * only for ERROR_EXPANDING, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it compares the service's list
                // with the list that was showing. A service with no list counts as playing this
                // one, so it is handed the new list.
                boolean is_playing_playlist = ( audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat_mode = loadRepeatMode();
                Playlist.ShuffleMode shuffle_mode = loadShuffleMode();

                final Playlist loaded = Audio166125_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    // Modes from preferences override whatever the loaded file held, so the user's
                    // last choice wins.
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    restorePlayback(playlist);
                    refreshList();
                    refreshIndicators();
                    // The merged list, with modes and restored position, is written back through
                    // the manager.
                    savePlaylist();

                    if(is_playing_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if(audioService != null && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlink();
                    }
                }
            }
            else if("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is rebuilt from the resource arrays,
                // which also starts the refresh progress.
                expandPlaylist();
            }
            else if("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean is_playing_playlist = ( audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat_mode = loadRepeatMode();
                Playlist.ShuffleMode shuffle_mode = loadShuffleMode();

                final Playlist expanded = Audio166125_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    restorePlayback(playlist);
                    // Unlike LOADED, nothing is saved here; expandPlaylist already asked the
                    // manager to save after expanding.
                    refreshList();
                    refreshIndicators();

                    if(is_playing_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden whether or not the manager returned a playlist.
                hideRefreshProgress();
            }
            else if("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status_name = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
                if(status_name == null)
                    return;

                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(status_name);
                switch(status)
                {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The group id chooses the action and the item id is the list position set when the menu was
     * built; an id of -1 goes to the superclass. Groups 1 to 3 start the ringtone chain, 4 shares,
     * 6 opens track info, 11 to 13 download, download without playing and cancel, 14 and 15 play,
     * 16 and 17 pause and stop, 18 restarts from zero and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();

        if(id == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                // Write-settings permission is checked first; once granted,
                // ensureStoragePermission handles storage and the actual setting. Groups 2 and 3
                // follow the same chain with their own request codes.
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // Shares one track as plain text. If its text were empty the app name is used
                // instead; a missing playlist or item gives an error toast and no share.
                case 4:
                {
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if(selectedItem != null) {
                                String shareText = getNowPlayingText(selectedItem);
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTheme.getAppName(Audio166125.this, appThemeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio166125.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio166125.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                } break;
                case 6:
                    if(playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            // The item is parked in pendingItem because dialog 3's onPrepareDialog
                            // starts the lookup from that field.
                            pendingItem = selectedItem;
                            showDialog(3); // start task and show progress dialog
                        }
                    }
                    break;
                // Only downloadable items that are not live streams are downloaded. With no bound
                // cache service, an intent starts AudioCacheService with the URI and AUTOPLAY
                // extras; otherwise the service is called directly. Group 12 differs only by
                // passing false where this one passes true, both in the AUTOPLAY extra and in the
                // last downloadItem argument.
                case 11:    // download and play once cached
                    if(playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            if(cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                                startService(intent);
                            } else {
                                cacheService.downloadItem(selectedItem.uri, false, true);
                            }
                        }
                    }
                    break;
                case 12:    // download
                    if(playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            if(cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadItem(selectedItem.uri, false, false);
                            }
                        }
                    }
                    break;
                case 13:    // cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback as in
                    // the download groups.
                    if(playlist != null && cacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if(selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Streaming and playing both go through playTrack.
                case 14:    // stream
                    playTrack(id);
                    break;
                case 15:    // play
                    playTrack(id);
                    break;
                case 16:    // pause
                    // Acts only when the position is the current item of the list the service is
                    // playing; a pause or stop chosen on any other row is ignored.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio166125.this, audioService.getClass()));
                    }
                    break;
                case 17:    // stop
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio166125.this, audioService.getClass()));
                    }
                    break;
                // For the service's current track, seeks to 0 and also resets its stored progress
                // in the cache. For other tracks, only the stored progress is reset, and only when
                // the cache service is bound. Rows are redrawn only if something changed.
                case 18: {  // play from start
                    boolean changed = false;
                    if(audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } break;
                // Deletion uses the same direct-call or start-service fallback as download, but
                // without the downloadable and live checks.
                case 19:    // delete
                    if(playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if(selectedItem != null) {
                            if(cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the text of the visible toast instead of
     * queueing several. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if(msg == null || msg.length() <= 0)
            return;

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no special permission exists, so writing settings counts as allowed;
        // from M on the system canWrite answer decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    /** True unless the device has no phone radio. */
    private boolean isPhoneCapable() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as capable; only a reported PHONE_TYPE_NONE means no
        // phone radio.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then explains and, on OK, opens the system write-settings screen
     * for this package with request code 50. onActivityResult(50) checks again and continues into
     * ensureStoragePermission; Cancel, the negative button or back clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemId = -1;
            }
        });
    }

    /** Hands the track at this position to the SetRingtoneService. */
    private void setRingtoneFor(int position, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws. Every caller here
     * passes one of the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            default:
                break;
            // Request 50 is the write-settings screen. The storage step runs only when both
            // pending values survived; a still-missing permission clears them. Every request code,
            // 50 included, also reaches the superclass.
            case 50:
                if(canWriteSettings()) {
                    if(pendingPermissionRequest != -1 && pendingItemId != -1)
                        ensureStoragePermission(pendingPermissionRequest, pendingItemId);
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands the activity's list to the service and starts it at the
     * list's current index, or 0 without a list, with player type 0. Previous and next go to the
     * service while it holds this list; otherwise they only move the local cursor and redraw, so
     * the highlight moves without playing. The indicators toggle shuffle and cycle repeat OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }
        final int id = v.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Reads the stored mode, not the playlist's, so the toggle works even before a
            // playlist exists.
            if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = loadRepeatMode();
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
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call sets the layout through setContentView(), so the views looked up
        // below exist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio166125_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id given in the music_controls layout
            // rather than taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if(v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton view = (ImageButton)findViewById(R.id.prev);
        if(view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.next);
        if(view != null) {
            view.setOnClickListener(this);
        }

        // The mode indicators work as buttons.
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton)findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme has been read yet, so the current one fills it.
        if(appThemeId == -1) {
            appThemeId = AppTheme.getThemeId(this);
        }

        boolean resume_track_info =false;
        // Keys here must match those written in onSaveInstanceState; missing ints fall back to -1
        // for the permission state and 0 for the scroll position.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resume_track_info = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingItemId = savedInstanceState.getInt("PendingItemId", -1);

            // A saved pending item means a track info lookup was running when the activity was
            // destroyed, so the lookup is treated as resumed.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                resume_track_info = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startPlaybackPending = false;
        // When the manager is idle, expandable lists are loaded from the saved file and fixed
        // lists are built at once. When it is busy, its broadcast will deliver the list, so only
        // the flags are derived on a fresh start and progress is shown during an expansion.
        if(!Audio166125_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio166125_track_types, R.array.Audio166125_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist; it is used if it is recent enough.
                needRefreshAction = true;
                // The maximum age is 0 when a track info dialog is showing or being resumed,
                // otherwise 86,400,000 ms (24 hours).
                loadPlaylist((showingTrackInfo || resume_track_info) ? 0 : (86400 * 1000));
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key string is used by expandPlaylist, so both paths build lists under
                // one name.
                builder.key = "Audio166125/playlist_638747_627090_166125";
                builder = builder.withResources(this, R.array.Audio166125_track_files, R.array.Audio166125_track_titles,
                        R.array.Audio166125_track_descriptions, R.array.Audio166125_track_types);
                builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            if(savedInstanceState == null)
            {
                // Only on a fresh start; after recreation these flags were already restored from
                // the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio166125_track_types, R.array.Audio166125_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio166125_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if(d != null) {
            lastRotation = d.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // title color.
        applyToolbarColors(-1);
    }

    /** Sets the layout for this activity. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Returns the class names of the parent activities. */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /** Checks whether the parent activity can be reached. */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    /** Creates the track info dialog (2) and the progress dialog (3). */
    @Override
    protected Dialog onCreateDialog(int dialog_id) {
        Dialog dialog = null;
        switch(dialog_id){
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops a running lookup and removes the
                    // dialog, so the next showDialog(3) creates it anew and prepares a fresh
                    // lookup. With no running task, cancelling changes nothing here.
                    if(infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(dialog_id);
                break;
        }
        return dialog;
    }

    /** The activity type reported to analytics. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Share is pinned to the action bar or removed, according to shareInMenu. Refresh stays only
     * when needRefreshAction is set; otherwise refreshItem is null and the progress show and hide
     * calls only track the flag. A progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Cancels any lookup and drops the service reference; unbinding already happened in onStop.
     * The blinker is stopped so it does not keep running after the views are gone.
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
        if(blinker != null) {
            blinker.stop();
        }
    }
    /**
     * Stop asks the service to stop; refresh stores the list position and then re-expands. The
     * repeat items need a playlist to report handled, and the shuffle items leave result false, so
     * the superclass also sees them. The go-to-current-track item only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // The service's title is used while it has a track, skipping the no_track
                // placeholder, and the URL is appended for items that show it. Without a service
                // track, the current playlist item is used. The app name is the last fallback.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(currentItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, appThemeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
            } break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                result = true;
            } break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null );
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio166125.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the list scroll position on every pause so refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remember the list position each time the user leaves this list.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream stats, description) is shown only
     * when its field is non-empty and hidden with its heading and divider otherwise; an empty
     * title shows the track_has_no_title text. The saved scroll offset is applied in a posted
     * runnable, after layout, and only when a description exists.
     */
    @Override
    protected void onPrepareDialog(int dialog_id, Dialog dialog) {
        super.onPrepareDialog(dialog_id, dialog);
        if(dialog_id == 2) {
            if(showingTrackInfo && trackInfoView!= null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artist_heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = (View)trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null&& trackInfoArtist.length() > 0) {
                    if(artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
                    if(artist_line != null) artist_line.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artist_heading != null) artist_heading.setVisibility(View.GONE);
                    if(artist_line != null) artist_line.setVisibility(View.GONE);
                    if(artistText != null) artistText.setVisibility(View.GONE);
                }

                View album_heading = (View)trackInfoView.findViewById(R.id.album_heading);
                View album_line = (View)trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(album_heading != null) album_heading.setVisibility(View.VISIBLE);
                    if(album_line != null) album_line.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(album_heading != null) album_heading.setVisibility(View.GONE);
                    if(album_line != null) album_line.setVisibility(View.GONE);
                    if(albumText != null) albumText.setVisibility(View.GONE);
                }

                View year_heading = (View)trackInfoView.findViewById(R.id.year_heading);
                View year_line = (View)trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(year_heading != null) year_heading.setVisibility(View.VISIBLE);
                    if(year_line != null) year_line.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(year_heading != null) year_heading.setVisibility(View.GONE);
                    if(year_line != null) year_line.setVisibility(View.GONE);
                    if(yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcast_heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
                    if(shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
                    if(shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
                    if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View description_heading = (View)trackInfoView.findViewById(R.id.description_heading);
                View description_line = (View)trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(description_heading != null) description_heading.setVisibility(View.VISIBLE);
                    if(description_line != null) description_line.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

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
                    if(description_heading != null) description_heading.setVisibility(View.GONE);
                    if(description_line != null) description_line.setVisibility(View.GONE);
                    if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if(dialog_id == 3) {
            // Dialog 3 starts a lookup every time it is prepared and picks the task from the item:
            // MetadataTask for live streams, AssetInfoTask for local assets, RemoteInfoTask
            // for other URLs. Each callback ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if(item != null) {
                if(item.source.isLive()) {
                    // A URL already recorded as bad skips the network lookup and shows the item's
                    // own info at once.
                    if(isNewHtml(item.uri)) {
                        pendingItem = item;
                        final MetadataTask.LoadListener receiver = new MetadataTask.LoadListener() {
                            @Override
                            public void onLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                            @Override
                            public void onError(String url, int code) {
                                // Only -1 and -3 mark the URL as bad; the task then shows empty
                                // info through onLoaded.
                                if(code == -1 || code == -3)
                                    lastBadHtml = url;
                            }
                        };
                        // The task is kept in infoTask so cancelling dialog 3 or onDestroy can
                        // cancel it.
                        final MetadataTask checkTask = new MetadataTask(receiver);
                        infoTask = checkTask;
                        checkTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {    // this item is not a stream
                    pendingItem = item;
                    final TrackInfoCallback receiver = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file has no stream statistics, and the dialog shows the item's
                            // own title and description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    };
                    if(item.isAsset())
                    {
                        // Local tracks are read from the app's assets.
                        final AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        infoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder prefixes the asset path: folder "music" and uri
                            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri as
                            // it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            // An asset that cannot be opened still ends in a dialog: the task is
                            // dropped and the item's own title and description are shown.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        final RemoteInfoTask metadataTask = new RemoteInfoTask(receiver);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {    // this item is not available
                // Nothing to look up, so the progress dialog is removed after the current show
                // finishes rather than during preparation.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    /**
     * Checks the radio items that match the stored shuffle and repeat modes every time the menu
     * opens, so they follow toggles made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Song shuffle and repeat mode.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem modeItem = null;
                int resId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = shuffleMenu.findItem(resId);
                if(modeItem != null) modeItem.setChecked(true);
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                MenuItem modeItem = null;
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch(mode)
                {
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    default: break;
                }
                modeItem = repeatMenu.findItem(resId);
                if(modeItem != null) modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Codes 1 to 3 are the storage requests from ensureStoragePermission and finish the chosen
     * sound type when the first result is a grant. Pending values are cleared afterwards in every
     * case, including denials and codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable lists only: an EXPANDED stored status re-expands from resources, and SAVED
     * reloads the saved file with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio166125_PlaylistManager.getStoredStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400 * 1000);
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
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is saved only while a lookup runs, and
     * the scroll offset only while dialog 2 is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle save_me) {
        super.onSaveInstanceState(save_me);
        final AudioItem item = pendingItem;
        if(item != null) {
            save_me.putParcelable("GettingTrackInfo", item);
        }

        final String last_bad_html = lastBadHtml;
        save_me.putString("LastBad7Html", last_bad_html);
        save_me.putInt("PendingPermissionRequest", pendingPermissionRequest);
        save_me.putInt("PendingItemId", pendingItemId);

        save_me.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                save_me.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        save_me.putString("TrackInfoTitle", trackInfoTitle);
        save_me.putString("TrackInfoAlbum", trackInfoAlbum);
        save_me.putString("TrackInfoArtist", trackInfoArtist);
        save_me.putString("TrackInfoYear", trackInfoYear);
        save_me.putString("TrackInfoShoutcast", trackInfoShoutcast);
        save_me.putString("TrackInfoDescription", trackInfoDescription);

        save_me.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        save_me.putBoolean("NeedRefreshAction", needRefreshAction);
        save_me.putBoolean("PlaylistIsExpandable", playlistExpandable);
        save_me.putString("StatusText", statusText);
    }
    /** Binds the audio service and registers the broadcast receivers. */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers for various service actions.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From Android 13 the receivers are registered as not exported, so broadcasts
                    // from other apps are not delivered to them.
                    registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(ringtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(ringtoneReceiver, filter);
                }
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistReceiver, filter, RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistReceiver, filter);
                }
        }

        updateSeekBar();
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters every receiver and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio166125_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service so it can go to the background.
        if(serviceBound) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null trackTitleView also makes updateSeekBar refresh the title from the service on its
        // next run.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }
    /** Use the color palette background for a music controls window.
     *
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackground, int swatchTitle)
    {
        if(swatchBackground != -1)
        {
            toolbarSwatch = swatchBackground;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }

        applyToolbarColors(swatchTitle);
    }

    /**
     * Receives cache service broadcasts but takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Ignores every service broadcast while the service holds another playlist. State changes
     * drive the play and pause buttons, the blink and the title, and then redraw the rows;
     * position broadcasts move the bar and elapsed time; text changes and errors update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                // We're not playing the current playlist.
                return;
            }

            if("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
                intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or does not name a
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows Pause at once and resets the elapsed time to 0:00 before the
                    // track starts.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekDisplay();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked after a stop unless it already shows the no_track
                        // placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Redraw the list to show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int ms = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.format(ms));
                }
            } else if("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. A real title arriving while the
                // service is stopped is replaced by an empty string, unless the current title is
                // the placeholder: with statusText "Song A" and state Stopped, the title goes
                // blank.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    /**
     * Receives ringtone results; both the success and the error action are accepted without
     * further action.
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
    @Override
    protected void onUserLeaveHint() {
    }

    /** Colors the music controls; -1 takes the color from the toolbar theme. */
    private void applyToolbarColors(int titleColor)
    {
        if(titleColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            controlColor = titleColor;
        }
        indicatorColor = controlColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if(buttonView != null) {
            buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if(buttonView != null) {
            buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(controlColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if(buttonView != null) {
            buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if(buttonView != null) {
            buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(buttonView != null) {
            buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if(buttonView != null) {
            buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /** Stops the play time blink and shows the time. */
    private void stopBlink() {
        if(blinker != null)
        {
            blinker.stop();
        }
        if(currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts the play time blink. */
    private void startBlink() {
        if(blinker == null || currentTimeView == null)
        {
            return;
        }
        blinker.start();
        currentTimeView.setVisibility(View.VISIBLE);
    }
    /** Shows the refresh progress, or remembers to once the refresh item exists. */
    private void showRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }
    /** Hides the refresh progress. */
    private void hideRefreshProgress() {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /** Updates the seek bar and times from the audio service. */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        if(audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if(audioService.hasTrack()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);
            // trackTitleView is null after onStop or playTrack, so the title is taken from the
            // service again.
            if(trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seek_to = audioService.getPosition();
            if(seek_to != -1) {
                seekBar.setProgress(seek_to);
                setCurrentTimeText(TimeFormatter.format(seek_to));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if(duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser && audioService != null) {
                    if(isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar){}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Compares playlists only: true whenever the service holds this screen's list, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /** Resets the seek bar and elapsed time to 0:00. */
    private void resetSeekDisplay() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Saves the playlist in the background. */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.action.SAVE", null, Audio166125.this, Audio166125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166125_playlist.json");

        Audio166125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Creates the adapter once, with this activity as both track listeners, and later only swaps
     * its playlist. Then it scrolls to the listIndex that savePlaylistState stored in this
     * activity's own preferences, and honours a pending start.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166125);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Start the first track if a start is pending and the service isn't busy with this playlist.
        if(startPlaybackPending && playlist != null && audioService != null) {
            final boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Starts track 0 only when the service is stopped, or paused on another list; a paused
            // service on this list is left to resume.
            if(audioService.isStopped() || (audioService.isPaused() && (!same_playlist))) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    /** Plays the track at the given index. */
    void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? ((AudioItem)adapter.getItem(index)) : null;
        if(trackItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        audioService.setAutoStart(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", index);
        startService(intent);

        trackTitleView = null;

        // Bind, if we're not bound.
        if(!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /** Brings the cache records in line with the playlist and playback state. */
    final class CacheSyncTask extends AsyncTask {
        Audio166125 activity;

        @Override
        protected void onCancelled() {
        }

        /* Run on background thread. true if contents changed, false if no change. */
        @Override
        protected Object doInBackground(Object[] unused) {
            boolean changed = false;
            if(activity.playlist == null || activity.cacheService == null) {
                if(activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(changed);
            }

            // A downloaded record is kept only when this isRemoveStale() value is true and its
            // file exists; when the value is false, each downloaded record present is marked not
            // downloaded.
            boolean cache_available = CacheSettings.isRemoveStale();
            boolean auto_download = CacheSettings.isAutoDownload();

            if(activity.audioService != null) {
                final boolean same_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // Outside the service's list, AudioItem.empty() is compared instead, so no row
                // counts as current.
                final AudioItem current_item = same_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for(int i = 0; i < count; i++) {
                    if(isCancelled()) {
                        break;
                    }

                    final AudioItem item = activity.playlist.getItem(i);
                    if(item != null) {
                        final String url = item.uri;
                        final boolean is_current_item = item.isSameAs(current_item);

                        if(activity.cacheService.hasItem(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A downloaded item is only kept if its file is still there.
                            if(cacheItem.downloaded && !(cache_available && activity.isFileCached(url))) {
                                activity.cacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                            final CacheItem.CacheState play_state = cacheItem.state;
                            // The else-if means a QUEUED item under auto download is never reset
                            // to STOPPED, even if it is not current.
                            if(auto_download && (play_state == CacheItem.CacheState.QUEUED)) {
                                if(item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.downloadItem(item.uri, false, false);
                                }
                            } else if((play_state == CacheItem.CacheState.PLAYING ||
                                    play_state == CacheItem.CacheState.STREAMING) && (!same_playlist || !is_current_item)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Applied after the state reset above, so the current item ends with the
                        // state that matches the service.
                        if(same_playlist && is_current_item) {
                            if(activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if(activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                final int count = activity.playlist.size();
                for(int i = 0; i < count; i++) {
                    if(isCancelled()) {
                        break;
                    }
                    final AudioItem item = activity.playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }
                    final String url = item.uri;
                    if(activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                            && !(cache_available && activity.isFileCached(url))) {
                        activity.cacheService.setItemDownloaded(url, false);
                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }
        /* Run on UI thread. */
        @Override
        protected void onPostExecute(Object result) {
            // Redraws only for an uncancelled run that changed a record.
            final Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty list carrying this screen's key, modes and owner class, then
     * asks it to fill the list from the resource arrays and save it under the playlist file name.
     * Progress stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio166125_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio166125/playlist_638747_627090_166125";
        builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio166125_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166125_track_files);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166125_track_titles);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166125_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166125_track_types);

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166125_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /** Sets the now-playing text. */
    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps the
        // title.
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * An absent key gives OFF. Since valueOf returns a constant or throws, the fallback to the
     * playlist, the service and then OFF runs only when the preferences object is null. A stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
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
     * Mirrors loadRepeatMode for shuffle, with SEQUENTIAL as the default and the PLAYLIST_MODE
     * key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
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
     * Stores the first fully visible row, with -1, when no row is fully visible, becoming 0; with
     * a playlist it also stores its playback state name and current index. These go to this
     * activity's own preferences, not the shared AudioActivity file.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(visiblePosition == -1) {
                visiblePosition = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /** Updates the view of the track time indicator. */
    private void  setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Both indicators are painted from stored preferences, so they match what the menu checks.
     */
    private void refreshIndicators() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /** Restore playback status from service to activity's playlist,
     *  if the service is playing that list. */
    private void restorePlayback(Playlist loadedPlaylist)
    {
        if(audioService == null || loadedPlaylist == null)
            return;

        // The loadedPlaylist argument is the list just loaded or expanded, and servicePlaylist
        // is the list the service holds. Callers pass the playlist field itself, so the isEqualTo
        // test below compares the service's list with that same object.
        final Playlist servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null)
        {
            // Called before comparing the lists, while the service holds one.
            Playlist.reset();

            if(!servicePlaylist.isEqualTo(playlist))
            {
                if(!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    return;

                // The service list's index is trusted only when it points at the item the service
                // reports. Otherwise the service's item is searched in the loaded list by item and
                // then by URI: service index 3 holding another item while the service reports a
                // track found at 5 gives index 5.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if(serviceItem != null)
                    {
                        // Find the service's current track in this playlist.
                        currentIndex = loadedPlaylist.indexOf(serviceItem);
                        if(currentIndex == -1)
                            currentIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                    }
                    else
                        currentIndex = -1;
                }
                if(loadedPlaylist.isValidIndex(currentIndex))
                    loadedPlaylist.setCurrentIndex(currentIndex);
            }
            // The playback state is copied whether or not the index had to be recomputed.
            loadedPlaylist.playbackState = audioService.getPlaybackState();
        }

        // The service ends holding the loaded list, starting from index 0 when it next starts.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startIndex = 0;
    }
}
