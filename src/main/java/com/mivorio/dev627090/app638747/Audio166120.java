/*
 * Drives an audio playlist screen: a RecyclerView of tracks, a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and long-press menus for track info, sharing and
 * setting a track as ringtone, notification or alarm sound. Playback runs in AudioService, which
 * the activity binds in onStart and unbinds in onStop. Commands go to the service as intents
 * through startService, and its STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and
 * ERROR broadcasts update the controls only while it holds the same playlist as the activity. The
 * playlist is either built directly from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio166120_PlaylistManager, which hands the Playlist object back through a static
 * getter and reports results by broadcast. Shuffle and repeat modes live in a shared preferences
 * file and are pushed onto both the activity's and the service's playlist whenever they change.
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

/**
 * The activity is its own click listener for the control bar, and its own selection and
 * context-menu listener for the PlaylistAdapter rows, because refreshPlaylistView passes this for
 * each of those roles.
 */
public class Audio166120 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Shows the playlist rows. Its adapter is created lazily by refreshPlaylistView, so the code
     * that reads getAdapter() checks for null before calling notifyDataSetChanged or setPlaylist.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaylistState reads the first fully visible row from this manager, and
     * refreshPlaylistView scrolls back to that row, so the list keeps its scroll position across
     * pauses and reloads.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true and false by cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download and delete menu actions fall back to sending intents
     * straight to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingCacheRequest;
    /**
     * A non-null receiver field means that receiver is registered. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so each
     * receiver is registered at most once per start/stop pair.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and drops it, so a background pass never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The activity's own playlist. It can be swapped for the service's instance in
     * onServiceConnected when both describe the same list, or for the manager's result after a
     * load or expansion, so never hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Decides whether onCreate asks the manager to load a saved playlist or builds one inline, and
     * whether onStop and onRestart involve the manager at all. It is saved and restored with the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or view refresh starts track 0 and then clears the
     * flag. onCreate resets it to false on every creation.
     */
    private boolean pendingSeek;
    /**
     * Null until onCreateOptionsMenu keeps the refresh action. showRefreshProgress checks it to
     * decide whether the spinner can be shown now or must wait.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu honours it, and
     * hideRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set only when the playlist is
     * expandable, since only then is there a manager expansion to rerun.
     */
    private boolean needRefreshAction;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored across recreation, and compared with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    /**
     * seekBar and titleView are nulled in onStop so the next use looks them up again. The other
     * cached views are looked up on first use and kept.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background of the control bar, taken from the toolbar palette in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means no ringtone, notification or alarm request is pending. pendingTrackIndex holds
     * the row index, with -1 likewise meaning none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * A single reused Toast, so a quick series of shuffle or repeat messages replaces the visible
     * text instead of stacking new toasts.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Starting tint for the control icons. applyThemeColors replaces it with the toolbar theme's
     * foreground colour or the palette colour, and derives inactiveColor from the result.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceConnected is true between onServiceConnected and unbind or disconnect. bindRequested
     * stops onStart from binding a second time while an earlier bind is still pending, and onStop
     * resets both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * These switches gate both the creation of the matching long-press menu entries and the
     * handling of their selections.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, so the runnables that the
     * track-info callbacks post to it touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Handing the playlist over before sending the play intent means the service plays
                // this screen's list, even if it held another list before.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    // Resetting startIndex makes the service play the track from its start.
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    startIntent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service plays another list, or none at all, previous only moves this
                // playlist's selection and redraws the rows. Nothing is sent to the service.
                if (isPlayingCurrentPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio166120.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio166120.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so one tap from such a mode turns
                // shuffle off.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF. For example, a tap while ONE_TRACK is set selects ALL_TRACKS, toasts
                // repeating_all_songs and persists ALL_TRACKS.
                switch (mode)
                {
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
     * Turns AudioService broadcasts into control-bar updates. Every action is ignored unless the
     * service is bound and holds the same playlist as this activity, so a service playing another
     * screen's list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException when the STATE extra is
                    // missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                    case Preparing:
                        // A new track is being prepared: show its text, show pause, stop any
                        // blinking and reset position and time to zero.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // seekBar can be null here because onStop clears it, so it is looked up
                        // again before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked after a stop, unless it already shows the no_track
                        // text, which stays as it is.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // starts the one-second progress poll.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the current time. The other
                    // states stop the blink and force the time text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                    }
                    // Rows are redrawn after every state change so that per-row playing indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position is written straight into the seek bar, whose maximum
                    // updateSeekBar set from getDuration, so the two values share one scale.
                    if (seekBar != null)
                    {
                        int pos = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows no_track. A real text is still replaced by ""
                    // while the service is stopped and the title is not no_track, which matches
                    // how the Stopped case blanks the title.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                (statusText != null && (!statusText.equals(getString(R.string.no_track)))))
                        {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action))
                {
                    // Error messages reuse the title line, and a missing message leaves the title
                    // unchanged.
                    String text = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");

                    if (text != null)
                    {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the outcome of manager load, expand, save and error requests. The playlist itself
     * does not travel in the intent; it is read from Audio166120_PlaylistManager.getPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old playlist. A service with no playlist also counts, and such a service is
                // given the new list below.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current modes come from preferences and overwrite whatever modes the loaded
                // list carried, so reloading never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio166120_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first so its current track keeps its index in the new
                    // list. Then the rows, both indicators and the saved copy are updated.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // When the service was on this playlist, or had none, it gets the new instance
                    // again with startIndex reset to 0.
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service was paused on this list, the time text starts blinking again,
                    // since updateSeekBar does not start the blink.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays
                // through the manager, and the spinner shows until PLAYLIST_EXPANDED or ERROR
                // arrives.
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, except that the result is not saved from
                // here. expandPlaylist asked the manager to save after expanding.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio166120_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not an expanded list came back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String code = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");

                if (code != null)
                {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);

                    switch (status)
                    {
                    // Only an expansion error stops the spinner. Other error statuses are ignored
                    // here.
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
     * Reconciles the cache service's records with the playlist on a background thread. Downloaded
     * flags are cleared for files that should not count as cached, queued downloads are resumed,
     * and each row's play state is set to match the service. doInBackground returns a Boolean
     * telling whether any record changed, and onPostExecute redraws the rows only in that case and
     * only when the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio166120 activity;

        CacheSyncTask(Audio166120 activity)
        {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean requestSave = false;

            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                String uri;
                AudioItem item;
                // With keepCached false, every item marked downloaded loses that mark. With it
                // true, the mark is dropped only for an empty URI or a file missing at
                // getItemPath.
                boolean keepCached = CacheSettings.isRemoveStale();
                boolean resumeCaching = CacheSettings.isAutoDownload();

                if (activity.audioService != null)
                {
                    // When the service plays another list, playingItem becomes AudioItem.empty(),
                    // and the samePlaylist checks below stop any row from being treated as the
                    // current one.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();

                    for (int i = 0; i < listSize; i++)
                    {
                        // Cancellation is checked once per row, so cancel(true) in onStop stops
                        // the loop at the next item.
                        if (isCancelled())
                        {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            boolean isCached = activity.cacheService.hasItem(uri);
                            boolean isPlaying = item.isSameAs(playingItem);

                            if (isCached)
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (!keepCached || activity.cacheService == null || uri == null || uri.length() <= 0 ||
                                            !new File(activity.cacheService.getItemPath(uri)).exists())
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        requestSave = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED item is downloaded again, unless
                                // it cannot be downloaded or comes from a live source.
                                if (resumeCaching && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.source.isLive())
                                        {
                                            activity.cacheService.downloadItem(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!samePlaylist || !isPlaying)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        requestSave = true;
                                    }
                                }
                            }
                            // The current item then gets STREAMING or PLAYING while the service
                            // plays, depending on isStreaming, or PAUSED while it is paused. This
                            // step runs whether or not the item was found in the cache.
                            if (samePlaylist && isPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        requestSave = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        requestSave = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    requestSave = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service there is no play state to mirror, so only the
                    // downloaded-file check runs.
                    int listSize = activity.playlist.size();

                    for (int i = 0; i < listSize; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            boolean isCached = activity.cacheService.hasItem(uri);

                            if (isCached)
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (!keepCached || activity.cacheService == null || uri == null || uri.length() <= 0 ||
                                            !new File(activity.cacheService.getItemPath(uri)).exists())
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        requestSave = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is unboxed in onPostExecute to decide whether the rows need redrawing.
            return new Boolean(requestSave);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean requestSave = (Boolean)result;

            // A cancelled task skips the redraw even when it changed records.
            if (!isCancelled() && requestSave.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * On connection, takes the service from the binder and syncs it with the activity. The seek
     * bar and blink are refreshed first, and then the playlists are reconciled. A service with an
     * empty or missing list receives this activity's list without auto-start. A service on the
     * same list becomes the source of truth: its instance replaces playlist and is pushed into the
     * adapter, so row indices match what it plays. A service on a different list is left as it is.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
            serviceConnected = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty list counts the same as none, so a fresh service adopts this screen's
                // playlist but waits for a play command.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // Adopting the service's own instance means later index changes made here
                        // act directly on the list the service plays.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                if (pendingSeek)
                {
                    playTrack(0);
                    pendingSeek = false;
                }
            }
            // Indicators are redrawn last, after the playlist and service are settled, from the
            // modes kept in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio166120_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * BlinkTimer runs this at its own interval. Each tick shows or hides the current-time text and
     * then flips blinkVisible, so the text blinks while paused. The state handlers stop the timer
     * and force the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text. It reposts itself one second
     * (1000 ms) later only while the service is playing, so the loop ends once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio166120_activity_title);

        // The control bar lives in a ViewStub. Setting the inflated id to NO_ID lets the inflated
        // root keep the id from its own layout instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved theme. It is resolved here once and reused for the app name in
        // share texts.
        if (themeId == -1)
        {
            themeId = AppTheme.getThemeId(this);
        }

        boolean showingUrgent = false;

        // Restores the dialog text, pending permission request, spinner and refresh flags saved by
        // onSaveInstanceState. showingUrgent becomes true when the info dialog was open or a
        // track-info fetch was in flight.
        if (savedInstanceState != null)
        {
            showingUrgent = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRequestExtra", -1);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingUrgent = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is written back into the view and into statusText.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingSeek = false;

        // If the manager is not already loading, the playlist source is chosen now. An expandable
        // playlist is loaded from its saved JSON, and any other is built inline from the resource
        // arrays and shown straight away.
        if (!Audio166120_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio166120_track_types, R.array.Audio166120_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                boolean ignoreAge = (showingTrackInfo || showingUrgent);
                // The saved copy may be up to 24 h old: 24 × 60 × 60 × 1000 = 86,400,000 ms. While
                // the info dialog is showing or a fetch is pending, 0 is passed instead.
                long maxAgeMillis = ignoreAge ? 0L : 24L * 60L * 60L * 1000L;

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The key, the four resource arrays, automatic fill and the current modes fully
                // define the inline list, so no manager round-trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio166120/playlist_638747_627090_166120";
                expander = expander.withResources(this,
                        R.array.Audio166120_track_files, R.array.Audio166120_track_titles,
                        R.array.Audio166120_track_descriptions, R.array.Audio166120_track_types);
                expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running, so its broadcast will deliver the playlist. Only a fresh
            // start recomputes expandability here, because a restored state already carries it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio166120_track_types, R.array.Audio166120_track_files);
                if (playlistExpandable)
                {
                    needRefreshAction = true;
                }
            }
            // The spinner is shown only for an expansion that is still running.
            // showRefreshProgress defers it until the menu exists.
            if (Audio166120_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadInto(this, adLayout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the colour from the toolbar theme, because no palette
        // colour exists yet.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, when
        // serviceConnected is still false, so a second onStart in that gap does not bind again.
        if (!serviceConnected && !bindRequested)
        {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev627090.app638747.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so only
                // this app's broadcasts reach them. Older versions use the call without flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(audioServiceReceiver, filter, RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(setRingtoneReceiver, filter, RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(setRingtoneReceiver, filter);
                }
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(playlistManagerReceiver, filter, RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }

        // Until the service connects, this finds the seek bar and disables it, since audioService
        // may still be null.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The isSaving check avoids stacking a second save request behind one that is still
        // running.
        if (playlistExpandable && !Audio166120_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only after a completed connection keeps unbindService from being called for a
        // connection that never connected.
        if (serviceConnected)
        {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // The spinner is cleared so it does not stay stuck in the menu after the activity returns.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio166120_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * The track-info dialog's contents. They are kept as fields so that onPrepareDialog can
     * rebuild the dialog, and onSaveInstanceState can store them, across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the info dialog should be shown. The OK and cancel handlers clear it, and
     * onPrepareDialog leaves the view unfilled when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The last stream URL whose 7.html fetch failed, so hasNewHtml can skip a repeat request. It
     * is volatile so that a write from the task callback's thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is non-null while the wait dialog's task runs, and
     * saved as a Parcelable so a recreated activity knows a fetch was in flight.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    // Clearing the flag on OK or cancel means a later recreation does not reopen a
                    // dialog the user already dismissed.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

        case DIALOG_TRACK_INFO_WAIT:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling the wait aborts the running fetch. removeDialog discards the
                    // dialog, so the next showDialog creates and prepares it again, which starts a
                    // new fetch.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
        case DIALOG_TRACK_INFO:
            // Filling is skipped unless showingTrackInfo is set.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else
                        {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text, since scrolling before layout would have no content
                                // height to scroll within.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;

        case DIALOG_TRACK_INFO_WAIT:
        {
            // Copied into a final local because the callbacks below need it after trackInfoItem
            // has been cleared.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                // A live stream gets its stream status through MetadataTask, unless its URL equals
                // lastBadHtml, in which case the dialog opens at once with StreamInfo.empty().
                if (item.source.isLive())
                {
                    if (hasNewHtml(item.uri))
                    {
                        this.trackInfoItem = item;

                        MetadataTask.LoadListener listener = new MetadataTask.LoadListener()
                        {
                            @Override
                            public void onLoaded(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -1 and -3 mark the stream's 7.html as bad.
                                if (code == -1 || code == -3)
                                {
                                    // The failing URL is remembered, so the next request for it
                                    // goes straight to showTrackInfo with empty info instead of
                                    // hitting the network again.
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {
                            item.uri
                        });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    this.trackInfoItem = item;

                    // Files and remote URLs share one callback. It clears the task state, and then
                    // on the UI thread it closes the wait dialog, copies the tags, falls back to
                    // the item's own title and description and opens the info dialog.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // No tags read gives empty values.
                            final String title = (info != null) ? info.title : "";
                            final String album = (info != null) ? info.album : "";
                            final String artist = (info != null) ? info.artist : "";
                            final String year = (info != null) ? info.year : "";
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                                        // An empty or missing tag title falls back to the playlist
                                        // item's title.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are read through an AssetFileDescriptor. Other items go to
                    // RemoteInfoTask with their URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is folder/uri. For example, folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3", and a null or empty folder gives just
                            // "a.mp3".
                            String fileName = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                            assetInfoTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(fileName)
                            });
                        }
                        catch (IOException e)
                        {
                            // If openFd fails, no info is shown. The task state is cleared and the
                            // wait dialog is removed through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {
                            item.uri
                        });
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so the wait dialog is removed through
                // a posted runnable.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorOnWhite, int colorOnDark)
    {
        if (colorOnWhite != -1)
        {
            toolbarColor = colorOnWhite;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorOnDark);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // Keeping the item lets showRefreshProgress and hideRefreshProgress swap its action
            // view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                MenuItem modeItem;
                int modeId;

                // SEQUENTIAL checks "off". Every other shuffle mode checks "on".
                modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = shuffleSubMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                int modeId;
                MenuItem modeItem;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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
                modeItem = repeatSubMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
        case R.id.refresh:
            processed = true;
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when PLAYLIST_EXPANDED arrives.
            savePlaylistState();
            expandPlaylist();
            break;

        case R.id.share:
            processed = true;

            String text = "";
            // Share text comes from the service when it holds a track: listening_to with the
            // now-playing text, plus the URI when shareable. Otherwise it uses the selected row,
            // and finally the app name when both are empty.
            boolean isPlaying = (audioService != null && audioService.hasTrack());

            if (isPlaying)
            {
                // The no_track placeholder is not shared as a title, so only the URI, if any,
                // remains.
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = getNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);
            break;

        case R.id.stop:
            processed = true;
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        case R.id.shuffle_mode_on:
            // Menu changes pass a null message, so unlike the control-bar taps they show no toast.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all:
            // Repeat menu items count as handled only when a playlist exists.
            if (playlist != null)
            {
                processed = true;
                switch (item.getItemId())
                {
                case R.id.repeat_mode_off:
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;

                case R.id.repeat_mode_single:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;

                case R.id.repeat_mode_all:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
            }
            break;

        case R.id.goto_current_track:
            processed = true;
            Toast.makeText(Audio166120.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                // A null item still gets a menu with a generic header and the sound and share
                // entries, but without the info entry.
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_STREAM_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled)
                {
                    // The ringtone entry appears only on devices with a phone radio. Notification
                    // and alarm entries need no telephony.
                    if (hasTelephony())
                    {
                        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled)
                {
                    menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = false;
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
            case MENU_GROUP_RINGTONE:
                processed = true;
                if (ringtoneEnabled)
                {
                    // When settings can already be written, the flow goes straight to the storage
                    // permission. Otherwise it first sends the user to the write-settings screen,
                    // and onActivityResult resumes with the saved code and row.
                    if (canWriteSettings())
                    {
                        requestStorageThenSetRingtone(REQUEST_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                processed = true;
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSetRingtone(REQUEST_SET_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                processed = true;
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSetRingtone(REQUEST_SET_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(REQUEST_SET_ALARM, index);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
            {
                processed = true;
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                        {
                            // Builds the same text format as the options-menu share, but for the
                            // chosen row.
                            String text = getNowPlayingText(selectedItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                            startActivity(shareIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case MENU_GROUP_STREAM_INFO:
            {
                processed = true;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                    {
                        selectedItem.source.isLive();

                        // The item is stored before showDialog, because onPrepareDialog reads
                        // trackInfoItem to decide which fetch to start.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                processed = true;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    // Downloads are requested only for downloadable, non-live items. The direct
                    // call and the intent fallback both carry the URI, and this case asks for
                    // autoplay.
                    if (selectedItem != null && selectedItem.isDownloadable())
                    {
                        if (!selectedItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(selectedItem.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD:
            {
                processed = true;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    // Same as download-and-play, but with autoplay off.
                    if (selectedItem != null && selectedItem.isDownloadable())
                    {
                        if (!selectedItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(selectedItem.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                processed = true;
                // Cancelling needs a bound cache service, because there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            // Both play entries start the row through playTrack.
            case MENU_GROUP_PLAY:
                processed = true;
                playTrack(index);
                break;

            case MENU_GROUP_PLAY_FROM_BEGINNING:
                processed = true;
                playTrack(index);
                break;

            case MENU_GROUP_PAUSE:
                processed = true;
                // Pause and stop act only when the service is on this playlist and the row is its
                // current index. For any other row the choice does nothing.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_STOP:
                processed = true;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_PROGRESS_RESET:
                processed = true;
                // On the service's current row, playback seeks to 0 and the stored progress is
                // cleared. On another row only the stored progress is cleared, which needs the
                // cache service. The rows are redrawn when either happened.
                if (audioService != null && playlist != null)
                {
                    boolean modified = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        modified = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        modified = true;
                    }

                    if (modified)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
            {
                processed = true;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                    {
                        // Deletion goes to the bound cache service, or else to an intent started
                        // on AudioCacheService.
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            }
        }

        return processed || super.onContextItemSelected(item);
    }

    private void applyThemeColors(int colorOnDark)
    {
        if (colorOnDark == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            activeColor = colorOnDark;
        }
        // inactiveColor defaults to the active colour and is replaced only when the toolbar theme
        // attribute resolves.
        inactiveColor = activeColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means the title may be stale, after onStop or after
                    // playTrack, so it is set again from the service.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows a total of 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // A drag seeks only while this playlist is still the one playing.
                                // The time text follows the thumb either way.
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean hasNewHtml(String uri)
    {
        return (uri != null && (!uri.equals(lastBadHtml)));
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    // info is compared by reference with StreamInfo.empty(), so only that exact
                    // object takes the no-status branch.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            // With song metadata the title gets two line breaks and the song. For
                            // example, item "Radio X" with song "Tune" gives "Radio X", a blank
                            // line, then "Tune".
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status shows the online text. The next lines add
                        // listener counts and bitrate, one per line.
                        trackInfoShoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        trackInfoShoutcast += lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        trackInfoShoutcast += lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        trackInfoShoutcast += lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams have no tag data, so the artist, album and year sections are
                    // emptied and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestExtra", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        boolean samePlaylist = (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));

        return samePlaylist;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = (Settings.System.canWrite(this));
        }

        return canWrite;
    }

    /**
     * Sets a sound once storage access is granted. The type doubles as the permission request code
     * (1 to 3), so onRequestPermissionsResult can tell the three apart. The index is kept in
     * pendingTrackIndex for that callback.
     */
    private void requestStorageThenSetRingtone(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Without the storage permission the user is asked, first through a rationale dialog if
        // Android asks for one. The result comes back in onRequestPermissionsResult under the same
        // request code.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio166120.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio166120.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or dismissing the rationale drops the pending request, so
                            // a later permission result has nothing to act on.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Audio166120.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // The permission is already granted, so the sound is set at once and the pending pair
            // is reset to -1.
            switch (type)
            {
            case REQUEST_SET_RINGTONE:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsThenSet(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    // The package: URI opens this app's own entry on the write-settings screen.
                    permissionIntent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
                    startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist's asset folder and the
                        // RingtoneManager type. SetRingtoneReceiver is registered for the
                        // RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            boolean canWrite = canWriteSettings();

            if (canWrite)
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStorageThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony()
    {
        boolean hasIt = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            int phoneType = manager.getPhoneType();

            hasIt = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasIt;
    }

    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no activity playlist there is nothing to compare against, so the service
                // list is shuffled.
                boolean needsShuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);

                if (needsShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev627090.app638747.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the track
     * that the service is currently playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Playlist.reset() runs before the comparisons below whenever the service holds a
                // list.
                Playlist.reset();
                // When the service's list is equal to the current playlist, its current index is
                // not looked up again. Only the playback state is copied before the hand-over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // If the service holds a different playlist, leave it untouched and return.
                    // The new list is not handed over and startIndex is not reset.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own current index is kept while it still points at the item
                    // being played. Otherwise the new list is searched for that item, first by
                    // item and then by URI. For example, if the played item moved from row 2 to
                    // row 5 in the reloaded list, indexOf finds 5 and that row becomes current.
                    int playingIndex = servicePlaylist.getCurrentIndex();

                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            playingIndex = newPlaylist.indexOf(item);
                            if (playingIndex == -1)
                            {
                                playingIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }
                    // An index that could not be found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingIndex))
                    {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new list takes over the service's playback state, so savePlaylistState and
                // the rows see the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.action.LOAD", null, this, Audio166120_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166120_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.action.SAVE", null, this, Audio166120_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166120_playlist.json");
        Audio166120_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", position);
            startService(startIntent);
            titleView = null;
            if (!serviceConnected)
            {
                bindRequested = true;
                // The play intent doubles as the bind intent, and bindRequested stops onStart from
                // binding again before the connection arrives.
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            switch (mode)
            {
            case OFF:
                indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio166120_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio166120/playlist_638747_627090_166120";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio166120_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", R.array.Audio166120_track_files);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio166120_track_titles);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio166120_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio166120_track_types);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", "Audio166120_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio166120));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingSeek && playlist != null && audioService != null)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(0);
                }
                pendingSeek = false;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                text = item.uri;
                if (text == null || text.length() <= 0)
                {
                    text = "";
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Set from the display rotation in onCreate, with -1 before that.
     */
    private int lastRotation = -1;
    private boolean retainingConfig;
    private static boolean firstRun = true;

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Context-menu group ids. The group picks the action and the item id carries the row index, so
     * these values only need to differ from one another.
     */
    final private static int MENU_GROUP_RINGTONE = 1;
    final private static int MENU_GROUP_NOTIFICATION = 2;
    final private static int MENU_GROUP_ALARM = 3;
    final private static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_STREAM_INFO = 6;
    final private static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    final private static int MENU_GROUP_DOWNLOAD = 12;
    final private static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    final private static int MENU_GROUP_PLAY = 14;
    final private static int MENU_GROUP_PLAY_FROM_BEGINNING = 15;
    final private static int MENU_GROUP_PAUSE = 16;
    final private static int MENU_GROUP_STOP = 17;
    final private static int MENU_GROUP_PROGRESS_RESET = 18;
    final private static int MENU_GROUP_DELETE = 19;

    /**
     * Used both as the sound type and as the permission request code. onRequestPermissionsResult
     * maps 1, 2 and 3 back to the RingtoneManager types.
     */
    final private static int REQUEST_SET_RINGTONE = 1;
    final private static int REQUEST_SET_NOTIFICATION = 2;
    final private static int REQUEST_SET_ALARM = 3;

    /**
     * Result code for the write-settings screen. Keeping it apart from 1 to 3 lets
     * onActivityResult pick out this flow.
     */
    final private static int REQUEST_WRITE_SETTINGS = 50;

    static private ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 until onCreate resolves it through AppTheme.getThemeId.
     */
    int themeId = -1;
}
