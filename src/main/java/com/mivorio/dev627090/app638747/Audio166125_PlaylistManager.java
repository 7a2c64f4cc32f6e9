/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, chosen by the intent action, and reports each outcome with a broadcast carrying
 * filename, playlist id or status extras. The last loaded or expanded playlist lives in a static
 * field that EXPAND and SAVE read, so EXPAND needs a prior LOAD or setCurrentPlaylist. Every
 * status change is also written to private SharedPreferences, which the static is...() helpers
 * read so other components can check progress without a service instance. CANCEL is acted on as it
 * arrives in onStartCommand by setting flags that the worker checks after loading or expanding.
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
 * An IntentService that loads, expands and saves playlists on a separate
 * handler thread and reports the results by broadcast.
 */
public class Audio166125_PlaylistManager extends IntentService {
	// Flag to indicate task has been cancelled
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by all instances and outlives a single service run within the
	 * process; LOAD, EXPAND and setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistStore;
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio166125_PlaylistManager() {
		super("Audio166125_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the file through a new PlaylistFile kept in playlistStore so a CANCEL can reach it,
	 * and returns the playlist only when the file is recent enough; otherwise it returns null and
	 * the status says why. With the default maxAge of 86,400,000 ms, a file stamped two hours
	 * before the call has age 7,200,000 and is read (FRESH), while one stamped 25 hours before is
	 * STALE and is not read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long age;
		Playlist result = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent loading is not added to the
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load that has not failed sets no status here, so the status the
				// caller set stays in place.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					age = now - playlistStore.timestamp;
					// A maxAge of zero or less accepts any age; otherwise the age must lie between
					// 0 and maxAge inclusive, so a timestamp later than now counts as stale.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						result = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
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
	 * Reads the status last saved by setStatus and returns UNKNOWN when none is stored, so it must
	 * use the same preference file and key. PlaylistStatus.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name, which holds as long as only setStatus writes
	 * the key.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				"com.mivorio.dev627090.app638747.Audio166125.PlaylistManager",
				MODE_PRIVATE);
		if ((pref != null) && pref.contains("STATUS")) {
			storedStatus = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * A null list, a null filename and an empty filename all go to the error path at the end,
	 * which sets ERROR_SAVING and sends an error broadcast. A successful save broadcasts
	 * PLAYLIST_SAVED and returns early to skip that path; an IOException from save falls through
	 * to it.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if ((list != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(list);
			if (playlistStore != null) {
				try {
					if (false) {
						throw (new IOException());
					}
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the in-memory status and saves its name with commit(), which writes synchronously, so
	 * getStoredStatus sees the new value right after the call. The field has to be set before
	 * broadcastError or the NOT_LOADED broadcast, because both copy it into the STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(
				"com.mivorio.dev627090.app638747.Audio166125.PlaylistManager",
				MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status as the STATUS extra, so callers set the status first;
	 * FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the saved status instead of an instance field, so they work from any
	 * context, even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus storedStatus = getStoredStatus(context);
		return ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The store is marked cancelled only when it is pending or running and the status is not
	 * SAVING, so a save in progress is allowed to finish. A pending or running expander is
	 * cancelled whatever the status is.
	 */
	@Override
	public void onDestroy() {
		// Clean up after the handler...
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// Without a MAX_AGE extra, a file older than 24 hours (86,400,000 ms) counts as
				// stale.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000 * 60 * 60 * 24); // 24 hours
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// If a CANCEL arrives during the load, it sets cancelled or marks the store,
					// so even a playlist that did load is dropped and reported as
					// CANCELLED_LOADING.
					if (!cancelled
							&& (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast so receivers that
								// call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent
										.putExtra(
												"com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The STATUS extra tells receivers why nothing came back, for example
							// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent
									.putExtra(
											"com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS",
											status.name());
							broadcastIntent
									.putExtra(
											"com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Load is cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String filename;
				// Expansion works on the current static playlist; when there is none, the request
				// ends as ERROR_EXPANDING with no id.
				final Playlist unexpandedPlaylist = currentPlaylist;
				final String playlistId;
				if (null != unexpandedPlaylist) {
					playlistId = unexpandedPlaylist.id;
					// Each resource id must name a string array, because Resources.getStringArray
					// throws Resources.NotFoundException for an id without one, including the
					// default of 0.
					final int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
					// A missing FILENAME extra is null, and null passes the empty-string test, so
					// a save is still tried and savePlaylist then reports ERROR_SAVING with no
					// filename.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent
							.getBooleanExtra(
									"com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					final Playlist expandedPlaylist;
					if (cancelled) {
						// Expansion is cancelled
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else {
						if (null != unexpandedPlaylist) {
							final Resources res = getResources();
							if (null != res) {
								// The expander is stored in the field before work starts so
								// onStartCommand or onDestroy can cancel it from the main thread.
								playlistExpander = new Playlist.PlaylistExpander(
										unexpandedPlaylist.id,
										unexpandedPlaylist.title);
								if (playlistExpander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									// Metadata that the constructor does not take is copied from
									// the source playlist so the expanded playlist keeps it.
									playlistExpander.link = unexpandedPlaylist.link;
									playlistExpander.author = unexpandedPlaylist.author;
									playlistExpander.description = unexpandedPlaylist.description;
									playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
									expandedPlaylist = playlistExpander
											.expand(files, titles, descriptions,
													trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// Cancellation takes priority over a result: if the expander was cancelled,
					// any playlist it produced is dropped and CANCELLED_EXPANDING is reported.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expansion is cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers learn of the
						// expansion before they get SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE writes whatever playlist is current; when there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService queues intents and handles them one at a time on its worker, so CANCEL is
	 * acted on here as it arrives, where it can reach work already running. The worker sees the
	 * flag and the cancel calls when it checks after loading or expanding. The intent is still
	 * passed on to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& "com.mivorio.dev627090.app638747.Audio166125.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if ((playlistStore != null)) {
				playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if ((playlistExpander != null)) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
