/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * to local broadcast receivers. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the target path, holds a Wi-Fi lock and passes a ProgressListener to Downloader.
 * Cancel requests are handled in onStartCommand on the main thread, so they take effect while a
 * download is running. onStartCommand and onDestroy mark the running job through the
 * cancelRequested flag and the listener's cancelled flag. Every broadcast copies the request
 * intent's extras so receivers can match replies to their requests.
 */
package com.mivorio.dev455392.app612198;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous downloads. The files are
 * downloaded to a specified location with progress/completion notifications sent via
 * broadcast intents.
 */
public class FileDownloader extends IntentService {
    /**
     * Used for canceling the current download.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app612198.FileDownloader.action.CANCEL";

    /**
     * Used for handling BroadcastReceiver responses of type DOWNLOADING, PROGRESS, DOWNLOADED,
     * ERROR, and CANCELLED.
     */
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev455392.app612198.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Receivers tell these apart by action, and each also carries EXTRA_FROM_URI.
     */
    public static final String ACTION_PROGRESS = "com.mivorio.dev455392.app612198.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev455392.app612198.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev455392.app612198.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.mivorio.dev455392.app612198.FileDownloader.broadcast.CANCELLED";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app612198.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app612198.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app612198.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app612198.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app612198.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app612198.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app612198.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app612198.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app612198.extra.ERROR_MESSAGE";

    /**
     * Written on the worker thread and read in onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelRequested;

    /**
     * Kept in a field so a cancel or onDestroy can flag the download that is in progress.
     */
    ProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService still queues this intent, and onHandleIntent then returns at once, so
            // the flag is set here instead.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side counts as a match; otherwise the cancel must not
                // be older than the running job. For example, if the job has 1000, a cancel with
                // 900 is ignored and one with 1000 cancels it.
                final boolean latest =  (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);

                // A cancel with no URI stops whatever is running. Otherwise the URI must be
                // non-empty, equal to the running job's URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && latest)) {
                    cancelRequested = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Tells a running download to stop before the service goes away.
        cancelRequested = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; the running download reports CANCELLED.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Cleared so that a cancel aimed at an earlier job does not carry over to this one.
        cancelRequested = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // If the extra is absent, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadTarget = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence over success, even if downloadFile returned a file. Null
        // without a cancel means downloadFile has already broadcast the error.
        if (cancelRequested) {
            broadcastCancelled(fromUri, intent);
        } else if (downloadTarget != null) {
            broadcastDownloaded(fromUri, downloadTarget.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri != null && toPath != null) {
            File targetFile = new File(toPath);
            // For a directory, the file name is guessed from the URL and placed inside that
            // directory.
            if (targetFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                // This exception is not caught here and propagates out of onHandleIntent.
                if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                targetFile = new File(targetFile, fileName);
            }

            // Skips the download, so the caller broadcasts DOWNLOADED without a DOWNLOADING
            // broadcast first.
            if (!overwrite && targetFile.exists()) {
                return targetFile;
            }

            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // With reference counting off, the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                broadcastDownloading(fromUri, targetFile.getAbsolutePath(), sourceIntent);
                progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                // The path is returned only if no IOException is thrown. Cancellation is judged
                // afterwards by the caller.
                Downloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return targetFile;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage(), sourceIntent);
            } finally {
                // Releases only when held, because acquire may have failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    final class ProgressListener implements Downloader.DownloadListener2 {
        private String sourceUri;
        private Intent sourceIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String sourceUri, Intent sourceIntent) {
            this.sourceUri = sourceUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk size is the larger of 5% of the total and 2 MiB. A 100,000,000-byte file
            // gives 5,000,000. A 10,000,000-byte file gives 500,000, so 2,097,152 is used. Before
            // setTotalBytes is called the total is 0, which also gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long readBytes) {
            // No progress broadcast is sent once the job is cancelled.
            if (!cancelled) {
                broadcastProgress(sourceUri, readBytes, totalBytes, sourceIntent);
            }
            // Returns the cancel state to Downloader on each progress report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller's extras are copied first, so the fixed keys below overwrite any of the same
        // name.
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Like the other broadcasts, this keeps the request's extras, such as its timestamp, so
        // receivers can tell jobs apart.
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
