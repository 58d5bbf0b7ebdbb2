/*
 * Marks one entry of an audio cache file as downloaded on a background worker thread and reports
 * the outcome by local broadcast. A request loads the cache map from the named file, sets the file
 * path, cache flag and downloaded status for the key, saves the map back, then sends a saved,
 * error or cancelled broadcast carrying the request's extras. From Android O on, onStartCommand
 * runs on the main thread first and puts the service in the foreground with a quiet notification.
 * The shared cancelSignal field lets a cancel request on the main thread stop the load or save
 * running on the worker thread.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Handled in onHandleIntent, which needs the filename, key and path extras, each non-null and
     * non-empty, or it sends the error broadcast.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Acted on in onStartCommand, which cancels the running load or save and stops the service;
     * onHandleIntent later receives the same intent and does nothing with it.
     */
    public static final String ACTION_CANCEL = "com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.action.CANCEL";
    /**
     * Each broadcast action below copies the request's extras, so a receiver can tell which key
     * the result belongs to.
     */
    public static final String ACTION_BROADCAST_SAVED = "com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_BROADCAST_ERROR = "com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.broadcast.ERROR";
    public static final String ACTION_BROADCAST_CANCELLED = "com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.KEY";
    private static final String EXTRA_PATH = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PATH";
    /**
     * Used both to create the channel in onCreate and to build the foreground notification, so the
     * two must match.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    /**
     * Assigned in onCreate, which runs before any intent arrives; every broadcast depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Records whether startForeground ran, so the stop calls only leave the foreground state when
     * it was entered.
     */
    private boolean foreground;
    /**
     * Signal for the load or save now running on the worker thread; the main thread reads it to
     * cancel that work, and it is null between operations.
     */
    private CancelSignal cancelSignal;

    /**
     * IntentService uses this name for its worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, the same level at which onStartCommand
        // calls startForeground with this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
    }

    @Override
    public void onDestroy() {
        // Copied to a local first because the worker thread may set the field to null between the
        // check and the call.
        CancelSignal signal = this.cancelSignal;
        if (signal != null) {
            signal.cancel();
            this.cancelSignal = null;
        }
        if (this.foreground) {
            // Removes the notification when the service is destroyed while a request was still
            // running.
            stopForeground(true);
            this.foreground = false;
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                String key = intent.getStringExtra(EXTRA_KEY);
                String path = intent.getStringExtra(EXTRA_PATH);
                if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
                    // error with our parameters
                    sendErrorBroadcast(intent);
                } else {
                    // leaving this block still stops the foreground state below
                    setDownloaded:
                    {
                        // A fresh map per request, filled from the file by load.
                        AudioCacheMap audioCache = new AudioCacheMap();

                        // Published before loading so a cancel arriving on the main thread during
                        // the load can reach it.
                        CancelSignal signal = cancelSignal = new CancelFlag();
                        boolean error = false;
                        try {
                            audioCache.load(this, filename, signal);
                            // Cancellation is checked only after load returns; breaking out skips
                            // the save and the saved broadcast, leaving the file as it was.
                            if (signal.isCancelled()) {
                                sendCancelledBroadcast(intent);
                                cancelSignal = null;
                                break setDownloaded;
                            }
                            cancelSignal = null;
                        } catch (FileNotFoundException e) {
                            // no big deal, just start fresh
                        } catch (IOException e) {
                            e.printStackTrace();
                            error = true;
                        }
                        // A failed load leaves the file untouched and reports an error instead of
                        // saving a partial map.
                        if (error) {
                            sendErrorBroadcast(intent);
                            cancelSignal = null;
                        } else {
                            // These three updates change only the in-memory map; the save below is
                            // what writes them to the file.
                            audioCache.setFilePath(key, path);
                            audioCache.setCacheFlag(key, true);
                            audioCache.updateStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                            if (filename != null && filename.length() > 0) {
                                // A new signal for the save, so a cancel aimed at the finished
                                // load does not carry over.
                                signal = cancelSignal = new CancelFlag();
                                try {
                                    audioCache.save(this, filename, signal);
                                    // A cancelled save sends only the cancelled broadcast; the
                                    // break skips the saved broadcast.
                                    if (signal.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break setDownloaded;
                                    }
                                    cancelSignal = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    error = true;
                                }
                            }

                            if (error) {
                                sendErrorBroadcast(intent);
                            } else {
                                // Success broadcast, built the same way as the error and cancelled
                                // ones.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                if (intent != null)
                                    broadcastIntent.putExtras(intent.getExtras());
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
        // Reached after every intent, including errors, cancels and unknown actions, so the
        // notification goes away once each request is done.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when an intent arrives, before the worker thread gets it, so a
        // cancel here can reach a request that is already running.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                .build();
                // Set before startForeground so the stop calls later know to undo it.
                this.foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                CancelSignal signal = this.cancelSignal;
                if (signal != null)
                    signal.cancel();
                stopForeground(true);
                this.foreground = false;
                // Stopping the service leads to onDestroy, which cancels any signal still set.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
