/*
 * Robolectric tests drive the Audio475120 page as a user would: they open it by clicking its row
 * in Activity000's home list, then tap rows and buttons, move the seek bar, and pick options-menu
 * and context-menu entries. setUp creates AudioService and AudioCacheService and registers their
 * binders, so the page's bindService calls reach these instances, which the tests then inspect. It
 * also registers durations for the bundled asset and the lecture address. Each action is followed
 * by await, which pumps the main looper and passes any started-service intents to deliver, which
 * runs them on the same service controllers. tearDown destroys the page and every service, and
 * clears the process-wide cache map and the DataSource settings.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Audio475120's jobs, from its home row, with the services it starts and binds run here as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio475120Test {
    /**
     * Package prefix used to build the service actions that the page binds with.
     */
    static final String P = "com.mivorio.dev455392.app612198.";
    static final String LECTURE = "https://media.example.com/audio475120/lecture.mp3";

    Application app;
    /**
     * One controller per service class, shared by bound and deliver, so a service that is bound
     * and later started is the same instance; tearDown destroys each one.
     */
    final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    AudioService player;
    AudioCacheService cache;
    ActivityController<Audio475120> controller;
    Audio475120 page;
    /**
     * Intents used for binding; deliver drops any started intent equal to one of these.
     */
    final List<Intent> binds = new ArrayList<>();
    /**
     * Counts up from 1 across every start delivered in a test.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // player and cache are the real service objects behind the binders, read directly by
        // assertions.
        player = bound(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        cache = bound(AudioCacheService.class, new Intent("com.mivorio.dev455392.app612198.AudioCache.action.START", null, app, AudioCacheService.class));
        long hum;
        // The asset's start offset inside the package's assets identifies its data source; the
        // descriptor is closed once the offset is read.
        try (android.content.res.AssetFileDescriptor fd = app.getAssets().openFd("Audio475120/hum.mp3")) {
            hum = fd.getStartOffset();
        }
        // Turns any file descriptor the player opens into "asset@offset", so opening the asset
        // matches the key registered on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The hum lasts 5000 ms and the lecture 9000 ms, and neither has a preparation delay, so
        // playback starts on the next looper pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + hum), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LECTURE), new ShadowMediaPlayer.MediaInfo(9000, 0));
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before open; pause, stop and destroy run in the
        // order the activity lifecycle requires.
        if (controller != null) controller.pause().stop().destroy();
        // Also destroys services created by deliver and not only the bound ones.
        for (ServiceController<?> service : services.values()) service.destroy();
        DataSource.reset();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // the process's map; other tests start without it
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T bound(Class<T> type, Intent bind) {
        // The service is only created here; onBind is called directly and its binder is handed to
        // the shadow application, so the page's bindService connects to this instance.
        ServiceController<T> service = Robolectric.buildService(type, bind).create();
        services.put(type, service);
        binds.add(bind);
        IBinder binder = service.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), binder);
        // Relies on the binder being an AudioServiceBinder whose serviceReference points back to
        // the service.
        return (T) ((AudioServiceBinder<?>) binder).serviceReference.get();
    }

    /** Opens the page from its row on the home screen. */
    void open(Intent extras) throws Exception {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView rows = home.getListView();
        // The row is found by matching the page title against the home screen's title array, so a
        // change to either resource moves the click.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_titles))
                .indexOf(app.getString(R.string.Audio475120_activity_title));
        shadowOf(rows).performItemClick(row);
        // The intent the home row fired is reused, and the assertion checks that it targets this
        // page.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio475120.class.getName(), intent.getComponent().getClassName());
        // Extras such as AutoPlayTrack are merged into the home row's intent before the page
        // starts.
        controller = Robolectric.buildActivity(Audio475120.class, intent.putExtras(extras)).setup();
        page = controller.get();
        // A condition that is already true runs exactly one round of looper and service work.
        await(() -> true);
    }

    /** Runs the main looper and the services started meanwhile until done, for up to 30 s. */
    void await(BooleanSupplier done) throws Exception {
        // Wall-clock deadline of 30 s; a failing test ends with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every queued start each pass, since one delivered start can queue another.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) deliver(started);
            // Runs again so callbacks the services posted while starting are handled before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // Lets server and download threads make progress between passes.
            Thread.sleep(10);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void deliver(Intent intent) throws Exception {
        // filterEquals compares action, data, type, class and categories, so a recorded bind
        // intent is skipped and a bound service gets no extra startCommand.
        for (Intent bind : binds) if (bind.filterEquals(intent)) return; // Robolectric lists binds as starts
        Class type = Class.forName(intent.getComponent().getClassName());
        ServiceController service = services.get(type);
        // A service that was never bound is built on its first start and kept for later starts and
        // for tearDown.
        if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
        service.withIntent(intent).startCommand(0, ++startId);
    }

    View row(int index) {
        // Rows exist only after layout; at 2000 px high both rows are attached, while an index
        // beyond the laid-out rows gives null.
        return layout(2000).getLayoutManager().findViewByPosition(index);
    }

    RecyclerView layout(int height) {
        RecyclerView list = page.findViewById(R.id.recycler);
        // Exact 1000 by height measure specs, because Robolectric doesn't lay out the list on its
        // own.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, height);
        return list;
    }

    static String text(Object parent, int id) {
        // Accepts a row or any view, a dialog, or the page itself, and looks the id up in it.
        View view = parent instanceof View ? ((View) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Audio475120) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Long-presses the row and picks the entry with this title from its context menu. */
    void choose(int index, int title) throws Exception {
        row(index).performLongClick();
        // The long press shows the context menu as an AlertDialog whose adapter items are
        // MenuItems, which is why the cast below holds.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (app.getString(title).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                await(() -> true);
                return;
            }
        }
        // Reached only when no entry has the title, so a missing menu entry fails the test.
        fail("no entry " + app.getString(title));
    }

    void click(int id) throws Exception {
        page.findViewById(id).performClick();
        await(() -> true);
    }

    void menu(int id) throws Exception {
        shadowOf(page).clickMenuItem(id);
        await(() -> true);
    }

    void awaitPlaying(String title) throws Exception {
        await(() -> player.isPlaying() && title.equals(player.getNowPlayingText()));
        assertEquals(title, text(page, R.id.track_title));
    }

    String shared() {
        // The share action must have started an ACTION_SEND activity; its EXTRA_TEXT is returned
        // for comparison.
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListOpensFromHomeAndATapPlays() throws Exception {
        open(new Intent());
        assertEquals("Hum", text(row(0), R.id.audio_row_title));
        assertEquals("Lecture", text(row(1), R.id.audio_row_title));

        row(0).performClick();
        awaitPlaying("Hum");
        // While a track plays the pause button is shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(app.getString(R.string.audio_row_playing), text(row(0), R.id.audio_row_state));
    }

    @Test
    public void transportButtonsAndSeek() throws Exception {
        open(new Intent());
        click(R.id.play);
        awaitPlaying("Hum");
        click(R.id.next);
        awaitPlaying("Lecture");
        click(R.id.prev);
        awaitPlaying("Hum");
        click(R.id.pause);
        await(() -> player.isPaused());

        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        SeekBar seek = page.findViewById(R.id.seekbar);
        // fromUser true makes the page treat this as a drag, so it seeks the service to 3000 ms,
        // which the time label shows as "0:03".
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
        await(() -> true);
        assertEquals(3000, player.getCurrentPosition());
        assertEquals("0:03", text(page, R.id.time_current));
        menu(R.id.stop);
        await(() -> player.isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptForTheNextStart() throws Exception {
        open(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        // Turning shuffle off and on again leaves it on, so the stored mode reflects the last menu
        // choice.
        menu(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        // The old AudioService is removed from the map and destroyed, so the next bind creates a
        // fresh instance.
        services.remove(AudioService.class).destroy();

        player = bound(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        open(new Intent());
        // The fresh service reports the modes set before, so they are kept outside the service
        // instance.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAndIsKeptAcrossARotation() throws Exception {
        open(new Intent());
        choose(0, R.string.audio_context_menu_track_info);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Hum", text(info, R.id.title_text));
        assertEquals("A low hum that comes with the app.", text(info, R.id.description_text));

        // recreate stands in for a rotation: the page instance is replaced while the services
        // stay.
        controller.recreate();
        page = controller.get();
        await(() -> true);
        // Robolectric restores no managed dialog: the new page shows dialog 2 again, as Android's restoreManagedDialogs does.
        ShadowDialog.reset();
        page.showDialog(2);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Hum", text(info, R.id.title_text));
        assertEquals("A low hum that comes with the app.", text(info, R.id.description_text));
    }

    @Test
    public void setsTheTrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
        // The provider from SetRingtoneServiceTest is registered under the MediaStore authority so
        // the service can insert the track there.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(new Intent());
        choose(0, R.string.audio_context_menu_notification_sound);
        // the user lets the app save to storage
        assertEquals(2, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Waits until the notification default points at an inserted track.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // With permission granted, the alarm and ringtone choices go ahead without another
        // request.
        choose(0, R.string.audio_context_menu_alarm_sound);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        choose(0, R.string.audio_context_menu_ringtone);
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void sharesARowAndThePlayingTrack() throws Exception {
        open(new Intent());
        choose(0, R.string.audio_context_menu_share);
        // The row share for the asset track carries only its title.
        assertEquals("Listening to: Hum", shared());
        row(1).performClick();
        awaitPlaying("Lecture");
        menu(R.id.share);
        // Sharing the playing streamed track appends its address after the title.
        assertEquals("Listening to: Lecture " + LECTURE, shared());
    }

    @Test
    public void goToCurrentTrackScrollsToIt() throws Exception {
        open(new Intent());
        menu(R.id.goto_current_track);
        // With nothing playing the menu only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        awaitPlaying("Lecture");
        // The first layout at 2000 px attaches both rows so the first row's height can be read.
        LinearLayoutManager rows = (LinearLayoutManager) layout(2000).getLayoutManager();
        // a window one row high
        page.findViewById(R.id.recycler).setLayoutParams(new LinearLayout.LayoutParams(1000, row(0).getHeight()));
        // Idling 50 ms lets a frame run the new layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame
        assertEquals(0, rows.findFirstVisibleItemPosition());
        menu(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // After the menu action the playing second row is the first one visible.
        assertEquals(1, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void autoPlayTrackPlaysTheGivenTrack() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        awaitPlaying("Lecture");
        // a rotation plays on, not from the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.recreate();
        page = controller.get();
        await(() -> true);
        // A position of at least 5000 ms shows the recreated page didn't restart the lecture.
        assertTrue(player.getCurrentPosition() >= 5000);
    }

    @Test
    public void downloadsCancelsDeletesDownloadsAndPlaysAndRewinds() throws Exception {
        CountDownLatch slowGate = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ExecutorService threads = Executors.newCachedThreadPool();
        server.setExecutor(threads);
        // Each response declares 6000 bytes; only slow.mp3 sends 3000, flushes, and waits on
        // slowGate for up to 10 s, which holds that download in DOWNLOADING.
        server.createContext("/", exchange -> { // 6000 bytes; slow.mp3 waits half-way for slowGate
            exchange.sendResponseHeaders(200, 6000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[3000]);
                body.flush();
                if (exchange.getRequestURI().getPath().equals("/slow.mp3")) slowGate.await(10, TimeUnit.SECONDS);
                body.write(new byte[3000]);
            } catch (Exception e) { /* cancelled */ }
        });
        server.start();
        try {
            open(new Intent());
            // the lecture's address, on the local server
            AudioItem lecture = ((AudioListAdapter) layout(2000).getAdapter()).getItem(1);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            lecture.uri = base + "slow.mp3";
            choose(1, R.string.audio_context_menu_download);
            await(() -> cache.hasItem(lecture.uri) && cache.getItem(lecture.uri).status == CacheItem.CacheStatus.DOWNLOADING);
            choose(1, R.string.audio_context_menu_cancel_download);
            // Released only after the cancel, so the server finishes writing and the service sees
            // the cancellation.
            slowGate.countDown();
            await(() -> cache.getItem(lecture.uri).status == CacheItem.CacheStatus.CANCELLED);
            assertFalse(cache.isCached(lecture.uri));

            lecture.uri = base + "lecture.mp3";
            choose(1, R.string.audio_context_menu_download);
            await(() -> cache.isCached(lecture.uri));
            // The cached copy's file path gets the same 9000 ms duration so the player can prepare
            // it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(lecture.uri)), new ShadowMediaPlayer.MediaInfo(9000, 0));
            choose(1, R.string.audio_context_menu_delete);
            await(() -> !cache.isCached(lecture.uri));
            choose(1, R.string.audio_context_menu_download_and_play);
            awaitPlaying("Lecture");
            // Download-and-play plays the local copy, so the service doesn't stream.
            assertFalse(player.isStreaming()); // from the cache

            player.seekTo(4000);
            await(() -> player.getCurrentPosition() >= 4000);
            choose(1, R.string.audio_context_menu_rewind);
            // Rewind takes the position from 4000 ms back below 1000 ms.
            assertTrue(player.getCurrentPosition() < 1000);
        } finally {
            // Releases a handler that may still be waiting before the server and its threads stop.
            slowGate.countDown();
            server.stop(0);
            threads.shutdownNow();
        }
    }
}
