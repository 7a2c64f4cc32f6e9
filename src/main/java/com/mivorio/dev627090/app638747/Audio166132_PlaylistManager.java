/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, choosing the job by the intent action in onHandleIntent. Each step records a
 * PlaylistStatus in the status field and in a private SharedPreferences file, so the static
 * readStatus, isLoading, isSaving and isExpanding helpers can report progress to other components.
 * Results pass through the static currentPlaylist: a successful load or expand replaces it, while
 * expand and save read it, so they need an earlier load or setCurrentPlaylist. Outcomes go out as
 * broadcasts carrying filename, status or playlist id extras. A cancel intent is handled in
 * onStartCommand, before queuing, by flagging the running loader or expander.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166132_PlaylistManager extends IntentService
{

    /**
     * Static, so the playlist stays reachable through getCurrentPlaylist after this service
     * instance is destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing here resets it, so after a cancel every later action on this instance sees it as
     * true.
     */
    private volatile boolean cancelled;
    /**
     * Holds the job object of the latest expand so onDestroy and onStartCommand can cancel it from
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the latest load or save job, replaced on each call, so it can be cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio166132_PlaylistManager()
    {
        super("Audio166132_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the preferences keep whatever an earlier
        // instance wrote until setStatus first runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when loading neither failed nor was cancelled and the file
     * is fresh; otherwise it returns null and leaves the reason in status as STALE,
     * CANCELLED_LOADING, ERROR_LOADING or NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long freshMillis)
    {
        Playlist playlist;
        playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                // Taken before load so the age is measured from when the request started, not from
                // after the file read.
                long curTime = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // A stored playlist older than freshMillis (or dated in the future) counts as stale
                    long ageMillis = curTime - loader.timestamp;
                    // Example: freshMillis 1000 and a timestamp 1500 ms before curTime give
                    // ageMillis 1500, which is over 1000, so STALE and null; a freshMillis of zero
                    // or less skips the check and accepts any age.
                    if(freshMillis > 0L && (ageMillis < 0L || ageMillis > freshMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                {
                    // A cancelled load is reported separately from a failed one so receivers can
                    // tell them apart.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and key as setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or an empty filename ends in ERROR_SAVING and an error broadcast without
     * writing anything; success ends in SAVED and a saved broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if(loader == null)
            return;
        else
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here means the error steps below run only when save threw an
                // IOException.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast sent right
     * after, and receivers calling readStatus see it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Reads the persisted value, so it works from any component without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may go on
        // to call savePlaylist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate()
    {
        super.onCreate();
    }

    public void onDestroy()
    {
        // A loader is left alone while status is SAVING, so a save in progress can finish; only
        // running or pending jobs are flagged.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; queued intents are handled one at a time in arrival order.
     */
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
                // The constant is the default freshness limit when the extra is absent; a caller
                // can pass 0 to accept any age.
                long freshMillis = intent.getLongExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, freshMillis);
                    // Checked after loadPlaylist returns, so a cancel from any source wins over a
                    // loaded playlist and currentPlaylist stays unchanged; an expander left from
                    // an earlier expand also counts.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist; status stays FRESH as set
                            // in loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
                        broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else
            if("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist currently held; if none is held the branch ends in
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = currentPlaylist;
                boolean save;
                if(playlist != null)
                {
                    // Kept apart because playlist may be set to null before the error broadcasts
                    // need the id.
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when missing, so all four must be supplied
                    // for the arrays to be found.
                    int filesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set and a non-empty filename; a null
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else
                    if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander starts from the id and title, gets the remaining
                            // metadata copied over, and build() yields a new playlist from the
                            // four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                playlist = null;
                            }
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // A cancel during expand wins over any result, so currentPlaylist is not
                    // replaced.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if(save)
                            savePlaylist(playlist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
                // the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME"));
            } else
            if("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job the worker is
     * busy with; the intent still goes to super.onStartCommand and is queued, where the CANCEL
     * branch in onHandleIntent takes no action.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
      if (intent != null)
      {
        String action = intent.getAction();
        if ("com.mivorio.dev627090.app638747.Audio166132.PlaylistManager.action.CANCEL".equals(action))
        {
          cancelled = true;
          if(loader != null)
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
          if(expander != null)
            expander.cancel();
          // Stops the service even if other intents are queued, which leads to onDestroy.
          stopSelf();
        }
      }
      return super.onStartCommand(intent, flags, startId);
    }
}
