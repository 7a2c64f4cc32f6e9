/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work from
 * the intent action (LOAD, EXPAND, SAVE or CANCEL). Each step records a PlaylistStatus both in the
 * status field and in SharedPreferences, so the static helpers can report progress to components
 * that hold no service instance. Results go out as broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR) carrying the status, file name
 * or playlist ID as extras. The static currentPlaylist is replaced after a successful load or
 * expansion, and EXPAND and SAVE work on it, so a playlist must be loaded or set first. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the running PlaylistFile and
 * PlaylistExpander and stops the service.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio166108_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND reads it as its source and SAVE writes it
     * out.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * These three are volatile because onStartCommand and onDestroy read and cancel them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile boolean cancelRequested;

    public Audio166108_PlaylistManager() {
        super("Audio166108_PlaylistManager");
        // The UNKNOWN set here is not written to SharedPreferences; only setStatus persists a
        // status.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. On cancel
     * the status is left unchanged. A maxFileAge of zero or less disables the age check.
     */
    private Playlist loadPlaylistFile(String filename, long maxFileAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The age is measured from the time the request started, before the load. For
                // example, with the default limit of 86,400,000 ms, a timestamp 25 hours old gives
                // an age of 90,000,000 ms, which exceeds the limit, so the status becomes STALE; a
                // timestamp in the future gives a negative age and is also STALE.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load returns null without changing the status, so onHandleIntent can
                // report CANCELLED_LOADING itself; a failed load is marked ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long playlistAge = now - playlistFile.timestamp;
                if (maxFileAge > 0 && (playlistAge < 0 || playlistAge > maxFileAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted and returns UNKNOWN when nothing has been stored.
     * A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.mivorio.dev627090.app638747.Audio166108.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success this sets SAVED, broadcasts PLAYLIST_SAVED with the file name and returns early.
     * A null playlist, a null or empty file name, or an IOException all fall through to the
     * ERROR_SAVING tail.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent updateIntent = new Intent();
                    updateIntent.setAction(
                            "com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateIntent.putExtra(
                            "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(updateIntent);
                    return;
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field and the stored value are updated together. commit writes synchronously,
     * so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences(
                "com.mivorio.dev627090.app638747.Audio166108.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The extras use the current status field, so callers must call setStatus before this method.
     * A null file name or playlist ID leaves that extra out.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers derive a busy state from the persisted status, so they work from any
     * ContextWrapper without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy () {
        // A pending or running load is cancelled when the service is destroyed. This is skipped
        // while the status is SAVING, so an in-progress save is not interrupted.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: validate the file name, load with an age limit, then broadcast one of
            // cancelled, not loaded or loaded.
            if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
                // The default age limit is 24 × 3600 × 1000 = 86,400,000 ms, which is one day.
                final long maxPlaylistAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, maxPlaylistAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING rather than as not loaded.
                if (cancelRequested ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent updateIntent = new Intent();
                    updateIntent.setAction(
                            "com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateIntent.putExtra(
                            "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
                    updateIntent.putExtra(
                            "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(updateIntent);
                    return;
                }
                if (playlist != null) {
                    Intent updateIntent = new Intent();
                    updateIntent.setAction(
                            "com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist. The status stays FRESH, as set in
                    // loadPlaylistFile.
                    currentPlaylist = playlist;
                    updateIntent.putExtra(
                            "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(updateIntent);
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND: build a new playlist from four string-array resources, keeping the
                // current playlist's ID and metadata, then optionally save it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Keep the ID of the playlist being expanded for the broadcasts after expanding.
                String playlistID = original.id;
                // Callers should pass all four resource IDs. The default of 0 is not a valid
                // resource ID, and getStringArray throws Resources.NotFoundException for an ID it
                // cannot find.
                final int filesResID = intent.getIntExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID = intent.getIntExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int soundTypesResID = intent.getIntExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
                // Only an empty file name disables the save here. A null file name still passes
                // this check, and savePlaylistFile then reports ERROR_SAVING.
                final boolean saveAfterExpansion = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                // A CANCEL received before this point stops the request before any resources are
                // read.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                original.id, original.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] soundTypes = res.getStringArray(soundTypesResID);
                            // The original's description, image, author and link are copied so the
                            // expanded playlist keeps them.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.description = original.description;
                            expander.imageUrl = original.imageUrl;
                            expander.author = original.author;
                            expander.link = original.link;
                            playlist = expander
                                    .expand(files, titles, descriptions, soundTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation during expansion is checked before the null result, so it is
                // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                // EXPANDED is set before the broadcast. When the save runs next, it moves the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    Intent updateIntent = new Intent();
                    updateIntent.setAction(
                            "com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    updateIntent.putExtra(
                            "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    sendBroadcast(updateIntent);
                }
                if (saveAfterExpansion) {
                    savePlaylistFile(playlist, filename);
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylistFile
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
                savePlaylistFile(currentPlaylist, filename);
            } else if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL can act while the worker
     * is still busy with another request. super still queues the CANCEL intent, and its branch in
     * onHandleIntent does nothing. stopSelf leads to onDestroy, which cancels any work still
     * running.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.Audio166108.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
