package com.mivorio.dev627090.app638747;

/**
 * Told about every change of a cache item's state. fromUri is the item's key.
 */
public interface StatusListener
{
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
