package com.mivorio.dev455392.app612198;

/**
 * One entry of an {@link AudioCacheMap}: the cached copy of a track, keyed by its URL.
 */
public class CacheItem {
    /**
     * The state of an entry: its download (READY to ERROR) or, as the pages set it, its playback.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        STOPPED, PLAYING, STREAMING, PAUSED
    }

    /** The file is complete on disk. */
    public boolean cached;
    /** The file's name in the cache directory. */
    public String fileName;
    /** The file's full path. */
    public String path;
    public CacheStatus status = CacheStatus.NONE;
    /** Size in MB, counted against the map's limit. */
    public int size;
    public int progress;

    /** A placeholder for a key that has no entry. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
