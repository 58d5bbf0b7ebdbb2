/*
 * Keeps a map of audio cache entries for each cache file, and does the download, load, save and
 * delete work by starting helper services and listening for their local broadcasts. Callers use
 * the public methods through binding, or send actions to onStartCommand. Each result comes back to
 * one of four inner receivers, which update the active map and rebroadcast an AudioCache event.
 * Shared fields link the steps: currentFilename and cache name the active map, savingFilename and
 * loadingFilename block a repeat saver or loader, activeDownloads and pendingDownloads track
 * downloads in flight, and lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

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

public class AudioCacheService extends Service implements PendingTaskHolder {
    /**
     * Process-wide registry from cache filename to its map, read and written through
     * registerCacheMap and getCacheMap. It is created lazily as a ConcurrentHashMap, so it stays
     * null until the first registration, and lookups made before then return null.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the cache file the active map belongs to. Empty means the map is not yet tied to a
     * file, and switchFile then merges the map's entries into the target instead of saving them
     * first.
     */
    private String currentFilename = "";
    /**
     * Set by statusListener on each reported status change and by the loader receiver after a load
     * or merge. hasUnsavedChanges compares it with lastSaveTime, which only a confirmed SAVED
     * broadcast advances.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs whose download was started by download or reported by a DOWNLOADING broadcast and has
     * not yet ended. The receivers set it back to null rather than leaving it empty, so isActive
     * tests for null first.
     */
    private Set<String> activeDownloads;
    /**
     * Filename of the save in progress, or empty. startSaver drops a second request for the same
     * name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFilename;
    /**
     * Same guard for loads. loadFile skips a repeat request for this name, and the loader receiver
     * handles CANCELLED, FILE_NOT_FOUND and ERROR only when the broadcast carries this name.
     */
    private String loadingFilename;
    /**
     * A filename to load once the current save ends. Each saver outcome loads it and clears it,
     * and loadFile clears it when it starts that same load directly.
     */
    private String pendingFilename = "";
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener externalStatusListener;
    /**
     * Count of downloads queued by download that have not yet reported an end. The count is
     * clamped at zero, and reaching zero saves any unsaved change and removes the foreground
     * notification.
     */
    private int pendingDownloads;

    /**
     * Given to every map this service creates or adopts, so delete results reported by a map
     * become DELETED broadcasts or error broadcasts with a readable message.
     */
    private AudioCacheMap.DeleteCompletionListener deleteListener = new AudioCacheMap.DeleteCompletionListener() {
        @Override
        public void onDeleteComplete(String uri, String path, boolean successful) {
            if (successful) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. onCreate replaces it when it is null or the shared EMPTY_CACHE, and
     * onDestroy detaches both listeners and then sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to the active map. Each status change it reports marks the cache as changed, so
     * hasUnsavedChanges turns true. The change is then rebroadcast as STATUS_CHANGE with the enum
     * constant's name and the URI, and the external listener is told last, if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILE", uri);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * A null or empty filename is ignored, so no map is ever filed under an empty key. A null
     * cache removes the entry instead of storing it. Example: registerCacheMap("a", m) followed by
     * registerCacheMap("a", null) leaves no entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for any lookup made before the first registration,
     * and for a name that has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Starts a save of the current file only when a status change has happened since the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFilename);
        }
    }

    /**
     * Records in private preferences, under "notfound_" plus the name, that this cache file could
     * not be loaded or was merged away. loadIfMissing reads this flag and skips such files. apply
     * writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so the map can be found by
     * that name through getCacheMap; the saver itself receives only the name. A request for the
     * name already being saved is dropped until the saver receiver clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverService = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cache);
                saverService.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME", filename);
                savingFilename = filename;
                // startForegroundService requires the started service to call startForeground soon
                // afterwards on platforms that enforce this.
                ContextCompat.startForegroundService(this, saverService);
            }
        }
    }

    /**
     * Makes filename the active file. If no map is registered under it, the current map is kept
     * (merge with an existing map) or replaced by a new one, then registered under the name and
     * filled by a loader. If a map is registered, that map is adopted, given this service's
     * listeners and, when merging, first takes in the entries of the previous map. Example:
     * unnamed map m, target "b", merge true, nothing registered: m is kept, filed under "b", and a
     * load of "b" starts.
     */
    private void setCurrentFile(final String filename, boolean merge) {
        AudioCacheMap nextCache = AudioCacheService.getCacheMap(filename);
        if (nextCache == null) {
            // Without merge, the previous file's entries must not carry over into the new file, so
            // a fresh map is created.
            if (!merge || cache == null) cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cache);
            // If a load of this name is already running, loadFile does nothing. This is what
            // happens when this method is reached from the loader receiver's own LOADED handling.
            loadFile(filename);
        }
        else {
            nextCache.deleteListener = deleteListener;
            nextCache.statusListener = statusListener;
            if (merge) {
                // The identity check prevents merging a map into itself.
                if (cache != null && nextCache != cache) {
                    nextCache.mergeFrom(cache);
                }
            }
            cache = nextCache;
        }
        currentFilename = filename;
    }

    /**
     * Example: a change at 5000 ms and a save confirmed at 4000 ms gives true. Once SAVED arrives
     * at 6000 ms, the result is false until the next change.
     */
    private boolean hasUnsavedChanges() {

        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates one builder on the "audio_cache" channel and reuses it. Text and progress set by one
     * caller stay on the builder until a later caller overwrites them.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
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

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set is created on first use. Adding a URI that is already present keeps a single entry.
     */
    private void addActiveDownload(String uri) {
        if (activeDownloads == null) {
            activeDownloads = new ArraySet<>();
        }
        activeDownloads.add(uri);
    }

    /**
     * The FILE extra is empty because this error is not tied to one URI.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts the loader for a non-empty name unless a load of the same name is in flight. The
     * guard holds until the loader receiver clears loadingFilename, on LOADED for the current file
     * or on CANCELLED, FILE_NOT_FOUND or ERROR for this name.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderService = new Intent(this, AudioCacheLoader.class);
                loaderService.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderService);
                // A direct load of the pending name takes care of it, so the saver receiver will
                // not start the same load a second time.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Does nothing when no map is active; the other wrappers around the map behave the same way.
     */
    public final void updateProgress(String uri, int progress) {
        if (cache != null) {
            cache.updateProgress(uri, progress);
        }
    }

    public final void updateStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.updateStatus(uri, status);
        }
    }

    /**
     * Sent both for downloads that finished in the current file and, through the updater receiver,
     * for downloads saved into another cache file.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setCacheFlag(String uri, boolean cacheFlag) {
        if (cache != null) {
            cache.setCacheFlag(uri, cacheFlag);
        }
    }

    /**
     * Returns true when the URI is already downloading, is cached with its file on disk, or has
     * just been queued. Returns false when no map is active, the URI is null or empty, or caching
     * is disabled. overwrite forces a new download even for a cached entry; autoplay and returnTo
     * travel with the download and are acted on when it ends.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent returnTo) {
        // A download in flight is not started twice. The later caller gets true, and no new
        // broadcast is sent.
        if (isActive(uri)) {
            return true;
        }
        if (this.cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && this.cache.isCached(uri)) {
                String path = this.cache.getFilePath(uri);
                if (new File(path).exists()) {
                    // This path returns before the counter or the notification are touched, so no
                    // end broadcast is expected for it.
                    this.cache.updateStatus(uri, CacheItem.CacheStatus.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // a cached entry whose file is gone is downloaded again
            if (CachePreferences.isCacheEnabled()) {
                // The content text is cleared so that a file name left in the shared builder by an
                // earlier progress update is not shown for the new queue.
                Notification notification = buildNotification()
                        .setContentText("")
                        .build();
                // The count is raised before the downloader starts, so the end broadcast for this
                // download always finds a count to decrement.
                pendingDownloads++;
                // Every queued download posts the same notification id, so there is one foreground
                // notification however many downloads are running.
                startForeground(R.id.audio_download_notification, notification);
                this.cache.updateStatus(uri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(this.cache.getDirectory());
                // Creates the cache directory on demand. The map supplies the path, and onCreate
                // points it under the app's files directory.
                dir.mkdirs();
                // A fresh path is chosen and stored even when the URI already had one, so an
                // overwrite or a re-download of a missing file writes to the new path.
                String path = this.cache.newFilePath(uri);
                cache.setFilePath(uri, path);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", uri);
                downloader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH", this.cache.getFilePath(uri));
                downloader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY", autoplay);
                // The current filename travels with the download, so the end broadcast can tell
                // whether the download still belongs to the active map after a switch.
                downloader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                if (returnTo != null) {
                    downloader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY_INTENT", returnTo);
                }
                downloader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.OVERWRITE", overwrite);
                // HTML responses are passed to the downloader as unacceptable, together with the
                // audio Accept header.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloader);
                // Marking the URI active makes later calls for it return early at the top of this
                // method.
                this.addActiveDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Used both by deleteListener and by deleteCachedFile after an asynchronous delete.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Merges another cache file into the active map in the background. The loader is started with
     * MERGE_AND_DELETE, and the loader receiver then merges the result, deletes the file and marks
     * it not found. Files already marked not found, and the current file, are skipped. filename
     * must not be null, because its length is read first.
     */
    public final void loadIfMissing(String filename) {
        if (filename.length() > 0) {
            boolean wasNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (prefs != null) {
                    wasNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!wasNotFound && !filename.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME", filename);
                loader.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    final void broadcastErrorMessage(String uri, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Switching to the current name does nothing. A named current file has its map re-registered
     * and saved before switching without merge. An unnamed map that exists has its entries merged
     * into the target. With no map at all, the switch happens without merging. filename must not
     * be null.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Re-registering before the save lets the saver find this map under its name,
                    // even if the registry entry was removed or replaced since.
                    AudioCacheService.registerCacheMap(currentFilename, cache);
                    saveFile(currentFilename);
                }
                else {
                    // An unnamed map holds entries not yet tied to any file, so they are carried
                    // into the new file instead of being dropped.
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * True only for a URI added by download or by a DOWNLOADING broadcast and not yet removed by
     * an end broadcast.
     */
    final boolean isActive(String uri) {
        return activeDownloads != null && uri != null && activeDownloads.contains(uri);
    }

    /**
     * A plain download without overwrite or autoplay, so a cached file already on disk is reused.
     */
    public final boolean downloadIfNeeded(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * A cancel request is sent only for a queued or downloading URI. The outcome arrives later as
     * a CANCELLED broadcast, which FileDownloaderReceiver uses to update the status and the
     * counters.
     */
    public final void cancelDownload(String link) {
        if (this.cache != null && link != null && link.length() > 0) {
            CacheItem.CacheStatus status = this.cache.getStatus(link);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent stopIntent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                stopIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", link);
                stopIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                stopIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(stopIntent);
            }
        }
    }

    /**
     * Returns true when a cached entry is found, whether or not a file was deleted. An existing
     * file is deleted asynchronously, and DELETED or an error message is broadcast afterwards.
     * Returns false when no map is active, the URI is empty, caching is disabled, or the entry is
     * not cached.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            if (CachePreferences.isCacheEnabled()) {
                if (this.cache.isCached(uri)) {
                    final String path = this.cache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        // When the file exists, the flag and status change only after the delete
                        // succeeds, so a failed delete leaves the entry cached.
                        if (new File(path).exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        cache.setCacheFlag(uri, false);
                                        cache.updateStatus(uri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                            return true;
                        }
                        else {
                            // A cached entry whose file is gone is un-flagged at once, and no
                            // DELETED broadcast is sent.
                            this.cache.setCacheFlag(uri, false);
                            this.cache.updateStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                    // Also reached when the stored path is null or empty. Nothing is changed in
                    // that case, but true is still returned.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when no map is active.
     */
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    /**
     * Absolute names are returned unchanged, and relative names are resolved under the map
     * directory. Example: "a.mp3" with directory D gives D + "/a.mp3". Returns an empty string
     * when there is no map or no name.
     */
    public final String getCacheFilePath(String fileName) {
        if (cache != null && fileName != null && fileName.length() > 0) {
            return new File(fileName).isAbsolute() ? fileName : new File(cache.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to the active map when its
     * AUDIO_CACHE_FILENAME matches the current file, or when the active map already reports the
     * URI as downloaded. DOWNLOADED for another file is also forwarded to AudioCacheUpdater, so
     * that file's map records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameCandidate = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra counts as not current.
            boolean isCurrent = filenameCandidate != null && filenameCandidate.equals(currentFilename);
            if ("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(uri)) {
                        String path = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH");
                        cache.updateStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding the URI here makes isActive true for it even if download did not
                        // start it in this instance, so its end broadcast also decrements
                        // pendingDownloads.
                        addActiveDownload(uri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(uri)) {
                        String path = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH");
                        // The entry is marked cached and DOWNLOADED in the active map. The status
                        // change also marks the map as changed, so the next save includes it.
                        cache.setCacheFlag(uri, true);
                        cache.updateStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // The return-to PendingIntent is sent only when autoplay was requested. A
                        // PendingIntent that has been cancelled is ignored.
                        if (intent.getBooleanExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY", false)) {
                            PendingIntent returnTo = intent.getParcelableExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY_INTENT");
                            if (returnTo != null) {
                                try {
                                    returnTo.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from the active set below, since removal
                        // would make isActive false.
                        boolean decrementPending = isCurrent || isActive(uri);

                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Example: two queued downloads give a count of 2. The first DOWNLOADED
                        // leaves 1 and the notification stays. The second leaves 0, which saves
                        // unsaved changes and removes the foreground notification.
                        if (decrementPending) {
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache file, so that file is updated in the background
                        String path = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH");
                        // The filename, URI and path must each be non-empty before the updater is
                        // started.
                        if (filenameCandidate != null && !filenameCandidate.isEmpty()) {
                            if (uri != null && !uri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updater = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All extras of the downloader broadcast are copied, so
                                        // the updater receives the autoplay flag and the
                                        // PendingIntent. AudioCacheUpdaterReceiver reads those
                                        // same extras from its SAVED broadcast.
                                        updater.putExtras(intent.getExtras());
                                    }
                                    updater.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUDIO_CACHE_FILENAME", filenameCandidate);
                                    updater.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.KEY", uri);
                                    updater.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(uri)) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TO_PATH");
                        // Example: "/files/audio_cache/track.mp3" becomes "track.mp3". A path that
                        // uses only backslashes is cut at the last backslash, and a path with no
                        // separator is shown whole.
                        String title = (path != null ? path : "");
                        if (title.length() > 0) {
                            int lastSlash = title.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = title.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                title = title.substring(lastSlash + 1);
                            }
                        }
                        Notification notification = buildNotification()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the foreground notification's id, so progress updates that
                        // one notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.isDownloaded(uri))) {
                    cache.updateStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    // The counter is lowered only for a download of the current file or one still
                    // tracked as active, so cancellations this instance did not count leave it
                    // unchanged.
                    if (isCurrent || isActive(uri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(uri)) {
                        cache.updateStatus(uri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.ERROR_MESSAGE");
                        // A supplied message is forwarded with the URI. Otherwise a generic error
                        // with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        // The same removal and counting rule as for DOWNLOADED, so a failed
                        // download also ends the foreground state once none remain.
                        if (isCurrent || isActive(uri)) {
                            if (activeDownloads != null) {
                                activeDownloads.remove(uri);
                                if (activeDownloads.isEmpty()) {
                                    activeDownloads = null;
                                }
                            }
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind returns a new binder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    /**
     * Points the static AudioCacheMap.directory under the app's files directory, creates the
     * notification channel, and makes sure a real map with the status listener is active. It then
     * registers the four local receivers. savingFilename and loadingFilename start empty, so the
     * first save or load is not blocked by their guards.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On earlier versions the channel id given
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, with no lights, vibration, badge or lock-screen display, keeps the
            // download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY_CACHE is compared by identity and is never used as the active map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap(deleteListener);
        }
        this.cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, then any unsaved change is handed to the saver; this
     * instance no longer hears the saver's result. Both listeners are detached before the map is
     * dropped, so a map that stays in the static registry stops calling into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action, and unknown actions fall through. The intent and its action
     * must not be null, since equals is called on the action. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.START")) {
            // starting the service is all this action does
        }
        else if (action.equals("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME");
            // A missing FILENAME falls back to the current file. If both are empty, startSaver
            // rejects the empty name and nothing happens.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save runs only when hasUnsavedChanges is true. Without it
            // the save is requested unconditionally, still subject to the startSaver guards.
            if (!intent.getBooleanExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.SET_ITEM")) {
            // no work is done for this action
        }
        else if (action.equals("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY", false);
            PendingIntent returnTo = intent.getParcelableExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY_INTENT");
            // The result is discarded; callers of this action learn the outcome only from the
            // broadcasts that download sends.
            download(uri, overwrite, autoplay, returnTo);
        }
        else if (action.equals("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each saver outcome for the name being saved clears savingFilename, then starts a load of
     * pendingFilename if one is set. Broadcasts for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only SAVED advances lastSaveTime. After a cancelled or failed save,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Plain loads replace or merge into the active map only for the
     * current file. MERGE_AND_DELETE loads fold another file's map into the active one and retire
     * that file. Failures of merge loads are silent, except that a missing file is remembered.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE loads come from loadIfMissing and are added to the active
                    // map rather than replacing it.
                    if (intent.getBooleanExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under its own filename.
                            // If there is none, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap otherCache = AudioCacheService.getCacheMap(filename);
                            if (otherCache != null) {
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusListener;
                                // The active map's entries are merged into the loaded map, which
                                // then becomes active, so the entries of both survive.
                                if (otherCache != cache) {
                                    if (cache != null) {
                                        otherCache.mergeFrom(cache);
                                    }
                                }
                                cache = otherCache;
                                // The merged map takes over the current file's registry entry.
                                registerCacheMap(currentFilename, cache);
                                // The merged source file is deleted without waiting for or
                                // checking the result. The file is then marked not found, so
                                // loadIfMissing will not load it again.
                                File otherCacheFile = getFileStreamPath(filename);
                                final String path = otherCacheFile.getAbsolutePath();
                                if (otherCacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    // The other filename's registry entry is removed, since its
                                    // contents now live under the current file.
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marking a change makes the merged result count as unsaved, so the
                            // next saveIfChanged writes it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // setCurrentFile with merge adopts the map registered under this name and
                        // merges into it the entries gathered while loading.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, after setCurrentFile, so that any loadFile call inside it
                        // for this name is skipped as a repeat.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME");
                // A missing merge source is recorded so loadIfMissing does not ask for it again. A
                // missing current file is reported as an error.
                if (intent.getBooleanExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FILENAME");
                // Errors in background merge loads produce no broadcast.
                if (!intent.getBooleanExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for another cache file. Each
     * outcome acts only on URIs still marked active here: it removes them and decrements
     * pendingDownloads, with the same save-and-stop rule at zero. SAVED also sends the autoplay
     * PendingIntent and the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.KEY");
                String path = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PATH");
                if (uri != null && uri.length() > 0) {
                    // Autoplay applies only while the URI is still active here, so it is checked
                    // before the removal below.
                    if (isActive(uri) && intent.getBooleanExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY", false)) {
                        PendingIntent returnTo = intent.getParcelableExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY_INTENT");
                        if (returnTo != null) {
                            try {
                                returnTo.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isActive(uri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isActive(uri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isActive(uri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
