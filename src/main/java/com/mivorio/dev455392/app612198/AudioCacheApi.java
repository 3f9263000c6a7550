package com.mivorio.dev455392.app612198;

import android.app.PendingIntent;

/**
 * The download cache as its clients see it: AudioCacheService implements it and its binder hands
 * it on. Keys are the tracks' URLs.
 */
public interface AudioCacheApi {

    interface CacheListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setSize(String key, int sizeInMB);

    void updateProgress(String key, int status, CacheItem.CacheStatus cacheStatus);

    void setState(String key, CacheItem.CacheStatus state);

    /** Merges an older cache file into the active one, then deletes it. */
    void loadAndMerge(String oldKey);

    /** Makes the named cache file the active one. */
    void switchTo(String key);

    boolean queueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getItemPath(String key);
}
