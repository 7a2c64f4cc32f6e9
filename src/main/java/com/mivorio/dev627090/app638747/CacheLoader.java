/*
 * The operations of the audio cache, each addressed by the source URI string: queries for
 * presence, cached state, the item, its state and its path, and setters for progress, state, path
 * and downloaded flag. A status listener is registered through setListener.
 */
package com.mivorio.dev627090.app638747;

/**
 * The cache map's operations, all keyed by the item's source URI. AudioCacheMap holds the items
 * and AudioCacheService passes each call on to its current map.
 */
public interface CacheLoader
{
    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem getItem(String fromUri);

    CacheItem.CacheState getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    String getItemCacheName(String fromUri);

    String getCachePath();

    void setListener(StatusListener listener);

    String createItemPath(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState progressStatus);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPath(String fromUri, String toPath);

    void setItemDownloaded(String fromUri, boolean downloaded);
}
