package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev627090.app638747.Playlist.PlaylistExpander;
import com.mivorio.dev627090.app638747.Playlist.PlaylistFile;
import com.mivorio.dev627090.app638747.Playlist.PlaylistFile.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
Loads a playlist from a file, expands it and saves it to a file.

To get the playlist after it has been loaded or expanded, call getCurrentPlaylist().
*/

public class Audio166107_PlaylistManager extends IntentService 
{
	/**
	 * The status is kept in shared preferences so that the static isExpanding(),
	 * isLoadingOrExpanding() and isSavingOrExpanding() can read it without a service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev627090.app638747.Audio166107.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev627090.app638747.Audio166107.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app638747.Audio166107.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app638747.Audio166107.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app638747.Audio166107.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev627090.app638747.Audio166107.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev627090.app638747.Audio166107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev627090.app638747.Audio166107.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev627090.app638747.Audio166107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR =
			"com.mivorio.dev627090.app638747.Audio166107.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives. It
	 * is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onHandleIntent() writes them on the worker thread, while
	 * onStartCommand() and onDestroy() read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Gets the current playlist.
	 * 
	 * @return The current playlist, or null if there is none.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Loads a single playlist file.
	 * 
	 * @param filename Name of file.
	 * @param maxAgeMillis Specifies the maximum age of loaded playlist, as a period in milliseconds before the current time.
	 * Nb: files last modified more than this many milliseconds ago will be rejected as stale. Specify zero to accept any age.
	 * @return The playlist, or null on any failure or if the playlist was rejected as stale.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
	{
		// Load the playlist file.
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before opening the file, so the time spent opening does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Load and parse the file.
					long lastModified = playlistFile.timestamp;
					long age = now - lastModified;
					// A file modified in the future has a negative age and is rejected unless
					// maxAgeMillis <= 0. For example, with maxAgeMillis 86400000 (one day), a file
					// modified two hours ago has age 7200000 and is accepted.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it must be caught first to get
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status from the shared preferences.
	 * 
	 * @param context Context.
	 * @return The status read from preferences or PlaylistStatus.UNKNOWN if not set.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Load the status from shared preferences.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			// valueOf() throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant. Renaming a constant therefore breaks reading statuses saved
			// earlier.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param p Playlist.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Saves a playlist in a file.
	 * 
	 * @param p Playlist to be saved.
	 * @param filename Name of the file to save to.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(p);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.save(this, filename);
				
				// Broadcast a message that the saving is complete.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				
				// Returning here skips the failure path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Failed to save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the current status and saves it in preferences.
	 * 
	 * @param newStatus New status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// commit() writes synchronously, so readStatus() sees the new value as soon as this
		// returns.
		status = newStatus;
		
		// Save the status in shared preferences.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message.
	 * 
	 * @param filename Name of file being loaded or saved, or null where none is relevant.
	 * @param playlistId ID of the unexpanded playlist, or null where none qualifies.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status field, so callers must call setStatus() before
		// broadcastError().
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
	}
	
	/**
	 * Checks whether expanding is in progress.
	 * 
	 * @param context Context.
	 * @return True if so, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus state = readStatus(context);
		
		return state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether loading or expanding is in progress.
	 * 
	 * @param context Context.
	 * @return True if so, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus state = readStatus(context);
		
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether saving or expanding is in progress.
	 * 
	 * @param context Context.
	 * @return True if so, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus state = readStatus(context);
		
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The system creates the service through this no-argument constructor. The name is passed to
	 * IntentService for its worker thread.
	 */
	public Audio166107_PlaylistManager() {
		super("Audio166107_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any expander task or playlist file load or save.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.cancelMode = CancelMode.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no maximum age is given, the default is 86400000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
					// See whether load was cancelled.
					if ( !cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()) )
					{
						if (playlist != null)
						{
							// Success.
							if (playlist != null)
							{
								// Broadcast a message.
								Intent pintent = new Intent();
								pintent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								pintent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Save the new playlist in memory.
								currentPlaylist = playlist;
								
								pintent.putExtra(EXTRA_FILENAME,
										filename);
								// currentPlaylist is already set, so receivers that call
								// getCurrentPlaylist() get the new playlist.
								sendBroadcast(pintent);
							}
						}
						else
						{
							// Failed to load.
							Intent pintent = new Intent();
							pintent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							pintent.addCategory(Intent.CATEGORY_DEFAULT);
							pintent.putExtra(EXTRA_STATUS, status.name());
							pintent.putExtra(EXTRA_FILENAME,
									filename);
							sendBroadcast(pintent);
						}
					}
					else
					{
						// Load cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// The filename is included so receivers can tell which load was cancelled.
						broadcastError(filename, null);
					}
				}
				else
				{
					// Bad filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if (p != null)
				{
					Playlist playlist = null;
					boolean saveAfterExpanding = false;
					// The ID is taken from the unexpanded playlist, so error broadcasts carry that
					// ID.
					String playlistId = p.id;
					// All four resource IDs must be supplied. With the default of 0,
					// getStringArray() throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename gets here. savePlaylist() then
					// rejects it and reports ERROR_SAVING.
					if ( ! "".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Check whether expansion has already been cancelled.
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (p != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// Instantiate a PlaylistExpander object.
							PlaylistExpander pe = new PlaylistExpander(p.id, p.title);
							if (pe != null)
							{
								expander = pe;
								
								// Make text arrays.
								String[] filePaths = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								// Pass the header fields.
								expander.description = p.description;
								expander.imageUrl = p.imageUrl;
								expander.author = p.author;
								expander.link = p.link;

								// Expand the playlist.
								playlist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check expansion wasn't cancelled.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// Done expanding.
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							// Broadcast a message that the expanding is complete.
							Intent pintent = new Intent();
							pintent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							pintent.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the expanded playlist in memory.
							currentPlaylist = playlist;

							pintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// currentPlaylist is assigned before sending, so receivers already see
							// the expanded playlist.
							sendBroadcast(pintent);
						}

						// Saving runs after the EXPANDED broadcast, which moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							// Save playlist to file.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Error expanding.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No previous playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set even when savePlaylist() then rejects a missing playlist or
				// filename.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist to the storage.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME)
						);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so a cancel takes effect while onHandleIntent() is still
		// busy on the worker thread with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistFile != null)
			{
				// Cancel the playlist file load.
				playlistFile.cancelMode = CancelMode.CANCELLED;
			}
			
			if (expander != null)
			{
				// Cancel the expander.
				expander.cancel();
			}
			
			// After stopSelf(), onDestroy() cancels any load or expansion that is still pending or
			// running.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and it reaches onHandleIntent(), where
		// ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
