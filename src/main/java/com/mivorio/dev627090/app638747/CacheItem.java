/*
 * A mutable cache record whose four public fields anyone may set, with a copy constructor for
 * taking a snapshot.
 */
package com.mivorio.dev627090.app638747;

/**
 * One record of the audio cache, keyed by its source URI in AudioCacheMap. progress is the saved
 * playback position of the track.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new item starts in NONE, not downloaded, with progress 0.
     */
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    public CacheItem()
    {
    }

    /**
     * Copies field by field, so later changes to the copy's state, flags or progress leave the
     * source item unchanged.
     */
    public CacheItem(CacheItem item)
    {
        state = item.state;
        downloaded = item.downloaded;
        path = item.path;
        progress = item.progress;
    }

    /**
     * Returns a new item that is not downloaded, has no path and is in state NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
