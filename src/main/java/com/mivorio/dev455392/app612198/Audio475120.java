/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of playback controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio475120_PlaylistManager service. That service hands the list back through a static field and
 * a local broadcast that PlaylistManagerReceiver turns into the playlist field. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it, so every service and
 * broadcast callback falls between those two calls. Per-track actions come from a context menu
 * whose group id picks the action and whose item id carries the track index. Ringtone, track-info
 * and share requests pass through pending fields, dialogs and permission callbacks before they
 * act.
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
 * Serves as the click listener for the control buttons and as the row-click and context-menu
 * builder for AudioListAdapter, which refreshList creates with this activity for all three roles.
 */
public class Audio475120 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Passed to AppInfo.getAppName when a share text falls back to the app name.
     */
    int themeColor = -1;
    private static boolean legacyMode = true;
    /**
     * Static, so one checker serves every instance. isParentReachable asks it whether this page is
     * compatible with "material".
     */
    private static ThemeCompatChecker themeCompatChecker = new ThemeCompatChecker();

    /**
     * Holds the last toolbar background colour reported by onToolbarSwatchReady, which also paints
     * it onto the music controls.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. The null checks in
     * onStart stop a second registration, and onStop sets each one back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean retained;

    /**
     * The view of dialog 2, inflated by onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset while the dialog shows.
     */
    private View trackInfoView;

    /**
     * The track-info dialog state: whether it is showing, its scroll offset and the text of each
     * row. All of it is saved in onSaveInstanceState and restored in onCreate, so a recreated page
     * shows the same content again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context-menu group 6 sets it before showDialog(3), and
     * a shown result, a cancel or a failed asset open clears it. A non-null value is saved under
     * "GettingTrackInfo", and on restore it marks the page as restarted.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Checked by isNewBadHtml against a stream URL and saved under "LastBad7Html". Being volatile,
     * a write to it from any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Holds the last text given to setStatusText, even when no title view exists yet. Several
     * checks compare it with the no_track string, and it survives recreation through the saved
     * state.
     */
    private String statusText;

    /**
     * -1 means no request is pending. Values 1, 2 and 3 stand for ringtone, notification and
     * alarm, and they also serve as the permission request codes. Both fields are set together and
     * cleared together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Set in onServiceConnected and set to null in onDestroy. It can stay set after the service
     * disconnects, so callers check it for null, not serviceBound.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. showRefresh and hideRefresh expand
     * or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed. showRefresh sets it when
     * refreshItem is null, and onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;

    /**
     * True when the playlist is expandable. It decides whether the refresh menu item is kept, and
     * it is saved and restored with the page.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or refreshList plays track 0, after which it is
     * cleared. onCreate sets it to false.
     */
    private boolean startAtBeginning;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. It decides between the
     * manager service path and the inline build, and whether onStop saves and onRestart reloads
     * the list.
     */
    private boolean playlistExpandable;
    /**
     * Holds the result of bindService in onStart, so a failed bind leaves it false and the next
     * onStart retries. onStop and onServiceDisconnected clear it.
     */
    private boolean cacheBound;
    /**
     * The list shown by the adapter. It is replaced by the service's own instance when both are
     * the same list, and by the manager's list when a load or expand finishes.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Placeholders until applyThemeColor runs at the end of onCreate. Primary tints active
     * controls, and secondary is the dimmed tint for indicators that are off.
     */
    private int primaryColor = -1 - 0x20000000;
    private int secondaryColor = -1 - 0x20000000;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share items of the context menu and
     * the share action bar item. Their handlers check the same flags again.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showContextShare = true;
    private boolean showShareAction = true;
    /**
     * Started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created by the instance initializer below with blinkCallback. It is started while this list
     * is paused and stopped through stopBlink.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkOn = false;

    /**
     * Created with the activity and used to post dialog work and error tasks onto its queue.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int rotation = -1;

    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the player service. On connect it stores the service, redraws the
     * controls and restarts the pause blink when this list is paused. It then reconciles the local
     * playlist with the service's list and starts any requested track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference that can return null. When it does, audioService stays
            // null, the steps guarded below are skipped and only the indicators are updated.
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls first show the state the
            // service already has.
            refreshControls();

            if (audioService != null) {
                if (isPlayingThisList()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // An empty service list receives the local list. When both are the same list, the
            // service's instance is adopted so that both sides share one current index and state.
            // Different lists are left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                }
                else if (playlist.isSame(servicePlaylist)) {
                    // From here on, the playlist field and the service refer to one object, and
                    // the adapter is pointed at it as well.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setRestorePosition(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track wins over startAtBeginning. Both are cleared, so a later
                // reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtBeginning = false;
                } else if (startAtBeginning) {
                    playTrack(0);
                    startAtBeginning = false;
                }
            }
            //Set up controller
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. serviceBinding stays true, so onStop still unbinds,
            // and audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for the cache service. On connect it prepares the cache data and starts a
     * new CacheSyncTask. On disconnect it marks the binding gone.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The two cache calls run on every connect, before the sync task reads any cache
            // record.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio475120_cache.dat");
            // The task reads the activity's fields from its background thread, so the activity
            // field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio475120.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService is not cleared here, only in onStop.
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private Runnable blinkCallback = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    };

    {
        // Instance initializers run in text order with the field initializers, so this block must
        // stay after blinkCallback, or the timer would receive null.
        blinkTimer = new BlinkTimer(blinkCallback);
    }

    /**
     * Builds the share text for a track. For example, title "Song", artist "Band" and year "1999"
     * give "Song (Band, 1999)", and an album "Live" alone gives "Song (Live)". A web item also
     * gets a space plus its URL, and an item without a title uses its URL alone. The result is
     * always wrapped in the listening_to string, even for a null item.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    description = description + " (";

                    if (haveArtist) {
                        description = description + artist;

                        if (haveAlbum) {
                            description = description + ", " + album;
                        }

                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    } else if (haveAlbum) {
                        description = description + album;

                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    } else if (haveYear) {
                        description = description + year;
                    }

                    description = description + ")";
                }

                // The URL follows any parenthesised part: title "Song", artist "Band" and a web
                // item give "Song (Band)", a space, then the uri.
                if (item.isWebUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            } else {
                // An item with no title and no uri leaves the description empty.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request first, because the dialog and permission callbacks read the pending
     * fields. Without the storage permission, it either explains first (when the platform asks for
     * a rationale) or requests at once, using the type as the request code. With the permission
     * granted, it sets the sound at once and clears the request. A type outside 1 to 3 only clears
     * it.
     */
    private void requestSetSound(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE : {
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can map the answer back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio475120.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE : {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request goes out without a dialog. The pending fields stay set until
                // onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(Audio475120.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu type to a RingtoneManager type: 1 is a ringtone, 2 a notification
            // sound and 3 an alarm sound.
            switch (type) {
                case 1 : {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2 : {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3 : {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared even after an unknown type, so a later write-settings result cannot replay a
            // stale request.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, with maxAge in milliseconds.
     * The answer comes back as a local broadcast: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistService(long maxAge) {

        Intent loadIntent = new Intent("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.action.LOAD", null, Audio475120.this,
                Audio475120_PlaylistManager.class);
        // The same file name is used by expandPlaylist and savePlaylistFile, so all three requests
        // work on one file.
        loadIntent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME", "Audio475120_playlist.json");
        loadIntent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields that onPrepareDialog shows. Artist, album and year are blanked
     * on both paths, so those rows stay hidden.
     */
    private void showTrackInfo(AudioItem item, TrackData trackData) {
        // The empty-data case is recognised by identity with TrackData.empty(), not by content.
        // Such data, like null, shows only the item's title and description.
        if (trackData == null || trackData == TrackData.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        } else {
            // Joins the lines with the platform line separator, not a fixed "\n".
            String newLine = System.getProperty("line.separator");

            // For a stream title, item title "Radio" and stream title "Song" give "Radio", a blank
            // line, then "Song". An empty stream title leaves the item title alone.
            trackInfoTitle = trackData.getStreamTitle().length() > 0 ? item.title + newLine + newLine + trackData.getStreamTitle() : item.title;
            // Five lines in a fixed order: online status, current and unique listeners, peak,
            // maximum and bitrate.
            trackInfoShoutcast = "" +
                    getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, trackData.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, trackData.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, trackData.bitrate);

            // Cleared here too, so values from an earlier item do not leak into this dialog.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Delivers a finished fetch. The task and pending-track fields are cleared at once, so a state
     * save in between no longer records an open request.
     */
    void showTrackInfoNow(final AudioItem item, final TrackData trackData) {
        // Clearing these here stops the progress dialog's cancel listener from acting on a fetch
        // that has already finished.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            // The dialog work is posted to the activity's handler, not run in the caller's frame.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog and drops it, so the next showDialog(3) builds it
                    // again and starts a new fetch. The scroll offset is reset, and dialog 2 is
                    // filled from the fields just set.
                    removeDialog(3);
                    showTrackInfo(item, trackData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A missing shuffle view (controls not inflated) makes this a no-op. SEQUENTIAL and any other
     * mode reset the icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Only recolours the icon. The drawable stays as it was, and SEQUENTIAL sets the
                // same drawable again.
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * stores the mode and shows the message. A null or empty message shows no toast, which is what
     * the options menu passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        // The local list is shuffled first and gets a new order each time SHUFFLE is applied.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list is reshuffled only when sharesShuffleWith(playlist) is false. With no
        // local list it is always reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.sharesShuffleWith(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The stored PLAYLIST_MODE is what currentShuffleMode reads first, so from here on it
        // outweighs the playlist fields.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The key is PLAYLIST_MODE for shuffle and REPEAT_MODE for repeat. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
     * colour. OFF and any other value show the repeat icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch(repeatMode) {
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the local list's field is set
     * directly. The stored REPEAT_MODE is what currentRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Both the service and the local list are optional, and either one alone still gets the
        // mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons, so it must branch on which. A back press or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio475120.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when the caller reports playing and this list is the service's
     * list. Otherwise it shows the play button. The two buttons are looked up once and cached.
     */
    private void updatePlayPause(boolean playing) {
        // Playing from another page's list still shows the play button here.
        boolean audioServicePlaylistMatches = playing && isPlayingThisList();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (audioServicePlaylistMatches) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (audioServicePlaylistMatches) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml. Example: lastBadHtml null and a
     * url "a" give true, while a null url always gives false.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true ;
        }

        return false;
    }

    /**
     * Asks the user before opening the system screen for modifying system settings. The positive
     * button opens it for this package with request code 50, which onActivityResult uses to resume
     * the pending request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE : {
                        // The intent targets the settings page of this package, named in the
                        // package: URI.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in the URI must match the application id, or the
                        // settings screen shows a different app.
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev455392.app612198"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE : {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default : {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty text. One Toast instance is created lazily, and its text is replaced
     * on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text, which setText replaces before every show.
            if (toast == null) {
                toast = Toast.makeText(Audio475120.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The title and type below are the values this page reports for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475120_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The four overrides below return fixed answers, except isParentReachable, which asks the
     * theme checker.
     */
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

    /**
     * Reachable only when the theme checker reports compatibility with "material".
     */
    @Override
    protected boolean isParentReachable() {
        boolean parentReachable = themeCompatChecker.isCompatible(this, "material");

        return parentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from requestWriteSettings. If the permission now holds and both pending
     * values are set, requestSetSound resumes the request, which then checks the storage
     * permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The switch only reacts to code 50. Every code, including 50, still reaches the
            // superclass after it.
            case 50 : {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        // The superclass sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, pause and stop go to the service as intents, with no
     * effect while unbound. Prev and next move the service when it plays this list and move only
     * the local cursor otherwise. The two indicators toggle shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play : {
                    // The local list replaces whatever the service was playing, and playback
                    // starts at the list's current index with player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio475120.this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause : {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio475120.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop : {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio475120.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // isPlayingThisList already proves audioService is non-null, which the branch
                // relies on.
                case R.id.prev : {
                    if (isPlayingThisList()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio475120.this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        // Only the local cursor moves here, and the list is redrawn to show it.
                        // Nothing is sent to the service.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio475120.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next : {
                    if (isPlayingThisList()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio475120.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio475120.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle : {
                    // Toggles between the two shuffle modes, starting from the stored mode.
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat : {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For example,
                    // a stored OFF becomes ONE_TRACK with the repeating_current_song message.
                    Playlist.RepeatMode repeatMode = currentRepeatMode();

                    switch (repeatMode) {
                        case ALL_TRACKS : {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK : {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case OFF : {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index (see buildContextMenu) and the group id selects the
        // action. An id of -1 and unknown groups go to the superclass, and every handled group
        // returns true.
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Group 6 is the track-info item. The chosen item becomes pendingTrack, and
                // showing dialog 3 makes onPrepareDialog start the fetch.
                case 6 : {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);

                        if (trackItem != null) {
                            pendingTrack = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 set a sound. Without write-settings access, requestWriteSettings
                // runs first. Otherwise requestSetSound handles the storage permission. A hidden
                // item is still reported as handled.
                case 1 : {
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestSetSound(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                }
                case 2 : {
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestSetSound(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                }
                case 3 : {
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestSetSound(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                }
                // Group 4 shares the item's description as plain text through a chooser-less
                // ACTION_SEND.
                case 4 : {
                    if (showContextShare) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String trackDescription = describeItem(audioItem);

                                // describeItem wraps its text in listening_to, so this fallback to
                                // the app name applies only if that string resolves to empty.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(Audio475120.this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(Audio475120.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio475120.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Downloads a track and plays it when finished. Live streams and items that are
                // not downloadable are skipped without a message. The service receives a
                // PendingIntent that carries the PLAY request, the track index, the playlist id,
                // the manager prefix, the optional title and a second PendingIntent that reloads
                // the playlist file.
                case AudioListAdapter.MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY : {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);

                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps it from matching
                            // an earlier one with the same action and component. With flags 0,
                            // such a match would hand back the older intent.
                            int autoplayCode = IdGenerator.next();
                            Playlist contextPlaylist = playlist;
                            String title = downloadItem.title;
                            Intent autoplayIntent = new Intent("com.mivorio.dev455392.app612198.audio.action.PLAY", null, Audio475120.this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", itemId);
                            autoplayIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);

                            if (contextPlaylist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_ID", contextPlaylist.id);
                            }

                            // The prefix and the load intent go along, because playback can start
                            // after this page is gone and the list must be reloaded from the file.
                            autoplayIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_MANAGER_PREFIX", Audio475120_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev455392.app612198.extra.TITLE", title);
                            }

                            // The load intent reads the same JSON file that savePlaylistFile
                            // writes.
                            Intent loadIntent = Audio475120_PlaylistManager.createLoadIntent(Audio475120.this, "Audio475120_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio475120.this,
                                    IdGenerator.next(), loadIntent, 0));

                            // getService with flags 0 returns an existing matching PendingIntent
                            // or a new one.
                            PendingIntent autoplayPendingIntent = PendingIntent
                                    .getService(Audio475120.this, autoplayCode, autoplayIntent, 0);

                            if (autoplayPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request travels as a DOWNLOAD intent with AUTOPLAY set, which
                                // also starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio475120.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without playing it. It works whether the cache service is
                // bound or not, and streams or undownloadable items are skipped.
                case AudioListAdapter.MENU_GROUP_TRACK_DOWNLOAD : {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);

                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only through a bound cache service. There is no intent path for
                // it.
                case AudioListAdapter.MENU_GROUP_TRACK_CANCEL_DOWNLOAD : {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem downloadItem = playlist.getItem(itemId);

                            if (downloadItem != null) {
                                audioCacheService.cancelDownload(downloadItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Both play groups start the track the same way, through playTrack.
                case AudioListAdapter.MENU_GROUP_TRACK_PLAY_NO_CACHE :
                case AudioListAdapter.MENU_GROUP_TRACK_PLAY : {
                    playTrack(itemId);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Rewinds a track. For the service's current track of this list, it seeks to 0,
                // turns off position restore and resets the cached size. For any other track it
                // only resets the cached size, and only when the cache service is bound. The list
                // is redrawn only when one of these ran.
                case AudioListAdapter.MENU_GROUP_TRACK_REWIND : {
                    if (audioService != null && playlist != null) {
                        boolean cancelled = false;

                        // Both conditions are needed, because the index alone could point into a
                        // different list held by the service.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(itemId), 0);
                            }

                            cancelled = true;
                        } else if (audioCacheService != null) {
                            // playlist.getUri(itemId) keys the cache record, just as item.uri does
                            // elsewhere.
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                            cancelled = true;
                        }

                        // The redraw happens only when a state really changed.
                        if (cancelled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Pause and stop act only on the service's current track of this list. A
                // long-press on any other row does nothing.
                case AudioListAdapter.MENU_GROUP_TRACK_PAUSE : {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio475120.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case AudioListAdapter.MENU_GROUP_TRACK_STOP : {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setRestorePosition(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio475120.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Removes the cached copy through the bound service, or through a DELETE intent
                // when unbound.
                case AudioListAdapter.MENU_GROUP_TRACK_DELETE : {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(itemId);

                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups are left to the superclass, which decides the return value.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the control bar, list and colours, restores the saved page state and obtains the
     * playlist by one of three paths. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio475120_activity_title);
        // The stub is replaced by the music_controls layout. If inflation yields nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The two buttons are cached here, and updatePlayPause reuses the cached fields.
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

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip relayout of itself when only items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme colour as unset; it is resolved once per instance.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultThemeColor(this);
        }

        // True when a track-info fetch was open as the page was destroyed.
        boolean restarted = false;

        // The keys mirror onSaveInstanceState, including the "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track means a fetch was open. It later selects a load with maxAge
            // 0.
            restarted = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status text back in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The refresh and expand flags from the previous instance are kept, so a busy manager
            // is not asked again.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        if (startIntent != null && savedInstanceState == null) {
            // -1 means there is no track to start. onServiceConnected or refreshList plays it once
            // the service and the list are both ready. A recreated page has played it already.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read without its value being kept.
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Set explicitly, so only autoPlayTrack can start playback on this path.
        startAtBeginning = false;

        // When the manager is already loading, no new request is sent, and its broadcast will
        // deliver the list once onStart registers the receiver. Only a fresh start recomputes the
        // expandable flag.
        if (Audio475120_PlaylistManager.isLoading(Audio475120.this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio475120.this, R.array.Audio475120_track_types, R.array.Audio475120_track_files);
                needRefreshAction = playlistExpandable ? true : false;
            }

            // The spinner shows only while the manager expands. If the menu is not built yet,
            // showRefresh remembers the request.
            if (Audio475120_PlaylistManager.isExpanding(Audio475120.this)) {
                showRefresh();
            }
        } else {
            // Idle manager: an expandable list is loaded from its saved file, and any other list
            // is built here.
            playlistExpandable = Playlist.isExpandable(Audio475120.this, R.array.Audio475120_track_types, R.array.Audio475120_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when track info was showing or being fetched, and 86400000
                // milliseconds otherwise.
                loadPlaylistService(showingTrackInfo || restarted ? 0 : 86400000L);
            } else {
                // Built synchronously from the resource arrays and shown right away. It takes the
                // stored shuffle and repeat modes, and the owner class name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio475120/playlist_612198_455392_475120";
                expander = expander.addTracks(this, R.array.Audio475120_track_files, R.array.Audio475120_track_titles,
                        R.array.Audio475120_track_descriptions, R.array.Audio475120_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdPlacement.Placement.CONTENT);
        // getDefaultDisplay may return null, which leaves rotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds the two page dialogs. Id 2 is the track-info dialog, and id 3 is the indeterminate
     * progress shown while its data loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            // The inflated view is kept in trackInfoView, so that onPrepareDialog and
            // onSaveInstanceState can reach it.
            case 2 : {
                trackInfoView = LayoutInflater.from(Audio475120.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so it is neither saved nor
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            // Cancelling stops the running fetch and drops the dialog. It acts only while a task
            // is set, and showTrackInfoNow clears the task first.
            case 3 : {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog makes the next showDialog(3) rebuild this dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default : {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu. It keeps or removes the share and refresh items by their flags,
     * and replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;

        // The visibility and icon are set twice, and the second null check always passes.
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);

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

        // refreshItem is cached only when kept, so showRefresh and hideRefresh do nothing without
        // it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the superclass's three-argument overload, with false as
        // its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdPlacement.Placement.CONTENT);
    }

    /**
     * Cancels any fetch and clears the pending track, so a late result finds nothing to resume.
     * audioService becomes null before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Cleared even when no task was running.
        pendingTrack = null;

        // Later callbacks that check audioService stop acting once it is null.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the page menu. The shuffle and repeat entries report unhandled after acting, so the
     * superclass also sees them, and any unhandled id falls through to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track : {
                // -1 means the list has no current track, which shows a toast instead.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio475120.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh: {
                // The scroll is saved before expanding, so refreshList can restore it when the
                // expanded list arrives.
                saveScroll();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so the superclass also receives this item.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off : {
                // Without a playlist the mode is not applied, and the superclass receives the
                // item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share : {
                String trackDescription = "";

                // The service's title is used unless it is empty or the no_track placeholder. The
                // URL is appended only for an item whose isWebUrl is true.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }

                        trackDescription = trackDescription + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackDescription = describeItem(playlist.getCurrentItem());
                    }
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(Audio475120.this, themeColor));
                }

                // Sharing runs even when no track is known, then with the app-name text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio475120.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // The superclass is consulted only for items left unhandled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row and the player state each time the page pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retained = false;
    }

    /**
     * Fills a dialog just before it shows. Dialog 2 gets its rows from the track-info fields, and
     * dialog 3 starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The rows are filled only while the info flag is set and the view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each row below has a heading, a divider and a text. All three are shown for
                // non-empty text and gone otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when a description row exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted, so that the scroll runs after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch every time it is shown, and the result arrives through the
            // listener. With no pending track, Audio475120TrackInfoErrorTask is posted instead.
            AudioItem trackItem = pendingTrack;

            if (trackItem != null) {
                // A live stream fetches stream info only when its url differs from lastBadHtml.
                // Otherwise empty info shows right away.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrack = trackItem;
                        Audio475120TrackDataListener callback = new Audio475120TrackDataListener(Audio475120.this, trackItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                    } else {
                        // TrackData.empty() is the value showTrackInfo recognises by identity.
                        showTrackInfoNow(trackItem, TrackData.empty());
                    }
                } else {
                    // Asset items read their tags from an opened file descriptor, and other items
                    // from their uri.
                    pendingTrack = trackItem;
                    Audio475120TrackInfoCallback metadataCallback = new Audio475120TrackInfoCallback(this, trackItem);

                    // A file that cannot be opened shows the item's own info through
                    // Audio475120ShowItemInfoTask, after the fetch state is cleared.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = trackItem.uri;
                            // Asset paths are relative to the playlist folder: for example, folder
                            // "audio" and url "a.mp3" give "audio/a.mp3". A null or empty folder,
                            // or no playlist yet (a recreated page still loading it), leaves the
                            // url unchanged.
                            String playlistFolder = playlist != null ? playlist.folder : null;

                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }

                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package.
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Audio475120ShowItemInfoTask(this, trackItem));
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset goes through
                        // UrlInfoTask with its uri.
                        UrlInfoTask urlInfoTask = new UrlInfoTask(metadataCallback);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(trackItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio475120TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the current modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem itemToCheck = null;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    itemToCheck = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem itemToCheck = null;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Starts at the off item, so a mode outside the switch ticks off.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK : {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS : {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF : {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                itemToCheck = subMenu.findItem(itemId);

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetSound. A grant sets the sound for the pending
     * track, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 : {
                // An empty result array, which a cancelled request gives, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including those passed to the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies to expandable lists only. An EXPANDED status expands the list again, and SAVED
     * reloads it with an 86400000-millisecond maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio475120_PlaylistManager.readStatus(this);

            // readStatus reports what the manager last did with this list.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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

    /**
     * Marks that a configuration change is carrying the page over. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and playlist flags that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when present, since its presence is what onCreate reads as a restart.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog shows. Otherwise the
        // key is not written and the restore defaults to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers and redraws the controls. onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a changed preference applies after returning to this page.
        playerType = PodcastPreferences.getPlayerType(Audio475120.this);

        // The START action carries player type 0. A bind still connecting blocks a second one.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev455392.app612198.audio.action.START", null, Audio475120.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, the pattern the existing note explains.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev455392.app612198.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent); // started, so a download outlives the page
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered for the action strings that the services send, and each one
        // only once.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app612198.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev455392.app612198.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev455392.app612198.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev455392.app612198.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev455392.app612198.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev455392.app612198.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Draws the controls from whatever service state exists, possibly before the bind
        // completes.
        refreshControls();
    }

    /**
     * Saves the list, cancels the cache sync, unbinds both services, unregisters the receivers and
     * resets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, to avoid overlapping SAVE requests.
        if (playlistExpandable && !Audio475120_PlaylistManager.isSaving(Audio475120.this)) {
            savePlaylistFile();
        }

        // Cancelled with interruption, and the loop checks isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared, so that the next refreshControls and setStatusText look the views up again.
        titleView = null;
        seekBar = null;
        hideRefresh();
        // The next start's rebind blinks again while paused.
        stopBlink();
    }

    /**
     * -1 means no background colour was found, and then only the text colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Chooses the audio_main layout for this page.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Picks the control colours and tints every control view. With -1, primary comes from the
     * toolbar theme's text colour. Otherwise the given colour is used. Secondary is primary dimmed
     * by the same theme, or primary itself when the theme attribute is unset.
     */
    private void applyThemeColor(int defaultColor) {
        if (defaultColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            primaryColor = defaultColor;
        }

        // The indicators get secondary here, and updateShuffleIndicator and updateRepeatIndicator
        // later recolour them by mode.
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeRes), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Dimmed until a mode update lights them.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. On success, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony, ringtones
                        // only with it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(Audio475120.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The folder goes along because asset paths are relative to it.
                            ringtoneIntent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(Audio475120.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio475120.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio475120.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio475120.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio475120.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM : {
                nameId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE : {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                nameId = R.string.notification_sound;
                break;
            }
            default : {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(nameId);
    }

    /**
     * Finds the total-time view lazily and ignores calls while it is missing.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the local cursor, then asks the service to play the track at that index. Nothing is
     * sent while the adapter, the row or the service is missing. The cursor still moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem currentItem = null;
        // The adapter's item, not the playlist's, decides whether there is a track at the index.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            currentItem = adapter.getItem(index);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestorePosition(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio475120.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev455392.app612198.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared, so that the next status update finds the title view again.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent when no binding exists yet.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Finds the current-time view lazily. It is the same view that the blink timer hides and
     * shows.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Stores the text first, so it is saved even when the title view does not exist yet.
     */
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
     * Attaches the list to the adapter, restores the scroll and may start a requested track. It
     * returns early when the view is missing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, and later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Audio475120.this, Audio475120.this, Audio475120.this, playlist, R.layout.audio_list_row_audio475120));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Applies the row stored by saveScroll.
        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                // A requested track starts only while the service is stopped or paused on
                // another list, so a track already playing from this list is not restarted.
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startAtBeginning) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no track requested, the method returns before startAtBeginning is touched.
                return;
            }

            startAtBeginning = false;
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track when it is the same list
    private void syncServicePlaylist(Playlist loadedList) {
        // Without a service or a loaded list nothing happens. With no service list, the loaded
        // list goes straight to the service.
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.logState();

                // When the service's list differs from the local one, a different list is left
                // untouched. The same list gets its current track carried over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(loadedList)) {
                        return;
                    }

                    // Keeps the service's index when its item still matches the service's current
                    // item.
                    int index = servicePlaylist.getCurrentIndex();

                    // Otherwise it searches the loaded list for the current item, by item and then
                    // by uri. Example: the service plays the item at its index 4, which sits at
                    // index 6 in the loaded list, so the loaded list's current index becomes 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);

                            if (index == -1) {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's playback state, even when the index step was
                // skipped.
                loadedList.playerState = audioService.getPlaybackState();
            }

            // The service now holds the loaded list, with its resume position reset.
            audioService.setPlaylist(loadedList);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A named preferences file for the modes, separate from the per-activity preferences that the
     * scroll code uses.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app612198.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * The stored value wins. readRepeatMode returns null only when getPrefs does, since a missing
     * key yields OFF, so the playlist, service and OFF fallbacks apply only then.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // A missing key gives the default name, never null.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the per-activity preferences. A missing key scrolls to row 0.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a list
     * exists.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, as for an empty or unlaid list, is stored as row 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
     * True only when the service exists and its list is the same list as the one shown here.
     */
    private boolean isPlayingThisList() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Below Android M, settings can always be written. From M on, the user must grant it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * A missing telephony manager counts as a phone. PHONE_TYPE_NONE, as on a tablet, counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return true;
        } else {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only storage is refused.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view into its progress view, or remembers the request until
     * onCreateOptionsMenu finds the item.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any remembered request.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, status and buttons from the service. Without a seek bar nothing
     * happens, not even the list redraw.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The seek bar is looked up on every call.
        if (seekBar != null) {
            if (audioService != null && isPlayingThisList()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The status is replaced only when no title view is cached yet, or when it is
                    // empty or still no_track.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();

                    // -1 means no position, which shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress update, which re-posts itself while
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek only when this list is playing. The time label follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisList()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                // Another list or no service: controls reset, no_track shown, blink stopped and
                // rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to build the full list from the resource arrays and save it afterwards. The
     * result arrives as PLAYLIST_EXPANDED, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio475120_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio475120/playlist_612198_455392_475120";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanded = expander.build();
        // The starting list is handed over through a static field, not the intent.
        Audio475120_PlaylistManager.setCurrentPlaylist(expanded);
        expandIntent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio475120_track_files);
        expandIntent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio475120_track_titles);
        expandIntent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio475120_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio475120_track_types);
        expandIntent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME",
                "Audio475120_playlist.json");
        // The manager saves after expanding, so the expanded handler does not save again.
        expandIntent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefresh();
    }

    /**
     * Hands the current list to the manager through the static field and asks it to save it to the
     * shared JSON file.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.action.SAVE", null,
                Audio475120.this, Audio475120_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME",
                "Audio475120_playlist.json");
        Audio475120_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Updates the seek bar and time once a second while playing. It stops when playback stops or
     * when onStop has cleared the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // The re-post is what keeps the loop going, so a paused player ends it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                return;
            }
        }
    };

    /**
     * Stops the blink and leaves the time visible, so it is not left hidden mid-blink. It does
     * nothing before the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored. Otherwise the row plays as if chosen from the context menu.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The item id carries the index and the group id the action: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only for a non-null item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without telephony, the ringtone entry is left out.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmItem) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showContextShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * onReceive does nothing with any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache records of the shown tracks with files on disk and with the player's
     * state, off the main thread. It returns a Boolean telling whether anything changed, and
     * onPostExecute redraws the list on the main thread only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio475120 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // doInBackground always returns a Boolean, so the cast and unboxing are safe from
            // null.
            Boolean changed = (Boolean) taskResult;
            
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * With the player bound it also updates play states. Without it, it only repairs the
         * cached flag. Nothing happens without a playlist and a cache service.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            
            if (activity.playlist != null && activity.audioCacheService != null) {
                // networkEnabled decides whether queued downloads are resubmitted.
                boolean networkEnabled = NetworkChecker.isWifiConnected();
                CacheItem.CacheStatus cacheStatus;
                
                if (activity.audioService != null) {
                    AudioItem playingItem;
                    // Decides whether the player's current item belongs to this list.
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    
                    if (samePlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // An empty item stands in, so isCurrent compares against
                        // AudioItem.empty().
                        playingItem = AudioItem.empty();
                    }
                    
                    int count = activity.playlist.size();
                    CacheItem cacheItem;
                    boolean fileExists;
                    boolean isCurrent;
                    String id;
                    
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        
                        AudioItem trackItem = activity.playlist.getItem(i);
                        
                        if (trackItem != null) {
                            id = trackItem.uri;
                            isCurrent = trackItem.isSameAs(playingItem);
                            
                            // Tracks with no cache record skip the repair and go straight to the
                            // play-state step.
                            if (activity.audioCacheService.hasItem(id)) {
                                cacheItem = activity.audioCacheService.getItem(id);
                                
                                // A pinned record loses its pin when its cached file is missing or
                                // its cached name is empty.
                                if (cacheItem.cached) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                        
                                        if (!fileExists) {
                                            activity.audioCacheService.setCached(id, false);
                                            changed = true;
                                        }
                                    } else {
                                        activity.audioCacheService.setCached(id, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned record marked DOWNLOADED becomes pinned if its
                                    // file exists, and is reset to NONE otherwise.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            fileExists = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                            
                                            if (fileExists) {
                                                activity.audioCacheService.setCached(id, true);
                                            } else {
                                                activity.audioCacheService.setState(id, CacheItem.CacheStatus.NONE);
                                            }
                                        } else {
                                            activity.audioCacheService.setState(id, CacheItem.CacheStatus.NONE);
                                        }
                                        
                                        changed = true;
                                    }
                                }
                                
                                // The status is read from the record taken before the updates
                                // above.
                                cacheStatus = cacheItem.status;
                                
                                if (networkEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(id, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            
                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // player. A stopped player leaves it alone.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(id, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(id, CacheItem.CacheStatus.PLAYING);
                                    }
                                    
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(id, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the pinned flag is repaired. A record that is
                    // already consistent continues without setting changed.
                    int count = activity.playlist.size();
                    boolean fileExists;
                    CacheItem cacheItem;
                    String id;
                    
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        
                        AudioItem trackItem = activity.playlist.getItem(i);
                        
                        if (trackItem != null) {
                            id = trackItem.uri;
                            
                            if (activity.audioCacheService.hasItem(id)) {
                                cacheItem = activity.audioCacheService.getItem(id);
                                
                                // A pinned record whose file exists is left alone and does not
                                // count as a change.
                                if (cacheItem.cached) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();

                                        if (!fileExists) {
                                            activity.audioCacheService.setCached(id, false);
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        activity.audioCacheService.setCached(id, false);
                                    }
                                } else {
                                    // Unpinned records that are not DOWNLOADED are skipped.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setCached(id, true);
                                    } else {
                                        activity.audioCacheService.setState(id, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                
                                // Reached for every repaired record.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                //Do nothing
            }

            return changed;
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list becomes the shown list
     * with the stored modes. A list that is not loaded triggers an expand, and an expand error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds the old one.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedList = Audio475120_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    // The stored modes replace the ones saved with the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This must run after the assignment above, because syncServicePlaylist
                    // compares the service's list against the playlist field, which now holds the
                    // loaded list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Saves the loaded list again at once.
                    savePlaylistFile();

                    // Passes the new list to a service that had none, or that held the old one.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The controls and the pause blink are redrawn for the new list.
                    refreshControls();

                    if (audioService != null) {
                        if (isPlayingThisList()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved file falls back to a full expand.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but without the save and the control redraw.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedList = Audio475120_PlaylistManager.getCurrentPlaylist();

                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Hidden even when no list came back.
                hideRefresh();
            } else if ("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app612198.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING : {
                            hideRefresh();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls. Every broadcast is ignored while the
     * service plays another list or is unbound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check runs before the action is read, so other lists' events never touch this
            // page.
            if (!isPlayingThisList()) {
                return;
            }

            if ("com.mivorio.dev455392.app612198.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app612198.extra.PLAYER_TYPE", 0);

                // valueOf throws on an unknown or missing state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the position to 0:00 under the
                    // new track's title.
                    case Preparing : {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing : {
                        refreshControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time.
                    case Paused : {
                        updatePlayPause(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }
                    // The seek bar is looked up again here, because onStop may have cleared it.
                    case Stopped : {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlink();

                        // A real title is blanked, while no_track stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }

                        break;
                    }
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app612198.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While stopped, a real status is blanked instead of
                // being replaced.
                String text = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.NOW_PLAYING_TEXT");

                // The stopped check leaves an existing no_track in place.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setStatusText(text);
            } else if ("com.mivorio.dev455392.app612198.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int seekPos = intent.getIntExtra("com.mivorio.dev455392.app612198.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev455392.app612198.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app612198.broadcast.ERROR".equals(action)) {
                // An error message replaces the status. A missing message leaves it alone.
                String message = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Both actions are matched and left without effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app612198.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app612198.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
