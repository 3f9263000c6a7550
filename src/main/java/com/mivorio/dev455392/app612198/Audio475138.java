/*
 * Shows one audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a started and bound AudioCacheService handles downloads. onCreate either
 * builds the playlist straight from resource arrays or asks Audio475138_PlaylistManager to load or
 * expand it. That result comes back as a local broadcast to PlaylistManagerReceiver, which
 * installs it, hands it to the service and redraws the list. onStart binds both services and
 * registers the local receivers, and onStop saves, unbinds and unregisters them. Service state
 * flows back through AudioServiceReceiver and a one-second polling Runnable, which drive the seek
 * bar, time labels and buttons.
 */
package com.mivorio.dev455392.app612198;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, item-click and context-menu listener. refreshList passes this instance to
 * AudioListAdapter three times, and each context menu item carries the track index as its item id.
 */
public class Audio475138 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity. isParentReachable asks it
     * whether this activity is compatible with "material".
     */
    private static MivorioActivity.ThemeCompatChecker themeChecker = new MivorioActivity.ThemeCompatChecker();
    /**
     * Set only by onToolbarSwatchReady when it receives a real color, and then painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setStatusText. It survives recreation under the "StatusText" key.
     * Several paths compare it with R.string.no_track to decide whether the label may be replaced
     * or blanked.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceReference in onServiceConnected, so it can be null even after
     * a connection. Methods null-check it or go through isPlayingThisPlaylist, which does. It is
     * cleared in onDestroy, not in onStop, so it can still point at the service between a stop and
     * the next start.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True while a bind to AudioCacheService is in place. onStart stores the result of bindService
     * here, the connection callbacks set and clear it, and onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects, and null again after onStop. The context menu download,
     * delete and play actions start AudioCacheService with an intent instead while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running CacheSyncTask, created anew on each cache connection. onStop cancels it, so
     * onPostExecute skips its redraw after the page stops.
     */
    private Audio475138.CacheSyncTask syncTask;
    /**
     * Inflated only when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position, and both check it for null first.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's scrollview. It is saved while the dialog shows
     * and reapplied by a posted scrollTo in onPrepareDialog; onTrackInfoLoaded resets it to 0 for
     * freshly fetched info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts that dialog 2 shows. setTrackInfo fills them, and
     * onSaveInstanceState and onCreate carry them across recreation. A null or empty one hides its
     * section, heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * and onTrackInfoLoaded and the progress dialog's cancel listener clear it. It is saved as
     * "GettingTrackInfo", so onCreate treats a recreated page as still fetching.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is not fetched again: onPrepareDialog then shows
     * the dialog at once with TrackData.empty(). Marked volatile, so a write from any thread is
     * seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart reloads. It is also kept in instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only when needRefreshAction is set. Expanding its action view
     * serves as the progress indicator. Null means the menu isn't built yet or the action was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Set by showRefreshProgress and cleared by hideRefreshProgress. It is saved in instance
     * state, so a progress request outlives recreation until the new menu exists.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for an expandable
     * playlist, and it is restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from onTrackInfoLoaded until the dialog's OK button or a cancel clears it.
     * onPrepareDialog fills the info view only while it holds, and onSaveInstanceState stores it
     * so the dialog state is restored.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both are the same playlist. After that, index and mode changes made here act on the
     * same object the service holds.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * The view fields here are looked up lazily by the methods that use them. onStop clears
     * titleView and seekBar, and playTrack clears titleView, so they are found again in the
     * current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app theme's color.
     */
    int themeColor = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission,
     * and also the permission request code; -1 means none. pendingIndex is the track the request
     * applies to. Refusals, cancels and onRequestPermissionsResult reset both to -1.
     */
    private int pendingPermission = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused by showToast, so each message updates the same toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and active mode icons, while inactiveColor tints modes that are
     * off. applyControlColors replaces both from the toolbar theme or the swatch text color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Blink phase. The next blinkTimer tick shows the time label when this is true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created as a field of the activity, so it posts to the thread that built the activity.
     * onTrackInfoLoaded and onPrepareDialog use it to run dialog work on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a first start, and -1 when there is none. It
     * is played once the playlist and the service are both present, in refreshList or in
     * onServiceConnected, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be an AudioServiceBinder or this cast throws ClassCastException. Its
            // serviceReference is read with get(), which can give null.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist reconciliation below, so they reflect
            // whatever playlist the service already holds.
            updatePlaybackControls();
            isLoggingEnabled();
            // Paused playback of this screen's playlist starts the blinking time label, just as
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that isSame
            // as ours, this screen adopts the service's instance. If it holds none or an empty
            // one, ours is handed over. A different non-empty playlist in the service is left
            // playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter gets the adopted instance as well, so the list and later
                        // playTrack calls work on the object the service holds.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(isCacheEnabled());
                }
                isCacheEnabled();
                // An AutoPlayTrack request that refreshList could not serve, because the service
                // was not connected yet, is played here and cleared so it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Mode indicators come from the saved preferences, with the playlist or the service as
            // fallbacks, so they are redrawn once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference and serviceBinding
            // stays set, so onStart does not bind again and onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the cache service to "audio_cache.dat" and merges this screen's
            // "Audio475138_cache.dat" into it. The sync task is started after the merge, so its
            // scan covers the merged entries.
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio475138_cache.dat");
            // A fresh task on each connection, because an AsyncTask can run only once. Its
            // activity field is set before execute, since doInBackground reads everything through
            // it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio475138.this;
            syncTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService is left as it is here; onStop clears it when it unbinds.
            cacheBound = false;
            cacheApi = null;
            isCacheEnabled();
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has found the label. With blinkVisible false, the
            // first tick hides the label and sets the flag, the second tick shows it, and so on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second. Each run posts itself again on the seek bar 1000 ms
            // later, but only while isPlaying, so the chain ends on pause or stop. A position of
            // -1 shows "0:00", and setProgress clamps the -1 to the bar's minimum.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio475138.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, the album, artist and year that are present
     * go inside parentheses in that order: title "Song", no album, artist "Band" and year "1999"
     * give "Song (Band, 1999)". A web URL item then gets a space and its uri. Without a title only
     * the uri is used. The result always goes through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder sb = new StringBuilder(title).append(" (");
                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveArtist) {
                        sb.append(artist);
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // Only web URLs are appended; for other items the decorated title stands alone.
                if (item.isWebUrl()) {
                    String streamUrl = item.uri;
                    text = title;
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += streamUrl;
                } else {
                    text = title;
                }
            } else {
                // No title: fall back to URL only if present
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after write-settings access. It records the request, then
     * sets the sound at once if storage permission is held, shows a rationale dialog whose OK asks
     * for it, or asks directly. The answer arrives in onRequestPermissionsResult with the type as
     * request code, and that method reads pendingIndex.
     */
    private void checkStoragePermission(int type, int index) {
        this.pendingPermission = type;
        this.pendingIndex = index;
        // A result other than PERMISSION_GRANTED means storage access still has to be asked
        // for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermission, which equals type unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio475138.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermission);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermission = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            // Asked directly when no rationale is due, which includes the first request. The
            // pending fields stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Context menu groups 1-3 map to ringtone, notification and alarm sound types
        switch (type) {
            case 1:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only after the sound was handed off; the branches that ask for permission return
        // early and leave the request recorded.
        this.pendingPermission = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks Audio475138_PlaylistManager to load the saved playlist file. PlaylistManagerReceiver
     * installs the result on PLAYLIST_LOADED and calls expandPlaylist on PLAYLIST_NOT_LOADED.
     * Callers pass 86400000, which is 24 hours in milliseconds, or 0 from onCreate while track
     * info is showing or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.action.LOAD", null,
                this, Audio475138_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475138_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from fetched data. With real data, the title gains the stream title
     * after a blank line: "Radio" with stream title "Song" gives "Radio", two line separators,
     * then "Song". The stream section lists status, listeners, peak, max and bitrate on separate
     * lines. Artist, album and year are always blanked here, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackData info) {
        String shoutcast;
        // TrackData.empty() is compared by identity, as the "no data" value that
        // onPrepareDialog passes for URLs it skips.
        if (info != null && info != TrackData.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + separator + separator + info.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void onTrackInfoLoaded(final AudioItem item, final TrackData info) {
        // The fetch is over, so the task and item are dropped before the dialog work is posted. A
        // later onSaveInstanceState then no longer saves a pending item.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted through handler so the dialog calls run on its thread. removeDialog(3)
            // dismisses the progress dialog and drops it from the managed dialogs, so it is not
            // restored after recreation. showDialog(2) then runs onPrepareDialog, which fills the
            // info view from the fields set just before.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Only the tint depends on the mode; both branches that set a drawable use the same shuffle
     * icon. The default branch tints any other ShuffleMode value as inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, persists it
     * under "PLAYLIST_MODE" and optionally toasts. Switching to SHUFFLE reshuffles every time it
     * is chosen, while switching to SEQUENTIAL only sets the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when there is no local playlist or
            // sharesShuffleWith(playlist) is false. When both fields hold the same instance, as
            // after onServiceConnected adopted it, that object was already shuffled in the step
            // above.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesShuffleWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning, so the mode is stored by the time
                // the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
     * differ by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on our playlist separately, because they can be different
     * objects, then persists it under "REPEAT_MODE" in the same preferences file as the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the dialog being dismissed without either button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one of them is visible. Pause shows only when playing is
     * true and the service holds this screen's playlist, so playback started from another screen
     * leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekBarEnabled() {
        return true;
    }

    /**
     * False without a bound cache service or without a file name. Otherwise the service supplies
     * the file's path, which is checked on disk. CacheSyncTask calls this from its worker thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null url differs.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * First step of setting a sound when Settings.System writes need a grant. It records the
     * request, explains it, and on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult then continues with checkStoragePermission.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingPermission = type;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev455392.app612198"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermission = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its place. Callers have already made
     * newPlaylist our current playlist. If the service holds one that is not isEqualTo it but
     * isSame, the current index is carried over. A service playing a different playlist is left
     * alone and receives nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.logState();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSame(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when its item there matches the
                    // service's current item. For example, index 3 holding the playing item gives
                    // 3. Otherwise the playing item is searched in newPlaylist by item, then by
                    // uri, giving -1 when absent.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service holds a playlist, even an
                // equal one, so the new instance carries the service's state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service holds no playlist or newPlaylist isSame as its playlist;
            // resumePosition is reset on each handover, as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Resolves control colors. A color of -1, as onCreate passes, takes the toolbar theme's text
     * color and leaves activeColor unchanged when there is no toolbar theme. inactiveColor is a
     * dimmed activeColor under a toolbar theme and equals it otherwise. Shuffle and repeat get the
     * inactive tint here until the indicator methods retint them by mode.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, an item at the index, that the item
     * is not a live stream, and telephony for a ringtone. Each failure shows a long toast and
     * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Makes index current on our playlist. Then, if the adapter has an item there and the service
     * exists, it hands the playlist over and sends the play action with TRACK_INDEX. When the
     * service is not bound yet, it binds with the same intent and leaves the control refresh to
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached label makes the next setStatusText look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it
     * afterwards. The builder's playlist, carrying path, type, current modes and owner class, is
     * set on the manager statically before the intent is sent. Progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio475138_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio475138/playlist_612198_455392_475138";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio475138_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio475138_track_files);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio475138_track_titles);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio475138_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio475138_track_types);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475138_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter once and otherwise swapping its
     * playlist, then scrolls to the saved position. With the service present it serves a pending
     * autoplay. autoPlayTrack is cleared whether or not the track played, so the request fires at
     * most once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475138));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A stopped service plays the track, a service paused on this
                // playlist is not restarted, and a playing one is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Modes live in this named preferences file. The list position uses the activity's private
     * getPreferences instead.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev455392.app612198.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedRepeatMode returns null only when getModePreferences gives
     * null, because a missing key defaults to OFF; the playlist, service and OFF fallbacks cover
     * that case. A stored name that RepeatMode lacks makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode. The saved "PLAYLIST_MODE" wins and defaults to SEQUENTIAL when
     * the key is absent.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to the top when nothing
     * was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first completely visible row in the activity's own preferences, using 0 when no
     * row is fully visible, plus the playlist's player state and current index. onPause calls it,
     * and so does the refresh action before re-expanding.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when both exist and the service holds a playlist isSame as ours. Playback
     * controls, service broadcasts and prev/next are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so this is true; from API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE reports no phone, which
     * hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Without a refresh item yet, the progress is started once the menu is created
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Also drops a deferred start, so a menu built later does not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the control bar from the service, looking up the seek bar again each time. When the
     * service plays this playlist and is prepared, the bar's max becomes the duration, the time
     * labels are set and polling starts if it is playing. The title is replaced only when missing
     * or showing "no track". Otherwise, if the bar exists, everything resets to "0:00" and "no
     * track" and the list is redrawn.
     */
    private void updatePlaybackControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this playlist, but the time
                // label follows the thumb either way. setProgress calls from code arrive with
                // fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            resetBlinkState();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is published on the manager statically before the SAVE intent, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.action.SAVE", null,
                this, Audio475138_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475138_playlist.json");
        Audio475138_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blink and forces the label visible, so a stop during the hidden phase doesn't
     * leave it hidden. Nothing happens while the label hasn't been looked up.
     */
    private void resetBlinkState() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions such as -1 are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. Every item id is the track index, which onContextItemSelected reads back. An item
     * without data gets a generic header and no info entry, and an invalid index adds nothing.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag, matching the check setSound
            // makes later.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475138_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isCompatible(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes from requestWriteSettings. If write access was granted on the
        // settings screen, the recorded request moves on to the storage check; otherwise it is
        // dropped. Only canWriteSettings decides, not the result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingPermission, pendingIndex);
                }
            } else {
                pendingPermission = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go through the service only when it plays this playlist. Otherwise
     * they move our playlist's index and redraw the list, or toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns it on, and any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in buildContextMenu. An id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows dialog 3, the progress dialog, whose
        // onPrepareDialog starts the fetch. An item id with no item does nothing but still counts
        // as handled.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need write-settings access, then storage permission. Each step moves
        // straight on when its access is already held, and the matching Allowed flag must be set.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            // Same fallback as the share menu: an empty text becomes the
                            // listening-to text with the app name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play. A play intent for AudioService carries the track, playlist id,
            // manager prefix, title and a pending load intent. It is wrapped with a fresh
            // IdGenerator request code, since PendingIntents differing only in extras would
            // otherwise be shared. The download goes to the bound cache service, or to a DOWNLOAD
            // intent with AUTOPLAY when unbound. Live streams and non-downloadable items do
            // nothing.
            case AudioListAdapter.MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev455392.app612198.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio475138_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev455392.app612198.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio475138_PlaylistManager.createLoadIntent(this, "Audio475138_playlist.json");
                        playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download is queued on the bound service, or started through a DOWNLOAD
            // intent with AUTOPLAY false when the service is not bound.
            case AudioListAdapter.MENU_GROUP_TRACK_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it this choice does nothing.
            case AudioListAdapter.MENU_GROUP_TRACK_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case AudioListAdapter.MENU_GROUP_TRACK_PLAY:
            case AudioListAdapter.MENU_GROUP_TRACK_PLAY_NO_CACHE:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track. The resume position is cleared first, so playback does not
            // restore it.
            case AudioListAdapter.MENU_GROUP_TRACK_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case AudioListAdapter.MENU_GROUP_TRACK_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind seeks the playing track to 0 and, with the cache service bound, sets its
            // stored size to 0. For any other track only the cache entry is reset. The list is
            // redrawn when either change happened.
            case AudioListAdapter.MENU_GROUP_TRACK_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound service, or to a DELETE intent carrying the uri when the
            // service is not bound.
            case AudioListAdapter.MENU_GROUP_TRACK_DELETE:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the page. It inflates the control bar into its stub, wires the buttons, sets up the
     * list, restores dialog and status state and reads an autoplay request on a first start. It
     * then gets the playlist: an idle manager loads an expandable one, or it is built from the
     * resource arrays at once. If the manager is busy, its broadcast delivers the playlist later.
     * Finally it loads the ad and tints the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio475138_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(NO_ID) leaves the inflated root with whatever id its own layout gives
            // it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; the value is later passed to AppInfo.getAppName for the
        // share fallback text.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultThemeColor(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState stored. A saved GettingTrackInfo item counts as
        // pending track info even when the dialog was not showing yet, and that makes loadPlaylist
        // below use a max age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Read on the first start only: a recreated page has played it already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio475138_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio475138_track_types,
                    R.array.Audio475138_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing or pending, the load gets a max age of 0; otherwise
                // it gets 86400000 ms, one day. For example, a recreation during a fetch passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current modes, and refreshList shows it at once without any broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio475138/playlist_612198_455392_475138";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio475138_track_files,
                        R.array.Audio475138_track_titles,
                        R.array.Audio475138_track_descriptions,
                        R.array.Audio475138_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so no new request is sent. On a first start the expandable
            // flags are computed here; on recreation they came from saved state. An expansion in
            // progress shows the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio475138_track_types,
                        R.array.Audio475138_track_files);
            }
            if (Audio475138_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys then change media volume while
        // this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while
     * fetching. Closing dialog 2 by OK or by cancel clears showingTrackInfo. Cancelling dialog 3
     * while a task runs cancels the task, forgets the item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item stays an always-shown action while shareInMenu is set. The refresh item is
     * kept only when needRefreshAction is set, and a progress request that came before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
    }

    /**
     * Cancels a running track info fetch with interruption and drops the service reference; the
     * binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and re-expands the playlist. The repeat entries need a
     * playlist and go to the superclass without one. Share builds text from the service or the
     * playlist, and stop sends the stop action. The shuffle entries set the mode without a toast
     * but leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Prefers the service's now playing text plus the item URL. Otherwise it uses
                    // the current item of our playlist, and if all else yields nothing, the app
                    // name.
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null && playing.isWebUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + playing.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the page leaves the foreground, so restoreListPosition
     * finds it after recreation or a refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the info view: each
     * section shows its text when that text is non-empty and otherwise hides with its heading and
     * divider line. The description's scroll position is reapplied after layout. For dialog 3 it
     * starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out in
                            // the scrollview.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask unless their uri matches lastBadHtml, in which case
            // the dialog opens at once with TrackData.empty(). Assets use AssetInfoTask on a file
            // descriptor, and everything else uses UrlInfoTask. Each task is kept in
            // trackInfoTask, so cancelling dialog 3 can stop it.
            AudioItem pending = this.trackInfoItem;
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    if (differsFromLastBad(pending.uri)) {
                        this.trackInfoItem = pending;
                        StreamInfoListener listener = new StreamInfoListener(this, pending);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{pending.uri});
                        return;
                    }
                    onTrackInfoLoaded(pending, TrackData.empty());
                    return;
                }
                this.trackInfoItem = pending;
                TrackInfoCallback listener = new TrackInfoCallback(this, pending);
                if (pending.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        // The asset path is the playlist folder, a slash and the uri: folder
                        // "music" and uri "a.mp3" give "music/a.mp3", and without a folder the uri
                        // is used alone. openFd throws an IOException for a missing or compressed
                        // asset, and the catch then posts ShowTrackInfoRunnable.
                        String fileName = pending.uri;
                        // No playlist yet (a recreated page still loading it) gives no folder.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, pending));
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{pending.uri});
                return;
            }
            // Without a pending item no fetch starts, and UnableToGetInfoRunnable is posted
            // instead.
            if (handler != null) {
                handler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before the menu
     * shows. RepeatMode values other than ONE_TRACK and ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context menu groups passed by checkStoragePermission, mapped to
     * sound types 1, 2 and 4. An empty grantResults array, as
     * when the prompt is interrupted, sets nothing. The pending request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        this.pendingIndex = -1;
    }

    /**
     * Only for an expandable playlist, it reads the manager's status. EXPANDED triggers another
     * expansion and SAVED a load with the one-day age, while other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio475138_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate restores. The scroll offset is written only
     * while the info dialog shows, so otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService only when neither flag is set. serviceBinding stays set from the first
     * bind until onStop, so repeated starts don't bind twice. The cache service is both started
     * and bound. Each receiver is registered only while its field is null, which onStop restores,
     * so each is registered once per start. The controls are then drawn from the current service
     * state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev455392.app612198.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent); // started, so a download outlives the page
            // bindService's return value becomes cacheBound. A failed bind leaves it false, so
            // onStop skips the unbind and the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app612198.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app612198.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app612198.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app612198.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app612198.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app612198.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Drawn here because audioService can still hold the service from an earlier start;
        // onServiceConnected draws them again once a new connection arrives.
        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the three receivers and forgets
     * the cached views, so onStart can redo all of it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio475138_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind still connecting, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forgotten so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The next start's rebind blinks again while paused.
        resetBlinkState();
    }

    /**
     * A color of -1 leaves the control bar's background as it is. The text color, -1 included,
     * goes to applyControlColors, which resolves -1 from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app612198.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists that the manager broadcasts. On PLAYLIST_LOADED and PLAYLIST_EXPANDED the
     * manager's current playlist replaces ours with the saved modes reapplied, goes to the service
     * through syncServicePlaylist and refreshes the list. A loaded one is also saved back and
     * redraws the controls. PLAYLIST_NOT_LOADED falls back to expandPlaylist, and ERROR with
     * status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService is decided against the old playlist, before the replacement. It is
            // false without a service or when the service holds a different non-null playlist, and
            // because false covers a null service, the setPlaylist call below always has a
            // service.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }
                // The modes are read before the replacement, so the loaded playlist takes the
                // saved modes rather than the ones it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio475138_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isSeekBarEnabled();
                    updatePlaybackControls();
                    isLoggingEnabled();
                    // A paused playback of the new playlist resumes the blinking time label, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio475138_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev455392.app612198.Audio475138.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus doesn't define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this screen's
     * playlist; broadcasts about any other playback are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app612198.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that PlaybackState lacks.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause at once and resets the time. Stopped resets and blanks
                    // the status unless it already reads "no track". Playing redraws all controls,
                    // and Paused shows play and starts the blink. Every state then redraws the
                    // list.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkState();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinkState();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        resetBlinkState();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the bar and label directly, defaulting to 0 when the extra
            // is absent. They are skipped while the seek bar field is still null.
            if ("com.mivorio.dev455392.app612198.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app612198.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isLoggingEnabled();
                return;
            }
            // A missing or empty text shows "no track". Non-empty text is replaced by an empty
            // string when the service is stopped and the label holds anything other than "no
            // track", matching the Stopped handling above.
            if ("com.mivorio.dev455392.app612198.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            // An ERROR broadcast puts its message, when present, into the status label.
            if (!"com.mivorio.dev455392.app612198.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev455392.app612198.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The worker reads the playlist and both services
         * through it, on its own thread.
         */
        Audio475138 activity;

        /**
         * For each playlist item with a cache entry, a cached entry whose file is gone is
         * unmarked, and a DOWNLOADED one becomes cached if its file exists or NONE otherwise. With
         * the audio service present, QUEUED entries are queued again when isWifiConnected is true.
         * PLAYING or STREAMING marks on anything but the current item become STOPPED, and the
         * current item gets STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean downloadAllowed = NetworkChecker.isWifiConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, samePlaylist alone keeps every row
                    // from being marked as current; the empty item just gives isSameAs something
                    // to compare against.
                    AudioItem playing = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so a cancel from onStop ends the scan
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem entryItem = activity.playlist.getItem(i);
                        if (entryItem != null) {
                            String url = entryItem.uri;
                            boolean isPlayingItem = entryItem.isSameAs(playing);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem entry = activity.cacheService.getItem(url);
                                if (entry.cached) {
                                    // An entry marked complete whose file is gone loses its
                                    // complete flag.
                                    if (!activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = entry.status;
                                if (downloadAllowed && state == CacheItem.CacheStatus.QUEUED) {
                                    if (entryItem.isDownloadable() && !entryItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(entryItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    activity.cacheService.setState(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheStatus newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state; continue skips only this marking step, and changes
                                    // already made to the item still count.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback marks are
                    // left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem entryItem = activity.playlist.getItem(i);
                        if (entryItem != null) {
                            String url = entryItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem entry = activity.cacheService.getItem(url);
                                if (entry.cached) {
                                    if (activity.cachedFileExists(entry.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(url, false);
                                } else {
                                    if (entry.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread with the Boolean that doInBackground returned. The list is
         * redrawn only when something changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
