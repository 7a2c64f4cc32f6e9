/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the action string of each start intent. Each step records its progress with setStatus,
 * which keeps it in a field and commits its name to private SharedPreferences, so the static
 * readStatus, isExpanding, isBusyLoading and isBusySaving can answer for any component with a
 * context. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE then read, so a LOAD normally comes first. Results go out as broadcasts in the default
 * category, and a CANCEL intent sets flags in onStartCommand that the running request checks.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audio166116_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance and is shared by every caller in the
	 * process; within this class it is set only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the file task of the latest load or save so that onStartCommand and onDestroy, on the
	 * main thread, can mark it cancelled; volatile because the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirror of the last value written by setStatus; read on the main thread in onDestroy and
	 * copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker during LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	
	public Audio166116_PlaylistManager() {
		super("Audio166116_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file is fresh. A maxAgeMillis of zero or less turns off the
	 * age check. A file dated after loadTime counts as stale. With the default 86400000 (24 h), a
	 * file modified 25 h ago sets STALE and returns null. If the file is cancelled,
	 * this returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile == null) return null;
		try {
			long loadTime = System.currentTimeMillis();
			playlistFile.load(Audio166116_PlaylistManager.this, filename);
			if(!playlistFile.isCancelled() && playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
			// For example, a timestamp two hours before loadTime gives 7200000, within the default
			// limit, so the playlist is read.
			long fileAge = loadTime - playlistFile.timestamp;
			if(maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
				// readPlaylist can still throw IOException, which lands in the catch below with
				// ERROR_LOADING and a null result; FRESH is set only after a read that returns.
				playlist = playlistFile.readPlaylist(Audio166116_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException for a string that is no constant name; setStatus writes only name()
	 * values under this key.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Success sends PLAYLIST_SAVED with the filename and returns early; every other path, a null
	 * playlist, a null or empty filename or an IOException from save, falls through to
	 * ERROR_SAVING and an error broadcast. While the status is SAVING, onDestroy leaves the file
	 * task running.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile == null) return;
			try {
				playlistFile.save(Audio166116_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns a later readStatus from another component
	 * sees the new value; the field is set first for broadcastError on this thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers must set the failure status before calling;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) broadcastIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) broadcastIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as busy saving, because an EXPAND request may end by calling
	 * savePlaylistFile.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A file task is left to finish when the status is SAVING, so destroying the service does
    	// not interrupt a write; a pending or running load is marked cancelled.
    	if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) 
    		playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    	if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			/* ACTION: LOAD PLAYLIST */
			if("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename fails before any file work, with ERROR_LOADING in the
				// broadcast.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
				// Cancellation wins over any result. The expander field may still hold the
				// expander from an earlier EXPAND in this service instance, and its cancelled
				// state counts here too.
				if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(playlist != null) {
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null playlist without cancellation arrives here with STALE, NOT_FOUND or
					// ERROR_LOADING set by loadPlaylistFile, for example STALE for a file older
					// than the limit, and that name goes out in the STATUS extra.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			/* ACTION: EXPAND PLAYLIST */
			} else if("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				// EXPAND works only on a playlist already held in currentPlaylist.
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expanded = null;
				// All four ids must name string array resources; getStringArray throws
				// Resources.NotFoundException for an id such as the default 0.
				int filesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// A null filename still passes the empty-string test, so a save request without a
				// filename reaches savePlaylistFile and ends in ERROR_SAVING.
				boolean afterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if(playlist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The expander is stored in the field before expanding so a CANCEL
						// arriving on the main thread can call cancel on it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(playlistExpander != null) { 
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Only the cancelled branch above sets this status during this request, since it
				// began with EXPANDING.
				if(status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Already reported above.
				} else if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if(expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if(expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						broadcastIntent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(broadcastIntent);
					}
					// The save runs only after PLAYLIST_EXPANDED has been sent, and its own SAVED
					// or ERROR_SAVING status replaces EXPANDED.
					if(afterExpanding) savePlaylistFile(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			/* ACTION: SAVE PLAYLIST */
			} else if("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylistFile sets SAVING again itself and reports an error when no current
				// playlist exists.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				savePlaylistFile(playlist, filename);
			/* ACTION: CANCEL */
			} else if("com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.action.CANCEL".equals(action)){
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before IntentService queues the intent, so these
    	// flags reach a request already running on the worker; stopSelf asks the system to stop
    	// the service, and onDestroy then repeats the cancellation.
    	if(intent != null && "com.mivorio.dev627090.app638747.Audio166116.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(playlistFile != null) playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			if(playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
        // The CANCEL intent is still queued here, and onHandleIntent lets it pass without work.
        return super.onStartCommand(intent, flags, startId);
    }
}
