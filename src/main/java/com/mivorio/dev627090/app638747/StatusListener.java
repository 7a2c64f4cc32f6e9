package com.mivorio.dev627090.app638747;

/**
 * Told about every change of a cache item's state. fileName is the item's key, its source URI.
 */
public interface StatusListener
{
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
