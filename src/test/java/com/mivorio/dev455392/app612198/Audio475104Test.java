/*
 * Drives the Audio475104 page under Robolectric the way a user would. setUp starts a local
 * HttpServer and a JVM-wide ProxySelector that sends every example.com host to it; serve answers
 * the playlist, the stream statistics page and the episode bytes. Each test opens the page through
 * the harness, then alternates page actions with settle, which idles the paused main looper and
 * hands each started service its intent through deliver. Bound services come from a second binding
 * made by service. tearDown undoes the steps of setUp in reverse order, because the proxy, the
 * DataSource transform and the cache maps are static state shared with the next test.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio page Audio475104's jobs, started from the home screen's row and driven as a user
 * drives them. The services the page starts are started here from its intents, as Android would;
 * the services it binds are the real ones (the pom sets robolectric.bindRealServices). Its web addresses
 * (media.example.com, stream.example.com) reach a server on 127.0.0.1 through a proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio475104Test {
    /**
     * Package prefix, used by deliver to spell the page's START action.
     */
    static final String P = "com.mivorio.dev455392.app612198.";
    /**
     * setUp gives this URL a 60 s duration, which is where "1:00" in the controls comes from; it
     * is also the key of the cache checks and part of the shared text.
     */
    static final String EPISODE = "http://media.example.com/audio475104/first.mp3";
    /**
     * Only the host decides whether the proxy is used, so port 8000 still reaches the local
     * server, and so does the stream's statistics page.
     */
    static final String STREAM = "http://stream.example.com:8000/live";
    /** Two tracks, then enough more to fill more than a screen. */
    static final String M3U = "#EXTM3U\n#EXTINF:60,First episode\nfirst.mp3\n"
            + "#EXTINF:-1,Live\n" + STREAM + "\n"
            + "#EXTINF:60,More\nmore.mp3\n".repeat(30);
    /**
     * One chime asset row comes before the two named entries and the thirty "More" entries of the
     * M3U: 1 + 2 + 30 = 33.
     */
    static final int TRACKS = 33;
    /**
     * 2000 zero bytes, served for every path that is neither the playlist nor the statistics page;
     * the download test compares the cached file's length with this.
     */
    static final byte[] EPISODE_BYTES = new byte[2000];

    Application app;
    HttpServer server;
    ProxySelector previousProxySelector;
    /**
     * The page under test; tests that open a second page destroy this one first, and tearDown
     * destroys whatever is left.
     */
    ActivityController<Audio475104> controller;
    /**
     * One ServiceController per started class name, so repeated starts reach the same instance, as
     * on a device.
     */
    final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * Service instances seen through the test's own bindings, keyed by class; an entry appears
     * only after onServiceConnected has run.
     */
    final Map<Class<?>, Object> bound = new HashMap<>();
    /**
     * Every binding made by service, unbound again in tearDown.
     */
    final List<ServiceConnection> connections = new ArrayList<>();
    /** When set, the episode's answer waits for it after its first half. */
    volatile CountDownLatch episodeGate;
    /**
     * Intents whose component class cannot be loaded are collected here instead of failing the
     * test.
     */
    final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Shared counter across all deliveries, so each onStartCommand gets a new start id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; getAddress reports it back for the proxy.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // With a pool, each exchange runs on its own thread, so an episode answer held on
        // episodeGate does not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        // Through an HTTP proxy the request line carries the full URL; serve only looks at
        // getPath, so matching works either way.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        previousProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getHost().endsWith("example.com") ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The player only knows media that has info registered: 60 s for the episode, an hour for
        // the live stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        AssetFileDescriptor chime = app.getAssets().openFd("Audio475104/chime.mp3");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + chime.getStartOffset()), new ShadowMediaPlayer.MediaInfo(1200, 0));
        // Only the offset was needed; the descriptor is closed again.
        chime.close();
    }

    @After
    public void tearDown() {
        // Releases a held answer first, so its server thread stops waiting up to 10 s on the
        // latch.
        if (episodeGate != null) {
            episodeGate.countDown();
        }
        if (controller != null) {
            // The page goes before the test's own bindings, so the last client leaves only once
            // the loop below has run.
            controller.pause().stop().destroy();
        }
        // The bound services go when the last client leaves, and their receivers with them.
        for (ServiceConnection connection : connections) {
            app.unbindService(connection);
        }
        // Runs the unbind and destroy callbacks queued by the steps above.
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        // The default selector is JVM-wide, so it must be restored before the next test builds its
        // own.
        ProxySelector.setDefault(previousProxySelector);
        server.stop(0);
        DataSource.reset();
        // Null under both cache file names, so cached() in the next test starts from no map at
        // all.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio475104_cache.dat", null);
    }

    /**
     * The answer is picked by path: any path ending in episodes.m3u gets the playlist, /7.html
     * gets the statistics line, and every other path gets the episode bytes.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith("episodes.m3u")) {
            body = M3U.getBytes("UTF-8");
        } else if (path.equals("/7.html")) {
            // The stream info test reads 12 and 9 in the listeners line, 128 as the bitrate, an
            // online status and "Evening news" as the song from this line.
            body = "<html><body>12,1,40,100,9,128,Evening news</body></html>".getBytes("UTF-8");
        } else {
            body = EPISODE_BYTES;
        }
        // The full length is announced up front, so a client reading a held answer sees 2000 bytes
        // expected and only 1000 arrived.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The volatile field is read once, so a test that clears it halfway through does not
            // change how this answer ends.
            CountDownLatch gate = episodeGate;
            if (gate != null) {
                // With 2000 bytes, the first 1000 are sent and flushed, and the download can show
                // itself as in progress while the rest waits on the gate.
                out.write(body, 0, body.length / 2);
                out.flush();
                // The wait ends after 10 s even if no one counts down; an interrupt or a client
                // that closed the connection lands in the catch below.
                gate.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } else {
                out.write(body);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    // --- harness ---

    /** Opens the page from its row on the home screen and waits until its list shows. */
    Audio475104 openFromHome() throws InterruptedException {
        // setup runs the home screen through create, start and resume, so its list adapter is
        // filled.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView rows = home.getListView();
        int row = -1;
        // The row is found by its title string rather than by position; if the title appears
        // twice, the last match wins.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (home.getString(R.string.Audio475104_activity_title).equals(rows.getAdapter().getItem(i))) {
                row = i;
            }
        }
        // Fails here if the home screen has no row for this page.
        assertTrue("home row", row >= 0);
        shadowOf(rows).performItemClick(row);
        // The click only records the intent; the page is built from it in the same way a launcher
        // start would be.
        return open(shadowOf(home).getNextStartedActivity());
    }

    Audio475104 open(Intent intent) throws InterruptedException {
        return open(intent, TRACKS);
    }

    Audio475104 open(Intent intent, int tracks) throws InterruptedException {
        controller = Robolectric.buildActivity(Audio475104.class, intent).setup();
        // The page is ready only when the adapter exists, holds the expected count and has laid
        // out at least one row, as the list can arrive after setup returns.
        settle("the list", () -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == tracks
                && recycler().getChildCount() > 0);
        return controller.get();
    }

    Audio475104 page() {
        return controller.get();
    }

    RecyclerView recycler() {
        return (RecyclerView) page().findViewById(R.id.recycler);
    }

    View row(int index) {
        // Only rows that are laid out have a holder; an off-screen position gets null here, and
        // the call then throws NullPointerException.
        return recycler().findViewHolderForAdapterPosition(index).itemView;
    }

    String rowText(int index, int id) {
        TextView text = (TextView) row(index).findViewById(id);
        // A hidden label reads as "", so tests can assert that a state or cached label is absent.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return page().findViewById(id).getVisibility() == View.VISIBLE;
    }

    Menu menu() {
        return ((Toolbar) page().findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps an item of the toolbar's menu. */
    void tapMenu(int id) throws InterruptedException {
        // Acts as a tap on the item, including items kept in the overflow; the settle that follows
        // lets any service it starts run.
        menu().performIdentifierAction(id, 0);
        settle();
    }

    void click(int id) throws InterruptedException {
        // performClick returns false when the view has no click listener, which would mean the
        // button did nothing.
        assertTrue(page().findViewById(id).performClick());
        settle();
    }

    /** The service the page bound, as a second client binding it sees it. */
    @SuppressWarnings("unchecked")
    <T> T service(Class<T> type) {
        // Binds only once per type; later calls return the instance stored by the first binding.
        if (!bound.containsKey(type)) {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder's weak reference leads to the same instance the page is bound to,
                    // so the test sees the same player state as the page.
                    bound.put(type, ((AudioServiceBinder<?>) binder).serviceReference.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            connections.add(connection);
            // BIND_AUTO_CREATE creates the service if the page has not already done so.
            app.bindService(new Intent(app, type), connection, Context.BIND_AUTO_CREATE);
            // onServiceConnected is posted to the main looper, so the map is empty until this idle
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (T) bound.get(type);
    }

    /**
     * Hands a started service its intent: the bound services directly, the others one instance
     * each. Robolectric lists the bind intents too (AudioService's START, AudioCacheService's
     * plain one): those start nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        // && binds tighter than ||: the intent is skipped when it is a plain AudioCacheService
        // intent, or when its action is START on any service.
        if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
                || (P + "audio.action.START").equals(intent.getAction())) {
            return;
        } else if (name.equals(AudioService.class.getName())) {
            // The bound player gets the intent directly, as a second instance would split its
            // state.
            service(AudioService.class).onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            service(AudioCacheService.class).onStartCommand(intent, 0, ++startId);
        } else {
            try {
                // Any other service class is loaded by name and must extend Service.
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                ServiceController worker = workers.get(name);
                if (worker == null) {
                    // create runs only the first time; later starts reuse the controller.
                    worker = Robolectric.buildService(type, intent).create();
                    workers.put(name, worker);
                }
                worker.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                otherStarts.add(intent);
            }
        }
    }

    /** Runs the main looper (100 ms at a time) and the services started meanwhile until done, for up to 30 s. */
    void settle(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Advances the looper clock by 100 ms, which fires delayed posts such as progress
            // updates and timeouts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            // Drains every service start queued so far, including starts made by services handled
            // within this loop.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
            }
            // Runs what those services posted back to the main thread before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is in wall-clock time, because downloads and lookups run on real
            // threads.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Gives the HTTP server and background tasks a moment before the next pass.
            Thread.sleep(10);
        }
    }

    void settle() throws InterruptedException {
        // The condition is always true, so exactly one pass is run.
        settle("", () -> true);
    }

    /** Long-presses the row and picks the context menu's entry with that title. */
    void pickFromContextMenu(int index, int titleRes) throws InterruptedException {
        // The long press opens the row's context menu as a framework AlertDialog, the latest
        // dialog shown.
        assertTrue(row(index).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        // The items are read from the dialog's list adapter as strings.
        ListView items = ((android.app.AlertDialog) menu).getListView();
        String title = app.getString(titleRes);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(items.getAdapter().getItem(i)));
            if (title.equals(titles.get(i))) {
                // Clicks the first entry whose text matches.
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure lists every title found, which shows which entries the page offered for that
        // row.
        throw new AssertionError(title + " not in " + titles);
    }

    boolean progressShown() {
        // Any ProgressDialog still counts, because a removed dialog stays in the shown list.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    /**
     * The info dialog is up. (Robolectric's showDialog prepares a managed dialog only when it
     * creates it, and its removeDialog leaves the dialog shown: each test shows one info dialog
     * per page and looks no further at the progress dialog.)
     */
    boolean infoShown() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog is the support library's AlertDialog, unlike the framework one used for
        // the context menu.
        return dialog instanceof AlertDialog && dialog.isShowing();
    }

    // --- the jobs ---

    @Test
    public void opensWithItsTracksExpandedByTheManagerAndRefreshShowsProgress() throws Exception {
        openFromHome();

        assertEquals("Chime", rowText(0, R.id.audio_row_title));
        assertEquals("First episode", rowText(1, R.id.audio_row_title));
        assertEquals("Live", rowText(2, R.id.audio_row_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));

        // Refresh is a toolbar item whose action view is expanded while the list is reloaded.
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertNotNull(refresh);
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        // The expanded action view is the progress shown in the toolbar.
        assertTrue("progress in the toolbar", refresh.isActionViewExpanded());
        settle("the list expanded again", () -> !refresh.isActionViewExpanded());
        // Also waits for the manager to report SAVED, so the reload is complete before the count
        // is checked.
        settle("the list saved", () -> Audio475104_PlaylistManager.getStatus(page()) == PlaylistStatus.SAVED);
        assertEquals(TRACKS, recycler().getAdapter().getItemCount());
    }

    @Test
    public void aTapOnARowPlaysItAndTheControlsDriveThePlayer() throws Exception {
        openFromHome();
        AudioService player = service(AudioService.class);

        // Row 1 is the first episode, whose 60 s duration gives "1:00" below.
        row(1).performClick();
        settle("playing", () -> player.isPlaying());
        assertEquals("First episode", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(app.getString(R.string.audio_row_playing), rowText(1, R.id.audio_row_state));
        // 2100 ms of looper time: TimeFormat turns 2100 into 2 s, "0:02", and the seek bar is
        // checked to within 100 ms of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) page().findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getProgress(), 100);

        // Calls the listener itself with fromUser true, as a drag would, to move to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        assertEquals(30000, player.getCurrentPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        assertEquals(app.getString(R.string.audio_row_paused), rowText(1, R.id.audio_row_state));
        click(R.id.play);
        settle("playing again", () -> player.isPlaying());
        assertTrue(shown(R.id.pause));

        // Next goes from row 1 to row 2, "Live"; prev comes back to row 1.
        click(R.id.next);
        settle("the next track", () -> player.isPlaying() && "Live".equals(text(R.id.track_title)));
        click(R.id.prev);
        settle("the previous track", () -> player.isPlaying() && "First episode".equals(text(R.id.track_title)));

        // After stop, the title is emptied and the seek bar is back at 0.
        tapMenu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void thePlayingNotificationOpensThePage() throws Exception {
        openFromHome();
        AudioService player = service(AudioService.class);
        row(1).performClick();
        settle("playing", player::isPlaying);

        // Sends the PendingIntent of the player's foreground notification; the page it starts must
        // carry the fromNotification extra.
        shadowOf(player).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio475104.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void shuffleAndRepeatByTheirButtonsAndTheMenuAreKeptForTheNextStart() throws Exception {
        openFromHome();

        // Repeat cycles through off, current song and all songs; each button press is checked by
        // its toast.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // A fresh page must pick up shuffle on and repeat all: one more press turns shuffle off
        // and takes repeat from all back to off.
        controller.pause().stop().destroy();
        open(new Intent(app, Audio475104.class));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // The menu sets the same modes directly; the two presses after it show that it did, as
        // shuffle goes off and repeat moves from single to all.
        tapMenu(R.id.shuffle_mode_on);
        tapMenu(R.id.repeat_mode_single);
        // Refreshes the check marks, as the toolbar does before it opens the menu.
        page().onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoFromARowsContextMenuShowsTagsOrStreamStatistics() throws Exception {
        AssetFileDescriptor chime = app.getAssets().openFd("Audio475104/chime.mp3");
        // The same "asset@offset" name the transform gives the chime, so the retriever finds these
        // tags when the page opens the asset.
        DataSource tagged = DataSource.toDataSource("asset@" + chime.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Band");
        // No title or album is added: the title shown comes from the list, and the album line is
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        openFromHome();

        pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        // The progress dialog is up while the lookup runs in the background.
        assertTrue(progressShown());
        settle("the info dialog", this::infoShown);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Bell Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short chime that comes with the app.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        controller.pause().stop().destroy();

        open(new Intent(app, Audio475104.class));
        // Clears the first page's dialogs, so getLatestDialog and infoShown see only this page's
        // dialogs.
        ShadowDialog.reset();
        // Row 2 is the live stream; its info comes from the statistics page rather than from tags.
        pickFromContextMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(progressShown());
        settle("the stream's info", this::infoShown);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The list title and the stream's current song, separated by a blank line.
        assertEquals("Live\n\nEvening news", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String statistics = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(statistics, statistics.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(statistics, statistics.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(statistics, statistics.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    /** The write-settings screen's answer, as the system keeps it. */
    void allowWriteSettings(boolean allowed) {
        // The op mode is what the system records from the write-settings screen; MODE_ERRORED
        // stands for refused.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A GSM phone, so the ringtone entry is offered; the next test shows that it is missing on
        // a device without a phone.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Refused at first, so the page must first ask to open the write-settings screen.
        allowWriteSettings(false);
        // A provider under MediaStore's authority takes the inserts SetRingtoneService makes for
        // the new sounds.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        openFromHome();

        pickFromContextMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the system write-settings screen for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(page()).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        // The result code is RESULT_CANCELED, yet the test expects the page to carry on from the
        // op mode allowed just before.
        shadowOf(page()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        // Next, the page asks for storage permission at runtime.
        ShadowActivity.PermissionsRequest storage = shadowOf(page()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand, as Robolectric does not answer the request itself.
        page().onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // SetRingtoneService, started through deliver, sets the default ringtone from the chime.
        settle("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions in place, the notification and alarm sounds are set with no
        // further questions.
        pickFromContextMenu(0, R.string.audio_context_menu_notification_sound);
        settle("the notification sound", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        pickFromContextMenu(0, R.string.audio_context_menu_alarm_sound);
        settle("the alarm", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void theSoundsAPageRefusesShowTheirToast() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no phone, the ringtone entry must not be offered for the stream row.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        openFromHome();

        assertTrue(row(2).performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            assertFalse(app.getString(R.string.audio_context_menu_ringtone).equals(String.valueOf(items.getAdapter().getItem(i))));
        }
        // Closes the menu before the next long press opens a new one.
        ShadowDialog.getLatestDialog().dismiss();

        // A live stream cannot become a sound; the page refuses with a toast naming the alarm
        // sound.
        pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Without external storage, even the chime is refused, with a toast naming the
        // notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pickFromContextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        settle();
        // Neither refusal started SetRingtoneService, so deliver never built a controller for it.
        assertTrue(workers.get(SetRingtoneService.class.getName()) == null);
    }

    @Test
    public void shareFromARowAndFromTheToolbar() throws Exception {
        openFromHome();

        // A row's share text is its title, a space and its URL.
        pickFromContextMenu(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(page()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, "First episode " + EPISODE),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // From the toolbar, the playing chime is shared by its title alone.
        row(0).performClick();
        settle("playing", () -> service(AudioService.class).isPlaying());
        tapMenu(R.id.share);
        shared = shadowOf(page()).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Chime"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    boolean cached() {
        // The map is null until a cache has been saved under this name.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null && cache.isCached(EPISODE);
    }

    /** Leaves the page and comes back to it, as the list is drawn again then. */
    void leaveAndReturn() throws InterruptedException {
        // The list is drawn again on return, and only then does it show the new cache state.
        controller.pause().stop().restart().start().resume();
        settle();
    }

    @Test
    public void downloadPlayFromTheCacheRewindAndDeleteFromARowsMenu() throws Exception {
        openFromHome();
        // The cached label starts hidden.
        assertEquals("", rowText(1, R.id.audio_row_cached));

        pickFromContextMenu(1, R.string.audio_context_menu_download);
        settle("the download", this::cached);
        File file = new File(service(AudioCacheService.class).getFilePath(EPISODE));
        // All 2000 bytes arrived, so the whole answer was written to the file.
        assertEquals(EPISODE_BYTES.length, file.length());
        leaveAndReturn();
        assertEquals(app.getString(R.string.audio_row_cached), rowText(1, R.id.audio_row_cached));

        AudioService player = service(AudioService.class);
        // The player can only open the cached file once it has info registered under the file's
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        pickFromContextMenu(1, R.string.audio_context_menu_play);
        settle("playing", player::isPlaying);
        // isStreaming false shows that the file was played, not the URL.
        assertFalse("played from the cache", player.isStreaming());
        // After 3 s of playback, rewind must bring the position back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pickFromContextMenu(1, R.string.audio_context_menu_rewind);
        assertEquals(0, player.getCurrentPosition(), 100);
        pickFromContextMenu(1, R.string.audio_context_menu_pause);
        settle("paused", player::isPaused);
        pickFromContextMenu(1, R.string.audio_context_menu_stop);
        settle("stopped", player::isStopped);

        // Delete removes both the file and its cache entry.
        pickFromContextMenu(1, R.string.audio_context_menu_delete);
        settle("the file deleted", () -> !file.exists() && !cached());
        leaveAndReturn();
        assertEquals("", rowText(1, R.id.audio_row_cached));
    }

    @Test
    public void cancelADownloadThenDownloadAndPlayFromARowsMenu() throws Exception {
        openFromHome();
        AudioCacheService cache = service(AudioCacheService.class);

        // The gate is set before the download starts, so the answer stops after its first 1000
        // bytes.
        episodeGate = new CountDownLatch(1);
        pickFromContextMenu(1, R.string.audio_context_menu_download);
        // Waits until the cache service reports the item as downloading.
        settle("downloading", () -> cache.getItem(EPISODE).status == CacheItem.CacheStatus.DOWNLOADING);
        pickFromContextMenu(1, R.string.audio_context_menu_cancel_download);
        settle(); // the cancel reaches the downloader; then the rest of the answer comes
        // Releasing and then clearing the gate lets the held answer finish and sends later answers
        // whole.
        episodeGate.countDown();
        episodeGate = null;
        // The rest of the bytes arrived after the cancel, and the item still ends as cancelled and
        // uncached.
        settle("cancelled", () -> cache.getItem(EPISODE).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cached());

        AudioService player = service(AudioService.class);
        // Registered under the cache path ahead of time, because download-and-play then plays the
        // downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(EPISODE)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Download and play: once the file is cached, it is played from the cache.
        pickFromContextMenu(1, R.string.audio_context_menu_download_and_play);
        settle("playing the download", () -> cached() && player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals("First episode", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackFromTheLaunchIntentAndGoToCurrentTrack() throws Exception {
        // The URL under which the page plays the list's more.mp3 entries; the last track is one of
        // them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example.com/audio475104/more.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        openFromHome();
        // With nothing playing, going to the current track only shows a toast.
        tapMenu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        // TRACKS − 1 = 32, the last row, played as soon as the page opens.
        open(new Intent(app, Audio475104.class).putExtra("AutoPlayTrack", TRACKS - 1));
        AudioService player = service(AudioService.class);
        settle("playing the last track", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == TRACKS - 1);
        LinearLayoutManager rows = (LinearLayoutManager) recycler().getLayoutManager();
        // Auto-play does not scroll: the first visible row is still 0.
        assertEquals(0, rows.findFirstVisibleItemPosition());
        tapMenu(R.id.goto_current_track);
        // Going to the current track scrolls until row 32 is on screen, marked as playing.
        assertTrue(rows.findLastVisibleItemPosition() >= TRACKS - 1);
        assertEquals(app.getString(R.string.audio_row_playing), rowText(TRACKS - 1, R.id.audio_row_state));
    }

    @Test
    public void theListPositionAndTheInfoDialogSurviveARotation() throws Exception {
        openFromHome();
        // Scrolling to 20 takes the list past its first rows, so the restored position can be told
        // apart from 0.
        recycler().scrollToPosition(20);
        settle();
        int first = ((LinearLayoutManager) recycler().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // The track info of the first fully visible row, one of the "More" entries.
        pickFromContextMenu(first, R.string.audio_context_menu_track_info);
        settle("the track's info", this::infoShown);

        // recreate builds a new page from the old one's saved state.
        controller.recreate();
        settle("the list", () -> recycler().getAdapter() != null && recycler().getChildCount() > 0);
        // The saved state brings back the same first fully visible row.
        assertEquals(first, ((LinearLayoutManager) recycler().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Robolectric keeps managed dialogs outside the Activity and so restores none: the dialog
        // is shown again here as Android's restoreManagedDialogs does.
        page().showDialog(2);
        // The dialog shown again is the restored info dialog of that row.
        assertTrue(infoShown());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // Its content survived: it is still the "More" track.
        assertEquals("More", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aRotationWhileAnAssetsInfoLoadsEndsTheLookup() throws Exception {
        openFromHome();
        // An executor that drops every task, so the asset lookup never finishes and its progress
        // stays up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the tags never come
        pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(progressShown());

        // The new page starts no lookup of its own.
        controller.recreate();
        // Robolectric restores no managed dialog: the new page, its list still loading, shows
        // dialog 3 again as Android's restoreManagedDialogs does.
        page().showDialog(3);
        settle();
        // The restored progress dialog has no lookup behind it; the new page ends it with the
        // failure toast.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackInfoLookupThatFailsShowsItsToast() throws Exception {
        // A saved list, fresh, whose asset is not in the app: the page loads it through its manager.
        Playlist saved = new Playlist("Audio475104/playlist_612198_455392_475104", null, new ArrayList<>(List.of(
                new AudioItem("missing.mp3", "Missing", null, AudioItem.TrackType.ASSET))));
        // Saved under the name the page reads at startup, so it opens with this single-track list.
        new Playlist.PlaylistLoader(saved).save(app, "Audio475104_playlist.json");
        // The count is 1, because the list was loaded from the saved file.
        open(new Intent(app, Audio475104.class), 1);

        // The asset is missing, so the lookup fails.
        pickFromContextMenu(0, R.string.audio_context_menu_track_info);
        settle();
        // The failure shows as a toast and not as an empty info dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
