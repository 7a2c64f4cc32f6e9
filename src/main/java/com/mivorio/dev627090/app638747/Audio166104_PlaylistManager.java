/*
 * Loads, expands and saves one playlist in the background as an IntentService driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents, keeping the result in a static playlist that package
 * callers and later intents share. Each step records its status in a volatile field and in private
 * SharedPreferences under "STATUS", so the static helpers can read progress from any context
 * without a reference to the service. Outcomes go out as broadcasts: loaded, not loaded, expanded,
 * saved, or a generic error carrying the status name. CANCEL is caught in onStartCommand on the
 * main thread, because onHandleIntent handles queued intents one at a time on a worker thread and
 * would reach it only after the running work ends.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166104_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and callers; replaced by a successful LOAD or EXPAND, and
	 * read as the base for EXPAND and the source for SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Used both for reading and for writing a playlist file; onDestroy checks status to tell which
	 * of the two it is doing.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this instance; checked after a load finishes and before
	 * an expansion starts.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without the service running;
	 * it gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences ldPrefs = context.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager", Context.MODE_PRIVATE);
		if (ldPrefs!=null && ldPrefs.contains("STATUS")) {
			loadStatus = PlaylistStatus.valueOf(ldPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return loadStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio166104_PlaylistManager() {
		super("Audio166104_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load and any expansion
		// are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader!=null && (loader.isPending() || loader.isRunning()))
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Set first so the worker thread sees the cancel even when no loader or expander
	        	// has been created yet.
	        	cancelled = true;
				// stop any load or expansion in progress
				if (loader!=null) loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				if (expander!=null) expander.cancel();
				stopSelf();
	        }
	    }
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// Defaults to 24*60*60*1000 = 86,400,000 ms, that is one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename!=null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result, so a playlist read just before CANCEL
					// arrived is dropped and currentPlaylist stays unchanged.
					if (cancelled ||
							(loader!=null && loader.isCancelled()) ||
							(expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist!=null) {
						if (playlist!=null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is left as FRESH, the value loadPlaylist set.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING if the read was cancelled.
						broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist base = currentPlaylist;
				final String newPlaylistId;
				if (base!=null) {
					newPlaylistId = base.id;
					// A missing extra gives resource id 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
					// Needs the flag set and a filename other than the empty string; a null
					// filename passes here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,base.id);
					} else {
						Resources res;
						if (base!=null && (res = getResources())!=null) {
							// The expander takes the base playlist's id and title, with
							// description, author, image URL and link copied below, so the
							// expanded playlist keeps the base id used in error broadcasts.
							expander = new Playlist.PlaylistExpander(base.id, base.title);
							if (expander!=null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrsResId);
								String[] types = res.getStringArray(typesResId);
								expander.description = base.description;
								expander.author = base.author;
								expander.imageUrl = base.imageUrl;
								expander.link = base.link;
								playlist = expander.expand(files, titles, descrs, types).build();
							}
						}
					}
					// Only the early cancelled branch sets this status, and it has already
					// broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if ((expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,newPlaylistId);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist!=null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so receivers see the new playlist
						// first; status then goes SAVING and ends SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,newPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					newPlaylistId = null;
					broadcastError(null,newPlaylistId);
				}
			}
			else if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// With no current playlist or an empty filename, this ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough. For example, with maxAge
	 * 86,400,000 and a file timestamp 90,000,000 ms before now, age exceeds maxAge, status becomes
	 * STALE and null is returned. A timestamp in the future (negative age) is also STALE, and
	 * maxAge of zero or less turns the age check off. A cancelled load sets no status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader!=null) {
			try {
				// Taken before the load, so time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here lets onDestroy, seeing SAVING, leave this write alone.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader!=null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers every failure, whether the playlist is null, the filename is null or empty, or
		// the write throws.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app638747.Audio166104.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null)
			broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null)
			broadcast.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
