/*
 * Loads a saved playlist from a file, builds an expanded playlist from string-array resources, and
 * saves playlists back to a file, reporting each outcome by broadcast. Requests arrive as intents
 * with the LOAD, EXPAND, SAVE or CANCEL action; onHandleIntent runs them one at a time on the
 * IntentService worker thread, while onStartCommand acts on CANCEL at once by flagging the running
 * loader or expander. Results pass between requests through the static cached playlist, so EXPAND
 * and SAVE work on whatever an earlier LOAD or EXPAND stored there. Each step records its status
 * in a volatile field and in shared preferences, which the static helpers read.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev627090.app638747.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app638747.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166135_PlaylistManager extends IntentService {
    /**
     * Broadcast actions sent when a request finishes. All except SAVED and EXPANDED may carry
     * EXTRA_STATUS so receivers can tell which step ended and how.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.broadcast.ERROR";
    /**
     * Request actions accepted by onHandleIntent. CANCEL is also acted on in onStartCommand before
     * it is queued.
     */
    public static final String ACTION_LOAD =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Shared-preferences file that updateStatus writes and readStatus reads, so the status
     * outlives this service instance.
     */
    public static final String PLAYLISTMANAGER_PREFERENCES =
        "com.mivorio.dev627090.app638747.Audio166135.PlaylistManager";
    private static final String PREF_STATUS                =
        "STATUS";
    /**
     * Static, so it outlives each service instance within the process. A successful LOAD or EXPAND
     * sets it, and EXPAND and SAVE read it.
     */
    private static Playlist cachedPlaylist = null;
    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private                volatile PlaylistFile        playlistLoader;
    private                volatile PlaylistExpander    playlistExpander;
    private                volatile PlaylistStatus      status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request; the LOAD and EXPAND paths check it after or before their work.
     */
    private                volatile boolean             cancelled;
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }
    /**
     * The field is set first so the next broadcast reports it, and commit writes synchronously, so
     * a readStatus call made right after this returns sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref =
            this.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing is stored. valueOf would throw on a string that is not an enum
     * name, but updateStatus only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
            context.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may be
     * followed by a save of its result.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio166135_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio166135_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio166135_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Carries the current status so receivers can tell which step failed; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    /**
     * Returns null when the load is cancelled, fails, finds a stale or missing file, or hits an
     * I/O error. A cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the load so the age is measured from when the request started, not
                // from when reading finished.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a file stamped 30 minutes before the request gives age 1,800,000
                    // ms, within the default 86,400,000 ms (24 hours), so FRESH. A timestamp later
                    // than currentTime gives a negative age, which counts as STALE whenever
                    // maxAgeMillis is positive.
                    long age = currentTime - playlistLoader.timestamp;
                    // A non-positive max age accepts the saved playlist regardless of its age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * A null playlist or a null or empty filename skips the save and falls through to
     * ERROR_SAVING. A successful save returns early so the error path below runs only on rejection
     * or IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    public Audio166135_PlaylistManager() {
        super("Audio166135_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = PlaylistFile.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy cancelling anything the
                // flags above did not reach.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename;
            String playlistId;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                playlistId = null;
                // LOADING is recorded before the filename is checked, so isLoading reports true
                // even for a request that is about to fail.
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, one day; a value of zero or less accepts any saved
                // playlist.
                long maxAgeMillis =
                         intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is discarded and neither cached nor broadcast as loaded.
                    if (cancelled ||
                        (playlistLoader    != null && playlistLoader.isCancelled()) ||
                        (playlistExpander  != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before the broadcast is sent, so a receiver calling
                            // getCachedPlaylist on receipt sees the new playlist.
                            setCachedPlaylist(playlist);
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(outIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
                        // then holds STALE, NOT_FOUND or ERROR_LOADING as set there.
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(outIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                updateStatus(PlaylistStatus.EXPANDING);
                // The cached playlist supplies the id, title and metadata copied into the expanded
                // one; with nothing cached the request ends with ERROR_EXPANDING and no id.
                Playlist srcPlaylist = getCachedPlaylist();
                if (srcPlaylist != null) {
                    playlistId = srcPlaylist.id;
                    // Each ID defaults to 0 and must name a string array resource; getStringArray
                    // throws Resources.NotFoundException for an unknown ID, and nothing here
                    // catches it.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean shouldSave =
                        (!"".equals(filename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    } else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description  = srcPlaylist.description;
                                playlistExpander.author  = srcPlaylist.author;
                                playlistExpander.imageUrl  = srcPlaylist.imageUrl;
                                playlistExpander.link = srcPlaylist.link;
                                // The four arrays are passed to the expander together with the
                                // copied metadata, and build produces the playlist that replaces
                                // the cache below.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The status check skips a second error broadcast when the early cancel branch
                    // has already sent one.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent outIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the cached source, so a later EXPAND
                            // or SAVE works on it.
                            setCachedPlaylist(playlist);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(outIntent);
                        }
                        // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after validating its input, or ERROR_SAVING if
                // the cache is empty or the filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCachedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /* Already handled by onStartCommand */
            }
        }
    }
    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not cut
        // short by the service stopping; otherwise an active load or save is flagged as cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.cancelMode = PlaylistFile.CancelMode.CANCELLED;
        }
        // The expander is cancelled whether it has not yet started or is still running.
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
