/*
 * An IntentService that loads, expands and saves a playlist, one request at a time on its worker
 * thread, and reports each outcome by broadcast. A load reads a playlist file, accepts it only if
 * its timestamp is within a maximum age, and publishes it as the static current playlist. An
 * expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, then may save it. A save writes the current playlist to a file. Progress is kept in a
 * volatile field and in shared preferences, so the static query methods can read it from any
 * context, while a cancel request sets flags from the main thread.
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
 * Helper class for loading or expanding a playlist in a background thread.
 */
public class Audio166109_PlaylistManager extends IntentService {
    /**
     * Name of the private shared-preferences file that holds the last status, stored under the
     * STATUS key below as an enum constant name.
     */
    public static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager";
    public static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
    /**
     * Request actions: LOAD, SAVE and EXPAND are handled on the worker thread, and CANCEL in
     * onStartCommand.
     */
    protected static final String ACTION_LOAD = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.action.SAVE";
    protected static final String ACTION_EXPAND = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.action.EXPAND";
    protected static final String ACTION_CANCEL = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; the ERROR broadcast carries the status
     * name so receivers can tell a cancel from a failure.
     */
    protected static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String ACTION_ERROR = "com.mivorio.dev627090.app638747.Audio166109.PlaylistManager.broadcast.ERROR";
    protected static final String EXTRA_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four RES_ID extras are ids of string-array resources that an expand reads; MAX_AGE is in
     * milliseconds.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so it is shared across service instances and with callers in the same process; a
     * successful load or expand sets it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcasts and onDestroy
     * read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that cancel and onDestroy can reach whichever file helper or expander is
     * in progress; the same loader field serves both load and save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio166109_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio166109_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers install a playlist before sending ACTION_SAVE or ACTION_EXPAND.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, because an expand request can end with a save in the same
     * request.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated before the preferences, and commit writes synchronously, so a getStatus
     * from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The status check tells whether the shared loader field holds a load or a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Ignore interrupts during save
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        // An expander that has not finished is cancelled as the service goes away.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests arrive here one at a time, so the branches never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day; zero or a negative value turns the age check
                // off in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A load counts only if no cancel arrived through the flag, the loader, or an
                    // expander left from an earlier expand; for example, a cancel during the load
                    // gives CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new list; the status stays FRESH as
                                // set by loadPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status set by loadPlaylist is sent along, such as STALE,
                            // NOT_FOUND or ERROR_LOADING. ERROR_LOADING also covers a loader that
                            // reports failure without throwing.
                            Intent notLoadedBroadcastIntent = new Intent();
                            notLoadedBroadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedBroadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedList = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Callers must supply all four ids; an id of 0 makes getStringArray throw
                    // Resources.NotFoundException, which this method does not catch.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the flag and a filename; an empty name turns
                    // the flag off here, while a null name reaches savePlaylist and ends as
                    // ERROR_SAVING.
                    boolean isSaveAfterExpanding = "".equals(filename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expandedList = null;
                            // Stored in the field before expanding, so a cancel or onDestroy
                            // arriving meanwhile can call its cancel.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                // The four arrays go to expand in this order, and build produces
                                // the new Playlist.
                                expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The checks run in this order: early cancel, cancel during expansion,
                    // success, then failure; a cancelled expander reports CANCELLED_EXPANDING even
                    // if a list was built.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The early cancel was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedList != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list replaces the current playlist before the
                            // broadcast, and the id sent is the expanded list's.
                            currentPlaylist = expandedList;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (isSaveAfterExpanding) {
                            // Runs on the same thread, so the status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING, with a second broadcast.
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; savePlaylist reports a null
                // playlist or a missing filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so a cancel reaches a job while the worker is still
            // busy with it.
            if (ACTION_CANCEL.equals(action)) {
                // Flag that fetching should cancel
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel of any unfinished work.
                stopSelf();
            }
        }

        // The superclass call is what queues the intent for onHandleIntent, so it runs for every
        // action, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
     * leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedList = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileTimestamp = loader.timestamp;
                    // Example with maxAge 86400000: a file 2 hours old gives 7200000, which is
                    // within the limit, so the status is FRESH; a file 30 hours old gives
                    // 108000000, so the status is STALE and the method returns null.
                    long playlistAge = now - fileTimestamp;
                    // If maxAge is zero or less, never check.
                    // If the age is less than zero or older than maxAge, it is stale
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        // The contents are parsed only when the file is fresh.
                        loadedList = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedList;
    }

    /**
     * Success returns early after the SAVED broadcast; an invalid argument or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a helper wrapping the playlist; with the status at
            // SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
