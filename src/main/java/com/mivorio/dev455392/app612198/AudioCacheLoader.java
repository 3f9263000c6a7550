/*
 * An IntentService that, on its worker thread, loads one cache file from the app's private files,
 * hands the map to AudioCacheService, and answers with a local broadcast whose action ends in the
 * outcome.
 */
package com.mivorio.dev455392.app612198;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file named FILENAME, publishes its map with AudioCacheService.putCacheMap
 * and reports LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras (MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND when no file exists, and then no map is published.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException ioe) {
                ioe.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev455392.app612198.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so the receiver can tell which file the answer is
        // for and act on its own flags.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
