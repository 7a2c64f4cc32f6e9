/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a broadcast carrying filename, playlist id or status extras.
 * Progress is kept both in a volatile field and as a "STATUS" string in private shared
 * preferences, so the static helpers can read it from any context. A loaded or expanded playlist
 * becomes the static current playlist, which a later expand or save request works on. Cancel
 * requests are handled in onStartCommand on the main thread, where they flag the running loader or
 * expander and stop the service.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166110_PlaylistManager extends IntentService
{
   // This class manages background processing of loading playlists and the expansion process.

   // Actions a caller can send to the service for processing.
   //   broadcasts are sent (and current playlist set if loaded or expanded) when an operation completes.
   public static final String ACTION_LOAD   = "com.mivorio.dev627090.app638747.Audio166110.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.mivorio.dev627090.app638747.Audio166110.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE   = "com.mivorio.dev627090.app638747.Audio166110.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.mivorio.dev627090.app638747.Audio166110.PlaylistManager.action.CANCEL";
   
   // Aux defines for the Intent requests
   public final static String MAX_AGE        = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public final static String FILENAME       = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before widening to
    * long.
    */
   public final static long   DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;  // One day
   
   public final static String FILES_RES_ID        = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
   public final static String TITLES_RES_ID       = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
   public final static String DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public final static String TRACK_TYPES_RES_ID  = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   public final static String SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   // Aux broadcasts
   public final static String PLAYLIST_LOADED     = "com.mivorio.dev627090.app638747.Audio166110.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public final static String PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app638747.Audio166110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public final static String PLAYLIST_EXPANDED   = "com.mivorio.dev627090.app638747.Audio166110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public final static String PLAYLIST_SAVED      = "com.mivorio.dev627090.app638747.Audio166110.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public final static String ERROR_BROADCAST     = "com.mivorio.dev627090.app638747.Audio166110.PlaylistManager.broadcast.ERROR";
   
   public final static String PLAYLIST_ID         = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
   public final static String STATUS              = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
   
   /**
    * Static, so it is shared by every instance in the process and outlives a single service run;
    * set before each loaded or expanded broadcast so receivers can fetch it with
    * getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread; setStatus keeps it in step with the preferences copy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;
   /**
    * Used by both load and save, which is why onDestroy checks the status before cancelling it.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistExpander expander;
   
   /**
    * Reads the copy written by setStatus, so it works without a running service; valueOf throws
    * IllegalArgumentException if the stored string is not a constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      // Return the current status saved to shared preferences.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166110.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return result;
   }
           
   static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
   
   static Playlist getCurrentPlaylist() { return currentPlaylist; }

   /**
    * True while a load or expand request is in progress according to the persisted status.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * IntentService requires a name, used for its worker thread.
    */
   public Audio166110_PlaylistManager()
   {
      super("Audio166110_PlaylistManager");
   }
   
   /**
    * Returns null when the read is cancelled or fails, or the file is stale, missing or
    * unreadable. On cancel the status is left as the caller set it.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist result = null;
      // Stored in the field rather than a local so a cancel arriving in onStartCommand can reach
      // the running loader.
      loader = new Playlist.PlaylistFile();
      if (loader != null)
      {
         try
         {
            // Time is taken before the read, so the time spent loading does not add to the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read leaves the status alone; onHandleIntent then sets
            // CANCELLED_LOADING.
            if (loader.isCancelled())
               ;
            else if (loader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            else if (maxAge > 0 && ((now - loader.timestamp < 0) || (now - loader.timestamp > maxAge))) // Check for stale
               setStatus(PlaylistStatus.STALE);
            else
            {
               result = loader.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
      
   }
   
   /**
    * commit writes synchronously, so the new value is stored before any broadcast that follows,
    * and a receiver calling getStatus sees it.
    */
   private void setStatus(PlaylistStatus value)
   {
      status = value;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app638747.Audio166110.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor prefEditor = prefs.edit();
         if (prefEditor != null)
         {
            prefEditor.putString("STATUS", value.name());
            prefEditor.commit();
         }
      }
   }

   /**
    * The STATUS extra comes from the field, so callers set the failing status first and the
    * receiver learns why.
    */
   private void broadcastError(String filename, String id)
   {
      Intent intent = new Intent();
      intent.setAction(ERROR_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(STATUS, status.name());
      if (filename != null)
         intent.putExtra(FILENAME, filename);
      if (id != null)
         intent.putExtra(PLAYLIST_ID, id);
      sendBroadcast(intent);
   }
   
   /**
    * A null playlist or a null or empty filename falls through to ERROR_SAVING. An IOException
    * from save also reaches the error report below.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Wraps the playlist for writing and replaces any loader left from an earlier load.
         loader = new Playlist.PlaylistFile(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction(PLAYLIST_SAVED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(FILENAME, filename);
               sendBroadcast(intent);
               // Returning here skips the error report; an IOException instead falls through to
               // it.
               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
         else
            return;
      }

      // Report errors ...
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   @Override
   public void onCreate()
   {
       super.onCreate();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread before the intent is queued, so the flags take effect while the
      // worker may still be inside a load or expand.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
         if (expander != null)
            expander.cancel();
         stopSelf();
      }
      
      // The cancel intent is still queued by super, but onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish; only pending or running loads are cancelled.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
         loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // Set first so isLoadingOrExpanding reports true for the whole request, including the
            // bad-filename case below.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            final long maxAge = intent.getLongExtra(MAX_AGE, DEFAULT_MAX_AGE);
            
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Checks all three cancel sources; the expander may be one left from an earlier
               // expand in this same instance.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Assigned before sending so a receiver reading getCurrentPlaylist gets the
                     // new playlist.
                     currentPlaylist = playlist;
                     broadcast.putExtra(FILENAME, filename);
                     sendBroadcast(broadcast);
                  }
               }
               else
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcast.putExtra(STATUS, status.name());
                  broadcast.putExtra(FILENAME, filename);
                  sendBroadcast(broadcast);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            if (currentPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else
            {
               // Snapshot of the static so every later step works on the same playlist even if it
               // is replaced meanwhile.
               Playlist inputPl = currentPlaylist;
               String id = inputPl.id;
               // A missing extra gives 0, which is not a valid resource id, so getStringArray
               // below throws Resources.NotFoundException.
               int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
               int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
               int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
               int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(FILENAME);
               // A null filename passes the empty check, so saveAfter can be true with no
               // filename; savePlaylist then reports ERROR_SAVING.
               boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

               Playlist result = null;
               
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, inputPl.id);
               }
               else if (inputPl == null)
               {
                  // Error
               }
               else
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // Kept in the field so a cancel from onStartCommand or onDestroy can stop the
                     // expansion.
                     expander = new Playlist.PlaylistExpander(inputPl.id, inputPl.title);
                     if (expander != null)
                     {
                        String [] files = resources.getStringArray(filesResourceId);
                        String [] titles = resources.getStringArray(titlesResourceId);
                        String [] descriptions = resources.getStringArray(descriptionsResourceId);
                        String [] trackTypes = resources.getStringArray(trackTypesResourceId);
                        expander.description = inputPl.description;
                        expander.imageUrl = inputPl.imageUrl;
                        expander.author = inputPl.author;
                        expander.link = inputPl.link;
                        // The new playlist takes its id and title from the input and copies the
                        // description, image, author and link onto the expander before building.
                        result = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               
               // A cancel is reported even if expansion produced a result, and takes priority over
               // the null-result error.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               }
               else if (result == null)
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
               else
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (result != null)
                  {
                     // These broadcasts won't have filename info ... just a public id that indicates which playlist was sent.
                     Intent broadcast = new Intent();
                     broadcast.setAction(PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the input as the current one before the
                     // broadcast goes out.
                     currentPlaylist = result;
                     broadcast.putExtra(PLAYLIST_ID, result.id);
                     sendBroadcast(broadcast);
                  }
                  if (saveAfter)
                  {
                     // Runs after the EXPANDED broadcast, moving the status on to SAVING and then
                     // SAVED or ERROR_SAVING.
                     savePlaylist(result, filename);
                  }
               }
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Marks the request as saving before the filename is checked, so isSavingOrExpanding
            // is true at once.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(FILENAME);
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
         }
      }
   }
}
