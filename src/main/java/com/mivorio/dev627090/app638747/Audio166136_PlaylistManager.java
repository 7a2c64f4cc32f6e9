/*
 * Runs playlist work as a background IntentService: load, expand, save and cancel requests arrive
 * as Intents, are handled one at a time on a worker thread, and each outcome is announced by a
 * broadcast that carries the filename, the status or the playlist id. The playlist in use lives in
 * a static field shared by all requests, so an expand or save acts on whatever the last successful
 * load or expand left there. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can check progress through the static helpers without
 * binding to the service. Cancel requests are caught in onStartCommand on the main thread so they
 * can reach a loader or expander that is already running.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166136_PlaylistManager extends IntentService {

    // name of the SharedPreferences that hold the status
    private static final String PREFS_NAME = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager";

    // extra data for Intents
    private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcast Intent descriptions
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // the actions we handle
    private static final String ACTION_LOAD = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev627090.app638747.Audio166136.PlaylistManager.action.CANCEL";

    // current playlist
    private static Playlist currentPlaylist = null;
    
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so volatile makes the write visible; nothing resets it, so once set it stays true
     * for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the file helper of the current load or save so that onStartCommand and onDestroy can
     * switch its cancel mode from another thread.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    
    // status of the PlaylistManager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    /**
     * Get the current playlist
     */ 
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    public Audio166136_PlaylistManager() {
    	super("Audio166136_PlaylistManager");
    }

    /**
     * Load the playlist with the given filename
     * Returns the loaded playlist or null
     */ 
    private Playlist loadPlaylist(String filename, long max_age_in_millisecs)
    {
    	// Stays null when the load is cancelled, fails or finds a stale file; the caller tells
    	// these cases apart by the status set here or by the cancel checks.
    	Playlist result = null;

        loader = new Playlist.PlaylistFile();
        
        if (loader != null)
        {
            try 
            {
            	// note the time before loading
                long now = System.currentTimeMillis();
                
               	// The time is taken before this call, so a slow load does not make the file look
               	// older than it was when the request started.
               	loader.load(this, filename);
               	
               	// A cancelled load returns without changing the status, which stays LOADING until
               	// onHandleIntent sets CANCELLED_LOADING.
               	if (loader.isCancelled()) return result;
               	if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return result; }
               	
            	// Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
            	// before now gives an age over the limit, so the result is STALE; a timestamp in
            	// the future gives a negative age and is also STALE, and a limit of zero or less
            	// turns the check off.
            	long age = now - loader.timestamp;
               	if ((max_age_in_millisecs > 0) && ((age < 0) || (age > max_age_in_millisecs)))
               	{
               		// don't load the playlist, it is too old
               		setStatus(PlaylistStatus.STALE);
               	}
               	else
               	{
               		// load the playlist
               		result = loader.readPlaylist(this);
               		setStatus(PlaylistStatus.FRESH);
               	}
            } 
            catch (FileNotFoundException e) 
            {
            	// This catch must come before the IOException one, because FileNotFoundException
            	// is a subclass and would otherwise never be reached.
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
     * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
        {
        	result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * Set the currentPlaylist
     */ 
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Save the given playlist to the given filename
     * 
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename can arrive straight from an Intent extra, and a null playlist
        // means nothing has been loaded or expanded yet.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader means a cancel during the save reaches this helper, but onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null)
        {
            try 
            {
                loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps the error status and the error broadcast below for the
                // failure paths only.
                return;
            } 
            catch (IOException e)
            {
				e.printStackTrace();
            }
        }
        // error
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is updated first for this instance; commit then writes to preferences
     * synchronously, so a readStatus call made right after from another component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sp == null) return;
    	SharedPreferences.Editor editor = sp.edit();
    	if (editor == null) return;
    	editor.putString("STATUS", status.name());
    	editor.commit();
    }

    /**
     * The status extra comes from the field, so callers set the status first, as every caller here
     * does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
        return;
    }
    
    /**
     * All three checks read the stored status rather than the field, so they can be called from
     * any component that has a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A running save is not cancelled when the service stops, so a save that has started can
    	// finish.
    	if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
    	{
        	// stop the loader when we stop,
            // but we don't do this if saving
    		this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    	}
    	if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
    	{
            // stop expanding when we stop
            this.expander.cancel();
    	}
        super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
    	final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action))
    	{
    		// LOADING is stored before the filename is checked, so isLoadingOrExpanding is true as
    		// soon as the request is handled.
    		setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// When the extra is missing, the limit is one day, 24 * 60 * 60 * 1000 = 86,400,000
    		// ms.
    		long max_age_in_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000); // 1 day

    		if ((filename == null) || "".equals(filename))
    		{
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}

    		Playlist loaded = loadPlaylist(filename, max_age_in_millisecs);
    		// Cancellation is checked before the result, so a playlist read before a cancel
    		// arrived is dropped and not published.
    		if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
            {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            }
    		else if (loaded != null)
            {
                if (loaded != null)
                {
                    // broadcast that the playlist was loaded
                    final Intent done = new Intent();
                    done.setAction(BROADCAST_LOADED);
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = loaded;
                    done.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(done);
                }
            }
            else
            {
                // no playlist
                final Intent notLoaded = new Intent();
                notLoaded.setAction(BROADCAST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(notLoaded);
            }
    	}
    	else if (ACTION_EXPAND.equals(action))
    	{
    		setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared playlist, so a load or an earlier expand must have
            // stored one first.
            Playlist toExpand = currentPlaylist;
            // error if there is no current playlist
            if (toExpand == null)
            {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            String playlistId = toExpand.id;
            // Missing ids default to 0, and getStringArray with an id of 0 throws
            // Resources.NotFoundException, so all four extras must name string-array resources.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename passes this test when the flag is true; savePlaylist then rejects
            // it with ERROR_SAVING and an error broadcast.
            boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (cancelled)
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            }
            else
            {
                final Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in a field so cancel and onDestroy can stop it; the constructor takes
                    // only id and title, so the other metadata is copied from the source playlist
                    // below.
                    expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                    if (expander != null)
                    {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(trackTypesResId);
                        
                        expander.description = toExpand.description;
                        expander.imageUrl = toExpand.imageUrl;
                        expander.author = toExpand.author;
                        expander.link = toExpand.link;
                        
                        // The four arrays are passed to expand together, and build turns the
                        // expanded data into the new Playlist.
                        expanded = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }
            // Checked before the result, so an expansion cancelled while build was finishing is
            // reported as cancelled, not published.
            if ((expander != null) && expander.isCancelled())
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            }
            else if (expanded != null)
            {
            	setStatus(PlaylistStatus.EXPANDED);
                
                // broadcast that the playlist was expanded
                final Intent done = new Intent();
                done.setAction(BROADCAST_EXPANDED);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the shared one before the broadcast, and the save
                // runs after it, so EXPANDED is always broadcast before any SAVED or error
                // broadcast from the save.
                currentPlaylist = expanded;
                done.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                sendBroadcast(done);
                if (save)
                {
                	savePlaylist(expanded, filename);
                }
            }
            else
            {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
    	}
    	else if (ACTION_SAVE.equals(action))
		{
    		// savePlaylist sets the status again; with no current playlist or no filename it ends
    		// in ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(currentPlaylist, filename);
		}
    	else if (ACTION_CANCEL.equals(action))
		{
    		// the cancelled boolean and stopSelf are handled in onStartCommand
		}
	}


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the Intent is queued, so a cancel reaches
        // work already running on the worker thread; the Intent is still passed on below and later
        // reaches onHandleIntent, where the cancel branch does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) 
        {
        	this.cancelled = true;
        	
        	if (this.loader != null)
        	{
        		this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        	}
        	
        	if (this.expander != null)
        	{
	        	this.expander.cancel();
        	}
            // We're done
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
