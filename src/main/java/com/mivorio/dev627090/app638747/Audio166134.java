/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * controls playback through a bound AudioService, keeping that service's playlist in step with its
 * own Playlist object. Playback, playlist-manager and ringtone results arrive as broadcasts
 * through receivers registered in onStart and unregistered in onStop, and the service binding
 * follows the same start and stop pairing. Context-menu picks lead to setting a track as a sound
 * after a write-settings and storage-permission chain, to sharing, to cache actions, or to a track
 * info lookup. That lookup's progress and result dialogs (ids 3 and 2) are rebuilt across
 * recreation from saved instance state. Shuffle and repeat modes persist in shared preferences and
 * are mirrored into both the local and the service playlist.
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

public class Audio166134 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * theme.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved as StatusText, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and cleared in onStop. When it finishes uncancelled, it redraws
     * the rows only if some cache entry changed.
     */
    private CacheRefreshTask cacheCheckTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads the scroll offset from its ScrollView.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved on recreation and
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Text for each part of the track info dialog. A null or empty value hides that row's heading,
     * line and text in onPrepareDialog, except the title, which falls back to track_has_no_title.
     * All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. Non-null means a lookup is running or about to
     * start. It is parceled as GettingTrackInfo, so onPrepareDialog can start the lookup again in
     * a recreated activity.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed, and nulled whenever a result or failure arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL checked by isNewHtml. A live item whose URI equals it is shown with empty
     * stream info instead of starting a metadata fetch. Being volatile, a write from any thread is
     * visible to the UI thread's next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through the playlist manager. In that case the
     * list is loaded or expanded asynchronously and saved again in onStop, instead of being built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 start once both the local playlist and the service are present.
     * refreshList and onServiceConnected each consume it once, and onCreate clears it.
     */
    private boolean restorePending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu, or null before the menu exists or when the list is
     * not expandable. Its action view is swapped between the spinner layout and the plain action.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed. onCreateOptionsMenu then starts
     * it, and it survives recreation as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh entry. It becomes true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. OK or cancel clears it, and
     * onPrepareDialog fills the dialog's views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. The service may hold a different object, and isSamePlaylist
     * decides whether the two count as one list for play, seek and every broadcast update.
     */
    private Playlist playlist;
    private CacheLoader infoAdapter;
    /**
     * Views cached on first lookup. onStop nulls seekBar and titleView so they are found again in
     * the current layout, and a null titleView also lets updateSeekBar refetch the now-playing
     * text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved once in onCreate while still -1. It is used only to name the app in fallback share
     * text.
     */
    int themeId = -1;
    /**
     * The sound request waiting for a permission answer: the menu code (1 ringtone, 2
     * notification, 3 alarm) and the playlist index. Both are -1 when nothing is pending. They are
     * saved across recreation, since the answer may reach a new instance.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyThemeColors replaces both in onCreate and again
     * when the toolbar swatch is ready, and the shuffle and repeat indicators choose between them
     * by mode.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bind in flight, so
     * onStart and playTrackAt do not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu entries and the share action bar button. All are private and
     * never reassigned in this class, so all of these features stay on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * The visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * On connect, the service is pulled out of the binder and the seek bar refreshed, then the
     * playlists are reconciled. If the service holds a non-empty list judged the same, its object
     * replaces the local one. If the service has no list or an empty one, the local list is handed
     * over. Autostart is turned off in both cases, and a different non-empty service list is left
     * alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // serviceReference.get() must yield the live service here, since the lines below
            // dereference audioService without a check.
            Audio166134.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio166134.this.serviceBound = true;
            Audio166134.this.updateSeekBar();
            // A service that is already paused starts the time blinking at once, without waiting
            // for a Paused broadcast.
            if (Audio166134.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio166134.this.blinker != null) {
                Audio166134.this.blinker.start();
            }
            if (Audio166134.this.playlist != null && Audio166134.this.audioService != null) {
                final Playlist playlist = Audio166134.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's instance makes the current index and playback state
                    // the service's own, and the adapter is pointed at the same object so the rows
                    // show them.
                    if (Audio166134.this.playlist.isSamePlaylist(playlist)) {
                        Audio166134.this.playlist = playlist;
                        Audio166134.this.audioService.startIndex = 0;
                        Audio166134.this.audioService.setAutoStart(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio166134.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio166134.this.audioService.setPlaylist(Audio166134.this.playlist);
                    Audio166134.this.audioService.startIndex = 0;
                    Audio166134.this.audioService.setAutoStart(false);
                }
                // A pending restore starts the first track now that the service exists, then
                // clears itself so it runs only once.
                if (Audio166134.this.restorePending) {
                    Audio166134.this.playTrackAt(0);
                    Audio166134.this.restorePending = false;
                }
            }
            // Both indicators are redrawn from the stored modes on every connect, even when no
            // playlist was reconciled.
            Audio166134.this.updateShuffleIndicator(Audio166134.this.loadShuffleMode());
            Audio166134.this.updateRepeatIndicator(Audio166134.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            Audio166134.this.serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is kept and asked to load its Audio166134_cache.dat data. On
     * disconnect, the flag and infoAdapter are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio166134.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio166134.this.cacheServiceBound = true;
            Audio166134.this.cacheService.requestLoad("Audio166134_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio166134.this.cacheServiceBound = false;
            Audio166134.this.infoAdapter = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // With blinkOn true the view is shown, and then blinkOn turns false so the next tick
            // hides it. A null currentTimeView leaves blinkOn unchanged, so the cycle resumes
            // where it was.
            if (Audio166134.this.currentTimeView != null) {
                if (Audio166134.this.blinkOn) {
                    Audio166134.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio166134.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio166134.this.blinkOn = !Audio166134.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, copying the position into the seek bar and
     * the current-time text. It reposts itself on the seek bar only while isPlaying is true, so
     * the chain ends by itself on pause or stop. updateSeekBar starts it again when playback is
     * running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio166134.this.audioService != null && Audio166134.this.seekBar != null) {
                int position = Audio166134.this.audioService.getPosition();
                // -1 means the service reports no position. The bar receives -1, which SeekBar
                // clamps to its minimum, and the text shows 0:00.
                if (position != -1) {
                    Audio166134.this.seekBar.setProgress(position);
                    Audio166134.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio166134.this.seekBar.setProgress(position);
                    Audio166134.this.setCurrentTime("0:00");
                }
                if (Audio166134.this.audioService.isPlaying()) {
                    Audio166134.this.seekBar.postDelayed(Audio166134.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item. With a title, the album, artist and year that are
     * present are joined by commas in that order inside parentheses. For example, an empty album,
     * artist "B" and year "1999" give "Title (B, 1999)". A shareable URI is then appended after a
     * space. With no title the URI alone is used, and with neither the argument is empty.
     */
    private String buildListeningText(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            itemText = audioItem.title;
            if (itemText != null && itemText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " (";
                    if (hasAlbum) {
                        itemText += album;
                        if (hasArtist) {
                            itemText = itemText + ", " + artist;
                        }
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemText += artist;
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                // The URI is appended only on the titled path. The untitled path below already
                // uses the URI as its whole text.
                if (audioItem.hasShareableUri()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += audioItem.uri;
                }
            } else if ((itemText = audioItem.uri) == null || itemText.length() <= 0) {
                itemText = "";
            } else {
                itemText = audioItem.uri;
            }
        }
        // Every result, including a null item's empty text, goes through the listening_to format.
        return this.getString(R.string.listening_to, itemText);
    }

    /**
     * permissionType is the menu permission code (1 ringtone, 2 notification, 3 alarm) and is also
     * the request code, so onRequestPermissionsResult can map the answer back. setAsSound takes the
     * sound type 1, 2 or 4 instead. The pending fields are reset to -1 on every exit path.
     */
    private void requestStoragePermission(int permissionType, int pendingTrackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        // An already granted permission applies the sound at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system prompt is shown only after the user confirms the
            // explanation; otherwise it is shown at once. Either way, onRequestPermissionsResult
            // receives the menu code as request code and maps it back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any answer other than the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio166134.this.pendingPermissionType = -1;
                                Audio166134.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field when the button is
                                // clicked. It still holds permissionType unless another request
                                // replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio166134.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio166134.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio166134.this.pendingPermissionType = -1;
                                Audio166134.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio166134.this.pendingPermissionType = -1;
                        Audio166134.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        } else {
            // Menu code 3 (alarm) becomes sound type 4, while codes 1 and 2 keep their value. Any
            // other code applies nothing but still clears the pending request below.
            switch (permissionType) {
                case 1: {
                    this.setAsSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingTrackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the playlist manager. The result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.action.LOAD", null, this, Audio166134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166134_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. Real info is anything other than null and
     * the instance returned by StreamInfo.empty(), compared by identity. With real info, the title
     * gets the song after a blank line (title, separator, separator, song), and the shoutcast text
     * lists status, listeners, peak, max and bitrate on separate lines. Artist, album and year are
     * always blanked, and the description is the item's description, not its URI.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + streamInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(streamInfo.status != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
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
     * Receives stream metadata. The lookup state is cleared at once, and the swap from progress
     * dialog 3 to info dialog 2 is posted through the handler, so the dialog work runs on the UI
     * thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio166134.this.removeDialog(3);
                    Audio166134.this.setStreamTrackInfo(item, streamInfo);
                    // Fresh info always opens scrolled to the top, and showingTrackInfo must be
                    // set before showDialog so that onPrepareDialog fills the rows.
                    Audio166134.this.trackInfoScrollY = 0;
                    Audio166134.this.showingTrackInfo = true;
                    Audio166134.this.showDialog(2);
                    Audio166134.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE gets the active tint, and it keeps whatever drawable is already set. SEQUENTIAL
     * and any other value reset the icon and use the inactive tint. A missing indicator view makes
     * this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * toastText is a toast message. A null or empty toastText shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local list each time, even when it was already
            // shuffled. Turning it off only changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports that its order differs from the freshly shuffled local one. When they
            // already match, it is left as is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE in the AudioActivity preferences that
        // loadShuffleMode reads, and commit writes it synchronously before the toast.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ only
     * by tint: inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local list, redraws the icon and stores it as
     * REPEAT_MODE. A null or empty toastText shows no toast. Unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A cancel by
     * back press or outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and when the service is on this playlist. Every other case
     * shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrent();
        // Each button is looked up on first use and cached. While it is absent, it is simply
        // skipped, and the two buttons always get opposite visibility.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * The check evaluates in order and stops at the first failure. Without a connected cache
     * service or a non-empty name, the result is false before any path is built.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URL never counts as new. Any other URL is new unless it equals lastBadHtml, and a
     * null lastBadHtml makes every non-null URL new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending sound request, then asks the user to open the system write-settings
     * screen for this package. OK launches it with request code 50, and onActivityResult resumes
     * with the storage-permission step if writing is then allowed. Cancel, back or any other
     * answer drops the pending request.
     */
    private void requestWriteSettings(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio166134.this.pendingPermissionType = -1;
                        Audio166134.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
                        Audio166134.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio166134.this.pendingPermissionType = -1;
                        Audio166134.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio166134.this.pendingPermissionType = -1;
                Audio166134.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service still holds an equal list, the new list keeps its own index. If
                // the service holds a list unrelated to the new one, the method returns without
                // handing anything over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it is set and its item matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item, then by URI. For example, a track now at position 4
                    // gives index 4, and a track that is gone gives -1, which leaves the new
                    // list's index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list in both the equal and
                // the matched cases, just before the handover.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * tintColor -1 means no swatch color, and the active tint comes from the toolbar theme. The
     * inactive tint equals the active tint unless the toolbar theme gives a secondary color.
     */
    private void applyThemeColors(int tintColor) {
        // With tintColor -1 and no toolbar theme attribute (0), activeTint keeps its previous
        // value.
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = tintColor;
        }

        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }
        // Play, pause, prev, next, title and both time labels take the active tint. The shuffle
        // and repeat indicators start inactive here until their update methods pick a tint for the
        // current mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * trackIndex is a playlist index and soundType the sound type (1, 2 or 4). External storage
     * must be mounted, and live streams are refused. A ringtone is refused when isPhone returns
     * false. The work runs in SetRingtoneService.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // soundTypeName throws for any type other than 1, 2 or 4, so this toast,
                        // like the storage toast below, needs a valid sound type.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects the index in the local list first. Only when the adapter has an item there and a
     * service exists is the list handed to the service and started with that index as TRACK_INDEX;
     * otherwise only the local selection changes.
     */
    private void playTrackAt(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem itemAt = null;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            itemAt = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (itemAt != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping titleView makes the next updateSeekBar look the view up again and fetch the
            // new now-playing text.
            this.titleView = null;
            // Without a binding, the same intent is used to bind, and onServiceConnected refreshes
            // the seek bar later. An existing binding refreshes it at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Any other value, including menu code 3,
     * throws IllegalArgumentException.
     */
    private String soundTypeName(final int soundType) {
        switch (soundType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it to the same JSON file that loadPlaylist reads. A playlist carrying the list key, stored
     * modes and this class name is registered as the manager's current playlist before the service
     * starts. The spinner then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio166134_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio166134/playlist_638747_627090_166134";
        playlistExpander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio166134_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166134_track_files);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166134_track_titles);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166134_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166134_track_types);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166134_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * statusText records the title even when the view is missing, so onSaveInstanceState and the
     * stop handling see it.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved as listIndex, or 0 when none was saved.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio166134));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending restore starts track 0 only if the service is stopped, or paused on a
            // different list. A service that is playing, or paused on this list, is left alone,
            // and the flag clears either way.
            if (this.restorePending && this.playlist != null && this.audioService != null) {
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(0);
                }
                this.restorePending = false;
            }
        }
    }

    /**
     * Because getString is given OFF's name as default, the fallbacks to the playlist, the service
     * and OFF are reached only when getSharedPreferences returns null. A stored name that is not a
     * RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode result;
        if ((result = repeatMode) == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The same lookup as loadRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default. An
     * unknown stored name throws, and the playlist and service fallbacks apply only without a
     * preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode result;
        if ((result = shuffleMode) == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Writes to the activity's private preferences the first fully visible row, plus the list's
     * playback state name and current index when a playlist exists. Nothing is written while the
     * layout manager is missing. refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int completelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            if (completelyVisibleItemPosition == -1) {
                completelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", completelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both a service and a local list exist and isSamePlaylist matches them;
     * playback state is not checked. Prev, next, seeking, seek bar enabling and every service
     * broadcast are gated on it.
     */
    private boolean isPlayingCurrent() {
        boolean sameAs = false;
        if (this.audioService != null && this.playlist != null) {
            sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return sameAs;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check passes. From
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also returns true.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a menu item, the spinner replaces the refresh action at once. Without one,
     * progressActive remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressActive = false;
        } else {
            this.progressActive = true;
        }
    }

    /**
     * Restores the plain refresh action and drops any remembered request. It runs after expansion,
     * on ERROR_EXPANDING and in onStop.
     */
    void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressActive = false;
    }

    // A new info dialog opens scrolled to the top.
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // Ends the track info request, so it is not saved as pending.
    void prepareTrackInfoDialog() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * Looks the seek bar up again on every call and enables it only when the service is on this
     * playlist; otherwise it is disabled and the buttons are left untouched.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                // With a track loaded, max becomes the duration, and the progress and both time
                // labels are set, using 0:00 for any -1 value. The title is refetched if titleView
                // was dropped, and the poller starts while playing. Without a track only the
                // progress resets.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags act. The service seeks only while it is on this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && Audio166134.this.audioService != null) {
                            if (Audio166134.this.isPlayingCurrent()) {
                                Audio166134.this.audioService.seekTo(progress);
                            }
                            Audio166134.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The listener and the play/pause buttons are refreshed whether or not a track is
                // loaded.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registers the local list as the manager's current playlist, then asks the manager to save it
     * to the JSON file. onStop calls this for expandable lists, and so does every successful load.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.action.SAVE", null, this, Audio166134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166134_playlist.json");
        Audio166134_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions are ignored. Any other position goes to playTrackAt, which does
        // nothing when the adapter has no item there.
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when isPhone returns true.
            if (this.ringtoneEnabled && this.isPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * sound request is still pending, the flow continues into the storage-permission step with the
     * saved codes; otherwise the request is dropped. The superclass sees every code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local list to the service and starts it at the list's current index, or 0
     * with no list. Pause and stop send their actions only when a service exists. Prev and next
     * drive the service when it has this playlist; otherwise they just move the local selection
     * and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrent being true guarantees audioService is non-null, which the
                // intent construction below needs.
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles on the stored mode, not the indicator's look: SEQUENTIAL turns
                // it on, and any other mode turns it off, each with a toast.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (loadRepeatMode) {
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
     * The group id picks the action, and the item id is the playlist position set when the menu
     * was built. Sound entries go straight to the storage-permission step when settings may be
     * written, and to the write-settings prompt otherwise. Handled groups return true even when
     * their feature switch is off. Unknown groups and items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                }
                // The text falls back to the app name inside listening_to when buildListeningText
                // returns an empty string. The intent goes to startActivity without a chooser.
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.buildListeningText(item);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // This only stores the item and shows dialog 3. The lookup itself starts in
                // onPrepareDialog, which reads pendingItem.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLive();
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 both queue a download for items that are downloadable and not
                // live. Group 11 passes true and group 12 false, both as the third downloadItem
                // argument and as AUTOPLAY in the intent. The DOWNLOAD intent to AudioCacheService
                // is used only when no cache service is bound.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(item.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(item.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a connected cache service; without one nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the track at that position.
                case 14: {
                    this.playTrackAt(itemId);
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    break;
                }
                // Pause (16) and stop (17) act only when the service is on this playlist and the
                // row is its current track. startIndex is reset and autostart disabled before the
                // action is sent.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewinds a row. The current track on the service's list is sought to 0, and the
                // cached progress for the row's URI is zeroed when a cache service exists. Rows
                // redraw only when one of these ran; without a current track or a cache service
                // nothing happens.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // With a connected cache service the delete goes to it directly, and the break
                // skips the intent. The DELETE intent is used only when no service is bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The controls stub must be inflated before its buttons are looked up and wired. The
     * RecyclerView needs its layout manager before refreshList can scroll it.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio166134_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With NO_ID as inflated id, the inflated root keeps the id from the music_controls
            // layout instead of taking one from the stub.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppTheme.getThemeId(this);
        }
        boolean trackInfoActive;
        // Saved dialog, permission and refresh state is restored before the playlist decision
        // below. Dialogs shown with showDialog are recreated by the platform, and their
        // onPrepareDialog reads these fields. A restored pendingItem therefore starts its lookup
        // again.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingPermissionType = bundle.getInt("PendingPermissionType", -1);
            this.pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // trackInfoActive is true when the track info dialog was being fetched or was open
            // before recreation. Together with showingTrackInfo it picks the maximum age for the
            // cached playlist.
            trackInfoActive = this.pendingItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        this.restorePending = false;
        // Unless the manager is already loading or expanding, an expandable list is loaded
        // asynchronously, and any other list is built synchronously from the resource arrays and
        // shown at once.
        if (!Audio166134_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166134_track_types, R.array.Audio166134_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The load's maximum age is 86400000 ms, which is 24 hours, and it is 0 when the
                // info dialog was open or being fetched.
                loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio166134/playlist_638747_627090_166134";
                final Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this, R.array.Audio166134_track_files, R.array.Audio166134_track_titles, R.array.Audio166134_track_descriptions, R.array.Audio166134_track_types);
                withTracks.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                withTracks.shuffleMode = this.loadShuffleMode();
                withTracks.repeatMode = this.loadRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        } else {
            // A load or expansion is already running, and its result arrives through
            // PlaylistManagerReceiver. Without saved state the refresh flags are recomputed here,
            // and a running expansion shows the spinner.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio166134_track_types, R.array.Audio166134_track_files));
            }
            if (Audio166134_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Colors come from the toolbar theme now, and onToolbarSwatchReady may replace them once a
        // swatch is known.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the info view inflated here and kept in trackInfoView for onPrepareDialog; OK
     * or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running lookup. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio166134.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio166134.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // With no task running, a cancel only dismisses the dialog; pendingItem
                        // stays and the dialog is not removed. removeDialog makes the next
                        // showDialog(3) build a fresh dialog.
                        if (Audio166134.this.trackInfoTask != null) {
                            Audio166134.this.trackInfoTask.cancel(true);
                            Audio166134.this.trackInfoTask = null;
                            Audio166134.this.pendingItem = null;
                            Audio166134.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share action is forced into the bar with its icon when shareInActionBar is set, and
     * removed otherwise. The refresh entry stays only when needRefreshAction is set, and it is
     * remembered in refreshItem so a spinner requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInActionBar) {
            final MenuItem item = menu.findItem(R.id.share);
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
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info lookup with interruption, stops the blinker and drops the service
     * reference. The binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    /**
     * Share uses the service's now-playing text and the current item's shareable URI when the
     * service has a track, and otherwise the local current item; empty text falls back to the app
     * name. Shuffle entries return false after applying the mode, so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is not shared, though a
                    // shareable URI still is.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = listeningText;
                if (listeningText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            }
            // Unlike the indicator button, the menu entries set a mode without a toast.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Each repeat entry counts as handled only with a playlist; without one the mode stays
            // unchanged and the superclass gets the item.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and playback state every time the screen leaves the foreground, so
     * refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Runs each time dialog 2 or 3 is shown, including when the platform restores them after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Artist,
            // album, year, shoutcast and description rows with null or empty text hide their
            // heading, line and text. An empty title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after this pass, once the new
                            // text is laid out. It is applied only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio166134.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 starts the lookup that matches the item. A live stream gets a MetadataTask,
            // an asset is read from the app's assets, and anything else goes to a RemoteInfoTask
            // by URI. With no pending item, a TrackInfoErrorNotifier is posted instead.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    // A live URI equal to lastBadHtml is not fetched again; it is shown at once
                    // with StreamInfo.empty().
                    if (this.isNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final MetadataTask.LoadListener listener = new Audio166134StreamInfoListener(this, pendingItem);
                        final MetadataTask metadataTask = new MetadataTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;
                    final TrackInfoCallback callback = new Audio166134TrackInfoCallback(this, pendingItem);
                    // The non-live result comes back through Audio166134TrackInfoCallback, which
                    // holds this activity and the item.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String fileName = pendingItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // With folder "tracks" and URI "a.mp3" the path is "tracks/a.mp3". A
                            // null or empty folder uses the URI as it is.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio166134EmptyTrackInfoRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorNotifier(this));
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked. Any
     * mode but SEQUENTIAL checks shuffle on, and an unmatched repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleModeItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                int repeatItemId;
                switch (loadRepeatMode) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu permission code, so on a grant 1, 2 and 3 map to sound types 1,
     * 2 and 4. A denial, or an empty result from an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, including codes passed to the superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable list follows the manager's stored status:
     * EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other status does
     * nothing. Ads are refreshed only on this path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio166134_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. pendingItem is stored only when non-null.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putInt("PendingPermissionType", this.pendingPermissionType);
        bundle.putInt("PendingTrackIndex", this.pendingTrackIndex);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view and written only while the info dialog
        // shows, so a restore otherwise gets 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds with a START intent unless a bind is done or in flight, and registers each of the
     * three receivers if it is not already registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                // From API 33 on, the receivers are registered as not exported, so apps other than
                // this one cannot send to them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.serviceReceiver, serviceFilter, RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(this.serviceReceiver, serviceFilter);
                }
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.ringtoneReceiver, ringtoneFilter, RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
                }
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.playlistReceiver, playlistFilter, RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(this.playlistReceiver, playlistFilter);
                }
            }
        }
        // Without a connected service this disables the seek bar, and onServiceConnected refreshes
        // it again.
        this.updateSeekBar();
    }

    /**
     * Mirrors onStart: it unbinds and unregisters, and it drops the cached title and seek bar
     * views so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio166134_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        // bindRequested is reset only together with a completed binding.
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.serviceReceiver != null) {
            this.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int swatchTextColor) {
        // A swatchColor of -1 leaves the control bar's background unchanged. Any other color is
        // kept in toolbarColor and painted onto the bar.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // swatchTextColor may be -1, which sends applyThemeColors back to the toolbar theme.
        this.applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * into the service and redraw the list and indicators. If the service had no list or the same
     * one, the list is handed over directly. NOT_LOADED starts an expansion, and SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced, so the comparison is against the
                // previous local list.
                int updateService = 0;
                if (Audio166134.this.audioService != null) {
                    final Playlist playlist = Audio166134.this.audioService.getPlaylist();
                    updateService = ((playlist == null || playlist.isSamePlaylist(Audio166134.this.playlist)) ? 1 : 0);
                }
                final Playlist.RepeatMode repeatMode = Audio166134.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio166134.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio166134_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio166134.this.playlist = currentPlaylist;
                    Audio166134.this.playlist.repeatMode = repeatMode;
                    Audio166134.this.playlist.shuffleMode = shuffleMode;
                    Audio166134.this.syncServicePlaylist(Audio166134.this.playlist);
                    Audio166134.this.refreshList();
                    Audio166134.this.updateShuffleIndicator(Audio166134.this.loadShuffleMode());
                    Audio166134.this.updateRepeatIndicator(Audio166134.this.loadRepeatMode());
                    // Only a load saves the list again and refreshes the seek bar and blinker; an
                    // expansion already saved its result through SAVE_AFTER_EXPANDING.
                    Audio166134.this.savePlaylist();
                    if (updateService != 0) {
                        Audio166134.this.audioService.setPlaylist(Audio166134.this.playlist);
                        Audio166134.this.audioService.startIndex = 0;
                    }
                    Audio166134.this.updateSeekBar();
                    if (Audio166134.this.audioService != null && Audio166134.this.isPlayingCurrent() && Audio166134.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio166134.this.blinker != null) {
                        Audio166134.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio166134.this.expandPlaylist();
            } else if ("com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int updateService = 0;
                if (Audio166134.this.audioService != null) {
                    final Playlist playlist = Audio166134.this.audioService.getPlaylist();
                    updateService = ((playlist == null || playlist.isSamePlaylist(Audio166134.this.playlist)) ? 1 : 0);
                }
                final Playlist.RepeatMode repeatMode = Audio166134.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio166134.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio166134_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio166134.this.playlist = currentPlaylist;
                    Audio166134.this.playlist.repeatMode = repeatMode;
                    Audio166134.this.playlist.shuffleMode = shuffleMode;
                    Audio166134.this.syncServicePlaylist(Audio166134.this.playlist);
                    Audio166134.this.refreshList();
                    Audio166134.this.updateShuffleIndicator(Audio166134.this.loadShuffleMode());
                    Audio166134.this.updateRepeatIndicator(Audio166134.this.loadRepeatMode());
                    if (updateService != 0) {
                        Audio166134.this.audioService.setPlaylist(Audio166134.this.playlist);
                        Audio166134.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio166134.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch. A status name that is not a PlaylistStatus makes
                // valueOf throw, and only ERROR_EXPANDING has an effect.
                final String statusName = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio166134.this.hideRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is ignored unless the service is on this playlist, so
            // updates about another list leave these controls alone.
            if (Audio166134.this.isPlayingCurrent()) {
                if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause, stops the blink with the time visible, and zeros
                        // the bar and time.
                        case Preparing:
                            if (Audio166134.this.audioService != null) {
                                Audio166134.this.setTrackTitle(Audio166134.this.audioService.getNowPlayingText());
                            }
                            Audio166134.this.updatePlayPauseButtons(true);
                            if (Audio166134.this.blinker != null && Audio166134.this.currentTimeView != null) {
                                Audio166134.this.blinker.stop();
                                Audio166134.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio166134.this.seekBar != null) {
                                Audio166134.this.seekBar.setProgress(0);
                            }
                            Audio166134.this.setCurrentTime("0:00");
                            break;
                        // A stop resets the bar and time, shows play and ends the blink.
                        case Stopped:
                            if (Audio166134.this.seekBar == null) {
                                Audio166134.this.seekBar = (SeekBar) Audio166134.this.findViewById(R.id.seekbar);
                            }
                            if (Audio166134.this.seekBar != null) {
                                Audio166134.this.seekBar.setProgress(0);
                            }
                            Audio166134.this.setCurrentTime("0:00");
                            Audio166134.this.updatePlayPauseButtons(false);
                            if (Audio166134.this.blinker != null && Audio166134.this.currentTimeView != null) {
                                Audio166134.this.blinker.stop();
                                Audio166134.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already reads no_track.
                            if (Audio166134.this.statusText != null && !Audio166134.this.statusText.equals(Audio166134.this.getString(R.string.no_track))) {
                                Audio166134.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar also restarts the once-a-second poller while playing.
                            Audio166134.this.updateSeekBar();
                            Audio166134.this.updatePlayPauseButtons(true);
                            if (Audio166134.this.blinker != null && Audio166134.this.currentTimeView != null) {
                                Audio166134.this.blinker.stop();
                                Audio166134.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A pause keeps the position as it is and starts the time blinking.
                        case Paused:
                            Audio166134.this.updatePlayPauseButtons(false);
                            if (Audio166134.this.blinker != null) {
                                Audio166134.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change.
                    final RecyclerView.Adapter adapter = Audio166134.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio166134.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
                        Audio166134.this.seekBar.setProgress(position);
                        Audio166134.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty one is blanked while the service
                    // is stopped and the title is not already no_track, in the same way as the
                    // Stopped branch.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio166134.this.getString(R.string.no_track);
                    } else if (Audio166134.this.audioService != null && Audio166134.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio166134.this.statusText != null && !Audio166134.this.statusText.equals(Audio166134.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio166134.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio166134.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads on its background thread;
         * onPostExecute also reads its RecyclerView.
         */
        Audio166134 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean autoCleanup = CacheSettings.isRemoveStale();
                final boolean autoQueue = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another list, currentItem is AudioItem.empty(), and
                    // isCurrent is only acted on together with sameAs.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            final String fileName = itemAt.uri;
                            final boolean isCurrent = itemAt.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(fileName)) {
                                final CacheItem item = this.activity.cacheService.getItem(fileName);
                                if (item.downloaded && !(autoCleanup && this.activity.isCachedFilePresent(fileName))) {
                                    this.activity.cacheService.setItemDownloaded(fileName, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // A QUEUED entry starts downloading only when auto download is on
                                // and the item is downloadable and not live.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.source.isLive()) {
                                        this.activity.cacheService.downloadItem(itemAt.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only while the service is on this list does its current item get
                            // STREAMING, PLAYING or PAUSED, and a stopped service leaves the mark
                            // as it is. changed turns true on each write, even when the state was
                            // already set.
                            if (sameAs && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem itemAt = this.activity.playlist.getItem(j);
                        if (itemAt != null) {
                            final String fileName = itemAt.uri;
                            if (this.activity.cacheService.hasItem(fileName) && this.activity.cacheService.getItem(fileName).downloaded && !(autoCleanup && this.activity.isCachedFilePresent(fileName))) {
                                this.activity.cacheService.setItemDownloaded(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the UI thread, the rows are redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
