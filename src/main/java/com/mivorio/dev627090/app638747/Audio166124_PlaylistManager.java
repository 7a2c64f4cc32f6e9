/*
 * Runs playlist work on a background worker thread: a LOAD intent reads a playlist file and keeps
 * it only if it is young enough, an EXPAND intent rebuilds the current playlist from four
 * string-array resources and can then save it, and a SAVE intent writes the current playlist to a
 * file. Each outcome is sent as a broadcast and recorded in a volatile field and in private shared
 * preferences under the key STATUS, where the static getStatus helpers read it. The loaded or
 * expanded playlist is kept in a static field that outlives any one service instance. A CANCEL
 * intent is acted on in onStartCommand, which sets a flag and cancels the current loader or
 * expander; onHandleIntent then reports the cancellation.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166124_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it for their STATUS extra, so setStatus must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it survives the service being destroyed; LOAD and EXPAND write it on success, and
     * SAVE and EXPAND read it.
     */
    private static com.mivorio.dev627090.app638747.Playlist currentPlaylist;
    /**
     * Set only in onStartCommand and not reset in this class, so once true it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio166124_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio166124_PlaylistManager");
    }

    static com.mivorio.dev627090.app638747.Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file was modified no more than maxAgeMillisecs ago; zero
     * or less disables the age check. Returns null when stale, missing, unreadable, stopped or
     * finished; when stopped the status is left unchanged.
     */
    private com.mivorio.dev627090.app638747.Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        com.mivorio.dev627090.app638747.Playlist playlist = null;
        // A fresh loader per call replaces the field, so a cancel request reaches the load that is
        // actually running.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file is not counted
                // as age. With the default one-day limit, a file stamped 1000 ms before now gives
                // age 1000, which passes as FRESH; a timestamp later than now gives a negative age
                // and is STALE unless the limit is zero or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus from any instance; Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            foundStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return foundStatus;
    }

    static void setCurrentPlaylist(com.mivorio.dev627090.app638747.Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING; only a successful save returns early after broadcasting PLAYLIST_SAVED with
     * the filename.
     */
    private void savePlaylist(com.mivorio.dev627090.app638747.Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Status is already SAVING here, which keeps onDestroy from cancelling this loader
            // while it writes.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case broadcastError leaves out the FILENAME
        // extra.
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value; the block runs on the worker thread for every intent except the shown onDestroy path.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Optional extras are added only when non-null, and the STATUS extra comes from the field, so
     * callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads preferences once so both comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left alone so a file write in progress is not cancelled by
        // the service shutting down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours; zero or a negative value turns the
                // age check off.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    com.mivorio.dev627090.app638747.Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is discarded rather than stored. The
                    // expander check can see an expander left over from an earlier EXPAND in this
                    // instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist get the new playlist; the status stays FRESH from
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached with whatever status loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                com.mivorio.dev627090.app638747.Playlist playlist = null;
                // Snapshot of the static field, so the expansion works on one playlist even if the
                // field is reassigned meanwhile.
                final com.mivorio.dev627090.app638747.Playlist previousPlaylist = currentPlaylist;
                String prevPlaylistId = "";
                if (previousPlaylist != null) {
                    prevPlaylistId = previousPlaylist.id;
                    // Each of the four resource ids should name a string array; the arrays are
                    // passed to expand in the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename that is not empty; a missing
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        playlist = null;
                    } else if (previousPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander per request starts from the previous playlist's id
                            // and title, and the lines below copy its description, author, image
                            // URL and link.
                            expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Reads the volatile field once so every call below uses the same
                                // object.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = previousPlaylist.description;
                                currentExpander.author = previousPlaylist.author;
                                currentExpander.imageUrl = previousPlaylist.imageUrl;
                                currentExpander.link = previousPlaylist.link;
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Outcomes are decided in order: cancelled before starting, expander cancelled
                    // while running, a built playlist, then failure.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and ends as SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.action.SAVE".equals(action)) {
                // Recorded before the inputs are checked; savePlaylist sets SAVING again when they
                // are valid, or ERROR_SAVING when they are not.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel request takes effect while the worker is busy.
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents one at a time and would not
            // see this until the current work ends. stopSelf() without a start id stops the
            // service, which leads to onDestroy.
            if ("com.mivorio.dev627090.app638747.Audio166124.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for the worker thread, where
        // onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
