/*
 * Checks that the service, started with an audio item, an asset folder and a sound type, copies
 * the track into that type's public folder, records the copy as a media row and makes it the
 * default sound of the type, then reports success or error by local broadcast. A small content
 * provider, registered under the media store authority, keeps each inserted row in a map and
 * serves its file, so the assertions can read back what the service and RingtoneManager stored.
 * setUp registers a receiver for both result actions. setSound runs the service on the test
 * thread, drains the main looper and takes the single broadcast. tearDown unregisters the receiver
 * and clears the audio cache map that one test installs.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting a track as ringtone, notification sound or alarm. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name the service uses here is this prefix plus a suffix, such as
     * RINGTONE_SET or AUDIO_ITEM.
     */
    private static final String P = "com.mivorio.dev455392.app612198.SetRingtoneService.";

    /** The device's media store, as far as the service and RingtoneManager use it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keyed by the uri that insert returned, so a default-sound uri read from settings can be
         * looked up directly.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the row count plus one: the first insert gets id 1 and the second id 2.
            // Rows are never removed, so ids don't repeat within a test.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Only uris that insert handed out have a type; any other uri gets null.
            return rows.containsKey(uri) ? "audio/mpeg" : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reading a row opens the copied file at the path stored in its DATA column,
            // read-only, so a reader gets the copy's bytes.
            return ParcelFileDescriptor.open(new File(rows.get(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Delete, query and update change and find nothing, so the map holds exactly the rows that
         * were inserted.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order; setSound removes each entry as it checks it, so the list is empty
     * between runs.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private MediaProvider media;

    @Before
    public void setUp() {
        // Any content resolver call to the media store authority reaches this instance, and
        // keeping it in media lets assertDefault read the rows directly.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With the default category in the filter, a result broadcast that carries that category
        // still matches; one that carries no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager is the process's: its receivers outlive the test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        // Resets the map under the same name that downloadedFileBecomesDefaultRingtone installs,
        // so later tests start with no cached download.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Runs the service on the intent a page sends, and delivers its broadcast. */
    private Intent setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        // ASSET items are read from this asset folder; the asset test opens chime.mp3 under it.
        intent.putExtra(P + "AUDIO_FOLDER", "Audio475104");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work right here on the test thread, so the copy and the
        // media row exist once it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The local broadcast is delivered on the main looper, so the recorder sees it only after
        // the looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Each run must end in exactly one broadcast, either success or error, never both.
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    /** The default sound of the type is the media row of the copy, in the type's shared folder. */
    private void assertDefault(int type, String folder, String name, byte[] content) throws Exception {
        // The uri that settings store as this type's default must be a row from the provider, or
        // the lookup on the next lines finds nothing.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertNotNull(sound);
        ContentValues row = media.rows.get(sound);
        // The copy keeps the item's file name and sits in the public directory for the type, for
        // example Ringtones/chime.mp3.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        // Exactly one flag matches the type: for TYPE_NOTIFICATION the three checks expect false,
        // true, false.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void assetBecomesDefaultRingtoneNotificationSoundAndAlarm() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Parallel to types, so index i pairs each sound type with its folder.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        byte[] asset;
        try (InputStream in = context.getAssets().open("Audio475104/chime.mp3")) {
            asset = in.readAllBytes();
        }
        for (int i = 0; i < types.length; i++) {
            // A fresh item for each type, so no run can depend on state left on the item by an
            // earlier run.
            AudioItem chime = new AudioItem("chime.mp3", "Chime", null, AudioItem.TrackType.ASSET);
            assertEquals(P + "RINGTONE_SET", setSound(chime, types[i]).getAction());
            assertDefault(types[i], folders[i], "chime.mp3", asset);
        }
    }

    @Test
    public void downloadedFileBecomesDefaultRingtone() throws Exception {
        String url = "https://media.example.com/audio475114/interview.mp3";
        // The cache file has a prefixed name, but the test expects a copy named interview.mp3, so
        // the copy's name has to come from the url.
        File cached = new File(context.getCacheDir(), "audio/1f2e_interview.mp3");
        cached.getParentFile().mkdirs();
        byte[] content = "ID3 interview".getBytes("UTF-8");
        Files.write(cached.toPath(), content);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // The entry maps the url to the cached path and marks it cached; it is stored under the
        // name that tearDown clears.
        cache.setStoragePath(url, cached.getPath());
        cache.setCached(url, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);

        AudioItem interview = new AudioItem(url, "Interview", null, AudioItem.TrackType.FILE);
        assertEquals(P + "RINGTONE_SET", setSound(interview, RingtoneManager.TYPE_RINGTONE).getAction());
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "interview.mp3", content);
    }

    @Test
    public void missingFileEndsInError() {
        // One asset name is not among the app's assets, and the url has no cache entry, because
        // tearDown clears the map after each test.
        AudioItem[] missing = {
                new AudioItem("missing.mp3", "Chime", null, AudioItem.TrackType.ASSET),
                new AudioItem("https://media.example.com/audio475114/interview.mp3", "Interview", null,
                        AudioItem.TrackType.FILE)};
        for (AudioItem item : missing) {
            Intent error = setSound(item, RingtoneManager.TYPE_ALARM);

            assertEquals(P + "ERROR", error.getAction());
            // This extra's name does not begin with P.
            assertTrue(error.getStringExtra("com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE")
                    .startsWith("Could not copy " + item.title));
        }
        // A failed copy leaves no alarm default and inserts no media row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }
}
