/*
 * Runs playlist work on the IntentService's single worker thread: loading a playlist file,
 * expanding the current playlist from four string-array resources, and saving it. Results go out
 * as broadcasts with filename, playlist id or status extras. The static currentPlaylist is the
 * shared hand-off: a load or expand that succeeds replaces it, and expand and save read it. Each
 * step writes a status name to SharedPreferences so other components can query it through
 * readStatus. A CANCEL intent is acted on in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks between steps.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166131_PlaylistManager extends IntentService {

	/**
	 * setStatus writes the status to the preferences file of this name under PREF_KEY_STATUS, as
	 * the enum constant's name.
	 */
	static final String PREF_NAME = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager";
	static final String PREF_KEY_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app638747.Audio166131.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";	
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";		
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a LOAD intent carries no MAX_AGE extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

	/**
	 * Static, so it outlives each service instance and is visible to getCurrentPlaylist callers
	 * while no request is running.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent and not reset afterwards, so it holds for every later intent
	 * this instance handles.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Last status written by setStatus; broadcasts report this in-memory copy rather than
	 * re-reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, so they work without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
	 * string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public Audio166131_PlaylistManager() {
		super("Audio166131_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a load in progress is flagged as cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and broadcasts ERROR_LOADING without a
				// filename extra.
				final boolean validParam = filename != null && !"".equals(filename);
				if (validParam) {
					final Playlist loaded = loadPlaylistFile(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelRequested || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loaded;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loadPlaylistFile left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a cancelled load.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; the static field is replaced only after
				// expansion succeeds.
				final Playlist toExpand = currentPlaylist;
				final boolean hasPlaylist = toExpand != null;
				if (hasPlaylist) {
					final String playlistId = toExpand.id;
					// A missing extra gives resource id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int idFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int idTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int idDescr = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int idTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;

					// A cancel received before this point stops the work before any resource is
					// read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							if (playlistExpander != null) {
								String[] fileList = res.getStringArray(idFiles);
								String[] titleList = res.getStringArray(idTitles);
								String[] descrList = res.getStringArray(idDescr);
								String[] typesList = res.getStringArray(idTypes);

								// Carry the playlist's description, image, author and link over
								playlistExpander.description = toExpand.description;
								playlistExpander.imageUrl = toExpand.imageUrl;
								playlistExpander.author = toExpand.author;
								playlistExpander.link = toExpand.link;

								// The four arrays are handed to expand together, and build
								// produces the new playlist.
								expanded = playlistExpander.expand(fileList, titleList, descrList, typesList).build();
							}
						}
					}

					// A cancel that arrived during expansion wins over any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				final Playlist toSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service, so onDestroy's cancellation also runs.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist result = null;

		// Stored in the field so onStartCommand and onDestroy can cancel this load.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING, a cancelled
				// one keeps LOADING, and the caller sends PLAYLIST_NOT_LOADED unless it detects cancellation.
				boolean cancelled = playlistFile.isCancelled() || playlistFile.hasFailed();
				if (!cancelled) {
					// For example, now = 1,000 and timestamp = 400 give an age of 600 ms, which is
					// fresh under the one-day default. A timestamp later than now gives a negative
					// age and counts as stale. A maxAge of zero or less skips the age check.
					final long lastModAge = now - playlistFile.timestamp;
					if (maxAge <= 0L || lastModAge >= 0L && lastModAge <= maxAge) {
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE); 
					}
				} else if (playlistFile.hasFailed()) {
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

	private void savePlaylist(Playlist playlist, String path) {
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the field lets a later CANCEL reach this save; onDestroy leaves it alone while
		// the status is SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, path);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(Audio166131_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, path);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Extras are added only when non-null; the status extra always carries the current in-memory
	 * status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
