/*
 * Tests three background lookups. StreamInfoTask fetches a stream's statistics page over HTTP and
 * turns its comma-separated body into TrackData. AssetInfoTask and UrlInfoTask read tags through
 * MediaMetadataRetriever, whose Robolectric shadow answers from metadata registered for each data
 * source. The listener and the callback append whatever they receive to calls, so each test can
 * check both count and order. The stream server holds every answer until the answer latch opens,
 * which lets the cancel test cancel while a request is pending. finish waits for the background
 * result, then idles the main looper so the result is delivered.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info lookups: a stream's statistics and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The rule makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Most stream tests open the latch before starting the task, so the server answers at once;
     * the cancel test opens it only after cancelling.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    /** What the listener or callback received, in order. */
    private final List<Object> calls = new ArrayList<>();

    /**
     * onError records two entries, the url and then the code, which is why an error adds more than
     * one entry to calls.
     */
    private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
        @Override
        public void onResult(TrackData trackData) {
            calls.add(trackData);
        }

        @Override
        public void onError(String url, int errorCode) {
            calls.add(url);
            calls.add(errorCode);
        }
    };

    private final InfoCallback callback = new InfoCallback() {
        @Override
        public void onInfoLoaded(TrackInfo info) {
            calls.add(info);
        }
    };

    /** A stream server on 127.0.0.1 whose /7.html answers with the page, once answer opens. */
    private String streamServing(String page) throws Exception {
        // Port 0 lets the system pick a free port, which the returned url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // If the latch never opens, the handler still answers after five seconds rather
                // than blocking for good.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, then answers anyway.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The server answers only on /7.html, so statistics arrive only if the task turns this
        // stream url into a request for that page.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        // Null when the test never started a server.
        if (server != null) {
            server.stop(0);
        }
    }

    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        // get waits up to ten seconds for the background result and throws if none comes. The
        // callback runs only after the main looper is idled.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatistics() throws Exception {
        answer.countDown();
        // Fields are current listeners 12, online 1, peak 40, max 40→100, unique 9, bitrate 128,
        // then the title; the comma inside the title stays part of it, so only the first six
        // commas split fields.
        String url = streamServing("<html><head></head><body>12,1,40,100,9,128,Band, The - Song</body></html>");
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(url);
        finish(task);

        assertEquals(1, calls.size());
        TrackData data = (TrackData) calls.get(0);
        assertEquals("Band, The - Song", data.getStreamTitle());
        assertEquals(1, data.online);
        assertEquals(12, data.currentListeners);
        assertEquals(9, data.uniqueListeners);
        assertEquals(40, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(128, data.bitrate);
    }

    @Test
    public void answerThatIsNoStatisticsPageIsAnError() throws Exception {
        answer.countDown();
        String url = streamServing("<html><body><h1>Welcome</h1></body></html>");
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(url);
        finish(task);

        // An error is reported as the url and its code, followed by an onResult call with the
        // shared empty TrackData, as assertSame shows.
        assertEquals(3, calls.size());
        assertEquals(url, calls.get(0));
        assertEquals(StreamInfoTask.ERROR_NOT_STATISTICS, calls.get(1));
        assertSame(TrackData.empty(), calls.get(2));
    }

    @Test
    public void tagsOfAnAssetFile() throws Exception {
        File file = folder.newFile("song.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are never parsed; the tags come only from the metadata registered on the
            // next lines.
            out.write(new byte[64]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow finds metadata by data source, so this source must match the descriptor,
        // offset 0 and length 64 that the task passes to the retriever.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetInfoTask task = new AssetInfoTask(callback);
        task.execute(asset);
        finish(task);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void tagsOfAUrlFileAndNoneWhenItHasNoneOrCantBeRead() throws Exception {
        // The shadowed retriever answers from the registered data, so nothing has to listen at
        // these urls.
        String tagged = "http://127.0.0.1:1/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String broken = "http://127.0.0.1:1/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        // Runs one after another, so calls holds the tagged, untagged and broken results in that
        // order.
        for (String url : new String[]{tagged, "http://127.0.0.1:1/untagged.mp3", broken}) {
            UrlInfoTask task = new UrlInfoTask(callback);
            task.execute(url);
            finish(task);
        }

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Band", info.artist);
        // No album was registered, so it stays null.
        assertNull(info.album);
        assertEquals("2001", info.year);
        // The untagged file and the one whose read throws both reach the callback as null, not as
        // an empty TrackInfo.
        assertNull(calls.get(1));
        assertNull(calls.get(2));
        assertEquals(3, calls.size());
    }

    @Test
    public void cancelledLookupCallsNothingBack() throws Exception {
        // The latch is still closed here, so the server holds its answer and the task stays
        // blocked in its request.
        String url = streamServing("<html><body>1,1,1,10,1,64,Song</body></html>");
        // A private executor lets the test wait until the background work has really ended.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        StreamInfoTask task = new StreamInfoTask(listener);
        task.executeOnExecutor(executor, url);
        // Cancelling happens while the request is still pending; true also interrupts the worker
        // thread.
        task.cancel(true);
        // Releasing the server lets the pending request finish, so the executor can shut down.
        answer.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // Runs anything the task posted to the main looper; a cancelled task must deliver nothing
        // to the listener.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertEquals(0, calls.size());
    }
}
