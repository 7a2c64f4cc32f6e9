/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action string of each intent, and reports every outcome by broadcast. Each step's
 * status is kept in a volatile field and committed to private shared preferences, so other
 * components can query it through the static getStatus helpers. The loaded or expanded playlist
 * goes into a static field, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left
 * there. CANCEL is handled in onStartCommand on the main thread, which flags the file or expander
 * in use; onHandleIntent checks those flags after the work returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio166129_PlaylistManager extends IntentService {

	/**
	 * Loader or saver for the current file operation, replaced by each load and save;
	 * onStartCommand and onDestroy read it from the main thread to set its cancel mode, so it is
	 * volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Expander for the current EXPAND request, which the main thread may cancel while the worker
	 * thread runs it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status set by setStatus; it supplies the STATUS extra of the
	 * not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio166129_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Static, so the playlist is kept across service instances in the same process and can be read
	 * by other components without binding.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Gets the last playlist status persisted to preferences.
	 *
	 * @return state of the service, or {@link PlaylistStatus#UNKNOWN} if none was recorded
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// Falls back to UNKNOWN when the preference file has no STATUS key; a stored value such as
		// "SAVED" comes from setStatus writing newStatus.name(), so valueOf maps it back to the
		// same constant.
		PlaylistStatus rslt = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			rslt = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return rslt;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio166129_PlaylistManager.getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio166129_PlaylistManager.getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio166129_PlaylistManager.getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Writes the field and the preference together, so in-process code and getStatus callers see
	 * the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Persist status to prefs using commit.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// a broadcast already sees the new status.
				ed.commit();
			}
		}
	}

	public Audio166129_PlaylistManager() {
		super("Audio166129_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Loads a playlist file.
	 *
	 * @param filename name of the playlist file
	 * @param maxAgeMillisecs milliseconds since saved, beyond which a pl is considered stale, 0 or negative to ignore
	 * @return playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist rslt = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not count
				// toward the playlist's age.
				long nowUtc = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long ageMillisecs = nowUtc - playlistFile.timestamp;
					// With the default 86400000 ms, a file saved one hour earlier has age 3600000
					// and is FRESH, and one saved 25 hours earlier is STALE. A timestamp in the
					// future gives a negative age and is STALE too, unless maxAgeMillisecs is 0 or
					// negative, which accepts any age.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						rslt = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// If open is cancelled, no status is set here and it
				// stays LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null for stale, failed, cancelled or missing files, and whatever readPlaylist returns
		// for a fresh one.
		return rslt;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING; on
	 * success the method returns early after the SAVED broadcast, and an IOException falls through
	 * to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the write so that onDestroy does not cancel the file while a
			// save is under way.
			this.setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast that playlist was saved
				{
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms applies only when the intent has no MAX_AGE_MILLISECS
				// extra.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);  // default 86400000 = 24 hours
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If loading was cancelled
					if ((cancelled || playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast if the playlist was loaded
						if (playlist != null) {
							final Intent intent_ = new Intent();
							intent_.setAction("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// can fetch it with getCurrentPlaylist.
							Audio166129_PlaylistManager.setCurrentPlaylist(playlist);
							intent_.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent_);
						}
					} else {
						// Broadcast that playlist was not loaded
						final Intent intent_ = new Intent();
						intent_.setAction("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent_.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
						// ERROR_LOADING as set by loadPlaylist.
						intent_.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
						intent_.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent_);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = Audio166129_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					String playlistId = pl.id;   // used for error reporting
					// Read method call arguments from intent extras
					final int filesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveToFilename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist is still called and then reports ERROR_SAVING.
					final boolean save = !"".equals(saveToFilename) && intent.getBooleanExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;

					// If expansion was cancelled before starting
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						final Resources rsrc = getResources();
						if (rsrc != null) {
							// Create expander
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							// Pick up data from collected arguments
							if (playlistExpander != null) {
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descriptions = rsrc.getStringArray(descriptionsResId);
								String[] trackTypes = rsrc.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// Metadata is copied from the current playlist, so the expanded
								// one keeps the id, title, description, image, author and link it
								// had.
								expander.description = pl.description;
								expander.imageUrl = pl.imageUrl;
								expander.author = pl.author;
								expander.link = pl.link;
								// Expand playlist
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If expansion was cancelled while running
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast that playlist was expanded
						if (playlist != null) {
							final Intent intent_ = new Intent();
							intent_.setAction("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent_.addCategory(Intent.CATEGORY_DEFAULT);
							Audio166129_PlaylistManager.setCurrentPlaylist(playlist);
							intent_.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intent_);
						}

						// If the caller has requested to save
						if (save) {
							savePlaylist(playlist, saveToFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, the playlist is null and
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = Audio166129_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.action.CANCEL".equals(action)) {
				// noop, cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The STATUS extra holds whatever status the caller has just set; the filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast that a playlist operation failed
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If asked to cancel operation
		if (intent != null && "com.mivorio.dev627090.app638747.Audio166129.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			// If there is a file process
			if (playlistFile != null) {
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// If there is a file process
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
