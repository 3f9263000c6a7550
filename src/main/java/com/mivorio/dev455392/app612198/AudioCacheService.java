/*
 * Keeps one in-memory AudioCacheMap for the current cache file and drives downloads, deletions,
 * saves and loads by starting other services and handling their local broadcasts. Requests arrive
 * either through the bound AudioCacheApi methods or as start intents. Status changes flow from the
 * map's listeners into app-local AudioCache broadcasts and stamp a change time that decides
 * whether a save is needed. A static registry maps cache file keys to maps, so the saver and
 * loader can exchange maps with this service by key alone. Receivers share currentFileName, the
 * saving and loading guards, the pending-download set and activeCount, which together decide when
 * the foreground notification stops and the map is saved.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bind to get a binder around this instance and call the AudioCacheApi methods directly;
 * onUnbind returns true, so Android calls onRebind rather than onBind when clients come back.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Static, so it outlives any one service instance and is shared by all of them. It is created
     * lazily by putCacheMap and stays null until the first put, which is why getCacheMap checks
     * for null. ConcurrentHashMap accepts no null keys or values, so a null map is turned into a
     * remove instead of a put.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Called by AudioCacheMap when it reports removing a file. It turns the result into a DELETED
     * broadcast or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileRemoved(String key, String filePath, boolean success) {
            if(success)
            {
                broadcastDeleted(key, filePath);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so mapListener is already set here; moving this
     * line above it would pass null. This map has no item listener until onCreate attaches one.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Optional second receiver of status changes, called after the broadcast; while it is null,
     * only the broadcast goes out.
     */
    private AudioCacheApi.CacheListener listener;
    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, so
     * hasPendingChanges stays true until a SAVED result stamps a later lastSaveTime.
     */
    private AudioCacheApi.CacheListener itemListener = new AudioCacheApi.CacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            //mark that something changed
            lastChangeTime = System.currentTimeMillis();

            // broadcastStatusChange reads status.name(), so a status passed through here must be
            // non-null.
            broadcastStatusChange(key, status);

            if(listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The four receiver fields are null until onCreate registers them and are reset to null in
     * onDestroy; the null checks in onCreate keep each receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of building
     * a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of downloads started through showForeground and not yet finished. Finish events from
     * the downloader or updater decrement it for pending keys and clamp it at zero; at zero the
     * map is saved if changed and the foreground notification is removed.
     */
    private int activeCount;
    /**
     * Keys whose download was started here or reported as DOWNLOADING. Each removal resets it to
     * null once it is empty, so readers must handle null, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    /**
     * Key of the cache file the current map belongs to. An empty value means no file was chosen
     * yet, which makes switchTo merge instead of flushing.
     */
    private String currentFileName = "";
    /**
     * Key of the save in flight. saveCache refuses a second save of the same key until a saver
     * result resets it to an empty string. It stays null until onCreate registers the saver
     * receiver.
     */
    private String savingFileName;
    /**
     * Key of the plain load in flight, used the same way for AudioCacheLoader results.
     * loadAndMerge requests do not set it.
     */
    private String loadingFileName;
    /**
     * A key whose load waits for the current save to finish; the saver receiver starts it on any
     * result. loadCache clears it when it starts that same key directly.
     */
    private String queuedFileName = "";
    /**
     * Millisecond timestamps compared by hasPendingChanges. Example: a change at 1000 and a SAVED
     * result at 1500 mean nothing is pending; another change at 1600 makes a save due again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Set in onCreate. Every broadcast method and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Capacity passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call counts one more active download and posts the notification under the same id that
     * PROGRESS updates use. Each call needs exactly one matching decrement in the receivers, or
     * the foreground state ends too early or too late.
     */
    private void showForeground(Notification notification)
    {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        AudioServiceBinder<AudioCacheApi> binder = new AudioServiceBinder<AudioCacheApi>(this);
        return binder;
    }

    /**
     * Registers a map under a cache file key so another component can find it by name. A null or
     * empty key does nothing, and a null map removes the key.
     */
    public static void putCacheMap(String downloadKey, AudioCacheMap cache)
    {
        if(downloadKey == null || downloadKey.length() == 0)
            return;

        if(caches == null)
        {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if(caches != null)
        {
            if(cache != null)
            {
                caches.put(downloadKey, cache);
            }
            else
            {
                caches.remove(downloadKey);
            }
        }
    }

    /**
     * Returns null for an empty key, before the first registration, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String downloadKey)
    {
        if(downloadKey == null || downloadKey.length() == 0 || caches == null)
            return null;

        return caches.get(downloadKey);
    }

    /**
     * Sets the flag "notfound_" plus the key in this service's private preferences, so
     * loadAndMerge skips that key later. apply() writes to disk in the background, but the
     * in-memory preferences change at once, so isMarkedNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String downloadKey)
    {
        if(downloadKey == null || downloadKey.length() == 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putBoolean("notfound_" + downloadKey, true);
                editor.apply();
            }
        }
    }

    /**
     * False for a null or empty key, or when the flag was never set.
     */
    private static boolean isMarkedNotFound(Context context, String downloadKey)
    {
        if(downloadKey == null || downloadKey.length() == 0)
            return false;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            return prefs.getBoolean("notfound_" + downloadKey, false);
        }

        return false;
    }

    /**
     * Does nothing for an empty key, a null map, or a key whose save is still in flight. The
     * intent carries only the key, so the map is registered under that key first, where the saver
     * can look it up.
     */
    private void saveCache(String key, AudioCacheMap cache)
    {
        if(key == null || key.length() == 0 || cache == null || key.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(key, cache);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FILENAME", key);
        // Set before the saver starts, so the SAVED, CANCELLED and ERROR results carrying this key
        // pass the match in AudioCacheSaverReceiver.
        savingFileName = key;
        // On API 26 and later, a service started this way must call startForeground promptly, so
        // AudioCacheSaver is held to that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts a plain load without MERGE_AND_DELETE. Its LOADED result goes through the plain
     * branch of the loader receiver, which acts only if the key still equals currentFileName. A
     * second request for the key being loaded is dropped.
     */
    void loadCache(String key)
    {
        if(key == null || key.length() == 0 || key.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FILENAME", key);
        loadingFileName = key;
        startService(intent);

        if(key.equals(queuedFileName))
        {
            queuedFileName = "";
        }
    }

    /**
     * With no map registered under key, the service adopts a new empty map, registers it and
     * starts an async load; the merge flag is not used on that path. When LOADED arrives for this
     * key, the method runs again. If the loader registered its own map by then, the items gathered
     * in the empty map since are merged into it. If the empty map is still the registered one, no
     * merge happens and it stays current.
     */
    private void switchToFile(String key, boolean merge)
    {
        AudioCacheMap keyCache = getCacheMap(key);
        if(keyCache == null)
        {
            //create an empty "dummy" map
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cache.cacheItemListener = itemListener;
            putCacheMap(key, cache);

            //load the cache asynchronously
            loadCache(key);
        }
        else
        {
            //update listeners to work with current class
            keyCache.mapListener = mapListener;
            // Rewired so the adopted map's status changes stamp lastChangeTime and reach this
            // service's broadcasts.
            keyCache.cacheItemListener = itemListener;

            //merge the items of the current cache into the loaded one
            if(merge && cache != null && keyCache != cache)
            {
                keyCache.merge(cache);
            }

            //use the existing cache object
            cache = keyCache;
        }
        // Set on both paths so a later LOADED result for this key is recognized as the current
        // file.
        currentFileName = key;
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged()
    {
        if(hasPendingChanges())
        {
            saveCache(currentFileName, cache);
        }
    }

    /**
     * Tells listeners that a save or plain load for the given cache file was cancelled.
     */
    void broadcastCancelled(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load is adopted, or after an old file is merged in; the extra carries the
     * loaded file's key, not the current one.
     */
    void broadcastLoaded(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * DELETED, DOWNLOADED and ALREADY_IN_CACHE put the item key in FROM_URI and the file path in
     * TO_PATH, while STATUS_CHANGE and ERROR use FILE for the key.
     */
    void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Status goes out as the enum constant's name string, so receivers compare names rather than
     * enum values.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheStatus newStatus)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.STATUS", newStatus.name());
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries a readable message; broadcastError below sends the same action with an empty FILE
     * and no message, so its listeners cannot tell which item failed.
     */
    void broadcastErrorMessage(String key, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Android creates services through a public no-argument constructor, so this has to stay.
     */
    public AudioCacheService()
    {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. Ongoing and alert-once settings let
     * repeated progress updates replace the content without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // localBroadcast comes first because every receiver registration below uses it.
        // AudioCacheMap.directory is static and points at the "audio" folder under the app cache
        // dir, which download() creates on demand.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the channel id. Low importance and secret lock-screen visibility keep the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map if it is null or the shared EMPTY instance, then attaches the item
        // listener so status changes stamp lastChangeTime and get broadcast.
        if(cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cache.cacheItemListener = itemListener;

        IntentFilter filter;

        // Each filter adds the DEFAULT category because an intent matches a filter only if the
        // filter holds every category the intent carries.
        if(downloaderReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev455392.app612198.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app612198.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app612198.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app612198.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app612198.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev455392.app612198.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app612198.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app612198.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Reset on registration, so no earlier save blocks saveCache.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev455392.app612198.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app612198.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app612198.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app612198.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Reset on registration, so no earlier load blocks loadCache.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev455392.app612198.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app612198.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app612198.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches start intents by action and expects a non-null intent with an action. START and
     * SET_ITEM do nothing here. Every path returns START_NOT_STICKY, so Android does not recreate
     * the service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev455392.app612198.AudioCache.action.START"))
        {
        }
        else if(action.equals("com.mivorio.dev455392.app612198.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
            // A missing FILENAME falls back to the current file; if both are empty, saveCache
            // ignores the request.
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed; for example, a
            // last change at 1000 and a last save at 1200 skip it. The current map is saved under
            // filename even if that differs from currentFileName.
            if(!intent.getBooleanExtra("com.mivorio.dev455392.app612198.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
            {
                saveFile(filename);
            }
        }
        else if(action.equals("com.mivorio.dev455392.app612198.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as SAVE_CACHE; an empty result makes loadCache do nothing.
            String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }

            loadCache(filename);
        }
        else if(action.equals("com.mivorio.dev455392.app612198.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("com.mivorio.dev455392.app612198.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app612198.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers of this action learn the outcome only from
            // the broadcasts.
            download(key, overwrite, autoplay, autoPlayIntent);
        }
        else if(action.equals("com.mivorio.dev455392.app612198.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FROM_URI");
            // The result is dropped here as well; DELETED or ERROR broadcasts report the outcome.
            deleteCached(key);
        }
        else
        {
            //not handled here
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so the result of the save started below is not handled by
     * this instance. The saving and loading guards are cleared before saveIfChanged, so an earlier
     * in-flight save of the same key cannot block it.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cache != null)
        {
            // The map may still be held in the static registry, so its listeners are detached to
            // stop it calling into this destroyed service.
            cache.cacheItemListener = null;
            cache.mapListener = null;
        }

        cache = null;
        super.onDestroy();
    }

    /**
     * Handles FileDownloader events. isForCurrentFile compares the AUDIO_CACHE_FILENAME extra,
     * which download() fills with the cache file current at start, against the current file.
     * Events whose key is neither for the current file nor in the current map are ignored, except
     * that DOWNLOADED is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheName = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentFile = (audioCacheName != null && audioCacheName.equals(currentFileName));
            // The DOWNLOADING check is a separate if; the actions are distinct strings, so at most
            // one branch below runs per intent.
            if("com.mivorio.dev455392.app612198.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isForCurrentFile || cache.hasItem(key)))
                {
                    //get path
                    String path = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.TO_PATH");

                    //mark status
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding a key that download() already tracked changes nothing, since the set
                    // holds it once; activeCount is not touched here.
                    trackPending(key);

                    //broadcast our status
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.mivorio.dev455392.app612198.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }
            if("com.mivorio.dev455392.app612198.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FROM_URI");
                if(key != null && key.length() > 0)
                {
                    //only process if this is for the current file or the key is in the cache map
                    if(isForCurrentFile || cache.hasItem(key))
                    {
                        //get path
                        String path = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.TO_PATH");

                        //mark downloaded
                        cache.setCached(key, true);
                        // setCached comes before setStatus; the status change reaches itemListener
                        // and stamps lastChangeTime, so the saveIfChanged below sees the new
                        // state.
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        //check for autoplay
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", false);
                        if(autoPlay)
                        {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                // A PendingIntent cancelled by its owner throws CanceledException;
                                // autoplay is then skipped and the download still counts as done.
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    //ignore
                                }
                            }
                        }

                        //update counter for notification
                        boolean wasPending = isForCurrentFile || isPendingDownload(key);

                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //broadcast our status
                        broadcastDownloaded(key, path);

                        //if all downloads are finished, stop the foreground
                        if(wasPending)
                        {
                            // Only pending or current-file downloads decrement the count. Example:
                            // two downloads start, so activeCount is 2; the first DOWNLOADED makes
                            // it 1 and the notification stays; the second makes it 0, saves if
                            // changed and removes the notification.
                            activeCount--;
                            if(activeCount <= 0)
                            {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Covers downloads tagged with another cache file or with none.
                    // AudioCacheUpdater gets every original extra plus the cache file name, key
                    // and path. This also runs when the key was found in the current map above;
                    // its SAVED reply is handled by AudioCacheUpdaterReceiver.
                    if(!isForCurrentFile)
                    {
                        String path = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.TO_PATH");

                        //download belongs to another cache file
                        if(audioCacheName != null && audioCacheName.length() > 0 && path != null && path.length() > 0)
                        {
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev455392.app612198.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if(intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev455392.app612198.extra.AUDIO_CACHE_FILENAME", audioCacheName);
                            updateIntent.putExtra("com.mivorio.dev455392.app612198.extra.KEY", key);
                            updateIntent.putExtra("com.mivorio.dev455392.app612198.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            }
            else if("com.mivorio.dev455392.app612198.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress only updates the notification; item status and counters are untouched.
                String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FROM_URI");
                if(key == null || key.length() == 0)
                    return;

                //can only process if this is the current file
                if(!isForCurrentFile && !cache.hasItem(key))
                    return;

                long progress = intent.getLongExtra("com.mivorio.dev455392.app612198.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app612198.extra.TOTAL_BYTES", 0);
                String description = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.TO_PATH");
                if(description == null)
                {
                    description = "";
                }
                else
                {
                    //just take file name from path for description text
                    int pos = description.lastIndexOf('/');
                    if(pos < 0)
                        pos = description.lastIndexOf('\\');
                    if(pos >= 0)
                    {
                        description = description.substring(pos + 1);
                    }
                }

                // The posted notification has the same id as the foreground one, so it replaces
                // its content. When TOTAL_BYTES is absent, the maximum is 0.
                NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText(description)
                        .setProgress((int)totalBytes, (int)progress, false);
                Notification notification = builder.build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if("com.mivorio.dev455392.app612198.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isForCurrentFile || cache.hasItem(key)))
                {
                    // The status change reaches itemListener; the pending check below runs before
                    // the removal, so the order here is already right.
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                    //update counter for notification
                    if(isForCurrentFile || isPendingDownload(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if(activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mivorio.dev455392.app612198.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isForCurrentFile || cache.hasItem(key)))
                {
                    //cache entry was created when the download started, so we can set the error status
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0)
                    {
                        //broadcast the error message
                        broadcastErrorMessage(key, message);
                    }
                    else
                    {
                        //simple error broadcast
                        broadcastError();
                    }

                    //update counter for notification
                    if(isForCurrentFile || isPendingDownload(key))
                    {
                        // Same bookkeeping as CANCELLED: a failed download frees its slot in
                        // activeCount just like a finished one.
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if(activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results count only when FILENAME equals savingFileName, so replies for other keys are
     * ignored. Each of the three outcomes clears the guard and starts any queued load. Only SAVED
     * advances lastSaveTime, so after a cancel or error the changes stay pending and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev455392.app612198.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                {
                    // Stamped on confirmation rather than at request time, so hasPendingChanges
                    // stays true while a save is only in flight.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev455392.app612198.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev455392.app612198.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);

                    savingFileName = "";

                    boolean queued = queuedFileName != null && queuedFileName.length() > 0;
                    if(queued)
                    {
                        // loadCache clears queuedFileName itself when it starts that key; the
                        // extra clear also empties the queue when loadCache skipped the key
                        // because it is already loading.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.mivorio.dev455392.app612198.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    boolean queued = queuedFileName != null && queuedFileName.length() > 0;
                    if(queued)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.mivorio.dev455392.app612198.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName))
                {
                    broadcastError();

                    savingFileName = "";

                    boolean queued = queuedFileName != null && queuedFileName.length() > 0;
                    if(queued)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Two modes, set by MERGE_AND_DELETE: loadAndMerge requests it, to fold an older cache file
     * into the current one and discard the old file, while loadCache leaves it off for a plain
     * load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev455392.app612198.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.mivorio.dev455392.app612198.extra.MERGE_AND_DELETE", false))
                    {
                        // A merge of the current file into itself, or a load that left no map
                        // registered under filename, is dropped.
                        if(filename == null || filename.length() == 0 || filename.equals(currentFileName))
                        {
                            return;
                        }

                        AudioCacheMap keyCache = getCacheMap(filename);
                        if(keyCache == null)
                        {
                            return;
                        }

                        //update listeners to work with current class
                        if(keyCache != null)
                        {
                            // The loaded old map absorbs the current map's items and becomes
                            // current, and is then registered under the current file's key, so its
                            // entries carry on under the new name.
                            keyCache.mapListener = mapListener;
                            keyCache.cacheItemListener = itemListener;

                            //merge the items of the current cache into the loaded one
                            if(keyCache != cache && cache != null)
                            {
                                keyCache.merge(cache);
                            }

                            //use the existing cache object
                            cache = keyCache;
                            putCacheMap(currentFileName, cache);
                        }

                        //delete file, too
                        File cacheFile = getFileStreamPath(filename);
                        String deleteFile = cacheFile.getAbsolutePath();
                        if (cacheFile.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                }
                            });
                            task.execute(deleteFile);
                        }
                        // Marking the old key makes loadAndMerge skip it from now on. Dropping its
                        // registry entry leaves the map only under the current name, and the
                        // change stamp makes the next saveIfChanged write the merged map.
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        if(filename != null && filename.length() > 0 && caches != null)
                        {
                            caches.remove(filename);
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }
                    else
                    {
                        // Results for a file the service has since switched away from are not
                        // adopted.
                        if(filename.equals(currentFileName))
                        {
                            // merge is true, so items collected in the empty placeholder map while
                            // loading are folded into the loaded map.
                            switchToFile(filename, true);

                            boolean queued = queuedFileName != null && queuedFileName.length() > 0;
                            if (queued) {
                                if (filename.equals(queuedFileName)) {
                                    queuedFileName = "";
                                }
                            }

                            // The adopted map differs from what was last saved under this key, so
                            // a change is recorded.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if("com.mivorio.dev455392.app612198.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
                // In merge mode a missing old file is marked so loadAndMerge stops asking for it;
                // no error is broadcast.
                if(intent.getBooleanExtra("com.mivorio.dev455392.app612198.extra.MERGE_AND_DELETE", false))
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // A plain load counts as failed only if it is the load this service is waiting
                // for.
                if(filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("com.mivorio.dev455392.app612198.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if("com.mivorio.dev455392.app612198.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.FILENAME");
                // A failed merge load leaves the key unmarked, so a later loadAndMerge can request
                // it again.
                if(intent.getBooleanExtra("com.mivorio.dev455392.app612198.extra.MERGE_AND_DELETE", false))
                {
                    return;
                }

                if(filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to another cache file. If the
     * downloader receiver already handled the key because it sat in the current map, the key is no
     * longer pending, and a SAVED result only broadcasts. If the key was not in the current map,
     * it is still pending, and the result here removes it and decrements activeCount, so each
     * download decrements once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev455392.app612198.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.PATH");

                    //check for autoplay
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", false);
                    if(autoPlay)
                    {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                //ignore
                            }
                        }
                    }

                    // Example: the user switched files during a download, so DOWNLOADED skipped
                    // the current-map branch and left the key pending; this SAVED result then
                    // takes activeCount from 1 to 0 and stops the foreground.
                    if(isPendingDownload(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        //broadcast our status
                        broadcastDownloaded(key, path);

                        //update counter for notification
                        activeCount--;

                        //if all downloads are finished, stop the foreground
                        if(activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.mivorio.dev455392.app612198.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    // Cancelled and failed updates send no broadcast of their own; only the
                    // pending count and foreground state change.
                    if(isPendingDownload(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;

                        //if all downloads are finished, stop the foreground
                        if(activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mivorio.dev455392.app612198.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app612198.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if(isPendingDownload(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;

                        //if all downloads are finished, stop the foreground
                        if(activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to the current map; the map is null only after onDestroy, and then the call does
     * nothing.
     */
    @Override
    public void setSize(String key, int sizeInMB)
    {
        if(cache != null)
        {
            cache.setSize(key, sizeInMB);
        }
    }

    @Override
    public void updateProgress(String key, int progress, CacheItem.CacheStatus cacheStatus)
    {
        if(cache != null)
        {
            cache.updateProgress(key, progress, cacheStatus);
        }
    }

    @Override
    public void setState(String key, CacheItem.CacheStatus state)
    {
        if(cache != null)
        {
            cache.setStatus(key, state);
        }
    }

    public void setCached(String key, boolean cached)
    {
        if(cache != null)
        {
            cache.setCached(key, cached);
        }
    }

    /**
     * Falls back to an empty string when no map is held.
     */
    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /** The full path of a file in the cache folder, given its name (CacheItem.fileName). */
    public String getCacheFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Needs a non-null key. Skipped for an empty key, a key marked in preferences, or the current
     * file. The loader runs with MERGE_AND_DELETE and loadingFileName is left alone, so this does
     * not block or confuse plain loads.
     */
    @Override
    public void loadAndMerge(String oldKey) {
        if(oldKey.length() == 0 || AudioCacheService.isMarkedNotFound(this, oldKey) || oldKey.equals(currentFileName))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.FILENAME", oldKey);
        intent.putExtra("com.mivorio.dev455392.app612198.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Needs a non-null key; an empty key does nothing. Switching to the current key does nothing
     * either. With no current file, the switch passes merge true, which takes effect only if a map
     * is already registered under key. Otherwise the current map is registered and saved under its
     * own key first, then the switch runs without merge; for example, going from "a" to "b" saves
     * "a" before looking up "b".
     */
    @Override
    public void switchTo(String key) {
        if(key.length() > 0)
        {
            if(cache != null)
            {
                if(key.equals(currentFileName))
                    return;

                if(currentFileName == null || currentFileName.length() <= 0)
                {
                    switchToFile(key, true);
                    return;
                }

                flushCurrent();
            }

            // Reached directly when the map is null after onDestroy, which creates a new map and
            // starts loading key.
            switchToFile(key, false);
        }
    }

    /**
     * Safe to call with a null key or while the set is null.
     */
    boolean isPendingDownload(String key)
    {
        return pendingDownloads != null &&
                key != null && pendingDownloads.contains(key);
    }

    void trackPending(String key)
    {
        if(pendingDownloads == null)
        {
            // An ArraySet is compact for the few keys in flight; adding a key that is already
            // present leaves the set unchanged.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Same as download without overwrite or autoplay, so an existing cached file is reused.
     */
    @Override
    public boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists and is reused,
     * or when a new download starts. It returns false with no map, an empty key, or no network.
     * Example: a cached item whose file was deleted falls through to a fresh download.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        boolean downloading = false;

        if(isPendingDownload(key))
        {
            downloading = true;
        }
        else
        {
            if (cache != null && key != null && key.length() > 0)
            {
                // With overwrite set, the cached check is skipped and a new destination path is
                // made, even if a file exists.
                if (!overwrite && cache.isCached(key)) {
                    //check whether the cached file still exists
                    String path = cache.getFilePath(key);
                    File existingFile = new File(path);
                    if (existingFile.exists()) {
                        downloading = true;
                        //consider it downloaded
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                        broadcastAlreadyCached(key, path);
                        if (autoPlay && autoPlayIntent != null) {
                            try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException ce) { }
                        }
                    }
                }

                if (!downloading && NetworkChecker.isAvailable()) {
                    downloading = true;
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted and shown before the downloader starts, so activeCount already holds
                    // this download when its first event arrives.
                    showForeground(notification);
                    cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

                    //ensure audio cache directory exists before starting download
                    File audioCacheDir = new File(cache.getDirectory());
                    // mkdirs returns false if the folder already exists, which is harmless here;
                    // the result is not checked.
                    audioCacheDir.mkdirs();

                    //set up destination path before starting
                    String path = cache.createFilePath(key);

                    // Stored before the intent is built; the TO_PATH extra reads the path back
                    // from the map.
                    cache.setStoragePath(key, path);

                    //launch download service
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.TO_PATH", cache.getFilePath(key));
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the cache file current at start, which the receivers
                    // later compare to decide whether it still belongs to the active map or must
                    // go to AudioCacheUpdater.
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoPlayIntent != null)
                    {
                        intent.putExtra("com.mivorio.dev455392.app612198.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader is always told not to overwrite; the overwrite flag of this
                    // method only decides whether an existing cached copy is reused.
                    intent.putExtra("com.mivorio.dev455392.app612198.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev455392.app612198.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);

                    // Tracked after the start, so the DOWNLOADED, CANCELLED and ERROR handlers
                    // recognise it and decrement activeCount once.
                    trackPending(key);
                }
            }
        }

        return downloading;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the outcome arrives later as a
     * FileDownloader CANCELLED or DOWNLOADED broadcast handled above.
     */
    @Override
    public void cancelDownload(String key)
    {
        if(cache != null && key != null && key.length() > 0)
        {
            CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                //launch download cancel
                Intent intent = new Intent("com.mivorio.dev455392.app612198.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app612198.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev455392.app612198.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev455392.app612198.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the item is cached. When its file exists, the work finishes later in
     * FileDeleteTask; when the file is gone, the entry is reset at once without a broadcast.
     */
    @Override
    public boolean deleteCached(String key)
    {
        boolean deleting = false;
        if(cache != null && key != null && key.length() > 0)
        {
            // Deletion needs the item to be cached. Otherwise nothing happens and false is
            // returned.
            if (cache.isCached(key))
            {
                deleting = true;
                // The map the item is in, should the service switch maps or be destroyed before
                // the deletion finishes.
                final AudioCacheMap itemCache = cache;
                //delete the existing cache
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File existingFile = new File(path);
                    if (existingFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success)
                                {
                                    //mark as no longer cached
                                    itemCache.setCached(key, false);
                                    // The status change goes through the captured map's item
                                    // listener; if that map is no longer current, its listener may
                                    // have been changed meanwhile.
                                    itemCache.setStatus(key, CacheItem.CacheStatus.READY);

                                    //broadcast our status
                                    broadcastDeleted(key, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }

        return deleting;
    }

    /**
     * With no map, an empty CacheItem is returned rather than null.
     */
    @Override
    public CacheItem getItem(String key)
    {
        if(cache != null)
        {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key)
    {
        if(cache != null)
        {
            return cache.hasItem(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key)
    {
        if(cache != null)
        {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key)
    {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public String getItemPath(String key)
    {
        return cache != null ? cache.getItemPath(key) : "";
    }

    /**
     * Saves regardless of hasPendingChanges, unlike saveIfChanged. It still does nothing when
     * currentFileName is empty or a save of the same key is already in flight.
     */
    private void flushCurrent()
    {
        //persist immediately
        putCacheMap(currentFileName, cache);
        saveFile(currentFileName);
    }

    /**
     * Writes the current in-memory map under the given key, whichever file is current.
     */
    private void saveFile(String key)
    {
        saveCache(key, cache);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the last save counts as saved.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }
}
