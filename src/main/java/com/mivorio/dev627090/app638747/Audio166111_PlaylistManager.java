/*
 * Runs playlist work as an IntentService: each LOAD, EXPAND or SAVE intent is handled in turn on
 * the service's worker thread, while CANCEL is also acted on at once in onStartCommand on the main
 * thread. Progress is kept twice, in the status field and in a private SharedPreferences entry, so
 * other components can ask through the static getStatus helpers. Results leave as broadcasts, and
 * successful loads or expansions replace the static currentPlaylist. EXPAND works on whatever
 * currentPlaylist holds, so a LOAD or a setCurrentPlaylist call must come first.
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

// This whole class is concerned with the loading, expanding and saving of Playlists. We do that here in a
// separate Service/thread rather than on the UI thread.
public class Audio166111_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; a successful LOAD or EXPAND replaces it, and
	 * EXPAND reads it as its base.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent creates and uses them on the worker thread; keeping the running loader and
	 * expander here is what lets a cancel reach them mid-call.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set only by a CANCEL intent; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the persisted status, used for the STATUS extra in outgoing broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev627090.app638747.Audio166111.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	public Audio166111_PlaylistManager()
	{
		super("Audio166111_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads and is within the max age. On null, the status says why:
	 * STALE, NOT_FOUND or ERROR_LOADING. On cancel the status is left as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String plFilename, long plMaxAgeMillisecs)
	{
		Playlist result = null;

		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null)
		{
			try
			{
				// Taken before load, so age is measured from the start of loading.
				long now = System.currentTimeMillis();
				this.loader.load(this, plFilename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long timestamp = this.loader.timestamp;
					long elapsed = now - timestamp;
					// A non-positive max age means any age is acceptable
					if (plMaxAgeMillisecs > 0 && (elapsed < 0 || elapsed > plMaxAgeMillisecs))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!this.loader.isCancelled())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted value, so any context can query without binding to the service; returns
	 * UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper callingContext)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = callingContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				String status = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * Writes through a new PlaylistFile wrapping pl, which replaces this.loader; the outcome is
	 * either a PLAYLIST_SAVED broadcast with the filename or an ERROR broadcast carrying
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist pl, String plFilename)
	{
		if (pl == null || plFilename == null || "".equals(plFilename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			// No playlist or no filename!
			this.broadcastError(plFilename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(pl);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, plFilename);

					this.setStatus(PlaylistStatus.SAVED);

					Intent bi = new Intent();
					{
						bi.setAction("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_SAVED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", plFilename);
						this.sendBroadcast(bi);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();

					this.setStatus(PlaylistStatus.ERROR_SAVING);
					// Couldn't save file
					this.broadcastError(plFilename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS_PREF, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends this.status as the reason, so callers must call setStatus first; filename and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bi = new Intent();
		bi.setAction("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			bi.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			bi.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(bi);
	}

	static boolean isExpanding(ContextWrapper callingContext)
	{
		return getStatus(callingContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Based on the stored status, so this turns false once a LOAD or EXPAND has moved on to a
	 * final state such as FRESH or EXPANDED.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callingContext)
	{
		PlaylistStatus s = getStatus(callingContext);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper callingContext)
	{
		PlaylistStatus s = getStatus(callingContext);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while status is SAVING so an in-progress save is not cut short
		// when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
		{
			this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the filename is checked, so any caller polling sees LOADING at once.
				this.setStatus(PlaylistStatus.LOADING);

				final String plFilename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE_MILLISECS extra, the limit is 86400000 ms, that is 24 hours.
				final long plMaxAgeMillisecs = intent.getLongExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (plFilename == null || "".equals(plFilename))
				{
					// No filename!

					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(plFilename, null);
				}
				else
				{
					final Playlist pl = this.loadPlaylist(plFilename, plMaxAgeMillisecs);

					// A CANCEL may arrive from onStartCommand at any point during loadPlaylist, so
					// the service flag, the loader and the expander are all checked.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
					{
						if (pl != null)
						{
							if (pl != null)
							{
								Intent bi = new Intent();
								{
									bi.setAction("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_LOADED");
									bi.addCategory(Intent.CATEGORY_DEFAULT);

									// Assigned before the broadcast so receivers calling
									// getCurrentPlaylist already see the new playlist.
									currentPlaylist = pl;

									bi.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", plFilename);
									this.sendBroadcast(bi);
								}
							}
						}
						else
						{
							Intent bi = new Intent();
							{
								bi.setAction("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								bi.addCategory(Intent.CATEGORY_DEFAULT);

								// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
								// ERROR_LOADING, as left by loadPlaylist.
								bi.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS", this.status.name());
								bi.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME", plFilename);
								this.sendBroadcast(bi);
							}
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(plFilename, null);
					}
				}
			}
			else if ("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// Taken once so the base stays the same even if currentPlaylist is replaced during
				// expansion.
				final Playlist basePl = currentPlaylist;

				if (basePl != null)
				{
					final String plId = basePl.id;
					final int plFilesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID", 0);
					final int plTitlesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int plDescriptionsResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int plTrackTypesResId = intent.getIntExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String saveAsFilename = intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME");

					// True only when SAVE_AFTER_EXPANDING is set and the filename is not the empty
					// string; a missing filename (null) passes this test and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveAsFilename)
							&& intent.getBooleanExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					final Playlist pl;

					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancelled!
						this.broadcastError(null, basePl.id);

						pl = null;
					}
					else if (basePl != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// Stored in the field before expand() runs so a CANCEL handled in
							// onStartCommand can call cancel() on it mid-expansion.
							this.expander = new Playlist.PlaylistExpander(basePl.id, basePl.title);
							if (this.expander != null)
							{
								String[] plFilesRes = res.getStringArray(plFilesResId);
								String[] plTitlesRes = res.getStringArray(plTitlesResId);
								String[] plDescriptionsRes = res.getStringArray(plDescriptionsResId);
								String[] plTrackTypesRes = res.getStringArray(plTrackTypesResId);

								// The expanded playlist keeps the base playlist's metadata; only
								// the tracks come from the four resource arrays.
								this.expander.description = basePl.description;
								this.expander.imageUrl = basePl.imageUrl;
								this.expander.author = basePl.author;
								this.expander.link = basePl.link;

								pl = this.expander.expand(plFilesRes, plTitlesRes, plDescriptionsRes, plTrackTypesRes).build();
							}
							else
							{
								pl = null;
							}
						}
						else
						{
							pl = null;
						}
					}
					else
					{
						pl = null;
					}

					// Checked first because the early-cancel path already broadcast its error;
					// this stops a second ERROR broadcast.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported above.
					}
					else if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancelled!
						this.broadcastError(null, plId);
					}
					else if (pl != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						if (pl != null)
						{
							Intent bi = new Intent();
							{
								bi.setAction("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bi.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast, as in LOAD, so receivers read the
								// expanded playlist.
								currentPlaylist = pl;

								bi.putExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID", pl.id);

								this.sendBroadcast(bi);
							}
						}

						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so status moves on from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							this.savePlaylist(pl, saveAsFilename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Couldn't expand!
						this.broadcastError(null, plId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Can't expand!
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING on bad input, so this only marks
				// the start early.
				this.setStatus(PlaylistStatus.SAVING);

				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so it can act while onHandleIntent is
	 * busy; the CANCEL intent is still passed to super, queued, and ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The onStartCommand method gets called for every request to an already running service
		// (with the call to onCreate() only getting called for the first request that actually
		// creates the Service). Cancellation is handled right here, since onHandleIntent() may be
		// busy inside loadPlaylist() or the expander.
		//
		if (intent != null)
		{
			final String action = intent.getAction();
			// If we get a cancellation on a service that's running right now, let's stop the
			// current state-changing action in its tracks (if we can).
			if ("com.mivorio.dev627090.app638747.Audio166111.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					// Setting cancelMode directly lets the loader see the cancel during its
					// current load or save.
					this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// Requests a stop; onDestroy then also cancels any loader or expander still
				// running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
