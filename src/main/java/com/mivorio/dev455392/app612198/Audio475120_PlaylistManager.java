/*
 * Runs playlist load, expand, save and cancel requests for the audio code as an IntentService,
 * which handles one queued intent at a time on a worker thread. Each step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so the static readStatus, isLoading, isSaving
 * and isExpanding helpers can check progress without a service instance. Results and failures go
 * out as local broadcasts. The static currentPlaylist links the requests: load or
 * setCurrentPlaylist must set it before expand or save can work. Cancel intents are acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks.
 */
package com.mivorio.dev455392.app612198;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475120_PlaylistManager extends IntentService {

    public Audio475120_PlaylistManager() {
        super(Audio475120_PlaylistManager.class.getSimpleName());
    }

    /**
     * Besides naming the actions, this prefix also yields the broadcast actions and the
     * SharedPreferences file name.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev455392.app612198.Audio475120.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app612198.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app612198.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extras required when expanding a playlist
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app612198.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app612198.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app612198.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app612198.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app612198.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcast actions and extras
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app612198.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app612198.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Drops the trailing dot of the prefix to name the preferences file that holds the persisted
     * status.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    private static final String SHARED_PREFS_VALUE_UNKNOWN = "UNKNOWN";
    /**
     * In-memory copy of the last status; broadcastError and onDestroy read it, so setStatus must
     * run before either reports a failure.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance; load, expand and setCurrentPlaylist write it,
     * while expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread cancels these objects in onStartCommand and onDestroy while
     * the worker thread replaces and uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never cleared in the shown code, so later load and expand
     * requests handled by this instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;




    /**
     * Returns the playlist only when the file opens and its stored timestamp passes the age check;
     * otherwise returns null with the reason left in status. For example, with the default limit
     * of 86,400,000 ms a file saved 25 hours ago has an age of 90,000,000 ms, so it gets STALE and
     * null. A limit of zero or less accepts any age, including a timestamp in the future.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so time spent in open does not add to the
                // playlist's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                // A cancelled or failed open that throws nothing leaves status at LOADING and
                // returns null; onHandleIntent then tells these cases apart.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only after a fresh read, never for stale, missing
                        // or failed files.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, returning UNKNOWN when no status has been stored
     * yet. Stored names come from PlaylistStatus.name(), so valueOf maps them back; any other
     * string would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String statusName = SHARED_PREFS_VALUE_UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            statusName = prefs.getString(SHARED_PREFS_KEY_STATUS, SHARED_PREFS_VALUE_UNKNOWN);
        }

        return PlaylistStatus.valueOf(statusName);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the maximum age to 0, which turns off the staleness check, unlike an intent without the
     * extra, which gets the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio475120_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
     * Otherwise status goes SAVING then SAVED, or ERROR_SAVING if the write throws. The playlist
     * is wrapped in a new loader stored in playlistLoader, and onDestroy leaves it alone while
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    e.printStackTrace();
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the preferences in step; the synchronous commit in saveStatus means
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which failure happened; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so they work from any context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may be
        // followed by a save.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // delivered, so it is set before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, so destroying the service does not
        // flag a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of these three cancellation signals, including an expander kept from an
                    // earlier expand request, reports CANCELLED_LOADING even when a playlist was
                    // read.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // Set currentPlaylist and broadcast that it has been loaded
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason for no playlist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the open failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copying the static field to a local keeps the same base for the whole expansion,
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String baseId = basePlaylist.id;
                    // Missing extras default to 0, which Resources.getStringArray rejects by
                    // throwing Resources.NotFoundException, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // rejects it with ERROR_SAVING after the expanded broadcast.
                    final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // This checks cancellation before any work starts; a later cancel is caught
                    // through the expander instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            if (playlistExpander != null) {
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descrsResId);
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] trackTypes = res.getStringArray(typesResId);

                                // Copies the playback settings and current track so the expanded
                                // playlist keeps the base playlist's state.
                                playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                                playlistExpander.repeatMode = basePlaylist.repeatMode;
                                playlistExpander.autoPlay = basePlaylist.autoPlay;
                                playlistExpander.currentTrack = basePlaylist.currentTrack;
                                playlistExpander.ownerClassName = basePlaylist.ownerClassName;
                                expandedPlaylist = playlistExpander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }
                        }
                    }

                    // Expander cancellation is checked before the null result, so a cancelled
                    // expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    } else {
                        // Order here: EXPANDED, notify AudioService, publish and broadcast the new
                        // playlist, then optionally save, which moves status on to SAVING and
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Set currentPlaylist and broadcast that it has been expanded
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is current or
                // the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches running
        // work instead of waiting behind it in the worker queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, which is why onHandleIntent still
        // receives ACTION_CANCEL and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
