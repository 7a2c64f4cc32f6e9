/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, chosen by the LOAD, EXPAND, SAVE and CANCEL actions. The last loaded or
 * expanded playlist sits in a static field shared with the rest of the app, and EXPAND and SAVE
 * work on it, so a LOAD or setCurrentPlaylist must come first. Each step writes its status to
 * shared preferences for the static is... helpers to poll, and outcomes are announced by
 * broadcasts. CANCEL is also caught in onStartCommand, which flags the running store or expander
 * before the queued intent is reached.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166133_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives service instances; it is replaced only on a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these from the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads without cancel or failure and is young enough.
	 * FileNotFoundException is caught before IOException because it is a subclass. With the
	 * default max age 86400000 ms, a file stamped 90000000 ms before start has age 90000000 and is
	 * STALE; a max age of 0 or less skips the check, and a negative age, meaning a timestamp after
	 * start, also counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		this.store = new Playlist.PlaylistFile();
		if (this.store != null) {
			try {
				long start = System.currentTimeMillis();
				this.store.load(this, filename);
				// A cancelled read leaves the status as the caller set it.
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					// start is taken before load, so the time spent reading does not add to the
					// age.
					long age = start - this.store.timestamp;
					if (max_age_millisecs <= 0L || (age >= 0L && age <= max_age_millisecs)) {
						playlist = this.store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!this.store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored; valueOf throws
	 * IllegalArgumentException if the stored string is not an enum name. Mode 0 is MODE_PRIVATE.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager", 0);
		if (preferences != null && preferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, null or empty filename, or IOException all fall through to ERROR_SAVING and
	 * an error broadcast; success returns early so that path is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistFile(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Announce success
				Intent playlistSaved = new Intent();
				playlistSaved.setAction("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows and readStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so callers set the status first and it tells the
	 * receiver which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(error);
	}

	/**
	 * These read the persisted status, not the instance field, so they work without a reference to
	 * a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio166133_PlaylistManager() {
		super("Audio166133_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run; only a pending or running load is flagged cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null && (this.store.isRunning() || this.store.isPending())) {
				this.store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// Default max age is 86400000 ms, 24 hours.
				long max_age_millisecs = intent.getLongExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Checked before the null test because a cancelled load also returns null; any
					// cancel flag reports CANCELLED_LOADING rather than a not-loaded broadcast.
					if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// Cancelled during load
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Announce success
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoaded.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoaded);
						}
					} else {
						// Announce failure to load
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoaded.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", this.status.name());
						playlistNotLoaded.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// A missing extra leaves the id at 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesArrayId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty test, so saving is attempted and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						// Expand the playlist at hand
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (this.expander != null) {
								String[] filenames = resources.getStringArray(filesArrayId);
								String [] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								this.expander.description = playlistToExpand.description;
								this.expander.imageUrl = playlistToExpand.imageUrl;
								this.expander.author = playlistToExpand.author;
								this.expander.link = playlistToExpand.link;
								// The four resource arrays are passed side by side to the
								// expander, and build yields a new playlist that keeps the id,
								// title and metadata copied above.
								playlist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// CANCELLED_EXPANDING here means the early cancel branch ran and already
					// broadcast, so nothing is sent twice.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (this.expander != null && this.expander.isCancelled()) {
						// Cancelled during expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Announce success
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpanded.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(playlistExpanded);
						}
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches the in-flight load or
	 * expansion at once instead of waiting behind it in the queue; super still queues it, where
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev627090.app638747.Audio166133.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping triggers onDestroy, which repeats the cancel for anything still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
