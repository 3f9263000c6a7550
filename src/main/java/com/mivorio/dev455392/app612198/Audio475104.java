/*
 * Shows one playlist in a RecyclerView, drives a bound AudioService by sending it start-service
 * intents, and mirrors the service's state from local broadcasts. In onCreate the playlist is
 * either built at once from resource arrays or requested from Audio475104_PlaylistManager. That
 * manager answers with broadcasts, and PlaylistManagerReceiver then takes the playlist from the
 * manager's static slot, merges it into the service and redraws the list. onStart binds the audio
 * and cache services and registers three receivers, and onStop unbinds and unregisters them, so
 * each start is paired with a stop. A per-track context menu leads to ringtone setting (gated by
 * the write-settings and storage permissions), sharing, cache download and delete, and playback
 * control. CacheSyncTask reconciles cache entries in the background once the cache service
 * connects. Shuffle and repeat modes are persisted in SharedPreferences, and the stored values
 * take precedence over the playlist's own modes.
 */
package com.mivorio.dev455392.app612198;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control bar, and as the item-click and context-menu
 * listener for the AudioListAdapter that refreshList() builds with this activity passed three
 * times.
 */
public class Audio475104 extends MivorioActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable() asks it whether this
     * activity is compatible with "material".
     */
    private static MivorioActivity.ThemeCompatChecker parentChecker = new MivorioActivity.ThemeCompatChecker();

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; it is sent to the playlist manager as
     * MAX_AGE_MILLISECS, and onCreate sends 0 instead when track info is showing or pending.
     */
    private static final int TRACK_LIST_TIMEOUT = 86400000;
    /**
     * Ids for the managed dialogs: showDialog() creates each one once in onCreateDialog() and
     * refills it in onPrepareDialog() on every show; the progress dialog starts a lookup and the
     * info dialog shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * These group ids also serve as permission request codes in applySoundWithPermission();
     * onRequestPermissionsResult() consumes codes 1 to 3 itself and passes any other code to
     * super.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_PLAY = 14;
    private static final int MENU_GROUP_TRACK_PLAY_NO_CACHE = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_REWIND = 18;
    private static final int MENU_GROUP_TRACK_DELETE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult() matches it to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Both keys store an enum name() and are read back with valueOf(), so renaming a ShuffleMode
     * or RepeatMode constant makes an already stored value throw IllegalArgumentException when
     * read.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * -1 means unset; onCreate replaces it with the app's default theme color, and it is then
     * passed to AppInfo.getAppName() for the share fallback text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Together these carry the chosen sound type (1 to 3) and track index across the permission
     * dialog, the settings screen and the permission callback; -1 means nothing pending, and each
     * exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Filled by showTrackInfo(), written to and read back from the instance state bundle, and read
     * by onPrepareDialog() to fill the rows of the info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast is reused, so quick repeated mode changes replace the text shown instead of
     * queuing one toast per change.
     */
    private Toast toast = null;
    /**
     * applyThemeColors() overwrites both: accentColor tints active controls and dimColor tints
     * inactive indicators; the initial value stays only when no toolbar theme resolves and no
     * color is given.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text passed to setTrackTitle(); several handlers compare it with the no_track
     * string to decide whether to overwrite the title, and it survives recreation through the
     * saved state.
     */
    private String statusText;
    private boolean activityRetained;
    /**
     * serviceBound is true between onServiceConnected() and a disconnect or onStop();
     * bindRequested is true from a bindService() call until onStop(). onStart binds only when both
     * are false, which prevents a second bind of the same connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Taken from bindService()'s return value in onStart and set true again on connection; onStop
     * unbinds only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheApi pendingTask;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private Playlist playlist;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and is restored across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a request to expand the refresh action that came before the menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible to signal a paused
     * track; stopBlinking() stops the timer and forces the label back to VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created during field initialization, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo() and the lookup error path go through it to change dialogs.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Scroll offset of the description in the info dialog: onSaveInstanceState reads it from the
     * live ScrollView and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched; it is set before the progress dialog is shown, read by
     * onPrepareDialog, and saved as a parcelable so a recreated activity resumes the lookup.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoLoader;
    /**
     * A live-stream uri equal to this value makes isNewHtml() false, so onPrepareDialog skips the
     * stream lookup for that uri and shows empty track data; it persists under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a first start only;
     * whichever of refreshList() or onServiceConnected() handles it first resets it to -1, so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * Builds the share text for one item from its title plus the album, artist and year that are
     * present, wrapped in the listening_to format string; a null item gives the format applied to
     * "".
     */
    private String getListeningText(final AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                final String albumName = item.album;
                final String artistName = item.artist;
                final String year = item.year;
                final boolean hasAlbum = albumName != null && albumName.length() > 0;
                final boolean hasArtist = artistName != null && artistName.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Present parts go inside one pair of brackets, separated by commas: title "Song",
                // no album, artist "Ann", year "1999" gives "Song (Ann, 1999)"; with none present
                // no brackets are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += albumName;
                        if (hasArtist) {
                            title += ", " + artistName;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artistName;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Web items also carry their uri after a space, e.g. "Song (Ann) http…" with the
                // item's own address.
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the uri alone is used, and it stays "" when the uri is also
                // missing or empty.
                title = "";
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Control-bar dispatch by view id. Play, pause and stop act only while the audio service is
     * bound; prev and next fall back to moving the local playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int vId = v.getId();
            if (vId == R.id.play) {
                // The activity's playlist is handed to the service first, so the TRACK_INDEX extra
                // below refers to this list; resumePosition 0 starts the track from its beginning.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics category and label are computed but not sent
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vId == R.id.prev) {
                // When the service is on this list, the service changes the track itself;
                // otherwise only the local current index moves and the rows redraw, and no
                // playback starts.
                if (isPlayingThisList()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.next) {
                if (isPlayingThisList()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.indicator_shuffle) {
                // The shuffle toggle has two states; any mode other than SEQUENTIAL switches to
                // SEQUENTIAL.
                if (getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                // Each press advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from
                // the mode that getRepeatMode() reports, which is the persisted one first.
                final Playlist.RepeatMode mode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Applies the given sound to the track item whose index is specified.
     * Without storage permission the permission is requested first and
     * onRequestPermissionsResult() continues the work.
     *
     * @param type       menu group of the sound (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex index into playlist array
     */
    private void applySoundWithPermission(int type, final int trackIndex) {
        // Stored before any dialog opens, so the dialog listeners, onActivityResult() and
        // onRequestPermissionsResult() can all find which sound and track were asked for.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale path: OK requests the permission with pendingRequestCode, which still
                // equals type here, so the result arrives with a code from 1 to 3.
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // default falls through to the negative case, so any button other than
                            // OK drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio475104.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The sound type is the request code, and onRequestPermissionsResult() maps it
                // back to a RingtoneManager type, e.g. code 2 becomes TYPE_NOTIFICATION.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the menu group maps straight to the RingtoneManager type;
            // an unknown type does nothing.
            switch (type) {
                case MENU_GROUP_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because the work finished synchronously and no callback will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the playlist file, passing a maximum age. The outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
     * NOT_LOADED leads to expandPlaylist().
     */
    private void loadPlaylist(final long millis) {
        final Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.action.LOAD",
                null,
                this,
                Audio475104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475104_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(intent);
    }

    /**
     * Receives a lookup result. The loader and pendingItem are cleared first, so the progress
     * dialog's cancel listener no longer finds a loader to cancel; the dialog changes are posted
     * to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackData data) {
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String trackInfoShoutcastField = "";
                    // TrackData.empty() is checked by identity: only real data adds the stream
                    // title and the listener statistics. For example, title "Radio" with stream
                    // title "News" becomes "Radio", two line separators, then "News".
                    if (data != null && data != TrackData.empty()) {
                        final String lf = System.getProperty("line.separator");
                        trackInfoTitle = data.getStreamTitle().length() > 0 ? item.title + lf + lf + data.getStreamTitle() : item.title;
                        trackInfoShoutcastField =
                                Audio475104.this.getString(data.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        lf +
                                        Audio475104.this.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) +
                                        lf +
                                        Audio475104.this.getString(R.string.metadata_peak_listeners, data.peakListeners) +
                                        lf +
                                        Audio475104.this.getString(R.string.metadata_max_listeners, data.maxListeners) +
                                        lf +
                                        Audio475104.this.getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // this kind of result.
                    trackInfoShoutcast = trackInfoShoutcastField;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog() creates the dialog on first use, then calls onPrepareDialog(),
                    // which copies these fields into the view; showingTrackInfo must be true by
                    // then or the fields are not copied.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * indicator, persists the mode and shows the message if one is given; a null or empty message
     * shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list already shares its shuffle order with ours, which was
                // just reshuffled, reshuffling it again would break that shared order, so only an
                // unrelated list is reshuffled here.
                boolean shufflePreviouslyGenerated = playlist != null && audioPlaylist.sharesShuffleWith(playlist);
                if (!shufflePreviouslyGenerated) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit() writes synchronously, so the new mode is on disk before getShuffleMode() reads
        // it again; its boolean result is not checked.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other mode restore the shuffle icon and tint it dim.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors setShuffleMode() without reshuffling: the service is updated before the local
     * playlist, then the indicator, the stored preference and the optional toast follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in the final accent or dim tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by `which`; dismissing with back
     * or by touching outside goes to cancelListener, so callers must reset their pending state in
     * both.
     */
    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Buttons are looked up lazily and cached; exactly one of play and pause is visible after each
     * call.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // When true, the play button is hidden and pause is shown. This requires playback to be
        // running and the service to be using this activity's playlist.
        final boolean showPause = playing && isPlayingThisList();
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * False for a null url or a url equal to lastBadHtml; true for any other url.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending sound and track, then asks for confirmation; OK opens the system screen,
     * and onActivityResult() checks canWriteSettings() again before handing over to
     * applySoundWithPermission(), which may still ask for the storage permission.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        final String msg =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a "package:" uri opens the
                                // screen for this app alone; REQUEST_WRITE_SETTINGS routes the
                                // return to onActivityResult().
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app612198"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Moves the service over to the given playlist, keeping the current track
     * when the service is already playing an equivalent playlist.
     */
    private void mergePlaylist(final Playlist newPlaylist) {
        // Callers assign the new list to `playlist` before calling, so `playlist` and newPlaylist
        // are the same object here. A service list equal to it keeps only the state copy; a list
        // that is neither equal nor the same one leaves the service untouched; otherwise the
        // service's track is located in the new list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // This branch is entered only for a service list that is the same list but not
                // equal in content, so its current position has to be carried into the new copy.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the item actually
                    // playing; otherwise the playing item is searched in the new list by identity,
                    // then by uri, e.g. a track moved from index 4 to 2 is found at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state onto the new list; saveListPosition() later
                // stores it by name.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, so the new list is handed over
            // directly, starting from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; one Toast is created on first use and then has only its
     * text replaced.
     */
    private void showToast(final String message) {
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

    /**
     * A color of -1 derives the accent from the toolbar theme's text color; any other value is
     * used as given. dimColor is then derived from the accent in that theme's context. Controls
     * get the accent and the shuffle and repeat indicators get the dim tint, whatever their mode,
     * until updateShuffleIndicator() or updateRepeatIndicator() runs again.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, themeId);
                accentColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            accentColor = color;
        }
        // Equal to the accent by default, so without a toolbar theme the indicators use the same
        // tint as the other controls.
        dimColor = accentColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, themeId);
            dimColor = ThemeUtils.getDimmedColor(toolbarContext, accentColor);
        }

        /*
            Update views using new color theme
        */
        final ImageView playIndicator = (ImageView) findViewById(R.id.play);
        // Each view is looked up fresh and skipped when it is absent from the inflated layout.
        if (playIndicator != null) {
            playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        final ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid item, not a live stream,
     * then a phone radio for the ringtone type. Each failure shows a long toast; success hands the
     * item, the folder and the type to SetRingtoneService, whose outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // getSoundTypeLabel() throws for any value other than the three
                    // RingtoneManager types, and all callers pass one of those.
                    if (item.type.isLiveStream()) {
                        final String msg =
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type));
                        Toast.makeText(this,
                                msg,
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String msg =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type));
            Toast.makeText(this,
                    msg,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the local current index first, then reads the item from the adapter rather than from
     * the playlist; without an adapter, item or bound service nothing plays. restorePosition false
     * and resumePosition 0 make the chosen track start from its beginning.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
        AudioListAdapter adapter = genericAdapter != null ? ((AudioListAdapter) genericAdapter) : null;
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setRestorePosition(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle() look it up again.
                titleView = null;
                // When not yet bound, the same PLAY intent is used to bind, and
                // onServiceConnected() later calls refreshControls(); bindRequested makes onStop
                // unbind and keeps onStart from binding twice.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Analytics category and label are computed but not sent
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * "Audio" lowered and suffixed gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * default is listed first, but a switch matches case labels regardless of order, so only
     * values other than the three types reach the throw.
     */
    private String getSoundTypeLabel(final int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app612198.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved for
     * recreation and compared by the other handlers.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Builds an empty AUTOMATIC playlist with the current modes and this class as owner, puts it
     * into the manager's static slot, then starts EXPAND with the ids of the four resource arrays.
     * PLAYLIST_EXPANDED later reads the result from that same slot.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio475104_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio475104/playlist_612198_455392_475104";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Must come before startService(): the slot is filled before the manager is asked to
        // expand.
        Audio475104_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475104_track_files);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475104_track_titles);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475104_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475104_track_types);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475104_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
        expandRefreshAction();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist; the saved scroll
     * position is then restored. Autoplay runs here only when the service is already bound;
     * otherwise onServiceConnected() handles it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475104));
        } else {
            final RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
            final AudioListAdapter adapter = genericAdapter != null ? ((AudioListAdapter) genericAdapter) : null;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                // Playback starts when the service is stopped, or when it is paused on another
                // list. For example, a service paused on this same list is left paused, yet
                // autoPlayTrack is still consumed.
                boolean playbackRequested = audioService.isStopped();
                if (!playbackRequested && audioService.isPaused()) {
                    playbackRequested = !isSamePlaylist;
                }
                if (playbackRequested) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                boolean playbackRequested = audioService.isStopped();
                if (!playbackRequested && audioService.isPaused()) {
                    playbackRequested = !isSamePlaylist;
                }
                if (playbackRequested) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named file shared with any code using this name; the list position uses getPreferences(),
     * which is a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app612198.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode() falls back to OFF whenever preferences exist, so the playlist and
     * service values are consulted only when getSharedPreferences() returns null; the stored mode
     * therefore wins over the playlist's own.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = getSavedRepeatMode();
        if (playlistMode == null) {
            playlistMode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return playlistMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
        if (playlistMode == null) {
            playlistMode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * valueOf() throws IllegalArgumentException for a stored name that is no longer a constant of
     * the enum.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode =
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode =
                    prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return shuffleMode;
    }

    /**
     * Uses the per-activity "listIndex" value; with nothing stored it scrolls to item 0.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index; onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True if the audio service uses the playlist shown in the list view.
     */
    private boolean isPlayingThisList() {
        // False when either side is missing; isSame() decides, so a different instance of the same
        // list still counts.
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSame(servicePlaylist);
        }
        return isPlaying;
    }

    /**
     * Settings.System.canWrite() exists from API 23 (M); earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this)
                :
                true;
    }

    /**
     * Returns true if the device has a phone radio, or if the telephony service is unavailable.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneService == null) || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is refused like a missing card.
     */
    private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the menu is not created yet, only the flag is set, and onCreateOptionsMenu expands the
     * action once refreshItem exists.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu, so a later menu creation does not expand a refresh
     * that has already ended.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing until the time view has been looked up; forcing VISIBLE covers a stop that
     * falls in the invisible half of a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the playlist manager's outcomes: LOADED and EXPANDED adopt the playlist from the
     * manager's static slot, NOT_LOADED triggers an expansion, and ERROR collapses the spinner for
     * a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares against the old list: a
                // service with no list, or with the old list, is moved onto the new one below.
                final boolean serviceFollowsList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                // Read before the replacement, so the stored modes, or the old list's modes, carry
                // over to the new list.
                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio475104_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging precedes refreshList(), so the adapter receives a list whose current
                    // index has already been copied from the service.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the just-loaded list back through the manager's SAVE action.
                    savePlaylist();
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshControls();
                    // Resumes blinking when the service is paused on this list, matching the same
                    // check in onServiceConnected().
                    if (audioService != null && isPlayingThisList() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: rebuild it from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceFollowsList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                final Playlist.RepeatMode mode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio475104_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner collapses even when no playlist was returned.
                collapseRefreshAction();
            } else if ("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // collapses the spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the player's local broadcasts: state changes, position ticks, the now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // isPlayingThisList() is true only when the service plays the playlist shown here. Updates for any
            // other playlist would put the wrong title and position on screen.
            if (!isPlayingThisList()) {
                // These changes are for a different playlist than
                // we are showing so ignore them.
                return;
            }

            // The STATE extra must be a PlaybackState name; valueOf() throws on anything else,
            // including null.
            if ("com.mivorio.dev455392.app612198.broadcast.STATE_CHANGED".equals(action)) {
                final String playerState = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // Preparing already shows pause and a zero position, so the controls do not
                    // show the old track while the new one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // This is the only place here where the seek bar is looked up again, since
                    // onStop clears it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A "no track" title is kept as it is; any other title is blanked once
                        // playback stops.
                        if (statusText != null &&
                        !statusText.equals(Audio475104.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshControls() sets the duration and starts the one-second progress loop.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Only the buttons and the blinker change; the position stays where it paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Refresh the list after any state change
                final RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                AudioListAdapter listAdapter = genericAdapter != null ? ((AudioListAdapter) genericAdapter) : null;
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app612198.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while the seek bar reference is null, which is the case after onStop
                // until refreshControls() looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app612198.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev455392.app612198.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. Non-empty text is blanked when the
                // service is stopped and the title is not already no_track, e.g. a late "Song A"
                // after stopping becomes "".
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev455392.app612198.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null &&
                        nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(Audio475104.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev455392.app612198.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app612198.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a null message leaves the title as it is.
                final String message = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Connection for the audio service: it refreshes controls, restarts blinking, syncs playlists,
     * runs any pending autoplay and redraws the indicators, in that order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service instance comes from the binder's serviceReference; later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist sync, so the controls show the service's own state first.
            refreshControls();

            // If it is playing the service's playlist and there is a blinker, then start it
            if (audioService != null && isPlayingThisList() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                    blinker != null) {
                blinker.start();
            }

            // If audio service needs updating, then update it
            if (playlist != null && audioService != null) {
                // An empty or missing service list receives ours; a service list that is the same
                // list replaces ours, so both share one object and its index; any other list is
                // left in the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    // Use the service's playlist when it matches ours
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                    AudioListAdapter adapter = genericAdapter != null ? ((AudioListAdapter) genericAdapter) : null;
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshList(), this plays without checking whether the service is stopped
                // or paused; both flags are cleared so refreshList() does not play the track a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Called last, so the indicators reflect modes that may have come from the service's
            // list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag drops; audioService keeps its last reference and bindRequested stays
            // set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Builds the control bar and list, restores saved state, decides how to obtain the playlist,
     * then loads the ad, reads the display rotation and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475104_activity_title);

        // The stub is inflated with the music_controls layout; when inflation yields no view the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the list's size does not depend on the adapter's contents, so content
        // changes do not force a new layout pass.
        recyclerView.setHasFixedSize(true);

        // RecyclerView.LayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor keeps -1 until this line, so the default is read only once per instance.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultThemeColor(this);
        }

        // True when a restored dialog was showing or a lookup was in progress; it makes the
        // playlist load below ignore the age limit.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys here must match those written in onSaveInstanceState(), e.g.
            // "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = getIntent();
        // Read on the first start only: a recreated page has played it already.
        if (intent != null && savedInstanceState == null) {
            // The extra's default of -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is idle, an expandable playlist is loaded from its file, and a fixed
        // playlist is built right away from the resource arrays. If the manager is busy, only the
        // flags are set and the result arrives later by broadcast.
        if (!Audio475104_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio475104_track_types, R.array.Audio475104_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final boolean useMaxAge = !showingTrackInfo && !trackInfoPending;
                // A normal start passes 86,400,000 ms; a start with the info dialog open or
                // pending passes 0.
                final long millis = useMaxAge ? TRACK_LIST_TIMEOUT : 0;
                loadPlaylist(millis);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio475104/playlist_612198_455392_475104";
                // The builder returned by addTracks() is used, and its type, modes and owner are
                // set before build().
                final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio475104_track_files, R.array.Audio475104_track_titles,
                        R.array.Audio475104_track_descriptions, R.array.Audio475104_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On recreation these flags were already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio475104_track_types, R.array.Audio475104_track_files);
            }
            // Shows the spinner while an expansion from an earlier instance is still running.
            if (Audio475104_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdPlacement.Placement.CONTENT);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady() supplies a
        // color.
        applyThemeColors(-1);
    }

    /**
     * Connection for the cache service: switches it to the shared cache file, merges this page's
     * file into it, then starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The switch comes before the merge, so the merge lands in the shared file.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio475104_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio475104.this;
            // The task keeps this activity in its field until it finishes; onStop cancels it.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // pendingTask is dropped together with the connection.
            pendingTask = null;
        }
    };

    /**
     * The seek bar is looked up on every call. When the service is not playing this list,
     * everything resets to 0:00 and no_track. Otherwise the bar is enabled, and for a prepared
     * track the duration, position, title and progress loop are set.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Either condition resets the controls, so updates meant for another playlist never
            // show here.
            if (audioService == null || !isPlayingThisList()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(Audio475104.this.getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                AudioListAdapter listAdapter = genericAdapter != null ? ((AudioListAdapter) genericAdapter) : null;
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Until the track is prepared the bar only resets to zero; duration and times are
                // left for a later call.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title exists yet or it still reads
                    // no_track, so custom text such as an error message stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(Audio475104.this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String current;
                    // -1 from the service means no position; the bar and the label then show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    position = audioService.getDuration();
                    String total = position != -1 ? TimeFormat.format(position) : "0:00";
                    setTotalTime(total);
                    // Keep the position display updated while playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second update loop; progressUpdater reposts itself while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to changes made by the user
                        if (fromUser && audioService != null) {
                            if (isPlayingThisList()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's actual playing state; updatePlayPauseButtons()
                // also requires that the service is on this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE intent starts; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.action.SAVE",
                null,
                this,
                Audio475104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475104_playlist.json");
        // The slot must be filled before startService().
        Audio475104_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the seek bar and the time label once per run and posts itself again after 1000 ms
     * while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            // Each run does nothing once the service reference or the seek bar reference is null,
            // e.g. after onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    String current;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    // This rescheduling is the only thing that keeps the refresh going. Once
                    // playback pauses or stops, updates end until refreshControls() starts them again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * buildContextMenu() stores the track index as the item id and the action as the group id; an
     * id of -1, or an unknown group, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Only queues the lookup: the progress dialog's onPrepareDialog() reads
                // pendingItem and starts the right loader.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem thisItem = playlist.getItem(index);
                        if (thisItem != null) {
                            pendingItem = thisItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case MENU_GROUP_SET_RINGTONE:
                    // Two gates in order: the system write-settings permission first, then the
                    // storage permission inside applySoundWithPermission().
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(MENU_GROUP_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(MENU_GROUP_SET_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(MENU_GROUP_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(MENU_GROUP_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(MENU_GROUP_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                // Shares the chosen row's listening text as plain text through the system chooser;
                // errors show a toast instead.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        String msg = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem sharedItem = playlist.getItem(index);
                            if (sharedItem != null) {
                                msg = getListeningText(sharedItem);

                                // Fall back to the app's name when the message is empty
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Builds a PLAY intent for AudioService carrying the index, playlist id, manager
                // prefix, title and a PendingIntent that reloads the playlist file, wraps it in a
                // PendingIntent, and asks the cache to download the track and fire that intent
                // when done.
                case MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem song = playlist.getItem(index);
                        if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                            // PendingIntents that differ only in extras count as the same one, so
                            // fresh request codes from IdGenerator keep each download's play
                            // intent and load intent separate.
                            final int requestId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = song.title;
                            final Intent playIntent = new Intent("com.mivorio.dev455392.app612198.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio475104_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app612198.extra.TITLE", title);
                            }
                            // The load intent is attached so the playlist can be reloaded from the
                            // same file before the track plays.
                            final Intent loadIntent = Audio475104_PlaylistManager.createLoadIntent(this, "Audio475104_playlist.json");
                            playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0: no FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE is requested.
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // Download the track and play it when done
                                if (cacheService != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                                    cacheService.download(song.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", song.uri);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Queues a plain download; live streams and items that are not downloadable are
                // skipped.
                case MENU_GROUP_TRACK_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem song = playlist.getItem(index);
                        if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(song.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", song.uri);
                                intent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound service; without one nothing is sent.
                case MENU_GROUP_TRACK_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem song = playlist.getItem(index);
                        if (song != null) {
                            cacheService.cancelDownload(song.uri);
                        }
                    }
                }
                break;
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case MENU_GROUP_TRACK_DELETE: {
                    if (playlist != null) {
                        AudioItem song = playlist.getItem(index);
                        if (song != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(song.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", song.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Both play groups lead to the same playTrack() call.
                case MENU_GROUP_TRACK_PLAY:
                case MENU_GROUP_TRACK_PLAY_NO_CACHE: {
                    playTrack(index);

                    // Analytics category and label are computed but not sent
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                case MENU_GROUP_TRACK_PAUSE: {
                    boolean isPlaying = audioService != null && playlist != null ?
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index) : false;
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case MENU_GROUP_TRACK_STOP: {
                    boolean isPlaying = audioService != null && playlist != null ?
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index) : false;
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                // Seeks to 0 when the row is playing; in both branches a bound cache service has
                // the entry's size for that uri set to 0 and the rows redraw.
                case MENU_GROUP_TRACK_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(index), 0);
                            }
                            final RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                            AudioListAdapter adapter = genericAdapter != null ? ((AudioListAdapter) genericAdapter) : null;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                            final RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
                            AudioListAdapter adapter = genericAdapter != null ? ((AudioListAdapter) genericAdapter) : null;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // True marks every handled group as consumed.
        return true;
    }

    /**
     * Brings the cache status of the playlist items in line with the files on storage
     * and with the playback state of the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); doInBackground reads the playlist and both services
         * through it.
         */
        Audio475104 activity;

        /**
         * Runs off the main thread. It reconciles each playlist item's cache entry with the files
         * on storage and, when the service is bound, with the playing state, and returns true when
         * any entry changed.
         */
        @Override
        protected Object doInBackground(final Object[] params) {
            boolean requestUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads are resumed only on Wi-Fi.
                final boolean canAutoDownload = NetworkChecker.isWifiConnected();
                if (activity.audioService != null) {
                    final boolean isSamePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrentTrack is compared against the
                    // placeholder from AudioItem.empty() instead of the service's item.
                    final AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        final AudioItem song = activity.playlist.getItem(i);
                        if (song != null) {
                            final String url = song.uri;
                            final boolean isCurrentTrack = song.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(url)) {
                                final CacheItem item = activity.cacheService.getItem(url);
                                // A cached entry whose file is gone is marked uncached; an
                                // uncached entry with DOWNLOADED status becomes cached when its
                                // file exists, or is reset to NONE.
                                if (item.cached) {
                                    // A file counts as present only if the item has a file name.
                                    // Otherwise a cached entry is marked as not cached.
                                    boolean fileExists =
                                            (activity.cacheService != null &&
                                                    item.fileName != null &&
                                                    item.fileName.length() > 0 ?
                                                    (new File(activity.cacheService.getCacheFilePath(item.fileName))).exists() :
                                                    false);
                                    if (!fileExists) {
                                        activity.cacheService.setCached(url, false);
                                        requestUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Both outcomes change the entry, so the list is always
                                    // redrawn.
                                    boolean fileExists = (activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 ?
                                            (new File(activity.cacheService.getCacheFilePath(item.fileName))).exists() :
                                            false);
                                    if (fileExists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    requestUpdate = true;
                                }
                                final CacheItem.CacheStatus status = item.status;
                                // The status is read from the CacheItem fetched above, not from
                                // any state set during this pass.
                                if (canAutoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (song.isDownloadable() && !song.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(song.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                status == CacheItem.CacheStatus.STREAMING) {
                                    // PLAYING or STREAMING marks left on other tracks are reset to
                                    // STOPPED, so at most the current track keeps a live mark.
                                    if (!isCurrentTrack || !isSamePlaylist) {
                                        activity.cacheService.setState(url, CacheItem.CacheStatus.STOPPED);
                                        requestUpdate = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused; a stopped service leaves
                            // the mark as it was.
                            if (isCurrentTrack && isSamePlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setState(url,
                                            activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    requestUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheStatus.PAUSED);
                                    requestUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playing marks are left
                    // alone.
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        final AudioItem song;
                        song = activity.playlist.getItem(i);
                        if (song != null) {
                            final String url = song.uri;
                            if (activity.cacheService.hasItem(url)) {
                                final CacheItem item = activity.cacheService.getItem(url);
                                if (item.cached) {
                                    boolean fileExists =
                                            (activity.cacheService != null &&
                                                    item.fileName != null &&
                                                    item.fileName.length() > 0 ?
                                                    (new File(activity.cacheService.getCacheFilePath(item.fileName))).exists() :
                                                    false);
                                    if (!fileExists) {
                                        activity.cacheService.setCached(url, false);
                                        requestUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = (activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 ?
                                            (new File(activity.cacheService.getCacheFilePath(item.fileName))).exists() :
                                            false);
                                    if (fileExists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    requestUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            return requestUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; a cancelled task does not redraw.
            final Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                final RecyclerView.Adapter genericAdapter = activity.recyclerView.getAdapter();
                AudioListAdapter adapter = genericAdapter != null ? ((AudioListAdapter) genericAdapter) : null;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Back from the write-settings screen: when writing is now allowed, the stored request
     * continues; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set, so a request cleared by a dialog is not resumed.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs: each id is created once and then reused, and removeDialog() forces a new
     * creation on the next showDialog().
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is inflated here, but the texts are set in onPrepareDialog(); OK and cancel
            // clear showingTrackInfo, so the dialog is not restored after recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress; cancelling it cancels the running loader, clears pendingItem
            // and removes the dialog, so the next request builds a fresh one.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Keeps share as an always-shown action, and keeps the refresh item only when
     * needRefreshAction is set, replaying a spinner request that came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem stays null without the refresh action, so expandRefreshAction() only records
        // the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout once the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdPlacement.Placement.CONTENT);
    }

    /**
     * Cancels a running lookup and drops the service reference before super, so late callbacks
     * find no loader or service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Mode choices are collected inside the switch and applied after it with no toast; shuffle
     * choices leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                }
                break;
            // The position is saved first because the EXPANDED broadcast runs refreshList(), which
            // scrolls back to the saved row.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();

                // Analytics category and label are computed but not sent
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // A prepared service supplies the now-playing text (unless it is no_track) plus a web
            // uri; otherwise the playlist's current item is described by getListeningText().
            case R.id.share:
                handled = true;
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() == 0 ||
                            trackTitle.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentSong = audioService.getCurrentItem();
                    if (currentSong != null && currentSong.isWebUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentSong.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentSong = playlist.getCurrentItem();
                        msg = getListeningText(currentSong);
                    }
                }

                // Fall back to the app's name when the message is empty
                if (msg.length() == 0) {
                    // Reached when the service text was empty or no_track and the track has no web
                    // uri.
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
        }
        // A null message means no toast for menu choices.
        if (shuffleMode != null) {
            setShuffleMode(shuffleMode, null);
        }
        if (repeatMode != null) {
            setRepeatMode(repeatMode, null);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and clears activityRetained, which
     * onRetainCustomNonConfigurationInstance() sets again on a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        activityRetained = false;
    }

    /**
     * For the info dialog, copies the saved fields into the view: an empty title shows
     * track_has_no_title, and each other row's heading, divider and text are hidden together when
     * its field is empty. For the progress dialog, it starts the loader that fits the item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO &&
                showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // The title row is always shown, unlike the other rows.
                textView.setText(!(trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            // Each row repeats the same pattern: one hasText test drives the heading, the divider
            // and the text view.
            boolean hasText = trackInfoArtist != null && trackInfoArtist.length() > 0;
            int visibility = hasText ? View.VISIBLE : View.GONE;
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            if (artistHeading != null) {
                artistHeading.setVisibility(visibility);
            }
            final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            if (artistDivider != null) {
                artistDivider.setVisibility(visibility);
            }
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (textView != null) {
                if (hasText) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            hasText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            visibility = hasText ? View.VISIBLE : View.GONE;
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            if (albumHeading != null) {
                albumHeading.setVisibility(visibility);
            }
            final View albumDivider = trackInfoView.findViewById(R.id.album_line);
            if (albumDivider != null) {
                albumDivider.setVisibility(visibility);
            }
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (textView != null) {
                if (hasText) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            hasText = trackInfoYear != null && trackInfoYear.length() > 0;
            visibility = hasText ? View.VISIBLE : View.GONE;
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            if (yearHeading != null) {
                yearHeading.setVisibility(visibility);
            }
            final View yearDivider = trackInfoView.findViewById(R.id.year_line);
            if (yearDivider != null) {
                yearDivider.setVisibility(visibility);
            }
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (textView != null) {
                if (hasText) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            hasText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            visibility = hasText ? View.VISIBLE : View.GONE;
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(visibility);
            }
            final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            if (shoutcastDivider != null) {
                shoutcastDivider.setVisibility(visibility);
            }
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (textView != null) {
                if (hasText) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            hasText = trackInfoDescription != null && trackInfoDescription.length() > 0;
            visibility = hasText ? View.VISIBLE : View.GONE;
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(visibility);
            }
            final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            if (descriptionDivider != null) {
                descriptionDivider.setVisibility(visibility);
            }
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (textView != null) {
                if (hasText) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The restored scroll is posted, so it runs after the text has been laid out
                    // and the scroll range exists.
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // A live stream uses the stream-info loader unless its uri equals lastBadHtml, which
            // shows empty track data at once. An asset is opened from the playlist folder; any
            // other item is read by url. Results go to callback objects built with this activity
            // and the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener callback = new Audio475104TrackDataListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Shows the dialog with title and description only, as showTrackInfo() adds
                    // statistics only for real data.
                    showTrackInfo(item, TrackData.empty());
                    return;
                }
                pendingItem = item;
                InfoCallback callback = new Audio475104TrackInfoCallback(this, item);
                // Assets are opened as file descriptors here, on the main thread, and only the
                // read happens in the task.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoLoader = assetInfoTask;
                    try {
                        final String assetName = item.uri;
                        // No playlist yet (a recreated page still loading it) gives no folder.
                        final String assetDir = playlist != null ? playlist.folder : null;
                        // Folder "music" with uri "a.mp3" gives "music/a.mp3"; a null or empty
                        // folder gives "a.mp3".
                        final String assetFile = (assetDir != null && !"".equals(assetDir)) ?
                                assetDir + "/" + assetName : assetName;
                        AssetFileDescriptor afd = getAssets().openFd(assetFile);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio475104TrackInfoErrorTask(this));
                        }
                        return;
                    }
                }
                // Any other item goes to the url loader with its uri.
                UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                trackInfoLoader = urlInfoTask;
                urlInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item (for example restored state without one): the empty progress dialog
            // is removed on the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes, which come from preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                menuItem =
                        subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the menu group from applySoundWithPermission(); only the first grant
        // result is checked, since a single permission was requested.
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every outcome, including denial and codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's last status decides the action: EXPANDED expands
     * again, SAVED reloads with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio475104_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TRACK_LIST_TIMEOUT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause resets it to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here must match the reads in onCreate. The scroll offset is taken from the live
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service with its START action unless a bind exists or
     * is pending, starts and binds the cache service, and registers each receiver once.
     * refreshControls() then shows the idle state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Guards against a second bind when a bind from playTrack() is already in progress.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev455392.app612198.audio.action.START", null, Audio475104.this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent); // started, so a download outlives the page
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are null-guarded, and onStop nulls them, so each start registers them
        // exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev455392.app612198.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev455392.app612198.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev455392.app612198.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev455392.app612198.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev455392.app612198.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev455392.app612198.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev455392.app612198.Audio475104.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, iFilter);
        }

        // Runs before the services connect, so the first draw shows the idle state.
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
     * both services, unregisters the receivers, drops the cached views, collapses the spinner and
     * stops blinking.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Audio475104_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the task before unbinding stops its redraw, as onPostExecute checks
        // isCancelled().
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still connecting, or one whose service disconnected, is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With cacheService null, the context-menu download and delete actions fall back to
            // starting the cache service by intent.
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so that refreshControls() and setTrackTitle() look them up again after
        // the restart.
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
        // The next start's rebind blinks again while paused.
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isCompatible(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 means no swatch color, so only the text color is applied; a text color of
     * -1 makes applyThemeColors() derive the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // The control bar takes the toolbar's background, so the two match.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even when the background is -1.
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475104_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Adds entries for a valid row only. Each entry's item id is the track index and its group id
     * is the action, which onContextItemSelected() reads back.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int trackIndex) {
        // Without a playlist, or with an invalid index, the menu stays empty.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; otherwise the header
                    // shows the generic title.
                    menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires telephony, matching the check in setRingtone().
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_SET_RINGTONE, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_SET_ALARM_SOUND, trackIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, trackIndex, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }
}
