/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through broadcasts. Commands queue into onHandleIntent one at a time, except CANCEL,
 * which onStartCommand acts on at once on the main thread by flagging the service and cancelling
 * the current loader or expander. Each status change is kept in a volatile field and also
 * persisted to SharedPreferences, so the static queries can read it from any context. The loaded
 * or expanded playlist lives in the static currentPlaylist, which EXPAND and SAVE read, so those
 * actions need an earlier LOAD, EXPAND or setCurrentPlaylist call.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is responsible for managing the loading/saving of
 * playlist data via a background thread.
 */

public class Audio166128_PlaylistManager extends IntentService {
	/**
	 * Same string as LOAD_PLAYLIST_FILENAME_KEY and SAVE_PLAYLIST_FILENAME_KEY, so error
	 * broadcasts carry the filename under the key that load and save receivers already read.
	 */
	private static final String PLAYLIST_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.mivorio.dev627090.app638747.Audio166128.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * Outgoing result broadcasts use this prefix, while incoming command actions use the
	 * ACTION_BASE prefix below.
	 */
	public static final String PLAYLIST_MANAGER_BROADCAST_BASE = "com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.broadcast.";
	public static final String PLAYLIST_MANAGER_BROADCAST_ACTION_BASE = "com.mivorio.dev627090.app638747.Audio166128.PlaylistManager.";
	public static final String PLAYLIST_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_ACTION = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_ERROR_ACTION = PLAYLIST_MANAGER_BROADCAST_BASE + "ERROR";
	public static final String LOAD_PLAYLIST_ACTION = PLAYLIST_MANAGER_BROADCAST_ACTION_BASE + "action.LOAD";
	public static final String SAVE_PLAYLIST_ACTION = PLAYLIST_MANAGER_BROADCAST_ACTION_BASE + "action.SAVE";
	public static final String EXPAND_PLAYLIST_ACTION = PLAYLIST_MANAGER_BROADCAST_ACTION_BASE + "action.EXPAND";
	public static final String CANCEL_ACTION = PLAYLIST_MANAGER_BROADCAST_ACTION_BASE + "action.CANCEL";
	public static final String LOAD_PLAYLIST_FILENAME_KEY = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
	public static final String SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXPAND_FILES_RES_ID_KEY = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXPAND_TITLES_RES_ID_KEY = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXPAND_DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXPAND_TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_PLAYLIST_FILENAME_KEY = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
	public static final String LOAD_PLAYLIST_MAX_AGE_MILLISECS_KEY = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ERROR_STATUS_KEY = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it is shared by every service instance and by callers in the package for the life
	 * of the process, not just this service instance.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned on the worker thread but read from onStartCommand and onDestroy on the main thread
	 * to cancel work in progress.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads, is not cancelled and is fresh enough. The time is taken
	 * before loading so load time doesn't count toward age. Example: maxAge 86400000 with a file
	 * timestamp two days old gives age 172800000, which exceeds the limit, so the status is STALE
	 * and null is returned. A maxAge of zero or less turns the age check off, and a negative age
	 * (timestamp in the future) counts as stale. On cancellation without failure no status is set
	 * here, and the caller detects the cancel itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeInMillisecs > 0
							&& (age < 0 || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status and gives UNKNOWN when the key was never written. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREFS_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio166128_PlaylistManager() {
		super("Audio166128_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast. An IOException falls through to that same tail, while success returns early
	 * after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(SAVE_PLAYLIST_FILENAME_KEY, filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException io) {
				io.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * commit writes synchronously, so the persisted status is in place before any broadcast sent
	 * right after it, and the static queries see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus before this to report the
	 * right outcome.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ERROR_STATUS_KEY, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both queries
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While SAVING, the running PlaylistFile is the save and is left to finish. Otherwise a
	 * running or pending load is marked cancelled. The expander is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles queued intents one at a time on the worker thread, and each branch ends with a
	 * status change and a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist;
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(LOAD_PLAYLIST_FILENAME_KEY);
				// Default max age is 1000*60*60*24 = 86,400,000 ms, one day, which fits in an int
				// before widening to long.
				long fileAge = intent.getLongExtra(LOAD_PLAYLIST_MAX_AGE_MILLISECS_KEY, 1000*60*60*24);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, fileAge);
					// Any cancel signal from the service flag, the loader or the expander turns
					// the outcome into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can fetch it through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(LOAD_PLAYLIST_FILENAME_KEY, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and
							// that status is what this broadcast carries.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(ERROR_STATUS_KEY, status.name());
							broadcastIntent.putExtra(LOAD_PLAYLIST_FILENAME_KEY, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a snapshot so a later setCurrentPlaylist cannot change the source
				// partway through expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// A missing extra gives id 0, and getStringArray then throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXPAND_FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(EXPAND_TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_RES_ID_KEY, 0);
					String filename = intent.getStringExtra(SAVE_PLAYLIST_FILENAME_KEY);
					// A null filename still passes the empty check, so shouldSave can be true, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean shouldSave = !"".equals(filename)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
					playlist = null;
					// Read once so that this check and the later outcome branch agree even if a
					// cancel arrives in between.
					boolean cancelledBeforeStart = cancelled;
					if (cancelledBeforeStart) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesArr = resources.getStringArray(trackTypesResId);

								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.link = sourcePlaylist.link;
								playlist = playlistExpander.expand(
										filenames, titles, descriptions, trackTypesArr).build();
							}
						}
					}

					if (cancelledBeforeStart) {
						// The cancellation has already been broadcast.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as currentPlaylist before
							// receivers are told.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (shouldSave) {
							// Runs after the EXPANDED broadcast, so the status then moves from
							// SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(SAVE_PLAYLIST_FILENAME_KEY);
				// If nothing has been loaded or expanded, currentPlaylist is null and this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Cancel is handled by the onStartCommand()
				// Just ignore any Cancel intents received by the IntentService thread
			}
		}
	}

	/**
	 * Cancel acts here because queued intents wait behind the running one in onHandleIntent.
	 * stopSelf leads to onDestroy, which cancels again. The intent is still passed to super, so it
	 * is queued and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
