/*
 * A queue worker that handles LOAD, EXPAND and SAVE intents one at a time. Each phase is recorded
 * as a PlaylistStatus in a field and in SharedPreferences, so other components can poll it through
 * the static readStatus and is* helpers. Results go out as broadcasts carrying the filename or
 * playlist id. The playlist is shared through a static cache: LOAD fills it, EXPAND reads and
 * replaces it, and SAVE writes it out. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the active loader and expander and stops the service. The queued CANCEL intent
 * itself does nothing.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166097_PlaylistManager extends IntentService {
	/**
	 * The most recently set status. It is volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save. It is kept in a field so onStartCommand and onDestroy
	 * can reach the file operation in progress.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent. Once set, it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances and readable by other classes through
	 * getCachedPlaylist.
	 */
	private static Playlist cachedPlaylist;

	
	public Audio166097_PlaylistManager() {
		super("Audio166097_PlaylistManager");
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is young
	 * enough. Otherwise it returns null and the stored status explains why. An expiry_time <= 0
	 * turns off the age check. A negative age, meaning a timestamp in the future, counts as STALE.
	 * Example: with the default expiry of 86,400,000 ms, a file two days old gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long expiry_time) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				// Age is measured from when the load began, so the time spent loading does not
				// count against expiry.
				long clocktime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null. A cancel sets no status, so LOADING
				// stays stored; a failure sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long file_age = clocktime - loader.timestamp;
					if((expiry_time <= 0) || (file_age >= 0 && file_age <= expiry_time)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, defaulting to UNKNOWN, so callers need no running service. The
	 * preferences name and the STATUS key must match setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared_prefs = context.
				getSharedPreferences("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager", MODE_PRIVATE);
		if(shared_prefs != null && shared_prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					shared_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, sends
	 * PLAYLIST_SAVED with the filename and returns. Invalid input or an IOException falls through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
				filename != null && 
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader replaces the field so a cancel request reaches this save.
			loader = new Playlist.PlaylistFile(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			    intent.addCategory(Intent.CATEGORY_DEFAULT); 								
			    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename); 
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus from elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;
		SharedPreferences shared_prefs = this.
				getSharedPreferences("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager", MODE_PRIVATE);
		if(shared_prefs != null) {
			SharedPreferences.Editor status_editor = shared_prefs.edit();
			if(status_editor != null) {
				status_editor.putString("STATUS", new_status.name());
				status_editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.ERROR"); 
	    intent.addCategory(Intent.CATEGORY_DEFAULT); 								
	    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name()); 
	    if(filename != null) {
	    	intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename); 		    	
	    }
	    if(playlist_id != null) {
		    intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlist_id); 
	    }
		sendBroadcast(intent);
	}
	
	/**
	 * The is* helpers report the last stored status, which persists after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = Audio166097_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading_or_expanding = false;
		PlaylistStatus status = Audio166097_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING) {
			loading_or_expanding = true;
		}
		return loading_or_expanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving_or_expanding = false;
		PlaylistStatus status = Audio166097_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING) {
			saving_or_expanding = true;
		}
		return saving_or_expanding;
	}
	
	@Override 	
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While SAVING, the loader is not cancelled, so a file write in progress is not cut off. An
	 * expander that is pending or running is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms.
				long expiry_time = intent.getLongExtra(
						"com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, expiry_time);
					// Cancellation is checked first, so a cancel reports CANCELLED_LOADING even if
					// a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
						    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT); 								
						    // The cache is filled before broadcasting so receivers can fetch it
						    // right away through getCachedPlaylist.
						    Audio166097_PlaylistManager.setCachedPlaylist(playlist);
						    broadcast_intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename); 
							sendBroadcast(broadcast_intent);
						}
					} else {
						// A null playlist without a cancel means STALE, NOT_FOUND or
						// ERROR_LOADING. The status extra lets receivers tell these apart.
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
					    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT); 								
					    broadcast_intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name()); 
					    broadcast_intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename); 
						sendBroadcast(broadcast_intent);
					}					
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist cached_playlist = Audio166097_PlaylistManager.getCachedPlaylist();
				// EXPAND needs a playlist already cached by LOAD. Otherwise it reports
				// ERROR_EXPANDING with neither a filename nor an id.
				if (cached_playlist != null) {
					final String playlist_id = cached_playlist.id;
					int files_resid = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_resid = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_resid = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_resid = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME"); 
					boolean save_after_expanding = false;
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename) && 
							intent.getBooleanExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						save_after_expanding = true;
					} 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cached_playlist.id);
					} else {
						Resources resources = this.getResources();
						if (cached_playlist != null && resources != null) {
							// Stored in the field so a CANCEL or onDestroy can cancel it while it
							// expands. The cached playlist's metadata is copied onto it before
							// expansion.
							expander = new Playlist.PlaylistExpander(cached_playlist.id, cached_playlist.title);
							if (expander != null) {
								String[] files_array = resources.getStringArray(files_resid);
								String[] titles_array = resources.getStringArray(titles_resid);
								String[] descriptions_array = resources.getStringArray(descriptions_resid);
								String[] track_types_array = resources.getStringArray(track_types_resid);				
								expander.description = cached_playlist.description;
								expander.imageUrl = cached_playlist.imageUrl;
								expander.author = cached_playlist.author;
								expander.link = cached_playlist.link;
								// The four arrays come from the resource ids in the intent and are
								// passed as files, titles, descriptions, track types.
								playlist = expander.expand(files_array, titles_array, descriptions_array, track_types_array).build();
							}	
						}
					}
					// Checks run in priority order: an early cancel, then a cancel during
					// expansion, then success, then failure.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
						    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT); 								
						    // The expanded playlist replaces the cache before the broadcast, which
						    // carries its id.
						    Audio166097_PlaylistManager.setCachedPlaylist(playlist);
						    broadcast_intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast_intent);
						}
						// Saving happens after the EXPANDED broadcast, so a PLAYLIST_SAVED or
						// error broadcast follows it.
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
						} 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is cached. A null cache or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(Audio166097_PlaylistManager.getCachedPlaylist(), 
						intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the running intent. The intent is still passed to super and is later
	 * handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && 
			"com.mivorio.dev627090.app638747.Audio166097.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels whatever the flags above have
			// not already stopped.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
