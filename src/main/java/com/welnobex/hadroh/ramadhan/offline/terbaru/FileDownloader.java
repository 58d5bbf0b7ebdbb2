/*
 * An IntentService that downloads a URI into a file for each queued intent and reports every stage
 * as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), with the caller's
 * extras copied in. onHandleIntent runs on the worker thread, reads the extras and calls
 * downloadToFile. That method holds a Wi-Fi lock while DownloadTask.download fills the file and
 * reports to a ProgressListener. Cancel requests are checked in onStartCommand on the main thread,
 * while a download may still be running. There they set the volatile cancelled flags on the
 * service and on the current listener. onCreate must set localBroadcastManager before any
 * broadcast is sent.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.ERROR_MESSAGE";
    private static final String TAG = FileDownloader.class.getSimpleName();
    /**
     * Set from the main thread (onStartCommand, onDestroy) and read on the worker thread, hence
     * volatile; onHandleIntent resets it for each new intent.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp describe the intent now being handled; onStartCommand matches a cancel
     * request against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download and kept afterwards, so a cancel always targets the most recent
     * listener.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super(TAG);
    }

    /**
     * Returns null when an argument is missing, or after broadcasting ERROR on an IOException.
     * Returns an existing file untouched when overwriting is off, and otherwise returns the target
     * file once DownloadTask.download returns. It throws IllegalArgumentException when the path is
     * a directory and no file name can be guessed.
     */
    private File downloadToFile(String fromUri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExistingFiles, Intent intent) {
        if ((fromUri == null) || (path == null)) {
            return null;
        }

        File file = new File(path);
        // A directory path gets a name guessed from the URI; for example, "/sdcard/Download" with
        // ".../song.mp3" becomes "/sdcard/Download/song.mp3".
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // No request is made and no DOWNLOADING is sent here, yet onHandleIntent still broadcasts
        // DOWNLOADED for the existing file.
        if (!overwriteExistingFiles && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            try {
                if (wifiLock != null) {
                    // With reference counting off, the single release in the finally block frees
                    // the lock whatever happened before.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring fails, the error is printed and the download goes on
                        // without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toPath = file.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // hand the caller's extras back with the broadcast
                    downloadingIntent.putExtras(intent.getExtras());
                }
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);

                // The listener gets its own copy of the caller's intent, so its progress
                // broadcasts carry the same extras.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                // Runs synchronously on the worker thread; control comes back only when the
                // transfer ends or throws.
                DownloadTask.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
                return null;
            }
        } finally {
            // isHeld guards the case where acquire failed and left the lock unheld.
            if ((wifiLock != null) && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The message comes from the exception or a string resource and may be null if the exception
     * carried none.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any download still running as cancelled so its listener stops sending progress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent rootIntent) {
        // Cancel intents still reach the queue through super.onStartCommand, so this skips them
        // without touching the current state.
        if (ACTION_CANCEL.equals(rootIntent.getAction())) {
            return;  // handled in onStartCommand
        }
        // Cleared per intent so a cancel aimed at an earlier download does not cancel this one.
        cancelled = false;
        fromUri = rootIntent.getStringExtra(EXTRA_FROM_URI);
        timestamp = rootIntent.getLongExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TIMESTAMP", 0);
        String toPath = rootIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = rootIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = rootIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwriteExistingFiles = rootIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((fromUri != null) && (toPath != null)) {
            File file = downloadToFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExistingFiles, rootIntent);
            // Cancellation wins over success: a file returned after a cancel gives CANCELLED, not
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, rootIntent);
                return;
            }
            // A null file here means an error was already broadcast, so nothing more is sent.
            if (file != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (rootIntent != null) {
                    // hand the caller's extras back with the broadcast
                    broadcast.putExtras(rootIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), rootIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach a
        // download the worker is still running.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TIMESTAMP", 0);
                boolean cancelParentIntent = true;
                // A cancel older than the running request is ignored; for example, cancel
                // timestamp 1000 against running 2000 keeps the download. A zero on either side
                // skips the check.
                if ((cancelTimestamp != 0) && (timestamp != 0)) {
                    if (cancelTimestamp < timestamp) {
                        cancelParentIntent = false;
                    }
                }
                // A null URI cancels whatever is running, regardless of timestamp. A non-empty URI
                // must equal the current one and pass the timestamp check, and an empty string
                // cancels nothing.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && cancelParentIntent)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;  // tell the running download to stop
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One listener per download: it holds the URI, a copy of the caller's intent, the total size
     * and its own cancel flag.
     */
    private final class ProgressListener implements DownloadTask.DownloadListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, at least 2 MiB: a 104,857,600-byte total gives 5,242,880,
            // while 10 MiB gives 524,288, which is raised to 2,097,152. Before setTotalBytes is
            // called, the total is 0, so the result is 2 MiB.
            int bufferSize = (int) (totalBytes * 0.05);
            if (bufferSize < 2 * 1024 * 1024) {
                bufferSize = 2 * 1024 * 1024;
            }
            return bufferSize;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Progress broadcasts stop once cancelled, and the flag is returned as the result.
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // Used by both getBufferSize and the progress broadcasts; until set, both see 0.
            totalBytes = bytes;
        }

        private void broadcastProgress(String fromUri, long bytes, long totalBytes, Intent intent) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.PROGRESS");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // hand the caller's extras back with the broadcast
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
            broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }
}
