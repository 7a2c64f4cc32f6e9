/*
 * Android service that keeps a map of audio cache entries keyed by source URI and coordinates
 * three helper services: a loader and a saver that move the map to and from a named file, and a
 * downloader that fetches item files. Commands arrive either as intents in onStartCommand or as
 * direct calls made through the binder. Helpers report back through broadcasts caught by three
 * receivers that onCreate registers and onDestroy removes; the receivers update the shared map and
 * the loading and saving state, then rebroadcast results as this service's own intents. Switching
 * cache files is sequenced: requestLoad saves the current file first and parks the new name in
 * pendingFileName, and the saver receiver loads it once that save ends.
 */
package com.mivorio.dev627090.app638747;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by forwarding every interface call to cacheMap, so callers bound to the
 * service see the currently loaded map even after a load has replaced it.
 */
public class AudioCacheService extends Service implements CacheLoader
{
    private final Handler handler = new Handler();

    /**
     * Name of the file whose contents are now in cacheMap. It stays empty until a matching LOADED
     * broadcast is accepted, and onDestroy saves back to it.
     */
    private String loadedFileName = "";
    /**
     * Name handed to the loader that is still running. Loader broadcasts carrying any other name
     * are ignored, and it returns to empty when the matching result arrives.
     */
    private String loadingFileName;
    /**
     * Name handed to the saver that is still running. startSave refuses a second save under the
     * same name while this still matches.
     */
    private String savingFileName;
    /**
     * File to load once the current save finishes, whether it succeeds, is cancelled or fails.
     * Empty means nothing is waiting.
     */
    private String pendingFileName = "";

    /**
     * Set together with the matching file name and cleared when that operation's result broadcast
     * arrives or the receiver is removed.
     */
    private boolean loading;
    private boolean saving;

    /**
     * Replaced wholesale by the map parcelled in a LOADED broadcast and set to null in onDestroy,
     * which is why the delegates below check for null.
     */
    private CacheLoader cacheMap = new AudioCacheMap();
    /**
     * Single external listener. It is called after the STATUS_CHANGE broadcast for each status
     * change in cacheMap.
     */
    private StatusListener listener;

    /**
     * Created and registered once in onCreate; null again after onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    //===================================
    // CacheLoader methods
    //===================================

    @Override
    public final boolean hasItem(String fromUri)
    {
        // Each CacheLoader query forwards to cacheMap. A null map yields false, an empty item,
        // NONE or an empty string instead of throwing.
        return cacheMap != null ? cacheMap.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String fromUri)
    {
        return cacheMap != null ? cacheMap.getItemStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getItemPath(String fromUri)
    {
        return cacheMap != null ? cacheMap.getItemPath(fromUri) : "";
    }

    @Override
    public final String getItemCacheName(String fromUri)
    {
        return cacheMap != null ? cacheMap.getItemCacheName(fromUri) : "";
    }

    @Override
    public final String getCachePath()
    {
        return cacheMap != null ? cacheMap.getCachePath() : "";
    }

    @Override
    public final void setListener(StatusListener listener)
    {
        // Stored here rather than given to cacheMap, because cacheMap's own listener is the
        // wrapper installed in onCreate and after each load, which broadcasts and then calls this
        // one.
        this.listener = listener;
    }

    @Override
    public final String createItemPath(String fromUri)
    {
        return cacheMap != null ? cacheMap.createItemPath(fromUri) : "";
    }

    @Override
    public final void setItemProgress(String fromUri, int progress)
    {
        // Setters do nothing when the map is null, for example once the service has been
        // destroyed.
        if (cacheMap != null) cacheMap.setItemProgress(fromUri, progress);
    }

    @Override
    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState progressStatus)
    {
        if (cacheMap != null) cacheMap.setItemProgressStatus(fromUri, progress, progressStatus);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status)
    {
        if (cacheMap != null) cacheMap.setItemStatus(fromUri, status);
    }

    @Override
    public final void setItemPath(String fromUri, String toPath)
    {
        if (cacheMap != null) cacheMap.setItemPath(fromUri, toPath);
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded)
    {
        if (cacheMap != null) cacheMap.setItemDownloaded(fromUri, downloaded);
    }

    //===================================
    // Service lifecycle methods
    //===================================

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is returned on each bind, so clients can call its
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // The check against AudioCacheMap.EMPTY is by reference, so only that exact instance is
        // replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap();
        }
        // Wrapper listener: every status change in the map is first sent as a STATUS_CHANGE
        // broadcast, then passed to the external listener if one is set.
        cacheMap.setListener(new StatusListener()
        {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
            {
                broadcastStatus(fromUri, status);
                if (listener != null) listener.onStatusChanged(fromUri, status);
            }
        });

        // Each receiver is registered only if it is not already present, so none is registered
        // twice.
        if (downloaderReceiver == null)
        {
            // Listens for all four downloader outcomes; FileDownloaderReceiver tells them apart by
            // action.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev627090.app638747.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev627090.app638747.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev627090.app638747.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev627090.app638747.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev627090.app638747.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev627090.app638747.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev627090.app638747.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, saverFilter);
                // Saving state starts clear, so no stale name can block startSave or match a saver
                // broadcast.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev627090.app638747.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev627090.app638747.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev627090.app638747.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // Loading state starts clear for the same reason, with respect to startLoad and
                // loader broadcasts.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // Android 13 and later accept an export flag when registering. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app, and older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Each receiver is unregistered and nulled. Clearing the name and flag means replies still
        // in flight will no longer match anything.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Writes the map back under loadedFileName before it is dropped. startSave does nothing
        // when that name is empty, so nothing is written if no file was ever loaded.
        startSave(loadedFileName);

        // The wrapper listener is detached before the map is released. From here on, every
        // delegate returns its default.
        if (cacheMap != null) cacheMap.setListener(null);
        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string. Unknown actions are ignored, and START and SET_ITEM
        // only make sure the service is running.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev627090.app638747.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev627090.app638747.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");
            // A missing or empty file name falls back to a fixed default cache file name.
            if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev627090.app638747_cache.dat";
            startSave(fileName);
        }
        else if (action.equals("com.mivorio.dev627090.app638747.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev627090.app638747_cache.dat";
            // LOAD_CACHE goes straight to startLoad and bypasses requestLoad's save-first
            // sequence, so the current map is not written before it is replaced.
            startLoad(fileName);
        }
        else if (action.equals("com.mivorio.dev627090.app638747.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev627090.app638747.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev627090.app638747.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);
            // Missing boolean extras default to false, so by default the download neither
            // overwrites nor autoplays.
            downloadItem(fromUri, overwrite, autoPlay);
        }
        else if (action.equals("com.mivorio.dev627090.app638747.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver nothing.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * Generic error broadcast whose FILE extra is empty. Receivers cannot tell from it which file
     * or item failed.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev627090.app638747.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * The status travels as the enum constant's name, so a receiver can turn it back with
     * CacheState.valueOf.
     */
    final void broadcastStatus(String fileName, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app638747.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev627090.app638747.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Handles loader results. Only broadcasts whose FILENAME equals loadingFileName are acted on,
     * so results from a superseded load are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // The loaded name is recorded first so that later requestLoad calls compare
                    // against it.
                    loadedFileName = fileName;
                    // The whole map is replaced by the parcelled one, which is cast to
                    // AudioCacheMap.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev627090.app638747.extra.AUDIO_CACHE");
                    // A load of the very file that was pending satisfies that request, so it must
                    // not be loaded again after a save.
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    // The new map instance gets the same broadcast-then-forward wrapper that
                    // onCreate installed on the previous one.
                    cacheMap.setListener(new StatusListener()
                    {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheState)
                        {
                            broadcastStatus(fromUri, cacheState);
                            if (listener != null) listener.onStatusChanged(fromUri, cacheState);
                        }
                    });

                    Intent loadIntent = new Intent();
                    loadIntent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra("com.mivorio.dev627090.app638747.extra.FILENAME", fileName);
                    sendBroadcast(loadIntent);

                    // State is cleared only after the LOADED rebroadcast, so the same name can be
                    // loaded again afterwards.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev627090.app638747.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // A cancelled load leaves cacheMap and loadedFileName as they were.
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev627090.app638747.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // A failed load also keeps the previous map. Only the generic error, with an
                    // empty FILE extra, is broadcast.
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results with the same name matching. All three outcomes clear the saving state
     * and then start any pending load, so a file switch goes ahead even if the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev627090.app638747.extra.FILENAME", fileName);
                    // SAVED is rebroadcast with the file name before the state is cleared.
                    sendBroadcast(savedIntent);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // startLoad already clears pendingFileName when the names match, and
                        // clearing it again here also covers the case where startLoad skipped the
                        // load.
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev627090.app638747.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Cancelled saves are reported with the file name, using the same broadcast as
                    // cancelled loads.
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev627090.app638747.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // A failed save sends only the generic error. The pending load still follows.
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Shared by the loader and saver receivers. The FILENAME extra carries the cache file name,
     * not an item URI.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app638747.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Handles downloader progress. Only URIs that cacheMap already holds are handled; any other
     * URI is dropped without a status change or broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev627090.app638747.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.TO_PATH");

                    // Setting the status also fires STATUS_CHANGE through the wrapper listener,
                    // before the more detailed DOWNLOADING broadcast that includes the target
                    // path.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev627090.app638747.extra.TO_PATH", toPath);
                    sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev627090.app638747.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.TO_PATH");

                    // The item is marked downloaded before its status changes, so a listener
                    // reacting to DOWNLOADED already sees the flag set.
                    cacheMap.setItemDownloaded(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay flag goes on the round trip through the downloader and is
                    // passed on here to whatever plays the file.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", false);

                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.mivorio.dev627090.app638747.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloadedIntent);
                }
            }
            else if ("com.mivorio.dev627090.app638747.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
                {
                    // A cancelled download only updates the status, which reaches listeners
                    // through STATUS_CHANGE; nothing else is broadcast.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.mivorio.dev627090.app638747.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.hasItem(fromUri))
                {
                    // The error status is recorded first. A non-empty message is then sent in the
                    // FILE extra of the ERROR broadcast; without one, the generic error with an
                    // empty FILE is sent.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev627090.app638747.extra.FILE", errorMessage);
                        sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Starts the saver service with the map and target name. It does nothing for an empty name or
     * a null map, or while a save under the same name is running; for example, a second SAVE_CACHE
     * for the same file is ignored until the first reports back.
     */
    private void startSave(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            saveIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            saveIntent.putExtra("com.mivorio.dev627090.app638747.extra.FILENAME", fileName);

            // State is set before startService, so a quick reply from the saver already matches
            // savingFileName.
            saving = true;
            savingFileName = fileName;

            startService(saveIntent);
        }
    }

    /**
     * Starts the loader service for a file, with guards like startSave but keyed on
     * loadingFileName. A null cacheMap blocks loading even though the result would replace the
     * map.
     */
    final void startLoad(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(loadingFileName))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev627090.app638747.extra.FILENAME", fileName);

            loading = true;
            loadingFileName = fileName;

            startService(loadIntent);

            // A load started directly for the pending name makes that pending entry redundant.
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * Asks to switch to a cache file; fileName must not be null, and an empty name is ignored.
     * With nothing loaded it loads at once. With "a" loaded and "b" requested, it sets pending to
     * "b" and saves "a", and the saver receiver then loads "b". Requesting "a" again only clears
     * any pending request.
     */
    public final void requestLoad(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (loadedFileName == null || loadedFileName.length() == 0)
            {
                startLoad(fileName);
            }
            else if (!fileName.equals(loadedFileName))
            {
                // save the current cache first, the requested one is loaded once saving is done
                pendingFileName = fileName;
                // If a save of this name is already running, startSave does nothing, and that
                // running save's result still triggers the pending load.
                startSave(loadedFileName);
            }
            else
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the item is already on disk or a download was started. It returns false
     * for a null map or an empty URI, when CacheSettings disallows it, or for an uncached item
     * when not allowed.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // The on-disk shortcut applies only without overwrite. An entry marked cached whose
            // file is gone falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromUri))
            {
                String toPath = cacheMap.getItemPath(fromUri);
                File file = new File(toPath);
                if (file.exists())
                {
                    // The item is reset to READY and ALREADY_IN_CACHE is broadcast with the
                    // existing path and the autoplay flag, so callers can play it without
                    // downloading.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);

                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.mivorio.dev627090.app638747.extra.TO_PATH", toPath);
                    cachedIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(cachedIntent);
                    return true;
                }
            }

            if (CacheSettings.isAllowed())
            {
                // QUEUED is set first, so listeners hear about the request before the folder and
                // path are prepared.
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

                File folder = new File(cacheMap.getCachePath());
                // The result of mkdirs is not checked; the call only ensures the cache folder
                // exists before the path is built.
                folder.mkdirs();

                String toPath = cacheMap.createItemPath(fromUri);
                // A fresh path is generated and stored on the item, and the intent then reads it
                // back from the map.
                cacheMap.setItemPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev627090.app638747.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev627090.app638747.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev627090.app638747.extra.AUTOPLAY", autoPlay);
                // The downloader always gets OVERWRITE false. The overwrite parameter only decides
                // whether the cache check above is skipped.
                downloadIntent.putExtra("com.mivorio.dev627090.app638747.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev627090.app638747.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                this.startService(downloadIntent);
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a cancel request only when the item's status is DOWNLOADING, since the condition
     * reduces to that, so QUEUED items are not cancelled here. The outcome returns later as a
     * CANCELLED broadcast from the downloader.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheState status = cacheMap.getItemStatus(fromUri);

            if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING)
            {
                // Explicit intent to FileDownloader with the CANCEL action and no data URI.
                Intent intent = new Intent("com.mivorio.dev627090.app638747.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", fromUri);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI is cached and deletion is allowed, even if the path is empty
     * or the file is already gone. The deletion itself runs asynchronously in FileDeleteTask, and
     * its callback updates the map.
     */
    public final boolean deleteItem(final String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (CacheSettings.isAllowed())
            {
                if (cacheMap.isCached(fromUri))
                {
                    final String toPath = cacheMap.getItemPath(fromUri);
                    if (toPath != null && toPath.length() > 0)
                    {
                        File file = new File(toPath);
                        if (file.exists())
                        {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onResult(boolean fileDeleted)
                                {
                                    if (fileDeleted)
                                    {
                                        // The callback goes through the service's null-safe
                                        // delegates because it may run after onDestroy has cleared
                                        // cacheMap.
                                        AudioCacheService.this.setItemDownloaded(fromUri, false);
                                        // A deleted item goes back to READY, the same status used
                                        // for an item found already in the cache.
                                        AudioCacheService.this.setItemStatus(fromUri, CacheItem.CacheState.READY);

                                        Intent deletedIntent = new Intent();
                                        deletedIntent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.DELETED");
                                        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        deletedIntent.putExtra("com.mivorio.dev627090.app638747.extra.FROM_URI", fromUri);
                                        deletedIntent.putExtra("com.mivorio.dev627090.app638747.extra.TO_PATH", toPath);
                                        sendBroadcast(deletedIntent);
                                    }
                                    else
                                    {
                                        // The message is built from a string resource with the
                                        // path. Here FILE carries the source URI, unlike the
                                        // downloader error, which puts the message there.
                                        String message = getString(R.string.unable_to_delete_file, toPath);

                                        Intent errorIntent = new Intent();
                                        errorIntent.setAction("com.mivorio.dev627090.app638747.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.mivorio.dev627090.app638747.extra.ERROR_MESSAGE", message);
                                        errorIntent.putExtra("com.mivorio.dev627090.app638747.extra.FILE", fromUri);
                                        sendBroadcast(errorIntent);
                                    }
                                }
                            });
                            task.execute(toPath);
                        }
                        else
                        {
                            // The file is already missing, so the entry is reset synchronously and
                            // no DELETED broadcast is sent.
                            cacheMap.setItemDownloaded(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }
}
