/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads through
 * getCurrentPlaylist. Each step writes its status both to a volatile field and to private shared
 * preferences, so the static helpers such as isLoadingOrExpanding can check progress from any
 * context. Results are reported by broadcasts that carry the filename, the playlist id or the
 * status name. Cancel requests are acted on in onStartCommand on the main thread, so they take
 * effect without waiting behind queued work, by flagging the running file or expander object.
 */
package com.mivorio.dev627090.app638747;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio166113_PlaylistManager extends IntentService
{
	/**
	 * Set by loadPlaylist or savePlaylist and left in place afterwards; it is volatile because
	 * onStartCommand and onDestroy read it on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request and never reset, so it affects every later load or expand
	 * handled by this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFS_NAME = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev627090.app638747.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev627090.app638747.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev627090.app638747.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app638747.Audio166113.PlaylistManager.action.CANCEL";

	/**
	 * Shared across instances and callers; it is replaced after a successful load or expand, and
	 * ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist sCurrentPlaylist;

	public Audio166113_PlaylistManager()
	{
		super("Audio166113_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return sCurrentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		sCurrentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; otherwise it maps the stored name back with valueOf,
	 * which throws if the string matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			String psName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(psName);
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Only an unfinished file operation outside SAVING status is flagged here; when the status
		// is SAVING, the save is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86,400,000 ms (24 hours); a value of zero or less
				// turns off the age check in loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any cancellation, whether from the flag or from the file or expander object,
					// takes priority over the load result and is reported as an error broadcast.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// playlist loaded - broadcast that it was
						if (playlist != null)
						{
							Intent plIntent = new Intent();
							plIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							plIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers can fetch it with getCurrentPlaylist; the status stays
							// FRESH from loadPlaylist.
							sCurrentPlaylist = playlist;
							plIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(plIntent);
						}
					}
					else
					{
						// playlist not loaded - broadcast that it wasn't
						Intent plIntent = new Intent();
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						plIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						plIntent.addCategory(Intent.CATEGORY_DEFAULT);
						plIntent.putExtra(EXTRA_FILENAME, filename);
						plIntent.putExtra(EXTRA_STATUS, status.name());
						sendBroadcast(plIntent);
					}
				}
				else
				{
					// A null or empty filename ends here without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist pl = null;
				// Expansion works on whatever playlist the last load or expand stored; with none
				// stored, it ends as ERROR_EXPANDING with neither id nor filename.
				Playlist playlist = sCurrentPlaylist;
				if (playlist != null)
				{
					playlistId = playlist.id;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						// Each extra names a string-array resource and defaults to 0 when missing.
						// Callers must supply all four ids, since getStringArray throws for an id
						// that does not exist.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// The save flag is skipped only for an empty filename; a null filename
						// still reads it, and savePlaylist later turns a null name into
						// ERROR_SAVING.
						if (!"".equals(filename))
							saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander takes the id and title in its constructor and the
							// descriptive fields below; expand then takes the four parallel
							// arrays, and build produces a new Playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.link = playlist.link;
								playlistExpander.author = playlist.author;
								pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked before the result, so an expander cancelled by
					// onStartCommand or onDestroy reports CANCELLED_EXPANDING even if build
					// returned a playlist.
					if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null)
						{
							Intent plIntent = new Intent();
							plIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							plIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sCurrentPlaylist = pl;
							plIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(plIntent);
						}
						// Saving happens after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(pl, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the current static playlist; a null playlist or a missing filename ends as
				// ERROR_SAVING with an error broadcast.
				savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// The cancel intent is still passed to super and queued, where onHandleIntent does
			// nothing with it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping leads to onDestroy, which also cancels any expander that is still
				// running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// load a playlist from a file
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// File age is measured from this time, taken before the load. Example: with a
				// maximum age of 86,400,000 and a timestamp 90,000,000 ms earlier, the file is
				// STALE and its content is not read. A negative age, caused by the clock being set
				// back, is treated the same way.
				long currentTime = System.currentTimeMillis();
				// open the playlist - throws exceptions if it doesn't exist, etc
				playlistFile.load(this, filename);
				// don't attempt to load if the file operation was cancelled or failed
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// If load reports a cancellation without a failure, no status is set here, and
					// onHandleIntent later marks it CANCELLED_LOADING.
					long fileAge = currentTime - playlistFile.timestamp;
					if (maxAgeMilliSecs > 0)
					{
						// check its age : if greater than max age (or system time has changed),
						// assume playlist is out of date
						if (fileAge < 0 || fileAge > maxAgeMilliSecs)
							setStatus(PlaylistStatus.STALE);
						else
						{
							playlist = playlistFile.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else
					{
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// save a playlist to a file
	private void savePlaylist(Playlist playlist, String filename)
	{
		// On success the method returns early; every failed check or IOException falls through to
		// the ERROR_SAVING broadcast below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent plIntent = new Intent();
					plIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					plIntent.addCategory(Intent.CATEGORY_DEFAULT);
					plIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(plIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first for broadcasts. commit writes synchronously, so readStatus sees
	 * the new value once this method returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);;
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present; the filename and id are added only when non-null, so
	 * receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent plIntent = new Intent();
		plIntent.setAction(BROADCAST_ERROR);
		plIntent.addCategory(Intent.CATEGORY_DEFAULT);
		plIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			plIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			plIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(plIntent);
	}
}
