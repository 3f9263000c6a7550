/*
 * Tests AudioService under Robolectric, binding it as the pages do and driving it with start
 * intents and direct calls, then pumping the main looper. ShadowMediaPlayer is given a 10 s track
 * for each of the names a, b and c, so playback, positions and track ends move with the looper's
 * clock. One local receiver records the service's broadcasts, and received() reads an extra from
 * those with one action. The playlist-manager tests run a manager service through runManager until
 * the service shows the result. tearDown unregisters the receiver, destroys the service and clears
 * shared DataSource and cache-map state.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** AudioService's jobs through its own intents and binder; the media facts are registered with ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev455392.app612198.";
    /**
     * Playlist id used by play() and by the play-after-download intent.
     */
    static final String ID = "Audio475104/playlist_612198_455392_475104";
    /**
     * Track length in ms for every registered track, so idleFor(LENGTH) plays one to its end.
     */
    static final int LENGTH = 10000;

    Application app;
    ServiceController<AudioService> controller;
    AudioService service;
    final List<Intent> broadcasts = new ArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Increased for each startCommand so every start gets a new id.
     */
    int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The five actions the tests read through received().
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        for (String name : new String[] {"a", "b", "c"}) {
            // Preparation delay 0, so these tracks are prepared as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        // Bound as the pages bind it.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The service object is taken from the binder's serviceReference.
        service = (AudioService) ((AudioServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager is the process's: its receivers outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        // Undoes the file-descriptor transform set by the asset test.
        DataSource.reset();
        // Removes the map placed by the play-after-download test so it doesn't reach later tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    static String url(String name) {
        // These URLs are only keys for ShadowMediaPlayer; nothing is fetched from them.
        return "http://127.0.0.1/" + name + ".mp3";
    }

    static AudioItem track(String name) {
        return new AudioItem(url(name), "Track " + name, null, AudioItem.TrackType.FILE);
    }

    static Playlist playlist(AudioItem... items) {
        Playlist playlist = new Playlist(ID, "Tracks", new ArrayList<>(Arrays.asList(items)));
        // The notification opens this page, as the asset test checks.
        playlist.ownerClassName = "com.mivorio.dev455392.app612198.Audio475104";
        return playlist;
    }

    void start(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // An index below 0 sends the action with no TRACK_INDEX extra.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Clears the saved position and turns restoring off before sending the play action.
        service.resumePosition = 0;
        service.setRestorePosition(false);
        start(service.getPlayAction(), index);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An intent with no extras, or without the extra, is recorded as the string "null".
     */
    List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null));
            }
        }
        return values;
    }

    @Test
    public void playsTheGivenAssetTrackWithANotificationThatOpensItsPage() throws IOException {
        AssetFileDescriptor chime = app.getAssets().openFd("Audio475104/chime.mp3");
        // Every descriptor maps to "asset@" plus its offset, which matches the key registered on
        // the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + chime.getStartOffset()), new ShadowMediaPlayer.MediaInfo(1200, 0));
        Playlist playlist = playlist(track("a"), new AudioItem("chime.mp3", "Chime", null, AudioItem.TrackType.ASSET));

        // Index 1 is the asset entry, registered at 1200 ms.
        play(playlist, 1);

        // The message lists any error broadcasts, so a failure shows why playback stopped.
        assertEquals(received("ERROR", "ERROR_MESSAGE").toString(), AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals(1200, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(Arrays.asList("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Chime"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev455392.app612198.Audio475104", page.getComponent().getClassName());
        // The page is opened with fromNotification set.
        assertTrue(page.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesAndPlaysOnWhereItPaused() {
        Playlist playlist = playlist(track("a"), track("b"));
        play(playlist, 0);
        // Advances the clock 3 s into track a, giving the position checked after resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        start(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Pausing also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Plays the same index again, which resumes at the paused position.
        play(playlist, playlist.getCurrentIndex());

        assertTrue(service.isPlaying());
        assertEquals(3000, service.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), received("STATE_CHANGED", "STATE"));
    }

    @Test
    public void stops() {
        play(playlist(track("a")), 0);

        start(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The third state change, after Preparing and Playing.
        assertEquals("Stopped", received("STATE_CHANGED", "STATE").get(2));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        Playlist playlist = playlist(track("a"), track("b"), track("c"));
        play(playlist, 0);

        start(service.getNextAction(), -1);
        assertEquals("Track b", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        start(service.getPreviousAction(), -1);

        assertTrue(service.isPlaying());
        assertEquals("Track a", service.getCurrentItem().title);
        // One TRACK_CHANGED each for the first play, next and previous.
        assertEquals(3, received("TRACK_CHANGED", "STATE").size());
    }

    @Test
    public void seeks() {
        play(playlist(track("a")), 0);

        service.seekTo(4500);
        // The seek is applied and broadcast once the looper runs.
        idle();

        assertEquals(4500, service.getCurrentPosition());
        assertEquals(Arrays.asList("4500"), received("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void atTheEndOfATrackMovesOnByTheRepeatMode() {
        Playlist playlist = playlist(track("a"), track("b"));
        play(playlist, 0);
        // Track a plays to its end, and the service moves on to b.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertEquals("Track b", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // With one-track repeat, the end of b starts b again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The second "Track b" is the repeat.
        assertEquals(Arrays.asList("Track a", "Track b", "Track b"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, b is the last track, so its end stops playback and clears the current
        // index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedEndsInAnError() {
        // Setting this data source throws, so the track stops before playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("gone")), new IOException("not found"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // Playback of broken starts and then fails 2000 ms in.
        broken.scheduleErrorAtOffset(2000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("broken")), broken);
        Playlist playlist = playlist(track("gone"), track("broken"));

        play(playlist, 0);
        assertTrue(service.isStopped());
        play(playlist, 1);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertTrue(service.isStopped());
        List<String> errors = received("ERROR", "ERROR_MESSAGE");
        assertEquals(2, errors.size());
        // Both messages name the track that failed.
        assertTrue(errors.get(0), errors.get(0).startsWith("Unable to play Track gone"));
        assertTrue(errors.get(1), errors.get(1).startsWith("Unable to play Track broken"));
    }

    /** Runs the manager's intent on its worker thread until the service shows the result. */
    static void runManager(Intent intent, BooleanSupplier done) throws Exception {
        // Builds, creates and starts the service named in the intent's component, once, with start
        // id 1.
        ServiceController<? extends Service> manager = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
        // Polls up to 10 s, sleeping 20 ms and idling the main looper so results the manager posts
        // from its worker thread reach the service; it never fails by itself, leaving the check to
        // the caller.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        // Destroyed after each run, so each call builds a fresh manager.
        manager.destroy();
    }

    @Test
    public void takesTheNewerCopyOfItsPlaylistThatTheManagerLoads() throws Exception {
        Playlist playing = playlist(track("a"), track("b"));
        play(playing, 1);
        // The saved copy drops a and adds c, so the playing track b is at index 0 in it.
        new Playlist.PlaylistLoader(playlist(track("b"), track("c"))).save(app, "Audio475104_playlist.json");

        runManager(Audio475104_PlaylistManager.createLoadIntent(app, "Audio475104_playlist.json"),
                () -> service.getPlaylist() != playing);

        assertEquals("Track c", service.getPlaylist().getItem(1).title);
        // The current index follows track b to its place in the new copy.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // The playback state is carried over into the taken copy.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
        // A copy without the track it plays is not taken.
        Playlist loaded = service.getPlaylist();
        // An empty list does not hold the playing track, so the service keeps the copy it has.
        AudioService.onPlaylistExpanded(playlist());
        idle();
        assertEquals(loaded, service.getPlaylist());
    }

    @Test
    public void takesTheListItsManagerExpandsKeepingTheTrackItPlays() throws Exception {
        AudioItem lecture = new AudioItem("https://media.example.com/audio475120/lecture.mp3", "Lecture", null, AudioItem.TrackType.FILE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lecture.uri), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        Map<Class<?>, Consumer<Playlist>> seeds = new LinkedHashMap<>();
        // Each manager is seeded with an empty playlist before expanding, through the setter it
        // exposes.
        seeds.put(Audio475104_PlaylistManager.class, Audio475104_PlaylistManager::setLoadedPlaylist);
        seeds.put(Audio475114_PlaylistManager.class, Audio475114_PlaylistManager::setCurrentPlaylist);
        seeds.put(Audio475120_PlaylistManager.class, Audio475120_PlaylistManager::setCurrentPlaylist);
        seeds.put(Audio475138_PlaylistManager.class, Audio475138_PlaylistManager::setCurrentPlaylist);
        for (Map.Entry<Class<?>, Consumer<Playlist>> manager : seeds.entrySet()) {
            // Each manager starts from a fresh one-track playlist that is playing the lecture.
            play(playlist(lecture), 0);
            // The page's empty seed, expanded from arrays that need no fetch.
            manager.getValue().accept(playlist());
            // For example, Audio475104_PlaylistManager gives "Audio475104.PlaylistManager", which
            // forms the EXPAND action.
            String page = manager.getKey().getSimpleName().replace("_", ".");
            String extra = P + "PlaylistManager.extra.";
            // Every manager gets the same four array resources, so each expansion yields the same
            // two-track list.
            runManager(new Intent(P + page + ".action.EXPAND", null, app, manager.getKey())
                    .putExtra(extra + "FILES_RES_ID", R.array.Audio475120_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio475120_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio475120_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio475120_track_types),
                    () -> service.getPlaylist().size() == 2);

            assertEquals(page, 2, service.getPlaylist().size());
            // The playing lecture is at index 1 of the expanded list, and playback goes on.
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    /** Starts the PLAY intent a page hands the cache for play-after-download; gives the load it starts. */
    Intent playAfterDownload(String playlistFile) {
        // Names the playlist, its manager, the track index and title, and a PendingIntent that
        // starts the manager's load of the given file.
        Intent playIntent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio475104_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", "Track d")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio475104_PlaylistManager.createLoadIntent(app, playlistFile), 0));
        controller.withIntent(playIntent).startCommand(0, ++startId);
        idle();
        // The PLAY start leads the service to start the manager's load, which is returned for
        // runManager to run.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void playAfterDownloadHasTheManagerLoadThePlaylistAndPlaysTheTrackFromTheCache() throws Exception {
        new Playlist.PlaylistLoader(playlist(track("a"), track("d"))).save(app, "Audio475104_playlist.json");
        // A downloaded copy of track d in the cache folder.
        File downloaded = new File(app.getCacheDir(), "audio/d.mp3");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[100]);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.setStoragePath(url("d"), downloaded.getPath());
        cache.setCached(url("d"), true);
        // Placed as the shared map so the service finds d cached.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // Registered under the file path, so playing works only from the cached file; the test
        // checks the service isn't streaming.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded.getPath()), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        Intent load = playAfterDownload("Audio475104_playlist.json");
        assertEquals(Audio475104_PlaylistManager.class.getName(), load.getComponent().getClassName());
        // No playlist until the manager loads it.
        assertNull(service.getPlaylist());
        runManager(load, () -> service.isPlaying());

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals("Track d", service.getCurrentItem().title);
    }

    @Test
    public void playAfterDownloadEndsInAnErrorWhenTheManagerReportsOne() throws Exception {
        Playlist otherPages = playlist(track("a"));
        // A different id, so the PLAY intent for ID needs the manager to load its playlist.
        otherPages.id = "Audio475114/playlist_612198_455392_475114";
        play(otherPages, 0);
        // An empty file name, which the manager can't load.
        Intent load = playAfterDownload("");
        // The other playlist keeps playing until the manager reports back.
        assertTrue(service.isPlaying());
        runManager(load, () -> service.isStopped());

        // The single error names the track and says the playlist could not be loaded.
        assertEquals(List.of("Unable to play Track d (the playlist could not be loaded)"), received("ERROR", "ERROR_MESSAGE"));
    }
}
