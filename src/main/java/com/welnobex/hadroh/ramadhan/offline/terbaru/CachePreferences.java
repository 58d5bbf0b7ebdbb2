/*
 * Static checks on AudioCacheMap.directory: auto-download needs a non-empty directory, and storage
 * counts as available unless that directory lies under external storage while that storage is not
 * mounted.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.os.Environment;

final class CachePreferences {
    private CachePreferences() {
    }

    // caching works once a cache service has set up the cache directory
    static boolean isCacheEnabled() {
        return AudioCacheMap.directory.length() > 0;
    }

    static boolean isStorageAvailable() {
        if (!AudioCacheMap.directory.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            return true;
        }
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isAutoDownloadEnabled() {
        return isCacheEnabled() && isStorageAvailable();
    }
}
