/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each step's status goes both into a volatile field and
 * into a private SharedPreferences entry, so other components can query it through the static
 * getStatus helpers. A successful LOAD or EXPAND publishes its result in the static
 * currentPlaylist. EXPAND uses that playlist as its base and SAVE writes it out, so one of those
 * must already have set it. CANCEL is acted on in onStartCommand on the main thread, flagging the
 * file helper or expander that the worker is using.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166127_PlaylistManager extends IntentService {

	/**
	 * Holds the file helper for the latest load or save. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never reset in this class. Any later LOAD or EXPAND handled by
	 * the same instance therefore reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status. Broadcasts send its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String SHARED_PREFS_FILENAME =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			"com.mivorio.dev627090.app638747.Audio166127.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS =
			"com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it is shared by every instance of the service and by the other classes that call
	 * the getter and setter.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Gives UNKNOWN until setStatus has written a value. setStatus writes only enum names, so
	 * valueOf maps the stored string back to a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				Audio166127_PlaylistManager.SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(
				Audio166127_PlaylistManager.SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(Audio166127_PlaylistManager.SHARED_PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio166127_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * All three helpers reread the persisted status on each call, so they reflect the latest
	 * committed setStatus even from another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio166127_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Audio166127_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio166127_PlaylistManager() {
		super("Audio166127_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread before the intent is queued. A cancel handled only in onHandleIntent
	 * would wait for the running job to finish. The CANCEL intent is still passed to super and
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default age limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist;
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, so a cancel that arrives mid-load
					// overrides any FRESH or STALE status the load set.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else if (playlist != null){
						if (playlist != null) {
							Intent bcas = new Intent();
							bcas.setAction(ACTION_PLAYLIST_LOADED);
							bcas.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast goes out, so
							// receivers can read it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							bcas.putExtra(EXTRA_FILENAME, filename);
		                    sendBroadcast(bcas);
						}
					} else {
						// Sent when nothing was cancelled and no playlist came back. The status
						// explains why, for example STALE or NOT_FOUND.
						Intent bcas = new Intent();
						bcas.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bcas.addCategory(Intent.CATEGORY_DEFAULT);
						bcas.putExtra(EXTRA_STATUS, status.name());
						bcas.putExtra(EXTRA_FILENAME, filename);
	                    sendBroadcast(bcas);
	                }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// A missing extra defaults to 0. All four string arrays must be supplied,
					// because each ID is passed straight to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);  
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still makes this true when the extra is set, because
					// "".equals(null) is false. savePlaylist then rejects the null name and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field so that onStartCommand or
							// onDestroy can cancel it during expand. The base playlist's id, title
							// and metadata are carried over.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel seen before expanding has already sent its error, and this check
					// stops a second broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Uses the id captured from the base playlist, because the expanded
						// playlist may not exist.
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bcas = new Intent();
							bcas.setAction(ACTION_PLAYLIST_EXPANDED);
							bcas.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bcas.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    sendBroadcast(bcas);
						}
						// The save runs only after the EXPANDED broadcast. Receivers therefore get
						// EXPANDED first and then SAVED or ERROR.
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

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation done in onStartCommand
			}
		}
	}		
	
    /**
     * Returns a playlist only when the file loads without cancel or failure and is within the age
     * limit. Otherwise it returns null, and the status records the reason. A cancelled load that
     * did not fail leaves the status at LOADING, and the caller's cancel check catches that case.
     * A maxAge of 0 or less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long cacheMillisecs) {
		final long maxModifiedDiffMillisecs = cacheMillisecs;

		Playlist playlist = null;
		// Assigned before load so that a concurrent cancel can reach this helper.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the time spent loading is not counted
				// toward the file's age.
				long currMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					// a file dated in the future or older than the max age is stale
					final long diff = currMillisecs - playlistFile.timestamp;
					// With a limit of 86400000, a file stamped 25 hours ago gives diff 90000000,
					// which is over the limit and so STALE. A timestamp in the future gives a
					// negative diff and is also STALE.
					if (maxModifiedDiffMillisecs > 0 && (diff < 0 || diff > maxModifiedDiffMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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

		return playlist;
    }
    
    /**
     * Success returns early after the SAVED broadcast. A null or empty argument or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it. onDestroy leaves it alone while the
			// status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
    		try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(i);
	            
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * The field is set first so that a following broadcast carries the new status. commit() writes
     * synchronously, so getStatus in another component sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences sharedPrefs = getSharedPreferences(
    			Audio166127_PlaylistManager.SHARED_PREFS_FILENAME, MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		if (editor != null) {
    			editor.putString(Audio166127_PlaylistManager.SHARED_PREF_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * The status name is always included. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        sendBroadcast(i);
    }
    
    @Override
    public void onDestroy() {
    	// While SAVING, the file helper is left running so the save can finish. Otherwise a load
    	// or save still in progress is cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
    			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    		}
    	}

    	// A running or pending expander is cancelled no matter what the status is.
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

}
