/*
 * Marks one downloaded track as cached in a named cache map and writes that map to its file on an
 * IntentService worker thread in the foreground, then reports by local broadcast.
 */
package com.mivorio.dev455392.app612198;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the active one, and saves that file. Reports SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.PATH");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // A published map is preferred so its in-memory state is updated too; otherwise the
            // file is read, or a new map with the default limit is made when there is no file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The path is set first because setCached measures the file at that path for its size,
            // and may then trim older files, setting them back to READY before this key becomes
            // DOWNLOADED.
            map.setStoragePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev455392.app612198.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
