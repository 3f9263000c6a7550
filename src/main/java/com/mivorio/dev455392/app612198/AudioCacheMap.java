/*
 * Holds one cache file's entries in a LinkedHashMap from URL to CacheItem, guarded by the map's
 * own lock; methods that set a value create the entry, lookups do not. Marking an entry cached
 * measures its file and trims older cached entries to the limit, deleting their files and calling
 * listeners after the lock is released. writeTo and readFrom share one binary layout.
 */
package com.mivorio.dev455392.app612198;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URL, in the order they were added. When the
 * cached files pass the size limit, the oldest are removed and each removal is reported to the
 * MapListener. Every status change is reported to cacheItemListener. The loader, saver and updater
 * read maps on their worker threads, hence the locking.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileRemoved(String key, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final long MB = 1024 * 1024;

    /** The folder the cached files go to; AudioCacheService sets it. */
    static String directory = "";

    public MapListener mapListener;
    public AudioCacheApi.CacheListener cacheItemListener;

    private final int maxSizeInMB;
    /**
     * Insertion order is the age order that trim relies on; putting an existing key again keeps
     * its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxSizeInMB, MapListener mapListener) {
        this.maxSizeInMB = maxSizeInMB;
        this.mapListener = mapListener;
    }

    /**
     * Adds an empty item for an unknown key; callers must hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes in the items of other; they replace those under the same keys. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map and then other, so other can't change while its entries are copied.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void setSize(String key, int sizeInMB) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.size = sizeInMB;
        }
    }

    public void updateProgress(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).progress = progress;
        }
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Read once into a local, so a listener cleared on another thread between the check and
        // the call is never called on null.
        AudioCacheApi.CacheListener listener = cacheItemListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setCached(String key, boolean cached) {
        synchronized (this) {
            CacheItem item = item(key);
            item.cached = cached;
            if (cached && item.path != null) {
                // Rounds the byte length up to whole megabytes: 1,572,864 bytes gives (1,572,864 +
                // 1,048,575) / 1,048,576 = 2, and an empty or missing file gives 0.
                item.size = (int) ((new File(item.path).length() + MB - 1) / MB);
            }
        }
        if (cached) {
            trim(key);
        }
    }

    /** Removes the oldest cached files other than keep until the rest fit in the size limit. */
    private void trim(String keep) {
        // Keys are collected under the lock and their files deleted after it, so file deletion and
        // listener calls don't hold the map.
        List<String> removed = new ArrayList<String>();
        synchronized (this) {
            long total = 0;
            for (CacheItem item : items.values()) {
                if (item.cached) total += item.size;
            }
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Example with a 10 MB limit and cached A = 4, B = 5 and newly cached C = 3, in
                // that order: the total of 12 is over, A is unmarked leaving 8, and the loop stops
                // before B. If keep alone is over the limit, every other cached entry is unmarked
                // and the total stays above it.
                if (total <= maxSizeInMB) break;
                if (item.cached && !entry.getKey().equals(keep)) {
                    item.cached = false;
                    total -= item.size;
                    removed.add(entry.getKey());
                }
            }
        }
        for (String key : removed) {
            String path = getFilePath(key);
            boolean success = path != null && new File(path).delete();
            // A removed entry goes back to READY and stays in the map with its path.
            setStatus(key, CacheItem.CacheStatus.READY);
            MapListener listener = mapListener;
            if (listener != null) {
                listener.onFileRemoved(key, path, success);
            }
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public String getDirectory() {
        return directory;
    }

    /** A path in the cache folder for the URL: its file name, prefixed by the URL's hash. */
    public String createFilePath(String key) {
        // The hash prefix sets apart URLs with the same guessed name, such as two tracks called
        // song.mp3 on different hosts, unless their hashes collide.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(directory, name).getPath();
    }

    public synchronized void setStoragePath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        // fileName is derived from the path and not written by writeTo; readFrom rebuilds it
        // through this method.
        item.fileName = new File(path).getName();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : null;
    }

    /** The item's file name in the cache folder. */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : null;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized void writeTo(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Layout: an int count, then for each entry the key and the path (empty for none) as
            // modified UTF-8, cached as a boolean, the status name as UTF-8, then size and
            // progress as ints; readFrom reads in exactly this order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path != null ? item.path : "");
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.size);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        // A loaded map gets the default size limit and no listeners; whoever takes it must set any
        // listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                String path = in.readUTF();
                // A null path was written as an empty string, so an empty one is not restored as a
                // path.
                if (path.length() > 0) {
                    map.setStoragePath(key, path);
                }
                CacheItem item = map.item(key);
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.size = in.readInt();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }
}
