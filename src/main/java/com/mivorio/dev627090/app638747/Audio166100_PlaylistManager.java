/*
 * An IntentService that loads, expands and saves one process-wide playlist, running each queued
 * intent in turn on its worker thread. Loading reads a PlaylistFile and keeps the result in the
 * static currentPlaylist only if the file is recent enough. Expanding builds a new playlist from
 * four string-array resources on top of currentPlaylist, and can then save it. Every step records
 * a PlaylistStatus both in a field and in private shared preferences, so the static helpers can
 * read it from any context. Results go out as default-category broadcasts, and cancel requests are
 * applied on the main thread in onStartCommand so that a running step can see them.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166100_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager";
	
	public static final String ACTION_LOAD = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev627090.app638747.Audio166100.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared by every instance and set by load, expand and setCurrentPlaylist; it is not volatile,
	 * unlike the fields below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread; once cancelled is true it stays true for
	 * this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander; 
	
	public Audio166100_PlaylistManager() {
		super("Audio166100_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
        // A file that is being saved is left to finish. Any other pending or running file
        // operation is switched to CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
        	playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is caught here rather than in onHandleIntent because intents are handled one at a
        // time, so a queued cancel would only be seen after the running load or expand finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
            	playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (playlistExpander != null) {
            	playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancel marking for anything still
            // pending or running.
            stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, which is 24 hours; a value of 0 or less turns off
				// the age check in loadPlaylist.
				final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation is checked only after loadPlaylist returns, and a cancelled
					// expander left over from an earlier expand in this instance also counts.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast the result
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, and status stays FRESH
							// as set by loadPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Broadcast that the playlist was not loaded
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// or FRESH if readPlaylist returned null.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// This branch covers a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a copy of the static field keeps a concurrent setCurrentPlaylist from
				// changing the playlist that this expansion reads.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A default of 0 is not a valid resource id, so callers must supply all four
					// array ids for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
			            final Resources resources = getResources();
			            if (resources != null) {
			            	// The expander is kept in a field so that onStartCommand or onDestroy
			            	// can cancel it while expand is running.
			            	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title); 
			            	if (playlistExpander != null) {
				    			final String[] files = resources.getStringArray(filesResId);
				    			final String[] titles = resources.getStringArray(titlesResId);
				    			final String[] desc = resources.getStringArray(descriptionsResId);
				    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			playlistExpander.link = playlist.link;
				    			playlistExpander.author = playlist.author;
				    			playlistExpander.description = playlist.description;
				    			playlistExpander.imageUrl = playlist.imageUrl;
				        		expandedPlaylist = playlistExpander.expand(files, titles, desc, trackTypes).build();
			            	}
			            }
					}
					// This check prevents a second error broadcast when the early cancel branch
					// has already sent one.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
			        	if (expandedPlaylist != null) {
			        		setStatus(PlaylistStatus.EXPANDED);
			        		if (expandedPlaylist != null) {
								// Broadcast the result
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The assignment happens before the broadcast, so receivers that
								// call getCurrentPlaylist get the expanded playlist.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcast);
			        		}
			        		if (saveAfterExpanding) {
			        			savePlaylist(expandedPlaylist, saveToFilename);
			        		}
			        	} else {
			        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        		broadcastError(null, playlistId);
			        	}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving uses whatever currentPlaylist holds at this moment; a null playlist or an
				// empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, saveToFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read shared preferences, not the field, so they work without a live service
	 * instance and also see the last status written before the service stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// MODE_PRIVATE matches setStatus().
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf needs the stored text to be an exact constant name, which is what
				// setStatus writes.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",  PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {
		Playlist playlist = null;
		// The file object is stored before load starts so that a cancel arriving during the load
		// can mark it.
		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile) {
			try {
				// The time is taken before loading, so a slow read does not make the file look
				// older than it is.
				final long currentDateTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the open is cancelled, null is returned and the caller reports it. If it fails
				// without an exception, null is returned with ERROR_LOADING.
				if (!playlistFile.isCancelled() && playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long diff = currentDateTime - playlistFile.timestamp;
					// With a 24-hour limit, a timestamp 1000 ms in the future gives diff -1000,
					// which is STALE. A file 25 hours old gives diff 90000000, which is also
					// STALE. With maxAge 0, the file is always read.
					if (maxAgeInMilliSecs > 0 && (diff < 0 || diff > maxAgeInMilliSecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String toFilename) {
		if (playlist != null && toFilename != null && !"".equals(toFilename)) {
			// Status is set again here because the expand path calls this method directly, without
			// passing through the ACTION_SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field with a SAVING status makes onDestroy leave this write running.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null != playlistFile) {
				try {
					playlistFile.save(this, toFilename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast the result
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, toFilename);
					sendBroadcast(broadcast);
					// Returning skips the error tail, so a null playlist, an empty name or an
					// IOException all fall through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(toFilename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Store status in shared prefs
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and receivers calling readStatus see it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast error
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status before calling, so this extra gives the reason, such as
		// CANCELLED_LOADING or ERROR_EXPANDING.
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
