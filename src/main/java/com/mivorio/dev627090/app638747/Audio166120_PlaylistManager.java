/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * by broadcast. onHandleIntent dispatches on the intent action: LOAD reads a file through
 * PlaylistFile and checks its age, EXPAND builds a new Playlist from the current one plus four
 * string-array resources through PlaylistExpander, and SAVE writes the current playlist. The
 * result sits in the static currentPlaylist, which other components read through getPlaylist.
 * Every status change goes through setStatus, which also persists it so the static getStatus
 * helpers can read it. Cancel requests arrive in onStartCommand on the main thread and reach the
 * running work through volatile fields.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev627090.app638747.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app638747.Playlist.PlaylistFile;
import com.mivorio.dev627090.app638747.Playlist.PlaylistFile.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166120_PlaylistManager extends IntentService {
  /**
   * Preferences file holding the last status name under the STATUS key.
   */
  private static final String SHARED_PREFS = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager";
  private static final String STATUS = "STATUS";

  public Audio166120_PlaylistManager() {
    super("Audio166120_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while
   * onHandleIntent is still busy with an earlier intent. The cancel intent is still passed to
   * super and queued, where onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.cancelMode = CancelMode.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled here; only a pending or running load or expansion is.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.cancelMode = CancelMode.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  private static final String ACTION_LOAD = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev627090.app638747.Audio166120.PlaylistManager.broadcast.ERROR";

  /**
   * Volatile because these are written on the worker thread and read or changed in onStartCommand
   * and onDestroy on the main thread.
   */
  private volatile PlaylistFile loader;
  private volatile PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it is shared across the process rather than tied to one service instance; it is not
   * persisted, only the status is.
   */
  private static Playlist currentPlaylist;

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static void setPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * Reads the persisted status and returns UNKNOWN when the preferences or the key are absent.
   * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    if ((settings != null) && settings.contains(STATUS)) {
      s = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return s;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
   * with a save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus s = getStatus(context);
    return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus s = getStatus(context);
    return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 86,400,000 ms when the extra is absent.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);  // 1 day
        // A null or empty filename skips loading and reports ERROR_LOADING through broadcastError.
        if ((filename != null) && !"".equals(filename)) {
          Playlist p = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked first, so a cancel wins even if a playlist was read; && binds
          // tighter than ||, so each null check guards only its own isCancelled call.
          if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (p != null) {
            if (p != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = p;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          }
          else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist p = null;
        // Takes a local copy of the static field so the whole expansion works on one playlist even
        // if setPlaylist is called meanwhile.
        Playlist pToExpand = currentPlaylist;
        if (pToExpand != null) {
          final String pId = pToExpand.id;
          // An absent extra yields 0; Resources.getStringArray throws Resources.NotFoundException
          // for an id it cannot find.
          final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving, but a null filename passes this test; savePlaylist
          // then rejects it. For example, null filename with the extra true leads to an EXPANDED
          // broadcast followed by ERROR_SAVING and an error broadcast.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pToExpand.id);
          }
          else if (pToExpand != null) {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field so a cancel from onStartCommand or onDestroy can reach it; the
              // source playlist's metadata is copied over before expanding.
              expander = new PlaylistExpander(pToExpand.id, pToExpand.title);
              if (expander != null) {
                String[] files, titles, descriptions, types;
                files = res.getStringArray(filesId);
                titles = res.getStringArray(titlesId);
                descriptions = res.getStringArray(descsId);
                types = res.getStringArray(typesId);
                expander.link = pToExpand.link;
                expander.author = pToExpand.author;
                expander.description = pToExpand.description;
                expander.imageUrl = pToExpand.imageUrl;
                p = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          // Order of checks: a cancel seen before starting, then a cancel during expand, then
          // success, otherwise ERROR_EXPANDING.
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // Already reported above.
          }
          else if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pId);
          }
          else if (p != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (p != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast is sent, so a receiver
              // calling getPlaylist sees the expanded playlist; the EXPANDED broadcast also goes
              // out before any save result.
              currentPlaylist = p;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
              sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              savePlaylist(p, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, pId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; a null playlist or missing filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Carries the current status name, so setStatus must be called before this to tell receivers
   * which failure happened; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String pId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (pId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, pId);
    }
    sendBroadcast(broadcast);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist p = null;
    // Stored in the field before load so a cancel can reach it while loading.
    loader = new PlaylistFile();
    if (loader != null) {
      try {
        // Taken before load, so the time spent loading is not counted in the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long age = now - loader.timestamp;
          // Treat the saved playlist as stale if it is older than the given maximum age
          boolean isStale = (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis));
          if (isStale) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            p = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        p = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  /**
   * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename or
   * an IOException all fall through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist p, String filename) {
    if ((p != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistFile(p);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The in-memory field is set first for broadcastError and onDestroy; commit writes
   * synchronously, so the stored status is in place before any broadcast that follows and a
   * receiver calling getStatus sees it.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(STATUS, newStatus.name());
        editor.commit();
      }
    }
  }
}
