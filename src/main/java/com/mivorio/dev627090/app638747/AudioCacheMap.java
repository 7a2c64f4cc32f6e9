/*
 * Holds per-URI cache records (path, downloaded flag, state, progress) and serves them to download
 * code through CacheLoader. Reads return single fields or a new CacheItem built from the stored
 * one; writes create an item on demand, except in EMPTY. Status changes notify the single listener
 * after the lock is released. The same items can be saved to a versioned binary file with write
 * and read, and sent in a Parcel.
 */
package com.mivorio.dev627090.app638747;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by source URI. The methods are synchronized because the activities' sync
 * tasks use the map from a background thread. Only the items travel in a Parcel or a cache file;
 * the listener stays behind.
 */
public class AudioCacheMap implements CacheLoader, Parcelable
{
    /**
     * Shared placeholder. It never creates an item, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first in the cache file; read rejects any other value, so a format change needs a
     * new number and older files then load as ERROR.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Changed only under this map's lock, except while read or CREATOR fill a map that has not
     * been handed out yet.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * At most one; setListener replaces it, and null turns notifications off.
     */
    private StatusListener listener;

    /**
     * Callers hold the lock. With create, an unknown key gets a new empty item stored; EMPTY never
     * gets one, so on EMPTY the result can be null even with create.
     */
    private CacheItem findItem(String fromUri, boolean create)
    {
        CacheItem item = items.get(fromUri);
        if (item == null && create && this != EMPTY)
        {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri)
    {
        // Only the flag counts here; callers check the file themselves.
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives a new empty item rather than null, so callers need no null check.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.CacheState getItemStatus(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getItemPath(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getItemCacheName(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // Only the file name part of the stored path, e.g. a path ending in audio_cache/abc.mp3
        // gives abc.mp3; an empty path gives an empty name.
        return item != null && item.path.length() > 0 ? new File(item.path).getName() : "";
    }

    /**
     * The folder in the app's own storage that holds the downloaded files.
     */
    @Override
    public String getCachePath()
    {
        Context context = MivorioApplication.getAppContext();
        File folder = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so internal
        // storage is used then.
        if (folder == null) folder = context.getFilesDir();
        return new File(folder, "audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the file path for the URI without storing it. The name is derived from the whole URI,
     * and keeps a plain extension of its last path segment.
     */
    @Override
    public String createItemPath(String fromUri)
    {
        // nameUUIDFromBytes is deterministic, so the same URI always maps to the same file name.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(fromUri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // Example: a URI whose last segment is song.mp3 gives the name plus .mp3; a segment like
        // file.tar-gz or one with no dot adds no extension, since the part after the last dot must
        // be 1 to 5 letters or digits.
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) name += segment.substring(dot);
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public synchronized void setItemProgress(String fromUri, int progress)
    {
        CacheItem item = findItem(fromUri, false);
        if (item != null) item.progress = progress;
    }

    @Override
    public void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState progressStatus)
    {
        StatusListener changed = null;
        synchronized (this)
        {
            // Checked before findItem, which would add the key.
            boolean created = !items.containsKey(fromUri);
            CacheItem item = findItem(fromUri, true);
            if (item == null) return;
            item.progress = progress;
            // The listener is picked only for a new item or a real state change, so a
            // progress-only update does not notify.
            if (created || item.state != progressStatus) changed = listener;
            item.state = progressStatus;
        }
        if (changed != null) changed.onStatusChanged(fromUri, progressStatus);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState status)
    {
        // The listener is called outside the lock, so it may use the map again.
        StatusListener changed = null;
        synchronized (this)
        {
            boolean created = !items.containsKey(fromUri);
            CacheItem item = findItem(fromUri, true);
            if (item == null) return;
            if (created || item.state != status) changed = listener;
            item.state = status;
        }
        if (changed != null) changed.onStatusChanged(fromUri, status);
    }

    @Override
    public synchronized void setItemPath(String fromUri, String toPath)
    {
        CacheItem item = findItem(fromUri, true);
        // Unlike progress and downloaded, a path creates the item when it is unknown, and no
        // listener is called.
        if (item != null) item.path = toPath;
    }

    @Override
    public synchronized void setItemDownloaded(String fromUri, boolean downloaded)
    {
        CacheItem item = findItem(fromUri, false);
        if (item != null) item.downloaded = downloaded;
    }

    //===================================
    // Cache file
    //===================================

    final synchronized void write(DataOutputStream out) throws IOException
    {
        // Layout: version, count, then per item the key, path, downloaded, state name and
        // progress; read must follow the same order.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            // The state is stored by enum name, so renaming a CacheState constant makes older
            // files fail to load.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map written by write. An unknown version or state name is an IOException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        if (in.readInt() != FILE_VERSION) throw new IOException("unknown cache file version");
        AudioCacheMap map = new AudioCacheMap();
        // A count of 0 or less reads no items; a stream that ends early throws EOFException, which
        // is an IOException.
        for (int count = in.readInt(); count > 0; count--)
        {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            try
            {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e)
            {
                // Wrapped so a bad state name reaches the loader as the IOException it reports as
                // ERROR.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    //===================================
    // Parcelable
    //===================================

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        // Same fields and order as the cache file, without a version; createFromParcel must read
        // them back in this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            // The listener does not travel, so the rebuilt map starts without one.
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--)
            {
                String key = source.readString();
                CacheItem item = CacheItem.empty();
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
