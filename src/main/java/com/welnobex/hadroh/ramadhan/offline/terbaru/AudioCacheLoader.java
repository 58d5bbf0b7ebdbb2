/*
 * Loads a saved cache map on the IntentService worker thread, one intent at a time, and hands it
 * to AudioCacheService under its file name. The outcome goes out as a local broadcast whose action
 * is the prefix plus LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, carrying the file name and the
 * caller's merge-and-delete flag back unchanged.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.welnobex.hadroh.ramadhan.offline.terbaru.extra.MERGE_AND_DELETE";
    private volatile CancelSignal cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while a load may still run on the worker, so the
        // volatile field is copied to a local before use.
        CancelSignal signal = cancelSignal;
        if (signal != null) {
            signal.cancel();
        }
        super.onDestroy();
    }

    // loads the cache file, registers its map with AudioCacheService and reports the result
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        CancelSignal signal = cancelSignal = new CancelFlag();
        AudioCacheMap map = new AudioCacheMap();
        String result;
        try {
            map.load(this, filename, signal);
            // load returns early on cancel without filling the map, so a cancelled map is never
            // registered.
            if (signal.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        cancelSignal = null;
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // A missing flag is passed on as false.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
