/*
 * Tests the audio download cache end to end under Robolectric. A local HttpServer serves a fixed
 * track, an HTML page, a 404, and a slow file whose second half waits on a latch. Tests reach
 * AudioCacheService through start intents and its binder, and await() pumps the main looper.
 * await() also hands each service started meanwhile to one controller per worker class, as Android
 * would. A receiver registered in setUp records the cache's broadcasts. tearDown unregisters
 * receivers, opens the latch, destroys every service and clears the process-wide cache maps.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache's jobs, driven through AudioCacheService's intents and binder against a file
 * server on 127.0.0.1. The services it starts (FileDownloader, the loader, saver and updater) are
 * started here from the intents it sends, one instance each, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name used below.
     */
    static final String P = "com.mivorio.dev455392.app612198.";
    /**
     * Static, so every test shares it; setUp refills it with the same pattern each time, and
     * serve() sends it for any unmatched path.
     */
    static final byte[] TRACK = new byte[3000];
    /**
     * slow.mp3 is sent as two halves of this size, declaring 8000 bytes in all, with the second
     * half held back until slowGate opens.
     */
    static final int SLOW_HALF = 4000;

    Application app;
    HttpServer server;
    ExecutorService serverThreads;
    String base;
    /**
     * Opened at most once per test, by the test or by tearDown; once open, the slow handler writes
     * both halves without waiting.
     */
    final CountDownLatch slowGate = new CountDownLatch(1);

    ServiceController<AudioCacheService> cacheController;
    /**
     * One controller per worker class, built on that class's first intent and reused for later
     * ones, so queued intents reach the same instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * Start ids given to each worker in order; starts() counts them and awaitIdle() waits for the
     * last one.
     */
    final Map<Class<?>, List<Integer>> workerStarts = new HashMap<>();
    /**
     * Started intents for services outside the worker list, such as AudioService's PLAY; plays()
     * counts these.
     */
    final List<Intent> otherStarts = new ArrayList<>();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * A copy-on-write list because serve() appends from the server's pool threads while the test
     * thread reads it.
     */
    final List<String> acceptHeaders = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Registered with the process's LocalBroadcastManager, which outlives the test. */
    final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * One counter for the cache and all workers, so every startCommand gets a new, increasing id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cast wraps, e.g. i = 37 gives 259, stored as 3, so the bytes are not all equal and a
        // misplaced byte fails assertArrayEquals.
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) (i * 7);
        serverThreads = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DELETED", "ERROR", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if all its categories are in the filter, so adding the default
        // category lets broadcasts that carry it still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        register(recorder, filter);
    }

    /**
     * Every receiver goes through here so tearDown can unregister it from the shared manager.
     */
    void register(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // A request without an Accept header is recorded as the string "null".
        acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
        OutputStream body = exchange.getResponseBody();
        try {
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // A length of 0 makes the body chunked with no declared size.
                exchange.sendResponseHeaders(200, 0);
                body.write("<html>login</html>".getBytes());
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length covers both halves, so the client keeps reading after the
                // first.
                exchange.sendResponseHeaders(200, 2 * SLOW_HALF);
                body.write(new byte[SLOW_HALF]);
                // Flushing here lets the client write the first half to its partial file while
                // this thread blocks on the gate.
                body.flush();
                // If the gate is not opened within 10 s, the wait gives up and the second half is
                // written anyway.
                slowGate.await(10, TimeUnit.SECONDS);
                body.write(new byte[SLOW_HALF]);
            } else if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, TRACK.length);
                body.write(TRACK);
            }
        } catch (InterruptedException | java.io.IOException e) {
            // the client went away
        } finally {
            // Runs on every path, including when the client disconnects mid-body.
            exchange.close();
        }
    }

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers) LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases a handler still blocked on slow.mp3 so its thread can finish before the pool is
        // shut down.
        slowGate.countDown();
        for (ServiceController<? extends Service> worker : workers.values()) worker.destroy();
        if (cacheController != null) cacheController.destroy();
        // stop(0) closes at once; shutdownNow then interrupts any handler thread still running.
        server.stop(0);
        serverThreads.shutdownNow();
        // The cache maps are the process's (a destroyed service leaves its own there): later tests start without them.
        for (String name : new String[] {"audio_cache.dat", "Audio475104_cache.dat", "Audio475114_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    // --- harness ---

    AudioCacheService startCache() {
        // Must run before send(), which starts commands through cacheController.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        return bind(cacheController);
    }

    static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind gets an empty intent; the service object is taken from the binder's
        // serviceReference.
        AudioServiceBinder<?> binder = (AudioServiceBinder<?>) controller.get().onBind(new Intent());
        return (AudioCacheService) binder.serviceReference.get();
    }

    void send(Intent intent) {
        // Flags 0, with the next shared start id.
        cacheController.withIntent(intent).startCommand(0, ++startId);
    }

    Intent download(String key, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD");
        intent.putExtra(P + "extra.FROM_URI", key);
        // AUTOPLAY is true only when a pending intent is given, and only then is AUTOPLAY_INTENT
        // added.
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        if (autoplay != null) intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        return intent;
    }

    /** Runs the main looper and the services started meanwhile until done, for up to 30 s. */
    void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs tasks posted to the main thread before collecting started services, so starts
            // queued by those tasks are seen.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) deliver(started);
            // Idles again so results the delivered workers posted are applied before done is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails the test with the message once 30 s have passed without done becoming true.
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            // The short sleep gives server and download threads time to progress between rounds.
            Thread.sleep(10);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Intent intent) {
        Class<? extends Service> type = null;
        for (Class<? extends Service> worker : List.of(FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class)) {
            // Matched by component class name; an intent with no component, or for another class,
            // leaves type null.
            if (intent.getComponent() != null && worker.getName().equals(intent.getComponent().getClassName())) type = worker;
        }
        if (type == null) {
            otherStarts.add(intent);
            return;
        }
        ServiceController controller = workers.get(type);
        if (controller == null) {
            // The first intent both builds and creates the service; later intents only start
            // commands on it.
            controller = Robolectric.buildService(type, intent).create();
            workers.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Recorded after startCommand, so the id list ends with the last intent handed over.
        workerStarts.computeIfAbsent(type, t -> new ArrayList<>()).add(startId);
    }

    int starts(Class<?> type) {
        return workerStarts.getOrDefault(type, List.of()).size();
    }

    /** Waits until the worker has handled every intent it was given (IntentService stops itself). */
    void awaitIdle(Class<?> type) throws InterruptedException {
        // Needs at least one recorded start for the type, since the lambda reads the last id.
        List<Integer> ids = workerStarts.get(type);
        await(type.getSimpleName() + " idle",
                () -> shadowOf(workers.get(type).get()).getStopSelfId() == ids.get(ids.size() - 1));
    }

    Notification downloadNotification() {
        // The notification is looked up under the id R.id.audio_download_notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    File cacheFolder() {
        return new File(app.getCacheDir(), "audio");
    }

    /** Whether AudioCacheService broadcast the action for the key (FROM_URI) or file (FILENAME). */
    boolean broadcast(String action, String key) {
        for (Intent intent : broadcasts) {
            // A match on either extra lets one helper check broadcasts keyed by track URI (e.g.
            // DOWNLOADED) and by map file (SAVED).
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(P + "extra.FILENAME")))) return true;
        }
        return false;
    }

    PendingIntent playIntent() {
        // Naming AudioService makes a start from this PendingIntent land in otherStarts, since
        // deliver() treats only the four workers specially.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    int plays() {
        int count = 0;
        for (Intent intent : otherStarts) if ((P + "audio.action.PLAY").equals(intent.getAction())) count++;
        return count;
    }

    /**
     * Carries the default category for the same reason as the recorder's filter.
     */
    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    // --- the jobs ---

    @Test
    public void downloadTrack() throws Exception {
        AudioCacheService cache = startCache();
        String key = base + "track1.mp3";
        List<long[]> progress = new ArrayList<>();
        // Each progress broadcast triggers a read of the notification as shown at that moment,
        // recording its progress and maximum.
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = downloadNotification();
                progress.add(new long[] {shown.extras.getInt(Notification.EXTRA_PROGRESS), shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));

        send(download(key, null));
        // Checked right after send, so the notification is already posted by the start command
        // itself.
        assertNotNull("downloading notification", downloadNotification());
        await("cached", () -> cache.isCached(key));

        File file = new File(cache.getFilePath(key));
        assertEquals(cacheFolder(), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(key).status);
        assertEquals(file.getPath(), cache.getCacheFilePath(cache.getItem(key).fileName));
        assertTrue(broadcast("DOWNLOADED", key));
        assertEquals(List.of("audio/*"), acceptHeaders);
        // The 3000-byte track arrives in one step, so the first recorded progress is already 3000
        // of 3000.
        assertArrayEquals("progress shown", new long[] {TRACK.length, TRACK.length}, progress.get(0));
        assertNull("notification left", downloadNotification());
    }

    @Test
    public void downloadAndPlay_sendsThePlayIntent_alsoWhenAlreadyCached() throws Exception {
        AudioCacheService cache = startCache();
        String key = base + "track1.mp3";
        send(download(key, playIntent()));
        // plays() reaches 1 when the cache sends the autoplay PendingIntent after downloading.
        await("played", () -> plays() == 1);
        assertTrue(cache.isCached(key));

        // The same key is now cached, so the play intent is sent again without a second
        // FileDownloader start.
        send(download(key, playIntent()));
        await("played again", () -> plays() == 2);
        assertTrue(broadcast("ALREADY_IN_CACHE", key));
        assertEquals("no second transfer", 1, starts(FileDownloader.class));
        assertNull("notification left", downloadNotification());
    }

    @Test
    public void cancelRunningDownload_removesThePartialFile_andQueuedOnesStillRun() throws Exception {
        AudioCacheService cache = startCache();
        String slow = base + "slow.mp3";
        String other = base + "track1.mp3";
        send(download(slow, null));
        // Both go to the single FileDownloader instance, so the second waits behind the slow one.
        send(download(other, null));
        // The file is non-empty once the first 4000-byte half has arrived and the second is still
        // held.
        await("partial file", () -> cache.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING
                && new File(cache.getFilePath(slow)).length() > 0);
        File partial = new File(cache.getFilePath(slow));

        cache.cancelDownload(slow);
        // Always true: one round that passes the cancel's resulting intents to the workers.
        await("cancel delivered", () -> true);
        // Lets the server finish so the cancelled transfer returns and the queued download can
        // run.
        slowGate.countDown();
        await("other cached", () -> cache.isCached(other));
        // The partial file is checked only after the worker has handled every intent it received.
        awaitIdle(FileDownloader.class);

        assertFalse("partial file left", partial.exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(slow).status);
        assertFalse(cache.isCached(slow));
        assertTrue(new File(cache.getFilePath(other)).exists());
        assertNull("notification left", downloadNotification());
    }

    @Test
    public void deleteCachedTrack() throws Exception {
        AudioCacheService cache = startCache();
        String key = base + "track1.mp3";
        // The item is recorded in this page's map, not the shared one.
        cache.switchTo("Audio475104_cache.dat");
        send(download(key, null));
        await("cached", () -> cache.isCached(key));
        File file = new File(cache.getFilePath(key));

        Intent delete = new Intent(P + "AudioCache.action.DELETE");
        delete.putExtra(P + "extra.FROM_URI", key);
        send(delete);
        // the deletion ends after a switch to another page's map: it is recorded in the item's own
        cache.switchTo("Audio475114_cache.dat");
        await("deleted", () -> broadcast("DELETED", key));

        assertFalse(file.exists());
        // Read from the process's map registry under the page's file name.
        AudioCacheMap itemMap = AudioCacheService.getCacheMap("Audio475104_cache.dat");
        assertFalse(itemMap.isCached(key));
        // A deleted item stays in the map, with its status back at READY.
        assertEquals(CacheItem.CacheStatus.READY, itemMap.getItem(key).status);
    }

    @Test
    public void cacheMap_savedToItsFile_andLoadedBackOnTheNextBind() throws Exception {
        // a page's own cache file from an earlier run, holding a downloaded track
        AudioCacheService cache = startCache();
        String first = base + "track1.mp3";
        cache.switchTo("Audio475104_cache.dat");
        // Queued by direct call instead of a DOWNLOAD intent.
        cache.queueDownload(first);
        File pageFile = app.getFileStreamPath("Audio475104_cache.dat");
        // SAVED carries the map file name in FILENAME, which broadcast() also matches.
        await("page file saved", () -> cache.isCached(first) && broadcast("SAVED", "Audio475104_cache.dat"));
        cacheController.destroy();
        // Drops the in-memory map so the next service has to read the page's file.
        AudioCacheService.putCacheMap("Audio475104_cache.dat", null);

        // the next run: the shared file, with the page's file merged into it
        AudioCacheService merged = startCache();
        merged.switchTo("audio_cache.dat");
        // The page's file is read into the current map and then removed, as the await below
        // checks.
        merged.loadAndMerge("Audio475104_cache.dat");
        String second = base + "track2.mp3";
        await("merged", () -> merged.isCached(first) && !pageFile.exists());
        merged.queueDownload(second);
        await("shared file saved", () -> merged.isCached(second) && broadcast("SAVED", "audio_cache.dat"));
        cacheController.destroy();
        // Cleared again so the third run must load the shared file from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // a third run reads it back
        AudioCacheService loaded = startCache();
        loaded.switchTo("audio_cache.dat");
        // switchTo alone triggers the load, seen when the second track shows as cached.
        await("loaded", () -> loaded.isCached(second));
        assertTrue(loaded.isCached(first));
        assertTrue(new File(loaded.getFilePath(first)).exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getItem(second).status);
    }

    @Test
    public void downloadWithoutNetwork_startsNothing() throws Exception {
        // No active network for the cache to see.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AudioCacheService cache = startCache();
        String key = base + "track1.mp3";
        send(download(key, null));
        // Always true: one round, enough to deliver any start the cache made.
        await("settled", () -> true);

        assertEquals(0, starts(FileDownloader.class));
        assertNull(downloadNotification());
        // No item is created at all for the key.
        assertFalse(cache.hasItem(key));
    }

    // --- the rules they rest on ---

    @Test
    public void failedDownloads_areErrorsWithTheirMessage_andLeaveNothingBehind() throws Exception {
        AudioCacheService cache = startCache();
        String page = base + "login.html";
        String missing = base + "missing.mp3";
        send(download(page, null));
        send(download(missing, null));
        // Both failures are handled in send order, so page's ERROR broadcast comes first.
        await("both failed", () -> cache.getItem(page).status == CacheItem.CacheStatus.ERROR
                && cache.getItem(missing).status == CacheItem.CacheStatus.ERROR);

        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast.ERROR")) {
                messages.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        assertEquals(2, messages.size());
        // The page's error names the HTML content type it was served with.
        assertTrue(messages.get(0), messages.get(0).startsWith(page + " ") && messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).startsWith(missing + " ") && messages.get(1).contains("404"));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getFilePath(missing)).exists());
        assertNull("notification left", downloadNotification());
    }

    @Test
    public void downloadEndingAfterASwitch_isRecordedInTheFileItWasAskedFor() throws Exception {
        AudioCacheService cache = startCache();
        String slow = base + "slow.mp3";
        // The download is asked for while this page's map is current.
        cache.switchTo("Audio475114_cache.dat");
        send(download(slow, playIntent()));
        await("downloading", () -> cache.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);

        // The transfer is still held by the gate when the current map changes.
        cache.switchTo("audio_cache.dat");
        slowGate.countDown();
        await("recorded", () -> broadcast("DOWNLOADED", slow));
        // The finished item is missing from the now current shared map; the play intent is still
        // sent.
        assertFalse(cache.isCached(slow));
        assertEquals(1, plays());
        assertNull("notification left", downloadNotification());

        // Dropping the in-memory map makes switchTo read the page's file, where the item was
        // recorded.
        AudioCacheService.putCacheMap("Audio475114_cache.dat", null);
        cache.switchTo("Audio475114_cache.dat");
        await("loaded", () -> cache.isCached(slow));
        assertTrue(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void downloadIntoAFolder_namesTheFileFromItsSource() throws Exception {
        File folder = cacheFolder();
        folder.mkdirs();
        // Sent straight to FileDownloader with a folder as TO_PATH, bypassing the cache.
        deliver(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "track1.mp3")
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        awaitIdle(FileDownloader.class);
        // The file is named after the last segment of the source URL.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(folder, "track1.mp3").toPath()));
    }

    @Test
    public void cachePastItsLimit_removesTheOldestFiles() throws Exception {
        List<String> removed = new ArrayList<>();
        // The listener records each removal as "<key> <success>".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> removed.add(key + " " + success));
        File folder = app.getCacheDir();
        for (String key : new String[] {"a", "b", "c"}) {
            File file = new File(folder, key);
            Files.write(file.toPath(), new byte[] {1});
            map.setStoragePath(key, file.getPath());
            map.setCached(key, true);
        }
        // Adding "c" took the map past its limit of two, so only "a", the oldest, was removed, and
        // its file deletion succeeded.
        assertEquals(List.of("a true"), removed);
        assertFalse(map.isCached("a"));
        assertFalse(new File(folder, "a").exists());
        assertTrue(map.isCached("b") && map.isCached("c"));
    }
}
