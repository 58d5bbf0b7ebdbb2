/*
 * Writes the cache map that AudioCacheService holds for a file name back to app-private storage on
 * the IntentService worker thread, one intent at a time. On Android O and later each start puts
 * the service in the foreground with a low-importance notification, and the worker leaves the
 * foreground after each intent. The result is announced by local broadcast as the prefix plus
 * SAVED, CANCELLED or ERROR, with the file name attached.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    /**
     * Set on the main thread in onStartCommand and cleared on the worker thread, hence volatile.
     */
    private volatile boolean foreground;
    private volatile CancelSignal cancelSignal;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26; the notification built in onStartCommand names this
        // channel, so it must exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, no badge, lights or vibration.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
    }

    @Override
    public void onDestroy() {
        // A save still running is asked to stop; AudioCacheMap.save then drops its temporary file
        // and keeps the old one.
        CancelSignal signal = cancelSignal;
        if (signal != null) {
            signal.cancel();
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    // started with startForegroundService, so it has to go to the foreground at once
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the notification; super still queues it, and onHandleIntent ignores
        // it.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foreground = true;
            startForeground(NOTIFICATION_ID, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // saves the map AudioCacheService registered under the file name and reports the result
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // ERROR stays when no map is registered under the name or save throws.
            String result = "ERROR";
            if (map != null) {
                CancelSignal signal = cancelSignal = new CancelFlag();
                try {
                    map.save(this, filename, signal);
                    // A cancelled save returns normally, so the flag is checked afterwards to tell
                    // CANCELLED from SAVED.
                    result = signal.isCancelled() ? "CANCELLED" : "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
                cancelSignal = null;
            }
            Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
        // Runs for every intent, so the foreground ends once the save is handled.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
