/*
 * Tests Audio475104_PlaylistManager through Robolectric's ServiceController: each job is an intent
 * whose action starts with PREFIX. Its outcome is read from local broadcasts that a recorder
 * receiver collects in order, together with the manager's static loaded playlist and status. Work
 * finishes off the main thread, and broadcasts are delivered by the main looper, so await idles
 * that looper until a broadcast arrives. For EXPAND, serve starts a local HTTP server and installs
 * a default ProxySelector that sends media.example.com requests to it. setUp and tearDown reset
 * this process-wide state: the static playlist, the receiver and the proxy selector. The later
 * tests check the Playlist and AudioItem rules directly.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist manager's jobs through its intents and local broadcasts, and the model's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Common start of the manager's action names ("action.X") and broadcast names ("broadcast.X").
     */
    private static final String PREFIX = "com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sends.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app612198.PlaylistManager.extra.";
    /**
     * Playlist path that the manager reports as the PLAYLIST_ID extra.
     */
    private static final String ID = "Audio475104/playlist_612198_455392_475104";
    /**
     * File name that the jobs save to and load from in the app's private files, the same place
     * openFileOutput writes bad.json.
     */
    private static final String FILE = "Audio475104_playlist.json";
    /**
     * Two entries: a 60-second file given by the relative name first.mp3, and a live stream marked
     * with duration -1.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:60,First episode\nfirst.mp3\n"
            + "#EXTINF:-1,Live\nhttp://stream.example.com:8000/live\n";

    private Application context;
    private ServiceController<Audio475104_PlaylistManager> controller;
    /**
     * Each start uses a new start id, as the system would give successive commands.
     */
    private int startId;
    /**
     * Broadcasts in arrival order; await always takes the front one, so the order of awaits also
     * asserts the order of broadcasts.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ProxySelector previousProxySelector;
    /**
     * requested opens when the server receives the list request; release lets a held response
     * proceed.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        // Only create() runs here; each job is then delivered by start() as its own
        // onStartCommand.
        controller = Robolectric.buildService(Audio475104_PlaylistManager.class).create();
        // The loaded playlist is static, so a value left by an earlier test is cleared.
        Audio475104_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager is the process's: its receivers outlive the test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        // Counting release down first unblocks a held server handler, so it does not wait out its
        // 10-second limit.
        release.countDown();
        controller.destroy();
        if (server != null) {
            server.stop(0);
            // The selector is restored only when serve replaced it.
            ProxySelector.setDefault(previousProxySelector);
        }
    }

    // ---- jobs ----

    @Test
    public void expandsThePagesArraysFetchingTheEntryAndSaves() throws Exception {
        serve(200, false);
        // EXPAND fills the playlist that is already loaded, so the empty skeleton must be in place
        // first.
        Audio475104_PlaylistManager.setLoadedPlaylist(skeleton());

        start(expandIntent());

        // EXPANDED must arrive before SAVED, because SAVE_AFTER_EXPANDING is set in the intent.
        assertEquals(ID, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio475104_PlaylistManager.getStatus(context));
        Playlist expanded = Audio475104_PlaylistManager.getLoadedPlaylist();
        // The expected three items are the asset entry and the M3U's two entries. The relative
        // first.mp3 resolves against the list's directory on media.example.com.
        assertEquals(3, expanded.size());
        assertEquals("Audio475104", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("http://media.example.com/audio475104/first.mp3", expanded.getUri(1));
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        // The skeleton's repeat mode survives expansion.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, FILE);
        // Reading the saved file back must give content equal to the expanded list.
        assertTrue(loader.read(context).isEqualTo(expanded));
    }

    @Test
    public void loadsAFreshPlaylistWithItsTracksModesAndCurrentTrack() throws Exception {
        Playlist saved = saveTracks();

        // A maximum age of 86400000 ms (one day) keeps the file just saved fresh.
        start(loadIntent(FILE, 86400000L));

        Intent loaded = await("PLAYLIST_LOADED");
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio475104_PlaylistManager.getStatus(context));
        Playlist playlist = Audio475104_PlaylistManager.getLoadedPlaylist();
        assertTrue(playlist.isEqualTo(saved));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // The current track, shuffle order and both modes are all restored from the file.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.sharesShuffleWith(saved));
    }

    @Test
    public void reportsAStaleMissingOrUnreadablePlaylistAsNotLoaded() throws Exception {
        saveTracks();
        // After 20 ms the file is older than the 5 ms allowed, so it is reported as STALE.
        Thread.sleep(20);
        start(loadIntent(FILE, 5L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        start(loadIntent("missing.json", 0L));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // The JSON ends inside the tracks array, so parsing fails and the status is ERROR_LOADING
        // rather than NOT_FOUND.
        out.write("{\"timestamp\": 1, \"tracks\": [".getBytes("UTF-8"));
        out.close();
        start(loadIntent("bad.json", 0L));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio475104_PlaylistManager.getStatus(context));
    }

    @Test
    public void anEntryThatCannotBeFetchedEndsInErrorExpanding() throws Exception {
        // The server still sends the body after the 404 code, but the fetch must fail.
        serve(404, false);
        Audio475104_PlaylistManager.setLoadedPlaylist(skeleton());

        start(expandIntent());

        Intent error = await("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(ID, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(Audio475104_PlaylistManager.isExpanding(context));
        // The ERROR broadcast was already removed by await, so an empty list shows that neither
        // EXPANDED nor SAVED followed it.
        assertTrue(received.isEmpty());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // Holding the response keeps the worker inside the fetch until the test ends.
        serve(200, true);
        Audio475104_PlaylistManager.setLoadedPlaylist(skeleton());
        start(expandIntent());
        // Waiting for the request guarantees the expansion is running before the status checks.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(Audio475104_PlaylistManager.isExpanding(context));
        assertTrue(Audio475104_PlaylistManager.isLoadingOrExpanding(context));

        start(new Intent(PREFIX + "action.CANCEL", null, context, Audio475104_PlaylistManager.class));

        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio475104_PlaylistManager.getStatus(context));
        // an EXPAND that reaches the cancelled instance is reported once, as cancelled
        start(expandIntent());
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // settle gives the worker time to send anything late, so the empty check can catch a stray
        // EXPANDED or SAVED.
        settle();
        assertTrue(received.isEmpty());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio475104_PlaylistManager.getStatus(context));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void indexMovesFollowRepeatAndShuffle() {
        Playlist playlist = tracks(3);
        // Indexes outside 0..size-1 give null, and a new list has no current track (-1).
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertFalse(playlist.isValidIndex(-1));
        assertEquals(-1, playlist.getCurrentIndex());

        // A manual next from -1 goes to 0, previous from 0 wraps to the last index (2), and next
        // from 2 wraps back to 0.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        // (ONE_TRACK and OFF at a track's end: AudioServiceTest, through the service)
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a track ending on the last index continues at 0.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());

        Playlist big = tracks(20);
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        big.shuffle();
        List<Integer> visited = new ArrayList<Integer>();
        // Twenty track ends over a shuffled 20-track list must visit every index once, in an order
        // that is not ascending.
        for (int i = 0; i < 20; i++) {
            big.next(Playlist.AdvanceReason.TRACK_ENDED);
            visited.add(big.getCurrentIndex());
        }
        Set<Integer> distinct = new HashSet<Integer>(visited);
        assertEquals(20, distinct.size());
        List<Integer> sorted = new ArrayList<Integer>(visited);
        Collections.sort(sorted);
        assertFalse(sorted.equals(visited));
        // After the last shuffled track, a further track end leaves no current track (-1).
        // previous then returns to the last track visited.
        big.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, big.getCurrentIndex());
        big.previous();
        assertEquals(visited.get(19).intValue(), big.getCurrentIndex());
    }

    @Test
    public void comparisonsAreNullSafeAndTellIdentityFromContent() {
        Playlist playlist = tracks(3);
        Playlist other = tracks(3);
        assertFalse(playlist.isSame(null));
        assertFalse(playlist.isEqualTo(null));
        assertFalse(playlist.sharesShuffleWith(null));
        assertTrue(playlist.isSame(other));
        assertTrue(playlist.isEqualTo(other));
        Playlist shorter = tracks(2);
        // The lists differ only in length and are built from the same path and name: isSame still
        // holds while isEqualTo does not.
        assertTrue(playlist.isSame(shorter));
        assertFalse(playlist.isEqualTo(shorter));

        playlist.shuffle();
        assertTrue(playlist.sharesShuffleWith(playlist));
        Playlist big = tracks(20);
        big.shuffle();
        // A shuffled list does not share its shuffle with a fresh list of the same tracks.
        assertFalse(big.sharesShuffleWith(tracks(20)));

        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(playlist.getItem(0), null));
        assertFalse(AudioItem.areSame(null, playlist.getItem(0)));
        assertTrue(AudioItem.areSame(playlist.getItem(1), other.getItem(1)));
        // indexOf finds an item by sameness, so an item taken from the other list is found at 2;
        // an empty item or a null URI gives -1.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertEquals(2, playlist.indexOf(other.getItem(2)));
        assertEquals(-1, playlist.indexOfUri(null));
    }

    @Test
    public void anItemTravelsInABundle() {
        AudioItem item = tracks(2).getItem(1);
        item.artist = "Artist";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        // The bundle is written to a parcel and read back, as it would be when crossing a process
        // boundary. setDataPosition(0) rewinds before reading.
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader lets the bundle rebuild the AudioItem when it reads the item back.
        Bundle copy = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = copy.getParcelable("item");
        assertTrue(back.isSameAs(item));
        assertEquals("Artist", back.artist);
        assertEquals(item.description, back.description);
    }

    // ---- helpers ----

    /** The page's empty, pre-configured list that EXPAND fills. */
    private Playlist skeleton() {
        // Path, repeat mode and owner class are set, but no tracks; EXPAND adds them.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.path = ID;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "com.mivorio.dev455392.app612198.Audio475104";
        return builder.build();
    }

    private Playlist tracks(int count) {
        // Each track uses its URL as file, title and description, with type FILE; lists built here
        // differ only in their track count.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Page/list", "List");
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "https://media.example.com/" + i + ".mp3";
            types[i] = "FILE";
        }
        return builder.expand(files, files, files, types).getPlaylist();
    }

    /** Saves the page's arrays, as they are, through SAVE. */
    private Playlist saveTracks() throws Exception {
        // The page's arrays are saved without expanding, with shuffle, ONE_TRACK repeat and
        // current track 1. The loaded playlist is then cleared, so a later LOAD must read the
        // file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context).addTracks(context,
                R.array.Audio475104_track_files, R.array.Audio475104_track_titles,
                R.array.Audio475104_track_descriptions, R.array.Audio475104_track_types);
        builder.path = ID;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.currentTrack = 1;
        Playlist playlist = builder.build();
        Audio475104_PlaylistManager.setLoadedPlaylist(playlist);
        start(new Intent(PREFIX + "action.SAVE", null, context, Audio475104_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");
        Audio475104_PlaylistManager.setLoadedPlaylist(null);
        return playlist;
    }

    private Intent expandIntent() {
        // Passes the resource ids of the four track arrays, the output file name, and a request to
        // save once expansion ends.
        return new Intent(PREFIX + "action.EXPAND", null, context, Audio475104_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio475104_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio475104_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio475104_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio475104_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(String filename, long maxAge) {
        return new Intent(PREFIX + "action.LOAD", null, context, Audio475104_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void start(Intent intent) {
        // startCommand is called with flags 0 and the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits (bounded) for the manager's next broadcast, which must be the one named. */
    private Intent await(String name) throws InterruptedException {
        // The deadline is 10 seconds. Each round idles the main looper to deliver queued
        // broadcasts, then sleeps so the worker can go on.
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (received.isEmpty()) {
            fail("no broadcast " + name);
        }
        Intent intent = received.remove(0);
        // The next broadcast must be the named one; any other broadcast arriving first fails the
        // test.
        assertEquals(PREFIX + "broadcast." + name, intent.getAction());
        return intent;
    }

    /** Lets the worker finish what it is doing and delivers what it sent. */
    private void settle() throws InterruptedException {
        // Twenty rounds of 10 ms give about 200 ms for the worker and the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Serves the M3U list on 127.0.0.1 and routes the page's media.example.com addresses to it,
     * as a proxy. With hold, the answer waits until the test ends.
     */
    private void serve(final int code, final boolean hold) throws IOException {
        // Port 0 lets the system pick a free port; getAddress below reports the port chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio475104/episodes.m3u", exchange -> {
            // The count goes down before any hold, so the test learns that the request arrived
            // even while the answer waits.
            requested.countDown();
            try {
                if (hold) {
                    release.await(10, TimeUnit.SECONDS);
                }
                byte[] body = M3U.getBytes("UTF-8");
                // The given code is sent with the same M3U body in both cases, 200 or 404.
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException | IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
        // As an HTTP proxy, the server receives requests for the full media.example.com URL. The
        // context above matches on the path, /audio475104/episodes.m3u.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        previousProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only media.example.com goes through the local server; every other host connects
                // directly.
                return Collections.singletonList("media.example.com".equals(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
