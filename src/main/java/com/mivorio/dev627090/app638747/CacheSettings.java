/*
 * Fixed cache switches that never read any stored setting.
 */
package com.mivorio.dev627090.app638747;

/**
 * Cache switches. The app has no settings for them, so they are fixed: caching is allowed, a
 * downloaded flag is kept while its file exists, and queued items are not downloaded without a
 * user action.
 */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    public static boolean isAllowed()
    {
        return true;
    }

    public static boolean isRemoveStale()
    {
        // Tied to isAllowed, so changing that one also changes this one.
        return isAllowed();
    }

    public static boolean isAutoDownload()
    {
        return false;
    }
}
