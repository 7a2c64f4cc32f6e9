/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio166136_PlaylistManager; that service hands the result back through a static holder and
 * announces it with broadcasts that PlaylistManagerReceiver handles. onStart binds the player and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * broadcasts only reach a visible activity. Per-track context actions cover sharing, a track-info
 * dialog filled by background tasks, cache downloads through AudioCacheService, and setting
 * ringtones. The ringtone path runs through write-settings and storage permission requests, and
 * pendingPermissionRequest and pendingTrackIndex carry the choice across the dialogs, the Settings
 * screen and activity recreation.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own track-select and
 * context-menu listener for PlaylistAdapter, so row taps arrive in onTrackSelected and row
 * long-presses in onCreateTrackContextMenu.
 */
public class Audio166136 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextMenuListener
{

    /**
     * True when the track arrays describe a playlist that must be expanded by the playlist manager
     * service; then the playlist arrives by broadcast, a refresh menu item is offered, and onStop
     * saves it. False means the playlist is built synchronously in onCreate. The value is kept in
     * the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when true, refreshTrackList or onServiceConnected starts track 0
     * and clears it, whichever can act first.
     */
    private boolean resumePlaybackPending;
    /**
     * Set to true when the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean configChangePending;
	protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached for the "material" style.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Held only while the options menu contains the refresh entry, so the spinner can be shown in
     * or removed from its action view; null when the entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is created, and the flag is saved across
     * recreation.
     */
    private boolean progressSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows playlistExpandable
     * when the playlist comes from the manager service.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be on screen; its OK button and cancel clear
     * it. When restored as true, onCreate loads the playlist with a maximum age of 0 instead of a
     * day.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog's scroll view, read live in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text last prepared for the info dialog; they are saved and
     * restored so a recreated dialog shows the same content, and empty or null sections are
     * hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null means a fetch is pending. It is saved as a
	 * parcelable, and a restored value makes onCreate treat the info dialog as open. It is cleared
	 * when results arrive, on cancel and on destroy.
	 */
	AudioItem trackInfoItem;
    View trackInfoView;
    /**
     * The running fetch, a MetadataTask, AssetInfoTask or RemoteInfoTask; cancelled from the
     * progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch reported error code -1 or -3; isNewHtml
     * refuses to fetch that uri again. Volatile so a write from the task's error callback is seen
     * by later reads in onPrepareDialog.
     */
    volatile String lastBadHtml;
    private static boolean firstLaunch = true;

    private String formatNowPlaying(AudioItem item)
    {
        // formatNowPlaying builds the text from the title plus whichever of artist, album and year
        // exist. Title "Song", artist "A" and year "1999" give "Song (A, 1999)". Items for which
        // hasShareableUri() is true also get their uri appended. With no title the uri alone is used.
        // A null item yields the format with an empty argument.
        String promoText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                promoText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parts are joined in a fixed order, artist, album, year, with ", " between them.
                // Title "Song" with only album "B" gives "Song (B)", and title "Song" with none of
                // the three gives just "Song" with no brackets.
                if (hasArtist || hasAlbum || hasYear)
                {
                    promoText += " (";
                    if (hasArtist)
                    {
                        promoText += artist;
                        if (hasAlbum)
                        {
                            promoText += ", " + album;
                        }
                        if (hasYear)
                        {
                            promoText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        promoText += album;
                        if (hasYear)
                        {
                            promoText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        promoText += year;
                    }
                    promoText += ")";
                }
                if (item.hasShareableUri())
                {
                    if (promoText.length() > 0)
                    {
                        promoText += " ";
                    }
                    promoText += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                promoText = item.uri;
            }
        }
        return getString(R.string.listening_to, promoText);
    }

    /**
     * Every entry added by onCreateTrackContextMenu uses the row's playlist position as its item
     * id and an action constant as its group id, so the item id is read back as the position and
     * the group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        boolean retVal = true;
        // An item id of -1 does not name a row, so the whole selection is passed to the base
        // class.
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_ID_RINGTONE:
                {
                    // Setting a sound is a chain: write-settings access first (needed from API
                    // 23), then the storage permission, then SetRingtoneService. Without write
                    // access the dialog sends the user to Settings, and onActivityResult resumes
                    // with requestAudioSetPermission using the stored pending values.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestAudioSetPermission(CONTEXT_MENU_ID_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_ID_RINGTONE, position);
                        }
                    }
                    break;
                }
                // Same chain as the ringtone entry; the RingtoneManager type is chosen later from
                // the group id, which also serves as the permission request code.
                case CONTEXT_MENU_ID_NOTIFICATION_SOUND:
                {
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestAudioSetPermission(CONTEXT_MENU_ID_NOTIFICATION_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_ID_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ID_ALARM_SOUND:
                {
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestAudioSetPermission(CONTEXT_MENU_ID_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_ID_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ID_SHARE:
                {
                    if (shareEnabled)
                    {
                        // Shares one row as plain text built by formatNowPlaying, with the app
                        // name as fallback; a missing playlist or item gives a toast and no
                        // chooser, because shareIntent stays null.
                        String promoText = "";
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                promoText = formatNowPlaying(selectedItem);
                                if (promoText.length() == 0)
                                {
                                    promoText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, promoText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ID_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            selectedItem.source.isLive();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the fetch; with a null
                            // item that dialog is removed again at once.
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ID_GROUP_CACHE_ACTIONS:
                {
                    // download and play
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(selectedItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ID_CACHE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Same as the previous case but with autoplay false in both the direct
                        // call and the intent extra.
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(selectedItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ID_CACHE_CANCEL:
                {
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback, so nothing happens while it is unbound.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Both the play group and the track group start playback at the chosen row.
                case CONTEXT_MENU_ID_GROUP_PLAY_ACTIONS:
                {
                    // Play
                    playTrackAt(position);
                    break;
                }
                case CONTEXT_MENU_ID_GROUP_TRACK_ACTIONS:
                {
                    // Play
                    playTrackAt(position);
                    break;
                }
                case CONTEXT_MENU_ID_PAUSE_TRACK:
                {
                    // Pause and stop only act when the chosen row is the current index of the
                    // playlist the service is playing; startIndex is zeroed and auto-start turned
                    // off before the action intent is sent.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio166136.this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_ID_STOP_TRACK:
                {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio166136.this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case CONTEXT_MENU_ID_RESET_TRACK:
                {
                    // For the playing row, reset seeks the service to 0 and also zeroes the cached
                    // progress; for any other row only the cache progress is zeroed, which needs
                    // the bound cache service. Rows are redrawn only when one of these ran.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ID_CACHE_REMOVE:
                {
                    // Deletes the cached copy through the bound service, or starts
                    // AudioCacheService with a DELETE action carrying the uri when it is not
                    // bound.
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev627090.app638747.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    retVal = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    /**
     * Order matters: views and listeners are wired first, the list and layout manager exist before
     * any playlist is attached, saved state is restored before the playlist source is chosen, and
     * colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean showTrackInfo = false;

        setToolbarTitle(R.string.Audio166136_activity_title);

        // The stub is replaced by the music_controls layout; View.NO_ID leaves the inflated root
        // with the id from its own layout rather than the stub's, which onToolbarSwatchReady later
        // looks up.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null)
        {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View inflated = audioControlsStub.inflate();
            if (inflated == null)
            {
                audioControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached from an earlier lookup; each is wired only if the
        // layout contains it.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain it. Fixed
        // size tells the view that adapter updates do not change its own dimensions.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // -1 marks the theme id as not yet chosen, so the app theme default is used.
        if (themeId == -1)
        {
            themeId = AppTheme.getThemeId(this);
        }

        // A restored open dialog or a pending info fetch both set showTrackInfo, which later
        // shortens the playlist's maximum age to 0. Missing permission values read back as -1,
        // meaning nothing pending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title text is put back into the title view before any service state is
            // known.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared after the restore step on every creation.
        resumePlaybackPending = false;

        // If the manager service is already loading or expanding, no new request is started and
        // the result is awaited through PlaylistManagerReceiver.
        if (!Audio166136_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio166136_track_types,
                    R.array.Audio166136_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms; it is passed to the manager as the
                // maximum age, and 0 is passed when the info dialog is showing or being fetched.
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showTrackInfo)
                {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // A playlist that needs no expansion is built here from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once. The key ties it to
                // this activity, and ownerClassName records the activity class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio166136/playlist_638747_627090_166136";
                expander = expander.withResources(this, R.array.Audio166136_track_files,
                        R.array.Audio166136_track_titles,
                        R.array.Audio166136_track_descriptions,
                        R.array.Audio166136_track_types);

                expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is still computed so the
            // refresh entry appears; the spinner is requested only for an expansion, and is held
            // in progressSpinning if the menu does not exist yet.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio166136_track_types,
                        R.array.Audio166136_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio166136_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout that holds the music_controls stub, the recycler view and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument; the
     * cancel listener covers back or an outside touch, where no button is reported.
     */
    private void showPermissionDialog(final String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The playlist object is passed through the manager's static setCurrentPlaylist, not the
     * intent, so that call must come before startService; only the file name travels as an extra.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.action.SAVE",
                null, this, Audio166136_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                "Audio166136_playlist.json");

        Audio166136_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Only the file name and maximum age are sent; the outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the loaded list is read from the manager's current
     * playlist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.action.LOAD",
                null, this, Audio166136_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                "Audio166136_playlist.json");

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * The manager is seeded with a playlist that carries only the key, fill mode, shuffle and
     * repeat modes; the resource ids sent as extras let the service fill it, and it saves the
     * result afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();

        Intent intent = new Intent("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.action.EXPAND",
                null, context, Audio166136_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio166136/playlist_638747_627090_166136";
        expander.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio166136_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio166136_track_files);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio166136_track_titles);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio166136_track_descriptions);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio166136_track_types);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                "Audio166136_playlist.json");
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored, and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Stores the first fully visible row under "listIndex" in this activity's own preferences,
     * with RecyclerView.NO_POSITION stored as 0; refreshTrackList scrolls back to it. The playback
     * state name and current index are stored too, and commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (listLayoutManager != null)
        {
            int firstVisiblePosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor se = sp.edit();
                if (se != null)
                {
                    se.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        se.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        se.putInt("currentTrack", currentTrack);
                    }
                    se.commit();
                }
            }
        }
    }

    /**
     * Cached play and pause buttons; updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set by playerConnection from the binder and cleared in onDestroy; it stays set after an
     * unexpected disconnect, which only clears serviceBound.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection; while it is null, cache actions either fall back to intents or do
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView titleView;
    private TextView totalTimeView;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * -1 means no theme chosen yet; onCreate replaces it with the theme from AppTheme.
     */
    int themeId = -1;
    /**
     * Both icon colors are overwritten by applyToolbarColors; the inactive color tints the shuffle
     * and repeat buttons while those modes are off.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceStarting blocks a second bindService while the first bind is still waiting for
     * onServiceConnected; both flags are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate the context-menu entries and their handlers; here they all start true and
     * are not changed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private Playlist playlist;
    private CacheLoader playlistLoadTask;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shuffle and repeat modes live in this named preferences file, which any activity can open by
     * the same name, while the list position is kept in the per-activity preferences from
     * getPreferences.
     */
    private static final String SHARED_PREFS_KEY = "com.mivorio.dev627090.app638747.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Enables the bar only while the service plays this playlist. It sets the maximum from the
     * duration and the progress from the position in milliseconds, and schedules progressUpdater
     * one second later while playing; otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        final SeekBar sb = (SeekBar) findViewById(R.id.seekbar);
        seekBar = sb;
        if (sb != null)
        {
            if ((audioService != null) && isPlayingOurPlaylist())
            {
                sb.setEnabled(true);
                if (audioService.hasTrack())
                {
                    sb.setMax(audioService.getDuration());
                    // A null titleView means the title view was released by onStop or playTrackAt,
                    // so the current now-playing text is applied again.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the player reports none yet, so the bar and clock
                    // show zero.
                    if (position != -1)
                    {
                        sb.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        sb.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        sb.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    sb.setProgress(0);
                }
                // A user drag seeks only when the service still plays this playlist, but the time
                // label follows the drag either way.
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingOurPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                sb.setEnabled(false);
            }
        }
    }


    /**
     * Returns false for a null uri or for the uri that last failed, so a stream that failed is not
     * fetched again and its dialog opens with empty stream info.
     */
    private boolean isNewHtml(String uri)
    {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service gives for it.
     */
    private boolean hasCachedFile(String cacheUri)
    {
        return (audioCacheService != null) && (cacheUri != null) && (cacheUri.length() > 0) &&
                new File(audioCacheService.getItemPath(cacheUri)).exists();
    }

    /**
     * Compares through isSamePlaylist rather than by reference, so a reloaded copy of the same
     * playlist still counts as ours.
     */
    private boolean isPlayingOurPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the view up once and caches it in currentTimeView; later calls reuse the cached view.
     */
    private void setCurrentTimeText(final String timeText)
    {
        final TextView tv = currentTimeView != null ? currentTimeView :
                (currentTimeView = (TextView) findViewById(R.id.time_current));
        if (tv != null)
        {
            tv.setText(timeText);
        }
    }

    /**
     * -1 in either field means nothing is pending; both are saved in the instance state so a
     * request survives the Settings round trip and recreation.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * The request code is the context-menu id (1, 2 or 3), which this switch maps to a
     * RingtoneManager type; only the first result is checked because one permission is asked for.
     * Both pending fields are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_ID_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_ID_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ID_ALARM_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending fields are stored before asking, because the dialog callbacks and
     * onRequestPermissionsResult read them later. Without the storage permission, either a
     * rationale dialog is shown first or the system prompt is shown at once; with it, the sound is
     * set immediately.
     */
    private void requestAudioSetPermission(int type, int trackIndex)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.
                checkSelfPermission(Audio166136.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // explain to the user why we need to write the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio166136.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored pendingPermissionRequest is used as the
                                        // request code, so the result reaches the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio166136.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // request the permission.
                ActivityCompat.requestPermissions(Audio166136.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // With the permission already granted the matching type is applied at once; an unknown
            // type does nothing, and the pending fields are cleared in all cases.
            switch (type)
            {
                case CONTEXT_MENU_ID_RINGTONE:
                {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_ID_NOTIFICATION_SOUND:
                {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ID_ALARM_SOUND:
                {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The positive button opens the system screen that grants this app's package the right to
     * change system settings; onActivityResult picks up with REQUEST_WRITE_SETTINGS. Negative or
     * cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev627090.app638747"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used as context-menu group ids that onContextItemSelected dispatches on, so each must be
     * unique; ids 1 to 3 also serve as permission request codes.
     */
    private static final int CONTEXT_MENU_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ID_SHARE = 4;
    private static final int CONTEXT_MENU_ID_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ID_GROUP_CACHE_ACTIONS = 11;
    private static final int CONTEXT_MENU_ID_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ID_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_ID_GROUP_PLAY_ACTIONS = 14;
    private static final int CONTEXT_MENU_ID_GROUP_TRACK_ACTIONS = 15;
    private static final int CONTEXT_MENU_ID_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_ID_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_ID_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_ID_CACHE_REMOVE = 19;

    /**
     * Bundle keys for the dialog text; onCreate reads the same literal strings back.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the info dialog. A non-empty song title follows the item title after two line separators, so
     * title "Radio" and song "Tune" become "Radio", a blank line, "Tune". Artist, album and year
     * are blanked, and the scroll position restarts at 0.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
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
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference, so only the instance returned by StreamInfo.empty()
                    // is taken as no data.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The status block is five lines joined by the platform line separator.
                        // The online/offline word comes first, then current/total listeners, peak,
                        // max and bitrate. status is treated as a flag where any non-zero value
                        // means online.
                        trackInfoShoutcast =
                                (streamInfo.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache records of every playlist row with the files on disk and the player's
     * state, off the main thread. The activity field must be assigned before execute, since each
     * step reads it. The result says whether any record changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio166136 activity;

        @Override
        protected final Boolean doInBackground(final Void... params)
        {
            boolean promptAdapterChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // The two settings are read once per run.
                boolean clearStale = CacheSettings.isRemoveStale();
                boolean downloadQueued = CacheSettings.isAutoDownload();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingItem is AudioItem.empty(),
                    // and the samePlaylist checks below keep every row from being treated as the
                    // playing one.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each row, so cancelling in onStop stops
                    // it between rows.
                    for (int i = 0; (i < size) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String cacheUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(cacheUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
                                // check if there's a cached file
                                if (cacheItem.downloaded && !(clearStale && activity.hasCachedFile(cacheUri)))
                                {
                                    // No matching file - clear the downloaded status of the track
                                    activity.audioCacheService.setItemDownloaded(cacheUri, false);
                                    promptAdapterChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live are started. Otherwise rows still marked PLAYING or
                                // STREAMING that are not the current track are reset to STOPPED.
                                if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!samePlaylist || !isPlayingItem))
                                {
                                    activity.audioCacheService.setItemStatus(cacheUri,
                                            CacheItem.CacheState.STOPPED);
                                    promptAdapterChanged = true;
                                }
                            }
                            // The current track's record is set to STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (samePlaylist && isPlayingItem)
                            {
                                // check cache state of active track, correct if necessary
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(cacheUri,
                                                CacheItem.CacheState.STREAMING);
                                        promptAdapterChanged = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(cacheUri,
                                                CacheItem.CacheState.PLAYING);
                                        promptAdapterChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(cacheUri,
                                            CacheItem.CacheState.PAUSED);
                                    promptAdapterChanged = true;
                                }
                            }
                        }
                    }
                }
                else // no Audio Service, just validate the cache state
                {
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String cacheUri = item.uri;
                            if (activity.audioCacheService.hasItem(cacheUri) &&
                                    activity.audioCacheService.getItem(cacheUri).downloaded &&
                                    !(clearStale && activity.hasCachedFile(cacheUri)))
                            {
                                // No matching file - clear the downloaded status of the track
                                activity.audioCacheService.setItemDownloaded(cacheUri, false);
                                promptAdapterChanged = true;
                            }
                        }
                    }
                }
            }
            return promptAdapterChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Boolean promptAdapterChanged)
        {
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && promptAdapterChanged && (activity.trackList != null))
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }


    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(final String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * indicator, stores the mode name and shows the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playerPlaylist != null)
        {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its order differs from the activity's
                // just-shuffled list; when both refer to the same order, one shuffle is enough.
                boolean sameList = ((playlist != null) && playerPlaylist.hasSameOrder(playlist));
                if (!sameList)
                {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_KEY,
                Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(KEY_PLAYLIST_MODE, mode.name());
                spe.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Last toolbar color received from the swatch, also used as the controls' background.
     */
    private int toolbarColor;

    /**
     * A toolbar color of -1 leaves the controls' background unchanged; the icon color is passed
     * on, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null)
            {
                llControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(iconColor);
    }

    /**
     * Play, pause, previous, next and both time and title texts get the active color; shuffle and
     * repeat start with the inactive color, which the two indicator methods raise to active when a
     * mode is on. Without a toolbar theme the inactive color equals the active one.
     */
    private void applyToolbarColors(int iconColor)
    {
        if (iconColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeIconColor = iconColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * SHUFFLE only tints the current drawable active; any other mode puts back the plain shuffle
     * icon in the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon tinted active, ALL_TRACKS uses the repeat icon tinted
     * active, and OFF or anything else uses the repeat icon tinted inactive.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The mode goes to the service and the activity's playlist, then the indicator, the stored
     * preference and an optional toast follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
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

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_KEY,
                Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(KEY_REPEAT_MODE, mode.name());
                spe.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * The stored name is turned back into the enum with valueOf, with SEQUENTIAL as the default
     * when nothing is stored; the playlist, then the service, then SEQUENTIAL are used only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_KEY,
                Context.MODE_PRIVATE);
        if (sp != null)
        {
            mode = Playlist.ShuffleMode.valueOf(sp.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            mode = (playlist != null) ? playlist.shuffleMode :
                    (audioService != null) ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default name and final fallback.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_KEY,
                Context.MODE_PRIVATE);
        if (sp != null)
        {
            mode = Playlist.RepeatMode.valueOf(sp.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            mode = (playlist != null) ? playlist.repeatMode :
                    (audioService != null) ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Share is pinned to the action bar with its icon or removed. Refresh is kept only when
     * refreshNeeded, and a spinner asked for earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;

            if (progressSpinning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked submenu entries always match the stored
     * shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(
                        (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId;
                switch (loadRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default:
                    {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate spinner; otherwise
     * the request is remembered in progressSpinning for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // Set the progress layout as the action view
            MenuItemCompat.setActionView(
                    refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            progressSpinning = false;
        }
        else
        {
            progressSpinning = true;
        }
    }

    /**
     * Returns true for handled items without calling the base class; items that set retVal to
     * false also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String promoText = "";

                // The service's now-playing text is used unless it is empty or equals the no_track
                // placeholder, and a shareable uri of its current item is appended after a space;
                // without a track, the playlist's current item is formatted instead.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track))))
                    {
                        promoText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (promoText.length() > 0)
                        {
                            promoText += " ";
                        }
                        promoText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    promoText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (promoText.length() == 0)
                {
                    promoText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, promoText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio166136.this, audioService.getClass());

                    startService(intent);
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, so refreshTrackList can restore it once the
                // expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();
                break;
            }
            // Shuffle changes report false, so the base class also sees the selection.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            }
            // Repeat changes need a loaded playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    retVal = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    retVal = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    retVal = false;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            default:
            {
                retVal = false;
                break;
            }
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. A pending resume starts track 0 when the service is stopped, or paused on a
     * different playlist.
     */
    private void refreshTrackList()
    {
        if (trackList != null)
        {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null)
            {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio166136));
            }
            else
            {
                PlaylistAdapter pa = (PlaylistAdapter) adapter;
                if (pa != null)
                {
                    pa.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                int listIndex = sp.getInt("listIndex", 0);
                if (listLayoutManager != null)
                {
                    listLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (resumePlaybackPending && (playlist != null) && (audioService != null))
            {
                boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && isNewPlaylist))
                {
                    playTrackAt(0);
                }
                resumePlaybackPending = false;
            }
        }
    }

    /**
     * Before API 23 (M) no runtime grant exists for writing system settings, so true is returned;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            retVal = Settings.System.canWrite(Audio166136.this);
        }
        return retVal;
    }

    // Copies the service's current track position into the newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist asPlaylist = audioService.getPlaylist();
            if (asPlaylist != null)
            {
                Playlist.reset();
                // When the service's list already equals the activity's current one, the index
                // copy is skipped; when it is a different playlist from the new one, the method
                // returns and the service keeps its own list.
                if (!asPlaylist.isEqualTo(playlist))
                {
                    if (!asPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only if it points at the item being played;
                    // otherwise the new list is searched by item, then by uri. An item at index 4
                    // in the old list and index 6 in the new one ends up as current index 6.
                    int currentIndex = asPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(asPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before the service is given it,
                // with startIndex reset to 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll position even when the activity is not stopped afterwards.
        savePlaybackState();
        configChangePending = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels any running fetch and drops the service reference so late callbacks find nothing
        // to act on; the blinker is stopped so it no longer toggles the time view.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (statusBlinker != null)
        {
            statusBlinker.stop();
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button)
                            {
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
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds it again; with no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Called on every showDialog. For the info dialog, each of the title, artist, album, year,
     * stream-status and description sections is filled, and its heading, divider line and text are
     * hidden when the value is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing title shows the track_has_no_title string instead of a blank.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // restore the saved scroll position once the layout is done
                            sv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the fetch that will replace this progress dialog with the info dialog.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live items get stream status from a MetadataTask. isNewHtml is false for a
                // null uri, or for one equal to lastBadHtml. In that case no fetch is made and the
                // dialog opens with empty stream info.
                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        MetadataTask streamInfoTask = new MetadataTask(new MetadataTask.LoadListener()
                        {
                            @Override
                            public void onLoaded(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            // Only -1 and -3 mark the uri as bad; the task then reports an empty
                            // result through onLoaded.
                            @Override
                            public void onError(String url, int code)
                            {
                                if ((code == -1) || (code == -3))
                                {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    // Non-live items are read for tag data, either from the bundled asset or from
                    // the item's uri; both paths end in onTrackInfo.
                    trackInfoItem = item;
                    TrackInfoCallback metadataListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A failed lookup gives no info, and the fields are then blank.
                            String artist = (info != null) ? info.artist : "";
                            String album = (info != null) ? info.album : "";
                            String year = (info != null) ? info.year : "";
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // The asset path joins the playlist folder and the item uri: folder "music"
                    // and uri "a.mp3" give "music/a.mp3", and a null or empty folder gives
                    // "a.mp3". If openFd fails, the info dialog is still shown with empty stream
                    // info.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath = ((folder != null) && !"".equals(folder)) ?
                                    folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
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
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote items are fetched by their uri.
                        RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Saves the pending fetch item, the failed stream uri, the permission chain and the dialog
     * text under the keys onCreate reads. The scroll offset is read from the live view only while
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds AudioService and creates it if needed; the two flags make sure
        // only one bind is in flight.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.mivorio.dev627090.app638747.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // From API 33 (TIRAMISU), receivers for these app broadcasts are registered with
                // RECEIVER_NOT_EXPORTED so other apps cannot deliver to them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(audioServiceReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(audioServiceReceiver, intentFilter);
                }
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev627090.app638747.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(setRingtoneReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(setRingtoneReceiver, intentFilter);
                }
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(playlistManagerReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(playlistManagerReceiver, intentFilter);
                }
            }
        }

        // Until the service connects this disables the seek bar; onServiceConnected runs it again.
        updateSeekBar();
    }

    /**
     * When an expandable playlist returns from the background, a manager status of EXPANDED
     * triggers a new expansion and SAVED a reload with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus pmStatus = Audio166136_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (pmStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes do not overlap.
        if (playlistExpandable)
        {
            if (!Audio166136_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again; the receivers are
        // unregistered and nulled for the same reason.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // The cached title view and seek bar are dropped and looked up again when next needed.
        titleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Removes the spinner from the refresh item and clears any pending request for one.
     */
    private void hideRefreshProgress()
    {
        // Stop the refresh action progress spinner
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressSpinning = false;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts at its current index,
            // or 0 without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, previous and next are sent to it;
                // otherwise only the activity's playlist cursor moves and the rows are redrawn,
                // and with no playlist a toast is shown.
                if (isPlayingOurPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingOurPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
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
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service is taken from the reference held by the binder; the seek bar and
            // blinking are updated at once.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without auto-start. If it already holds the
                // same playlist, its instance replaces the activity's and the adapter is pointed
                // at it, so list and player share one object.
                if ((activePlaylist == null) || (activePlaylist.size() == 0))
                {
                    // Playlist not set in the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(activePlaylist))
                {
                    playlist = activePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                // A pending resume starts track 0 now that the service is available.
                if (resumePlaybackPending)
                {
                    playTrackAt(0);
                    resumePlaybackPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Loading the cache file starts as soon as the cache service connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.requestLoad("Audio166136_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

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
     * True when no TelephonyManager is available; otherwise true unless the phone type is
     * PHONE_TYPE_NONE. It hides the ringtone entry and refuses ringtones on devices without
     * telephony.
     */
    private boolean hasTelephony()
    {
        boolean retVal = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            retVal = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retVal;
    }

    /**
     * Requires mounted external storage, a playlist, a valid position and an item that is not a
     * live stream; ringtones also require telephony. The item, the playlist folder and the type go
     * to SetRingtoneService, and each failed check shows a toast instead.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType)
    {
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (storageMounted)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (selectedItem != null)
                {
                    if (!selectedItem.source.isLive())
                    {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(Audio166136.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev627090.app638747.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String retVal = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                retVal = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                retVal = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                retVal = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return retVal;
    }

    /**
     * Handles the manager's results. LOADED adopts the loaded list, keeps the user's stored
     * shuffle and repeat modes over the file's, syncs the service, redraws and saves again.
     * NOT_LOADED starts an expansion. EXPANDED does the same without saving, and ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action))
            {
                // autoPlay is decided before the playlist field is replaced, so it compares the
                // service's list with the previous activity list.
                boolean autoPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = loadRepeatMode();
                Playlist.ShuffleMode oldShuffle = loadShuffleMode();
                Playlist loadedPlaylist = Audio166136_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Saved right after loading so the stored file carries the current shuffle and
                    // repeat modes.
                    savePlaylist();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingOurPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action))
            {
                boolean autoPlay = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = loadRepeatMode();
                Playlist.ShuffleMode oldShuffle = loadShuffleMode();

                Playlist loadedPlaylist = Audio166136_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // No save here because the expand request already asked the manager to save
                    // after expanding; the spinner is hidden whether or not a playlist arrived.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra is a PlaylistStatus name converted with valueOf.
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
                    switch (pmStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingOurPlaylist())
            {
                if ("com.mivorio.dev627090.app638747.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev627090.app638747.extra.PLAYER_TYPE", 0);
                    // The state extra is a PlaybackState name converted with valueOf.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows the pause button, stops blinking and resets the bar and
                        // clock to zero.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped:
                        {
                            // The seek bar may have been released in onStop, so it is looked up
                            // again before the reset.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it already shows the no_track
                            // placeholder.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing:
                        {
                            // Playing reruns updateSeekBar, which also restarts the one-second
                            // progress updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            // Paused makes the elapsed-time label blink.
                            startBlinking();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so their playing or paused marks
                    // follow the player.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev627090.app638747.broadcast.POSITION_CHANGED".equals(action))
                {
                    SeekBar sb = seekBar;
                    if (sb != null)
                    {
                        // The position extra defaults to 0 when absent.
                        int progress = intent.getIntExtra("com.mivorio.dev627090.app638747.extra.SEEK_POSITION", 0);
                        sb.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.mivorio.dev627090.app638747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; while the player is stopped, a
                    // new text blanks the title unless the placeholder is already shown.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.mivorio.dev627090.app638747.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev627090.app638747.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title when one is supplied.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved and restored and
     * can be reapplied later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        final TextView tv = titleView != null ? titleView :
                (titleView = (TextView) findViewById(R.id.track_title));
        if (tv != null)
        {
            tv.setText(title);
        }
    }

    private void setTotalTimeText(final String timeText)
    {
        final TextView tv = totalTimeView != null ? totalTimeView :
                (totalTimeView = (TextView) findViewById(R.id.time_total));
        if (tv != null)
        {
            tv.setText(timeText);
        }
    }

    /**
     * The pause button shows only while playing this playlist, the play button otherwise, so
     * exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isPlayingOurPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The activity's index is moved even when nothing plays. Playback starts only if the adapter
     * has an item at the position and the service exists; titleView is reset so the next seek-bar
     * update reapplies the now-playing text, and an unbound service is bound with the same intent.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio166136.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev627090.app638747.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing, moving the bar and clock to
     * the player's position.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                SeekBar sb = seekBar;
                if (sb != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        sb.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        sb.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        sb.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back;
     * the track-info entry needs an item, and the ringtone entry needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
                contextMenu.setHeaderTitle(trackItem.title);

                contextMenu.add(CONTEXT_MENU_ID_GROUP_TRACK_INFO, position,
                        0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(CONTEXT_MENU_ID_RINGTONE, position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                contextMenu.add(CONTEXT_MENU_ID_NOTIFICATION_SOUND, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                contextMenu.add(CONTEXT_MENU_ID_ALARM_SOUND, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(CONTEXT_MENU_ID_SHARE, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * After the write-settings screen, a granted right continues the chain with the stored type
     * and row, and a refused one drops the pending request; the base class always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
                    {
                        requestAudioSetPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Blinking needs the blinker object; stopping also needs the time view, which is then forced
     * visible so it is not left hidden mid-blink.
     */
    private void startBlinking()
    {
        if (statusBlinker != null)
        {
            statusBlinker.start();
        }
    }

    private void stopBlinking()
    {
        if ((statusBlinker != null) && (currentTimeView != null))
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible; nothing happens before
     * the view has been looked up.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (statusBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    private boolean statusBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation recorded in onCreate; -1 means none was read.
     */
    private int lastRotation = -1;
}
