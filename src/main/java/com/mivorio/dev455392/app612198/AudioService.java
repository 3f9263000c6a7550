package com.mivorio.dev455392.app612198;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player of the four audio pages: they bind it (action audio.action.START), hand it their
 * Playlist and start it with its actions; it plays the tracks with MediaPlayer and reports through
 * local broadcasts; a downloaded track plays from AudioCacheService's cache. A PLAY intent with PLAYLIST_ID (play-after-download) has the page's playlist
 * manager load the list first when the service doesn't hold it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.mivorio.dev455392.app612198.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev455392.app612198.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev455392.app612198.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev455392.app612198.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev455392.app612198.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev455392.app612198.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev455392.app612198.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app612198.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev455392.app612198.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev455392.app612198.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev455392.app612198.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev455392.app612198.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev455392.app612198.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev455392.app612198.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev455392.app612198.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app612198.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.mivorio.dev455392.app612198.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev455392.app612198.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev455392.app612198.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running service, for the managers' static calls; set only on the main thread. */
    private static AudioService runningService;

    /** Where the next track starts, in ms, when setRestorePosition(true) is in force. */
    public int resumePosition;

    private boolean restorePosition;
    /** Where the track being prepared starts, in ms. */
    private int startPosition;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private int playerType;
    private String nowPlayingText;

    /** A play-after-download waiting for its playlist manager to load the list. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver playlistReceiver;

    /** The managers call this on their worker thread with a list they read fresh from its file. */
    static void onPlaylistLoaded(final Playlist loaded) {
        takeNewerPlaylist(loaded);
    }

    /** The managers call this on their worker thread with a list they have just expanded. */
    static void onPlaylistExpanded(final Playlist expanded) {
        takeNewerPlaylist(expanded);
    }

    private static void takeNewerPlaylist(final Playlist newer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null && newer != null) {
                    runningService.takePlaylist(newer);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.previous();
            startTrack(0);
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startTrack(0);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        stopWaitingForPlaylist();
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play; the next track starts at the list's saved position unless told otherwise. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        resumePosition = newPlaylist != null ? newPlaylist.trackPosition : 0;
        restorePosition = true;
    }

    public void setRestorePosition(boolean restore) {
        restorePosition = restore;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the player holds a prepared track, so duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the track comes from the network rather than from the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In ms, -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            send(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index (a bad index: the current track, or the first); the paused track
     * resumes. The list's current track starts at resumePosition while setRestorePosition is on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            int position = restorePosition && playlist.isCurrentIndex(index) ? resumePosition : 0;
            playlist.setCurrentIndex(index);
            startTrack(position);
        }
    }

    /** Prepares the playlist's current track: an asset of the list's folder, its file in the cache, else its URL. */
    private void startTrack(int position) {
        releasePlayer();
        startPosition = position;
        restorePosition = false;
        resumePosition = 0;
        currentItem = playlist.getCurrentItem();
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.no_track);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // The pages' download cache, as the running AudioCacheService holds it.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        try {
            if (currentItem.isAsset()) {
                String name = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else if (cache != null && cache.isCached(currentItem.uri)) {
                player.setDataSource(cache.getFilePath(currentItem.uri));
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
            return;
        }
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(text);
        setState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the list moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (list != null) {
            list.next(Playlist.AdvanceReason.TRACK_ENDED);
            if (list.isValidIndex(list.getCurrentIndex())) {
                startTrack(0);
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            if (playlist != null) {
                playlist.trackPosition = player.getCurrentPosition();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (prepared && playlist != null) {
            playlist.trackPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops and reports a track that can't be played (after Stopped, which clears the pages' title). */
    private void fail(String reason) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_cannot_play, nowPlayingText, reason));
        send(intent);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The playing notification; a tap opens the page that owns the playlist. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent page = new Intent().setClassName(this, playlist.ownerClassName);
            page.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, page, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Takes a newer copy of the list it plays, keeping the track it plays current. A copy without
     * that track is left.
     */
    private void takePlaylist(Playlist newer) {
        int index = newer.indexOf(currentItem);
        if (playlist != null && playlist != newer && playlist.isSame(newer) && index >= 0) {
            newer.setCurrentIndex(index);
            newer.playerState = state;
            playlist = newer;
        } else if (newer.id != null && newer.id.equals(pendingPlaylistId)) {
            setPlaylist(newer);
            playPending();
        }
    }

    /**
     * Play-after-download for a list the service doesn't hold: has the list's manager load it
     * (PLAYLIST_LOAD_INTENT), and plays the track when the list comes to takePlaylist; until then
     * the current track plays on. Where the manager finds no saved list, the page expands it, and
     * the service takes the expanded list. The manager's ERROR is the failure.
     */
    private void loadAndPlay(String playlistId, int index, Intent intent) {
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (prefix == null || loadIntent == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        stopWaitingForPlaylist();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistErrorReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail(e.toString());
        }
    }

    /** Plays the play-after-download's track of the list just taken. */
    private void playPending() {
        stopWaitingForPlaylist();
        // The list may have changed since the download started: the track is found by its title.
        int index = pendingIndex;
        AudioItem item = playlist.getItem(index);
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (pendingTitle.equals(playlist.getItem(i).title)) {
                    index = i;
                }
            }
        }
        pendingPlaylistId = null;
        play(index);
    }

    private void stopWaitingForPlaylist() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /** The playlist manager's ERROR while a play-after-download waits for its list. */
    private class PlaylistErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopWaitingForPlaylist();
            nowPlayingText = pendingTitle != null ? pendingTitle : getString(R.string.no_track);
            pendingPlaylistId = null;
            fail(getString(R.string.audio_service_playlist_not_loaded));
        }
    }
}
