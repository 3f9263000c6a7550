/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent derives the
 * target path from the ringtone type and the track's uri, then open and copy move the bytes. The
 * copy is registered with MediaStore and set as the default only after the copy has finished. Each
 * handled failure stops the work at that step and sends one error broadcast.
 */
package com.mivorio.dev455392.app612198;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its file (an asset of
 * the playlist's folder, or the downloaded copy) to the shared folder of that sound type,
 * registers the copy with MediaStore and sets it with RingtoneManager. Sends RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE";

    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app612198.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a ringtone type is treated as TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Any type other than alarm or notification, the default included, goes to the ringtones
        // folder. The same int later picks the IS_ flags and which default is replaced.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy takes the last path segment of the track's uri as its name, so two tracks whose
        // uris end the same way share one file and the later copy overwrites the earlier.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                Uri.parse(item.uri).getLastPathSegment());
        try {
            // The FileNotFoundException from open carries the track_not_downloaded text, so that
            // text is what reaches the error broadcast's message.
            copy(open(item, folder), target);
        } catch (IOException e) {
            broadcastError(getString(R.string.unable_to_copy_track, item.title, e.getMessage()));
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Only the flag matching the chosen type is true, so the copy is listed under that one
        // sound type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The content uri is taken from the copy's absolute path, and the delete and the insert
        // below both use it.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
        ContentResolver resolver = getContentResolver();
        // A copy set before is registered again rather than twice.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
        Uri uri = resolver.insert(contentUri, values);
        // The copied file is left on disk when the insert fails.
        if (uri == null) {
            broadcastError(getString(R.string.unable_to_register_track, item.title));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's file: the asset "folder/uri" ("uri" when the playlist has no folder), or the
     * copy in the pages' download cache, audio_cache.dat (as the running cache holds it, else as
     * saved).
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty folder counts as no folder, which avoids a leading "/" in the asset path.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        File saved = getFileStreamPath("audio_cache.dat");
        // When getCacheMap gives no map, the cache saved in the app's files is read instead. If
        // neither is there, or it lacks the uri, the track counts as not downloaded.
        if (cache == null && saved.exists()) {
            cache = AudioCacheMap.readFrom(saved);
        }
        if (cache == null || !cache.isCached(item.uri)) {
            throw new FileNotFoundException(getString(R.string.track_not_downloaded));
        }
        return new FileInputStream(cache.getFilePath(item.uri));
    }

    private static void copy(InputStream in, File target) throws IOException {
        try {
            // The result of mkdirs is not checked. A folder that cannot be made surfaces as the
            // FileOutputStream's FileNotFoundException.
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The outer finally closes the stream from open even when the target cannot be opened
            // for writing.
            in.close();
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
