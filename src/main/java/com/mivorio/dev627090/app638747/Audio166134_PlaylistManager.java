/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast. Every step records a status both in a volatile field
 * and in private shared preferences, so other components can query progress through the static
 * helpers without binding to the service. A successful load or expansion replaces the static
 * current playlist, which save and expand then read. Cancel requests are handled on the main
 * thread in onStartCommand, where they set flags and cancel the live loader or expander that the
 * worker thread checks once its current step finishes.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166134_PlaylistManager extends IntentService {
    /**
     * Replaced by loadPlaylist and savePlaylist on the worker thread and read on the main thread
     * by onStartCommand and onDestroy, so it is volatile to make each side's writes visible to the
     * other.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value passed to setStatus; the broadcasts read this field, not the preferences copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared in this class, so once a cancel arrives, every
     * later load or expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Shared by every instance and caller in the package; load and expand replace it only on
     * success, so a failed request leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio166134_PlaylistManager() {
        super("Audio166134_PlaylistManager");
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * and still give the last recorded state after the service has stopped.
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
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        Playlist playlist;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 1000*60*60*24 = 86,400,000 ms, one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

            if (fileName != null && !"".equals(fileName)) {
                playlist = loadPlaylist(fileName, maxAge);

                // Cancellation is checked before the result, so a playlist read before the cancel
                // was noticed is discarded and the current playlist stays unchanged.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent outputIntent = new Intent();
                        outputIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before sending, so receivers that call
                        // getCurrentPlaylist get the new one; the status stays FRESH as
                        // loadPlaylist left it.
                        currentPlaylist = playlist;
                        outputIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(outputIntent);
                    }

                } else {
                    Intent outputIntent = new Intent();
                    outputIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                    // or still LOADING when the loader reported failure without throwing.
                    outputIntent.putExtra(EXTRA_STATUS, status.name());
                    outputIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(outputIntent);
                }
            } else {
                // A missing or empty file name fails at once, and the error broadcast then carries
                // no file name.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // This local copy hides the static field for the rest of this branch, and the success
            // path writes the field through the class name.
            Playlist currentPlaylist = getCurrentPlaylist();

            boolean saveAfterExpanding = false;
            String filename = "";

            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the request asks for it and the file name is not empty;
                // savePlaylist rejects a null name itself.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else {
                    playlist = null;
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field, not a local, so onStartCommand and onDestroy
                            // can cancel an expansion while it runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The header fields come from the current playlist so
                                // the expanded playlist keeps them.
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // When the early cancel branch has already set the status and broadcast, nothing
                // more is sent, so listeners get one error per request.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported when the cancel came before the expansion began.
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (playlist != null) {
                    // With saving requested, the status then moves on from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING, after the expanded broadcast has gone out.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent outputIntent = new Intent();
                        outputIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio166134_PlaylistManager.currentPlaylist = playlist;
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(outputIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a file name nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist itself rejects a null playlist or an empty name, turning either into
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough; otherwise it returns null, and the status it leaves tells the caller why.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeNow - loader.timestamp;
                    // Example: a timestamp two days ago with the default maxAge gives age
                    // 172,800,000 > 86,400,000, which is STALE. A negative age (timestamp in the
                    // future) is also stale. A maxAge of 0 or less turns the age check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status is set after readPlaylist, so an IOException thrown there
                        // leaves ERROR_LOADING instead of FRESH.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; a missing file reports NOT_FOUND rather than a general error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sets SAVED, broadcasts and returns early; invalid arguments and IOException both
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced, so onDestroy sees the saving loader instead of an
            // earlier loading one.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public void onDestroy() {
        // A loader that is still working is cancelled unless the recorded status is SAVING, so an
        // ongoing save is left to finish while the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    static final String EXTRA_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
    static final String ACTION_LOAD    = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE    = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND  = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL  = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager.broadcast.ERROR";
    /**
     * The status lives under one key in this private preferences file, shared by every instance
     * and the static helpers.
     */
    private static final String PREF_TAG = "com.mivorio.dev627090.app638747.Audio166134.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored string that names no constant;
            // setStatus writes the value with name(), so the round trip matches while the constant
            // exists.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is set first and then committed synchronously on the worker thread, so anyone
     * calling readStatus after a broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers must call setStatus before this; a null file
     * name or playlist id is simply left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }
}
