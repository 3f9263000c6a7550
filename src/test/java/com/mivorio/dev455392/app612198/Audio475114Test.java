/*
 * Drives the Audio475114 page under Robolectric the way a user would: it opens the page by
 * clicking its row on the home activity's list, then presses buttons, menu items and context
 * entries, and checks the bound AudioService and AudioCacheService. setUp starts a loopback HTTP
 * server and routes the default proxy selector to it. It also registers fake media durations and
 * metadata, and wires the two services so the page's bindService calls resolve to real instances.
 * The shadows deliver nothing by themselves, so await keeps idling the main looper and handing
 * each started-service intent to its service until a condition holds. The harness and the tests
 * share gate, startId and services, and tearDown restores the proxy and resets the static media
 * and cache state between tests.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Audio475114's jobs: the page opened from its home row and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio475114Test {
    /**
     * Both are registered with ShadowMediaPlayer in setUp; their host is never resolved, because
     * requests go through the proxy to the local server.
     */
    static final String LIVE = "http://stream.example.com:8000/live";
    static final String INTERVIEW = "http://media.example.com/audio475114/interview.mp3";
    /**
     * Adapter positions of the page's three rows, in order; tests use them both as row indexes and
     * as the expected playlist index.
     */
    static final int BELL = 0, RADIO = 1, TALK = 2;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: bindable stores the bound services, and await adds started ones. A
     * start intent for a bound class therefore reaches the same instance the page is bound to.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * await compares started intents against these with filterEquals and skips the matches, since
     * they are binds rather than starts.
     */
    final List<Intent> binds = new ArrayList<>();
    HttpServer server;
    /** Holds the file's second half back while closed. */
    CountDownLatch gate = new CountDownLatch(0);
    ProxySelector previousProxy;
    AudioService player;
    AudioCacheService cache;
    ActivityController<Audio475114> controller;
    Audio475114 page;
    /**
     * Incremented for every delivered start, including the direct onStartCommand call in a test,
     * so each start gets a new id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        // The page's example.com addresses are served here: the stream's statistics and the file.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Requests for /7.html get a one-line comma-separated statistics page; any other path
            // gets a 2000-byte body of zeros, which stands in for the downloaded file.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>12,1,30,100,9,128,Night Song</body></html>".getBytes() : new byte[2000];
            // The full length is announced up front, so while the gate is closed the client sees
            // an incomplete body rather than a finished one.
            exchange.sendResponseHeaders(200, body.length);
            try {
                // The body is split in two: for 2000 bytes, 1000 bytes go out and are flushed,
                // then 1000 follow once the gate opens.
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                // A gate with count 0 returns at once; a closed gate returns after 10 s anyway, so
                // it delays the second half but never drops it.
                gate.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            exchange.close();
        });
        // Each exchange gets its own thread, so one download held at the gate does not stall the
        // statistics request or other downloads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        previousProxy = ProxySelector.getDefault();
        // The previous selector is saved first so tearDown can put it back.
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        // Maps a played file descriptor to the key "asset@" plus its offset, which matches the key
        // built from the asset's start offset below; that is how the bell asset finds its media
        // info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource bell;
        try (AssetFileDescriptor file = app.getAssets().openFd("Audio475114/bell.mp3")) {
            bell = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        // MediaInfo takes a duration in ms and a preparation delay: the bell lasts 5 s and the
        // interview 60 s (shown as 1:00), and all three prepare at once.
        ShadowMediaPlayer.addMediaInfo(bell, new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(INTERVIEW), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell ringers");
        // The services the page binds, as Android runs them.
        player = (AudioService) bindable(AudioService.class, new Intent("com.mivorio.dev455392.app612198.audio.action.START", null, app, AudioService.class));
        cache = (AudioCacheService) bindable(AudioCacheService.class, new Intent("com.mivorio.dev455392.app612198.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // controller is null when a test never opened the page; the page is torn down before the
        // services it is bound to.
        if (controller != null) controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        ProxySelector.setDefault(previousProxy);
        // Releases any handler still waiting on a closed gate before the server stops without
        // delay.
        gate.countDown();
        server.stop(0);
        DataSource.reset();
        // putCacheMap is called on the class, so whatever it keeps outlives this test instance;
        // null is handed to it before the next test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    // --- harness ---

    Service bindable(Class<? extends Service> type, Intent bind) {
        // Binding does not really happen here: onCreate runs, then onBind is called directly, and
        // the shadow hands that binder to the page's bindService for this exact intent.
        ServiceController<? extends Service> service = Robolectric.buildService(type, bind).create();
        services.put(type.getName(), service);
        binds.add(bind);
        IBinder binder = service.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), binder);
        // The binder is expected to be an AudioServiceBinder whose serviceReference holds the
        // created service.
        return (Service) ((AudioServiceBinder<?>) binder).serviceReference.get();
    }

    /** Opens the page from its row on the home screen, with the launching intent's extras. */
    void open(Intent extras) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity000 home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        ListView rows = home.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Every row whose text equals the page title is clicked, and the next started activity
            // is the intent that click produced.
            if (app.getString(R.string.Audio475114_activity_title).equals(rows.getAdapter().getItem(i))) {
                shadowOf(rows).performItemClick(i);
            }
        }
        // The caller's extras are added to that intent, so they reach the page as launch extras.
        Intent intent = shadowOf(home).getNextStartedActivity().putExtras(extras);
        assertEquals(Audio475114.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio475114.class, intent).setup();
        page = controller.get();
        // A condition that is always true still runs one full round of looper and service
        // delivery, which connects the binds before the test acts.
        await("bound", () -> true);
    }

    /** Runs the main looper, and the services with what was started meanwhile, until done (30 s at most). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Posted callbacks, including service connections, run before the started services are
            // drained.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Intent intent = started;
                // A bindService call also shows up as a started service, so it is skipped to avoid
                // running onStartCommand for it.
                if (binds.stream().anyMatch(bind -> bind.filterEquals(intent))) continue; // a bind, not a start
                // A class seen for the first time is built and created on first start, then kept
                // for later intents.
                ServiceController service = services.computeIfAbsent(intent.getComponent().getClassName(),
                        name -> Robolectric.buildService(classOf(name), intent).create());
                service.withIntent(intent).startCommand(0, ++startId);
                // Idling after each delivery lets the service's posted work run before the next
                // intent is handed out.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked only after a full drain, and once the 30 s deadline passes
            // the assertion fails with the waited-for name. The 10 ms sleep gives the HTTP threads
            // time between rounds.
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> classOf(String name) {
        try {
            // The checked exception becomes an AssertionError, so the lambda in computeIfAbsent
            // needs no throws clause.
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The track list, laid out height pixels high. */
    RecyclerView list(int height) {
        RecyclerView list = page.findViewById(R.id.recycler);
        // Measuring and laying out is what makes the list create view holders: 800 px fits all
        // three rows, while 40 px fits only the first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    View row(int index) {
        // findViewHolderForAdapterPosition returns null for a row that was not laid out; 800 px
        // covers every row.
        return list(800).findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and picks the context menu entry of the group; false when it isn't offered. */
    boolean contextItem(int index, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        // The row's own context-menu creator fills the menu, as a long press would.
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Each offered entry must carry the row index as its item id; the page's handler
                // result is returned as is.
                assertEquals(index, item.getItemId());
                return page.onContextItemSelected(item);
            }
        }
        return false;
    }

    void click(int id) throws Exception {
        page.findViewById(id).performClick();
        // Lets any service start or callback caused by the click run before the test checks the
        // result.
        await("click", () -> true);
    }

    void playing(int index) throws Exception {
        // Waits until the player is playing and its playlist points at the given index, not just
        // for any playback.
        await("track " + index + " playing", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == index);
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    /** The text of a field of the track info dialog, once it shows. */
    String info(int id) throws Exception {
        // The latest dialog must be an AlertDialog that is showing before its fields are read.
        await("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView field = ShadowDialog.getLatestDialog().findViewById(id);
        // A field that is not visible yields null, so a hidden field can be told apart from an
        // empty one.
        return field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
    }

    CacheItem.CacheStatus status() {
        // Only the interview entry is tracked, since it is the one downloaded in these tests.
        return cache.getItem(INTERVIEW).status;
    }

    // --- the jobs ---

    @Test
    public void listOpensFromHomeAndATapPlays() throws Exception {
        open(new Intent());
        assertEquals(3, list(800).getAdapter().getItemCount());
        assertEquals("Bell", text(row(BELL), R.id.audio_row_title));
        assertEquals("Interview", text(row(TALK), R.id.audio_row_title));

        row(TALK).performClick();
        playing(TALK);
        assertEquals(INTERVIEW, player.getCurrentItem().uri);
        assertEquals("Interview", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        // The 60000 ms registered for the interview is shown as whole minutes and seconds.
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void transportButtonsAndSeek() throws Exception {
        open(new Intent());
        // Play with nothing chosen starts the first row; next and prev then move one position each
        // way.
        click(R.id.play);
        playing(BELL);
        click(R.id.next);
        playing(RADIO);
        click(R.id.prev);
        playing(BELL);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // paused, the time blinks, but not while the page is stopped
        View time = page.findViewById(R.id.time_current);
        // While the page is stopped, two 500 ms ticks both leave the paused time visible.
        controller.pause().stop();
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.start().resume();
        await("rebound", () -> true);
        // After resuming, either of two 500 ms ticks may find the text hidden, since the blink's
        // phase is not known.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        boolean hidden = time.getVisibility() == View.INVISIBLE;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("blinks again", hidden || time.getVisibility() == View.INVISIBLE);
        click(R.id.play);
        playing(BELL);
        SeekBar seek = page.findViewById(R.id.seekbar);
        // fromUser is true, as a drag would send it; 2500 ms is shown truncated to "0:02".
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2500, true);
        await("seek", () -> true);
        assertEquals(2500, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shadowOf(page).clickMenuItem(R.id.stop));
        await("stopped", player::isStopped);
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptForTheNextStart() throws Exception {
        open(new Intent());
        // Each indicator button confirms its new mode with a toast.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        row(BELL).performClick();
        playing(BELL);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_all));
        // Shuffle is turned off and back on through the menu, so both menu entries are exercised
        // before the final SHUFFLE is checked.
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        // The page is destroyed and opened again; the checked menu items must come from the kept
        // modes, not from the previous page object.
        controller.pause().stop().destroy();
        open(new Intent());
        Menu menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatistics() throws Exception {
        open(new Intent());
        // Context group 6 on the live row opens the track info dialog.
        assertTrue(contextItem(RADIO, 6));
        // The title joins the row title and the song name from the served statistics line;
        // platform line separators are normalized before comparing.
        assertEquals("Live radio\n\nNight Song", info(R.id.title_text).replace(System.lineSeparator(), "\n"));
        // The 128 in the served statistics line must appear formatted as the bitrate.
        assertTrue(info(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
        // MediaStore writes are served by the provider from SetRingtoneServiceTest; permission and
        // mounted storage are set before the page opens.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(new Intent());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1 to 3 pair, in order, with ringtone, notification and alarm, and each waits
        // until that default URI is set.
        for (int group = 1; group <= 3; group++) {
            int type = types[group - 1];
            assertTrue(contextItem(BELL, group));
            await("sound set", () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
        // The same alarm entry on the live stream row is refused with a toast naming the alarm
        // sound.
        assertTrue(contextItem(RADIO, 3));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        open(new Intent());
        // Sharing from a row sends text that starts with the listening message for that row.
        assertTrue(contextItem(TALK, 4));
        Intent shared = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "Interview")));

        row(TALK).performClick();
        playing(TALK);
        assertTrue(shadowOf(page).clickMenuItem(R.id.share));
        // Sharing from the menu while playing appends the stream URI after a space.
        assertEquals(app.getString(R.string.listening_to, "Interview") + " " + INTERVIEW,
                shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelDeleteDownloadAndPlayAndRewind() throws Exception {
        open(new Intent());
        // A closed gate holds the download after its first half, keeping the status at DOWNLOADING
        // long enough for group 13 to arrive.
        gate = new CountDownLatch(1);
        assertTrue(contextItem(TALK, 12));
        await("downloading", () -> status() == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(contextItem(TALK, 13));
        await("cancel delivered", () -> true);
        // The cancel is delivered while the transfer is held; once released, the transfer ends as
        // CANCELLED.
        gate.countDown();
        await("cancelled", () -> status() == CacheItem.CacheStatus.CANCELLED);

        assertTrue(contextItem(TALK, 12));
        await("downloaded", () -> cache.isCached(INTERVIEW));
        String file = cache.getFilePath(INTERVIEW);
        assertTrue(new File(file).exists());
        // The downloaded file needs its own media info, or the player could not prepare it from
        // its local path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertTrue(contextItem(TALK, 19));
        await("deleted", () -> !cache.isCached(INTERVIEW));

        // Group 11 both plays the track and leaves it cached again after the delete.
        assertTrue(contextItem(TALK, 11));
        playing(TALK);
        assertTrue(cache.isCached(INTERVIEW));
        // After jumping to 30 s, group 18 must bring the position back to 0.
        player.seekTo(30000);
        assertTrue(contextItem(TALK, 18));
        await("rewound", () -> player.getCurrentPosition() == 0);
    }

    @Test
    public void downloadAndPlayTakesOverFromAnotherPagesTrack() throws Exception {
        // Another page's asset gets a 5 s duration, and its playlist is played directly through
        // the player, using the shared startId counter.
        try (AssetFileDescriptor chime = app.getAssets().openFd("Audio475104/chime.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + chime.getStartOffset()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        player.setPlaylist(new Playlist("Audio475104/playlist_612198_455392_475104", null,
                new ArrayList<>(List.of(new AudioItem("chime.mp3", "Chime", null, AudioItem.TrackType.ASSET)))));
        player.onStartCommand(new Intent(player.getPlayAction()), 0, ++startId);
        await("chime playing", player::isPlaying);
        open(new Intent());

        // The gate is closed so the file can be registered with the player before the download
        // completes.
        gate = new CountDownLatch(1);
        assertTrue(contextItem(TALK, 11));
        await("downloading", () -> status() == CacheItem.CacheStatus.DOWNLOADING);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(INTERVIEW)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        gate.countDown();
        await("interview playing", () -> player.isPlaying() && INTERVIEW.equals(player.getCurrentItem().uri));
        // The interview now plays from the downloaded file, so the player reports it is not
        // streaming.
        assertFalse(player.isStreaming());
    }

    @Test
    public void comingBackClearsAStalePlayingMarkInTheCache() throws Exception {
        open(new Intent());
        assertTrue(contextItem(TALK, 12));
        await("downloaded", () -> cache.isCached(INTERVIEW));
        // The cache is left claiming PLAYING although nothing plays, and the network is then
        // removed.
        cache.setState(INTERVIEW, CacheItem.CacheStatus.PLAYING);
        // offline, the downloaded file is still there to play
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A full restart cycle must change the mark to STOPPED while keeping the downloaded file.
        controller.pause().stop().restart().start().resume();
        await("synced", () -> status() == CacheItem.CacheStatus.STOPPED);
        assertTrue(cache.isCached(INTERVIEW));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        open(new Intent());
        assertTrue(shadowOf(page).clickMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        row(TALK).performClick();
        playing(TALK);
        // At 40 px only the first row is visible before the jump.
        LinearLayoutManager rows = (LinearLayoutManager) list(40).getLayoutManager();
        assertEquals(BELL, rows.findFirstVisibleItemPosition());
        assertTrue(shadowOf(page).clickMenuItem(R.id.goto_current_track));
        // The list is laid out again so the scroll to the current track is reflected in the
        // visible positions.
        list(40);
        assertEquals(TALK, rows.findLastVisibleItemPosition());
    }

    @Test
    public void autoPlayTrackPlaysOnOpening() throws Exception {
        // The extra's value is the row index to start on opening.
        open(new Intent().putExtra("AutoPlayTrack", TALK));
        playing(TALK);
        // a rotation plays on, not from the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.recreate();
        page = controller.get();
        await("rebound", () -> true);
        assertTrue(player.getCurrentPosition() >= 5000);
    }

    @Test
    public void rotationKeepsTheListThePlayerAndTheTrackInfo() throws Exception {
        open(new Intent());
        row(TALK).performClick();
        playing(TALK);
        // The artist comes from the metadata registered for the bell asset in setUp.
        assertTrue(contextItem(BELL, 6));
        assertEquals("Bell ringers", info(R.id.artist_text));

        controller.recreate();
        page = controller.get();
        await("rebound", () -> true);
        // Robolectric restores no managed dialog: the new page shows dialog 2 again, as Android's restoreManagedDialogs does.
        ShadowDialog.reset();
        page.showDialog(2);
        assertEquals("Bell", info(R.id.title_text));
        assertEquals("Bell ringers", info(R.id.artist_text));
        // After recreation the list, the playing title and the pause button must all still reflect
        // the running player.
        assertEquals(3, list(800).getAdapter().getItemCount());
        assertEquals("Interview", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }
}
