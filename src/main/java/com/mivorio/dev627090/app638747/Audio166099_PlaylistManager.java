package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, save and expand requests one at a time on the IntentService worker thread and reports
 * each outcome as a broadcast. The status is also persisted, so getStatus still answers after the
 * service has stopped.
 */
public class Audio166099_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
		
	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	
	/**
	 * Static constants for the manager, including actions, extras and status.
	 */

	// Playlist actions.
	private final static String ON_LOAD = 
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager.action.LOAD";
	private final static String ON_SAVE = 
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager.action.SAVE";
	private final static String ON_EXPAND =
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager.action.EXPAND";
	private final static String ON_CANCEL =
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager.action.CANCEL";
	
	// Playlist broadcasts.
	final static String PLAYLIST_LOADED = 
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String PLAYLIST_SAVED = 
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String PLAYLIST_EXPANDED =
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String ERROR =
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preferences key. 
	 */
	private static final String PlaylistManagerPrefs = 
		"com.mivorio.dev627090.app638747.Audio166099.PlaylistManager";

	/**
	 * 	Preferences field keys. 
	 */
	private static final String FIELD_STATUS = "STATUS"; 
	
	// PlaylistManager file intent extras.
	static final String EXTRA_FILENAME = 
		"com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Playlist intent extras.
	static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = 
		"com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Returns the last stored playlist status. If no status has been stored, a value of 
	 * UNKNOWN is returned.  
	 * @return The stored playlist status.
	 */
	/* package */ static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences(Audio166099_PlaylistManager.PlaylistManagerPrefs, MODE_PRIVATE);
		if (prefs != null && prefs.contains(FIELD_STATUS)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw.
			status = PlaylistStatus.valueOf(prefs.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
 		}
		return status;
	}
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/* package */ static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	/* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Creates the IntentService. When all requests have been handled, the Service stops 
	 * itself.
	 */
	public Audio166099_PlaylistManager() {
		super("Audio166099_PlaylistManager");
	} //ctor
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	} //onCreate

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel is acted on here, on the main thread. Queued intents reach onHandleIntent one
		// after another, so a cancel would otherwise wait behind the running request. Once set,
		// cancelled stays true for this instance.
		if (intent != null && ON_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (playlistStore != null) {
				playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED; // Cancel immediately.
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
			 
		} //cancel
		
		// The cancel intent is still queued. onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// While status is SAVING the store is left alone, so a save under way can finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && 
				(playlistStore.isSaving() || playlistStore.isLoading())) {
			
			playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED; // Cancel immediately.
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel(); 
		}
		
		super.onDestroy();
	} //onDestroy


	/**
	 * Updates the status of the current playlist, and persists it to the shared preferences. 
	 * @param newStatus The new status of this playlist.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		// The field is set first, so broadcastError reports the new status even when the
		// preferences cannot be written.
		this.status = newStatus;
		
		// Check for a valid shared preferences object.
		SharedPreferences prefs = 
			this.getSharedPreferences(PlaylistManagerPrefs, MODE_PRIVATE);
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		
		// Save the new status.
		editor.putString(FIELD_STATUS, this.status.name());
		editor.commit();
	} //setStatus
		
	
	/**
	 * Loads a stored playlist from the given file. A playlist older than the maximum age is 
	 * marked as stale and not loaded.
	 * @param maxAgeMillis The maximum age of a stored playlist in milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		// Define the persisted file object.
		playlistStore = new Playlist.PlaylistFile();
		
		if (playlistStore != null) {
			// Open the file and load the playlist.
			try {
				
				// Taken before open, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A stopped open returns null and leaves the status the caller set. A failed open
				// returns null with ERROR_LOADING.
				if (playlistStore.isCancelled()) return null;
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
		
				long playlistAge = now-playlistStore.timestamp;
				// A maxAgeMillis of zero or less disables the check. A negative age, meaning a
				// modified time in the future, counts as stale. With the 86,400,000 ms default, a
				// file written 25 hours ago has an age of 90,000,000 ms and is STALE.
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} //playlistStore
		
		return playlist;
	} //loadPlaylist
	

	/**
	 * Saves a playlist to the given file and broadcasts the result. 
	 * @param playlist The playlist to persist, saves nothing should this be null.
	 * @param filename The name of the file to save to, saves nothing should this be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename is reported as ERROR_SAVING, and the
		// filename is passed on as given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new Playlist.PlaylistFile(playlist);
		if (playlistStore == null) return;
		
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Notify listeners that the playlist has been saved.
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}//savePlaylist


	/**
	 * Expands the current playlist using the track resources named in the intent.
	 * @param intent The expand request.
	 */
	private void expandPlaylist(Intent intent) {
		
		setStatus(PlaylistStatus.EXPANDING);

		Playlist sourcePlaylist = Audio166099_PlaylistManager.currentPlaylist;
		
		if (sourcePlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		// A missing extra yields 0, which is not a valid resource id. All four ids are needed.
		int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
		String parentPlaylistId = sourcePlaylist.id;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		boolean saveAfterExpanding = false; 
		
		// A null filename passes this check. If saving is requested, savePlaylist then reports
		// ERROR_SAVING.
		if (!"".equals(filename)) {
			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		}
		
		Playlist expandedPlaylist = null;
		
		// A cancel that arrived before this request skips expansion entirely.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, sourcePlaylist.id);
			return;
		}
		else { 
 
			if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = 
						new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(fileResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.author = sourcePlaylist.author;
						expander.description = sourcePlaylist.description;
						expander.link = sourcePlaylist.link;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
		}

		// Checked after expanding because cancel() from onStartCommand can stop expand
		// partway through.
		if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentPlaylistId);
		}
		else if (expandedPlaylist != null) {
			
			setStatus(PlaylistStatus.EXPANDED);
			
			// Notify listeners that the playlist has been expanded.
			if (expandedPlaylist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, so receivers calling getCurrentPlaylist get the
				// expanded list.
				Audio166099_PlaylistManager.currentPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				sendBroadcast(broadcast);
			}
			
			// Save the expanded playlist if requested.
			if (saveAfterExpanding) this.savePlaylist(expandedPlaylist, filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, parentPlaylistId);
		}
	} //expandPlaylist
	
	/**
	 * Broadcasts an error with the current status.
	 * @param filename The playlist file involved, if any.
	 * @param playlistId The id of the playlist involved, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, since this extra carries it.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	} //broadcastError

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override /* Run in the worker thread. */ 
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ON_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L); // 24 hours.
				if (filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel or a stopped store during the load discards its result and reports
					// CANCELLED_LOADING instead.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Notify listeners that the playlist has been loaded.
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers see the loaded playlist.
								Audio166099_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// Notify listeners that the playlist has not been loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} //loadPlaylist
			else if (ON_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Audio166099_PlaylistManager.currentPlaylist, filename);
			} //savePlaylist
			else if (ON_EXPAND.equals(action)) {
				expandPlaylist(intent);
			}
			else if (ON_CANCEL.equals(action)) {
				// Already handled in onStartCommand.
			}
		} //intent
	} // onHandleIntent

}
