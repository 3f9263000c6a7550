/*
 * Robolectric tests drive the Audio475138 page, opened from its row on Activity000's home list,
 * against an HttpServer on 127.0.0.1. setUp installs a default ProxySelector that sends each host
 * ending in ".example.com" through that server as an HTTP proxy, so the playlist, news track,
 * stream and 7.html page are all answered by serve. Every track is given a one-minute duration.
 * Service controllers are created on demand by service() and keyed by class name. The two bound
 * services answer the page's binds with their own binders, and until pumps the main looper and
 * starts other services while a test waits. tearDown releases the download gate, destroys the page
 * and services, restores the previous proxy selector and clears both process-wide cache maps.
 */
package com.mivorio.dev455392.app612198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Audio475138's jobs, opened from its home row; its services run as Android runs them, against a 127.0.0.1 server. */
@RunWith(RobolectricTestRunner.class)
public class Audio475138Test {
    static final String P = "com.mivorio.dev455392.app612198.";
    /**
     * Address of the third playlist row; the proxy routes it to the local server.
     */
    static final String NEWS = "http://media.example.com/audio475138/news.mp3";
    /**
     * The live stream row's address; it is offered no download and cannot be set as a sound.
     */
    static final String NIGHT = "http://stream.example.com:8000/night";
    /**
     * The dialog title separates station and song with two platform line separators.
     */
    static final String LF = System.getProperty("line.separator");

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> binds = new ArrayList<>();
    /**
     * Counts playlist fetches; server threads increment it while tests read it.
     */
    final AtomicInteger listFetches = new AtomicInteger();
    /**
     * Holds downloads while holdDownloads is set; tearDown counts it down so no server thread
     * keeps waiting.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * volatile because server threads read it while the test thread sets it.
     */
    volatile boolean holdDownloads;
    HttpServer server;
    ProxySelector previousProxy;
    ActivityController<Audio475138> controller;
    Audio475138 page;
    int startId;
    /**
     * Height used by row(); goToCurrentTrack lowers it so only the first row fits.
     */
    int listHeight = 800;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which the proxy then uses.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // An HTTP proxy at the server's address; the server sees each proxied request and serve
        // routes it by path.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        previousProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only hosts ending in ".example.com" use the proxy; other hosts, including the
                // server's own address, connect directly.
                return Collections.singletonList(uri.getHost().endsWith(".example.com") ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Every track (asset, stream, file or cached copy) plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The page binds both services; each answers with its own binder.
        for (Intent bind : new Intent[] {new Intent(P + "audio.action.START", null, app, AudioService.class), new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class)}) {
            // service(bind) creates the controller, and the binder from a direct onBind is
            // registered for the intent, so the page connects to these exact instances.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(bind).get().onBind(bind));
            // Recorded so until never delivers a bind as a start.
            binds.add(bind);
        }
    }

    @After
    public void tearDown() {
        gate.countDown();
        if (controller != null) controller.pause().stop().destroy();
        // Their receivers stay in the process-wide LocalBroadcastManager until they are destroyed.
        services.values().forEach(ServiceController::destroy);
        server.stop(0);
        ProxySelector.setDefault(previousProxy);
        // The cache maps are the process's, as on Android; other tests start without them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio475138_cache.dat", null);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Default reply is 3000 zero bytes, used for every audio request.
        byte[] body = new byte[3000];
        try {
            // Any path ending in .m3u counts as a playlist fetch and returns one entry, "Evening
            // news" of 120 s at news.mp3, relative to the playlist.
            if (path.endsWith(".m3u")) {
                listFetches.incrementAndGet();
                body = "#EXTM3U\n#EXTINF:120,Evening news\nnews.mp3\n".getBytes("UTF-8");
            } else if (path.equals("/7.html")) {
                // The metadata page for the live stream; the track info test expects "Night song"
                // from it in the dialog title.
                body = "<html><body>12,1,40,100,10,128,Night song</body></html>".getBytes("UTF-8");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // With holdDownloads set an audio reply waits on gate for up to 10 s before
                // sending headers, which keeps the download in DOWNLOADING.
                if (holdDownloads) gate.await(10, TimeUnit.SECONDS);
            }
            // Content length matches the chosen body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            // Always closed, so a reply ends even after an error.
            exchange.close();
        }
    }

    // --- harness ---

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(Intent intent) {
        // One controller per class name, built with the first intent that names the class and
        // reused for later binds and starts.
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                // An unknown class in an intent fails the test.
                throw new AssertionError(e);
            }
        });
    }

    AudioService audio() {
        // Returns the instance behind the bound binder; it is present from setUp onwards.
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Runs the main looper and the services started meanwhile (not binds, which Robolectric lists too) until done, up to 30 s. */
    void until(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Starts whose intent equals a recorded bind are skipped; others go to the
                // matching controller with a rising start id.
                if (binds.stream().noneMatch(started::filterEquals)) service(started).withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // After 30 s the assertion fails with the description of what was awaited.
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            // Gives server threads time between passes.
            Thread.sleep(10);
        }
    }

    /** Opens the page from its row on the home screen, and waits for its track list. */
    void open(int autoPlayTrack) throws Exception {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every entry whose title matches the page's title; if none matches, no
            // activity is started.
            if (home.getString(R.string.Audio475138_activity_title).equals(list.getAdapter().getItem(i))) shadowOf(list).performItemClick(i);
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        // A negative index leaves the launch intent without AutoPlayTrack.
        if (autoPlayTrack >= 0) intent.putExtra("AutoPlayTrack", autoPlayTrack);
        controller = Robolectric.buildActivity(Audio475138.class, intent).setup();
        page = controller.get();
        // The list holds three rows only after the playlist has been fetched and expanded, which
        // happens in the background.
        until("the track list", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
    }

    RecyclerView rows() {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    View row(int index) {
        // Rows exist only after measure and layout at 480 by listHeight; a row outside that height
        // gives null.
        rows().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(listHeight, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 480, listHeight);
        return rows().getLayoutManager().findViewByPosition(index);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String shown(int id) {
        // Looks the id up in the page window's decor view.
        return text(page.getWindow().getDecorView(), id);
    }

    /** Long-presses a row and picks the context menu entry with this title; false when it isn't offered. */
    boolean contextItem(int index, int title) {
        // Builds the context menu straight from the row instead of going through a long press and
        // its dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (page.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                // Returns true whenever the entry is offered, whatever onContextItemSelected
                // reports.
                return page.onContextItemSelected(menu.getItem(i)) || true;
            }
        }
        return false;
    }

    boolean menuChecked(int id) {
        // Invalidating and idling lets the page re-prepare the toolbar menu, so the checked states
        // reflect the service's current modes.
        page.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    void click(int id) throws Exception {
        page.findViewById(id).performClick();
        until("click", () -> true);
    }

    void tapAndPlay(int index) throws Exception {
        row(index).performClick();
        // Waits until the service plays and its playlist's current index is the tapped row.
        until("playing", () -> audio().isPlaying() && audio().getPlaylist().isCurrentIndex(index));
    }

    View infoDialog() throws Exception {
        // Waits for the support-library AlertDialog that track info shows, and returns its decor
        // view for text lookups.
        until("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    // --- the jobs ---

    @Test
    public void listOpensExpandedThroughItsManagerAndRefreshes() throws Exception {
        open(-1);
        assertEquals("Beep", text(row(0), R.id.audio_row_title));
        assertEquals("Night radio", text(row(1), R.id.audio_row_title));
        assertEquals("Evening news", text(row(2), R.id.audio_row_title));
        // One playlist fetch expands the list, and the manager reports its status as SAVED.
        assertEquals(1, listFetches.get());
        assertEquals(PlaylistStatus.SAVED, Audio475138_PlaylistManager.readStatus(page));

        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        // Refresh fetches the playlist again, so the count reaches 2 and the status returns to
        // SAVED.
        until("expanded again", () -> listFetches.get() == 2 && Audio475138_PlaylistManager.readStatus(page) == PlaylistStatus.SAVED);
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        open(-1);
        tapAndPlay(2);
        assertEquals("Evening news", shown(R.id.track_title));
        // The 60000 ms duration from setUp shows as "1:00".
        assertEquals("1:00", shown(R.id.time_total));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        // The tapped row shows the playing state.
        assertEquals(page.getString(R.string.audio_row_playing), text(row(2), R.id.audio_row_state));
    }

    @Test
    public void transportButtonsAndSeek() throws Exception {
        open(-1);
        tapAndPlay(0);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        // Next from the first row goes to the live stream.
        until("next", () -> audio().isPlaying() && NIGHT.equals(audio().getCurrentItem().uri));
        click(R.id.prev);
        // Previous goes back to the asset track.
        until("previous", () -> audio().isPlaying() && "beep.mp3".equals(audio().getCurrentItem().uri));

        tapAndPlay(2);
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // fromUser true makes the page seek the service to 30000 ms, shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        until("seek", () -> audio().getCurrentPosition() >= 30000);
        assertEquals("0:30", shown(R.id.time_current));
        assertTrue(shadowOf(page).clickMenuItem(R.id.stop));
        until("stopped", () -> audio().isStopped());
        // After stop the play button is shown again.
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptForTheNextStart() throws Exception {
        open(-1);
        click(R.id.indicator_shuffle);
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapAndPlay(2);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // Only the page is destroyed; the services keep running, so the reopened page reads the
        // modes from them.
        controller.pause().stop().destroy();
        open(-1);
        // The reopened page's menu reflects repeat-all and shuffle-on.
        assertTrue(menuChecked(R.id.repeat_mode_all));
        assertTrue(menuChecked(R.id.shuffle_mode_on));
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(menuChecked(R.id.shuffle_mode_off));
    }

    @Test
    public void trackInfoOfALiveStreamAndOfAnAsset() throws Exception {
        open(-1);
        assertTrue(contextItem(1, R.string.audio_context_menu_track_info));
        View dialog = infoDialog();
        // For the live stream the title is the row title, two line separators, then the song from
        // the metadata page.
        assertEquals("Night radio" + LF + LF + "Night song", text(dialog, R.id.title_text));
        // The stream's metadata status begins with the online text.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(page.getString(R.string.metadata_status_online)));
        assertEquals("The night programme, live.", text(dialog, R.id.description_text));

        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it, unlike Android: the closed one is dropped.
        page.removeDialog(2);
        assertTrue(contextItem(0, R.string.audio_context_menu_track_info));
        dialog = infoDialog();
        assertEquals("Beep", text(dialog, R.id.title_text));
        // The asset row shows no stream metadata line.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short beep that comes with the app.", text(dialog, R.id.description_text));
    }

    @Test
    public void ringtoneNotificationSoundAndAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open(-1);
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        // Each choice starts SetRingtoneService with type 1 << i: ringtone 1, notification sound
        // 2, alarm 4, along with the page's folder and the asset item.
        for (int i = 0; i < 3; i++) {
            assertTrue(contextItem(0, titles[i]));
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(1 << i, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals("Audio475138", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals("beep.mp3", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        }
        assertTrue(contextItem(1, R.string.audio_context_menu_alarm_sound));
        // For the live stream no service starts; the page shows a toast naming the alarm sound
        // instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromARowAndFromTheToolbar() throws Exception {
        open(-1);
        assertTrue(contextItem(2, R.string.audio_context_menu_share));
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // A row share puts title and address inside the listening_to format.
        assertEquals(page.getString(R.string.listening_to, "Evening news " + NEWS), sent.getStringExtra(Intent.EXTRA_TEXT));

        tapAndPlay(1);
        assertTrue(shadowOf(page).clickMenuItem(R.id.share));
        sent = shadowOf(page).getNextStartedActivity();
        // The toolbar share formats only the title and appends the stream address after a space.
        assertEquals(page.getString(R.string.listening_to, "Night radio") + " " + NIGHT, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadDeleteDownloadAndPlayRewindAndCancel() throws Exception {
        open(-1);
        // contextItem returns false because the stream row offers no download entry.
        assertFalse("a live stream isn't cached", contextItem(1, R.string.audio_context_menu_download));
        assertTrue(contextItem(2, R.string.audio_context_menu_download));
        until("downloaded", () -> cache().isCached(NEWS));
        File file = new File(cache().getFilePath(NEWS));
        assertTrue(contextItem(2, R.string.audio_context_menu_delete));
        // Delete removes both the cache entry and the file on disk.
        until("deleted", () -> !cache().isCached(NEWS) && !file.exists());

        assertTrue(contextItem(2, R.string.audio_context_menu_download_and_play));
        // Download-and-play finishes the download and plays the cached news track.
        until("downloaded and playing", () -> cache().isCached(NEWS) && audio().isPlaying());
        assertEquals(NEWS, audio().getCurrentItem().uri);
        audio().seekTo(30000);
        until("seek", () -> audio().getCurrentPosition() >= 30000);
        assertTrue(contextItem(2, R.string.audio_context_menu_rewind));
        // Rewind takes the position from 30000 ms back below 1000 ms.
        until("rewound", () -> audio().getCurrentPosition() < 1000);

        assertTrue(contextItem(2, R.string.audio_context_menu_delete));
        until("deleted", () -> !cache().isCached(NEWS));
        // From here the server holds audio replies until gate opens.
        holdDownloads = true;
        assertTrue(contextItem(2, R.string.audio_context_menu_download));
        until("downloading", () -> cache().getItem(NEWS).status == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(contextItem(2, R.string.audio_context_menu_cancel_download));
        // One more round delivers the cancel to the cache service before the server is let go.
        until("cancel delivered", () -> true);
        gate.countDown();
        // Once released, the held download ends in CANCELLED and leaves nothing cached.
        until("cancelled", () -> cache().getItem(NEWS).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache().isCached(NEWS));
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        open(-1);
        assertTrue(shadowOf(page).clickMenuItem(R.id.goto_current_track));
        assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapAndPlay(2);
        // At 60 px only the first row fits, so the playing third row is not laid out.
        listHeight = 60;
        rows().scrollToPosition(0);
        assertNull(row(2));
        // Clears the earlier toast so the check below sees that none was shown.
        ShadowToast.reset();
        assertTrue(shadowOf(page).clickMenuItem(R.id.goto_current_track));
        // After the menu action the playing row has been scrolled into view.
        assertEquals("Evening news", text(row(2), R.id.audio_row_title));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void autoPlayTrackFromTheLaunchIntent() throws Exception {
        // AutoPlayTrack 2 makes the page play the news track without a tap.
        open(2);
        until("auto-play", () -> audio().isPlaying());
        assertEquals(NEWS, audio().getCurrentItem().uri);
    }

    @Test
    public void stateKeptAcrossARotation() throws Exception {
        open(-1);
        tapAndPlay(2);
        assertTrue(contextItem(1, R.string.audio_context_menu_track_info));
        infoDialog();

        // recreate stands in for a rotation: the page is replaced while the services and the
        // playback stay.
        controller.recreate();
        page = controller.get();
        until("the track list", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
        // Robolectric restores no managed dialog: the new page shows dialog 2 again, as Android's restoreManagedDialogs does.
        ShadowDialog.reset();
        page.showDialog(2);
        View dialog = infoDialog();
        assertEquals("Night radio" + LF + LF + "Night song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(page.getString(R.string.metadata_status_online)));
        assertTrue(audio().isPlaying());
        // The new page shows the track that was playing before, with the pause button visible.
        assertEquals("Evening news", shown(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }
}
