/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, saves it, or cancels the work. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can query progress
 * through the static readStatus helpers without binding to the service. The loaded or expanded
 * playlist lives in a static field that callers share through getPlaylist and setPlaylist. Results
 * go out as broadcasts carrying filename, status or playlist id extras. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander while
 * onHandleIntent is still busy.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166102_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives this service instance; onHandleIntent replaces it only after a
	 * successful load or expansion.
	 */
	private static  Playlist current;
	/**
	 * Mirrors the value last written to SharedPreferences; broadcasts read this field for their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset in this class, so every later intent handled by this instance
	 * sees it.
	 */
	private volatile boolean cancelled;
	

	static Playlist getPlaylist() {
		return current;
	}
	
	
	/**
	 * Falls back to UNKNOWN when the key is absent; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager", MODE_PRIVATE);
    	if (null != settings) {
        	if (settings.contains("STATUS")) {
        		result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
    	}
    	return result;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * The field is updated first, then commit() writes synchronously, so a readStatus call made
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager", MODE_PRIVATE);
    	if (null != settings) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
		        editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
    	}
	}
	

	static void setPlaylist(Playlist playlist) {
		current = playlist;
	}

	
	public Audio166102_PlaylistManager() {
		super("Audio166102_PlaylistManager");
	}


	/**
	 * Returns null unless the file loads and is within maxAge. A cancelled load leaves
	 * the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (null != loader) {
			try {
				// The time is taken before load, so time spent reading doesn't count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
	        		// With the default maxAge of 86400000, a file stamped 90000000 ms before now
	        		// is STALE; a timestamp later than now gives a negative age, which is also
	        		// STALE.
	        		long fileAge = now - loader.timestamp;
	        		// a non-positive max age accepts a file of any age
	        		if (maxAge <= 0L || (fileAge >= 0L && fileAge <= maxAge)) {
	        			result = loader.readPlaylist(this);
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
        return result;
	}


	/**
	 * The current status is the error reason; filename and playlist id are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.ERROR");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			outIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			outIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(outIntent);
	}
	
	
	/**
	 * A null playlist, an empty or null filename, or an IOException from save all fall through to
	 * ERROR_SAVING plus an ERROR broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent outIntent = new Intent();
				outIntent.setAction("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_SAVED");
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(outIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		// A save in progress is left running; a load or expansion that is running or pending is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename  = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age is one day in milliseconds.
				final long maxAge  = intent.getLongExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence: even a playlist that loaded is discarded if
					// CANCEL arrived meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers that call getPlaylist see the new one.
							current = playlist;
							outIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(outIntent);
						}
					} else {
						Intent outIntent = new Intent();
						outIntent.setAction("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						outIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
						outIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(outIntent);
					}
				} else {
					// A missing or empty filename is treated as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = current;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0; getStringArray throws
					// Resources.NotFoundException for an id that names no array.
					final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename  = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
					final boolean saveAfter  = (!"".equals(saveFilename))
							&& intent.getBooleanExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist newPlaylist = null;
					// A CANCEL seen before expansion starts is reported at once, and the resource
					// reads are skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources res = this.getResources();
						if (null != res) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								// The new playlist gets the current one's id and title through the
								// expander constructor, and its author, image URL, description and
								// link through the fields set above.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the static playlist is swapped before receivers are
							// told.
							current = newPlaylist;
							outIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(outIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so no playlist id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before savePlaylist checks its arguments; a null current playlist
				// or a missing filename then ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(current, intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only reach
			// CANCEL after the running intent finished.
			if ("com.mivorio.dev627090.app638747.Audio166102.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a pending loader or expander.
				this.stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent; onHandleIntent matches it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
