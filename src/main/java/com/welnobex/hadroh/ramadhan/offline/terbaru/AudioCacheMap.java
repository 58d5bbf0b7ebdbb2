/*
 * Holds the cache state of each audio uri (status, cached flag, file path, download progress) in a
 * HashMap guarded by the map's own monitor. Each setter updates under the lock and, only when the
 * value changed or the uri was new, tells statusListener after the lock is released. load and save
 * move the whole map to and from an app-private file in a versioned binary format, mergeFrom folds
 * another map in and deletes files it supersedes, and deleteListener hears how each such deletion
 * ended.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class AudioCacheMap {
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();
    private static final int FILE_VERSION = 1;

    // directory of the cached audio files, set by AudioCacheService.onCreate
    static volatile String directory = "";

    interface DeleteCompletionListener {
        void onDeleteComplete(String uri, String path, boolean successful);
    }

    volatile StatusListener statusListener;
    volatile DeleteCompletionListener deleteListener;
    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * Mutable record per uri; copy() gives snapshots so save and mergeFrom work on values the live
     * map no longer touches.
     */
    private static final class Entry {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        boolean cached;
        String path = "";
        int progress;

        Entry copy() {
            Entry e = new Entry();
            e.status = status;
            e.cached = cached;
            e.path = path;
            e.progress = progress;
            return e;
        }
    }

    AudioCacheMap() {
    }

    AudioCacheMap(DeleteCompletionListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores a default entry for an unknown uri; every caller already holds the lock.
     */
    private Entry entry(String uri) {
        Entry e = entries.get(uri);
        if (e == null) {
            e = new Entry();
            entries.put(uri, e);
        }
        return e;
    }

    private void notifyChanged(String uri) {
        StatusListener listener = statusListener;
        if (listener != null) {
            // The status is read afresh here, so a later change made in between may already show.
            listener.onStatusChanged(uri, getStatus(uri));
        }
    }

    void updateStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            // A uri seen for the first time always counts as changed, even when the value equals
            // the default: updateStatus(u, NONE) on a new uri still notifies. The other setters
            // follow the same rule.
            changed = !entries.containsKey(uri) || entries.get(uri).status != status;
            entry(uri).status = status;
        }
        // Notifying after the synchronized block lets the listener call back into this map without
        // this thread holding its lock.
        if (changed) {
            notifyChanged(uri);
        }
    }

    void setCacheFlag(String uri, boolean cached) {
        boolean changed;
        synchronized (this) {
            changed = !entries.containsKey(uri) || entries.get(uri).cached != cached;
            entry(uri).cached = cached;
        }
        if (changed) {
            notifyChanged(uri);
        }
    }

    void setFilePath(String uri, String path) {
        boolean changed;
        synchronized (this) {
            changed = !entries.containsKey(uri) || !entries.get(uri).path.equals(path);
            entry(uri).path = path;
        }
        if (changed) {
            notifyChanged(uri);
        }
    }

    void updateProgress(String uri, int progress) {
        boolean changed;
        synchronized (this) {
            changed = !entries.containsKey(uri) || entries.get(uri).progress != progress;
            entry(uri).progress = progress;
        }
        if (changed) {
            notifyChanged(uri);
        }
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        Entry e = entries.get(uri);
        return e != null ? e.status : CacheItem.CacheStatus.NONE;
    }

    synchronized CacheItem getItem(String uri) {
        Entry e = entries.get(uri);
        // A new CacheItem built from status, cached flag and path; progress is not part of it.
        return e != null ? new CacheItem(e.status, e.cached, e.path) : CacheItem.empty();
    }

    synchronized boolean isCached(String uri) {
        Entry e = entries.get(uri);
        return e != null && e.cached;
    }

    synchronized boolean isDownloaded(String uri) {
        // Any entry counts, whatever its status or cached flag.
        return entries.containsKey(uri);
    }

    synchronized String getFilePath(String uri) {
        Entry e = entries.get(uri);
        return e != null ? e.path : "";
    }

    String getDirectory() {
        return directory;
    }

    // the same uri always maps to the same file
    String newFilePath(String uri) {
        // Example: a uri ending in "/a.mp3" becomes "<hex of uri.hashCode()>_a.mp3" inside the
        // cache directory.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    // entries of other replace those of this map; a file they supersede is deleted
    void mergeFrom(AudioCacheMap other) {
        Map<String, Entry> newer = new HashMap<>();
        // The other map is copied under its own lock, then merged under this one; the two locks
        // are never held together, so merges in opposite directions cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                newer.put(e.getKey(), e.getValue().copy());
            }
        }
        Map<String, String> superseded = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, Entry> e : newer.entrySet()) {
                Entry old = entries.put(e.getKey(), e.getValue());
                // Example: an old cached entry at ".../1_a.mp3" replaced by one at ".../2_a.mp3"
                // deletes the old file; an uncached old entry, an empty path on either side or an
                // unchanged path deletes nothing. Uris found only in this map stay, and no status
                // listener is told of merged entries.
                if (old != null && old.cached && old.path.length() > 0 && e.getValue().path.length() > 0
                        && !old.path.equals(e.getValue().path)) {
                    superseded.put(e.getKey(), old.path);
                }
            }
        }
        // Files are deleted only after the lock is released.
        for (Map.Entry<String, String> e : superseded.entrySet()) {
            deleteFile(e.getKey(), e.getValue());
        }
    }

    private void deleteFile(final String uri, final String path) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean deleted) {
                // The listener is read when the deletion reports back, not when it starts.
                DeleteCompletionListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteComplete(uri, path, deleted);
                }
            }
        }).execute(path);
    }

    void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        Map<String, Entry> loaded = new HashMap<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // File layout: int version, int count, then per entry UTF uri, UTF path, boolean
            // cached, UTF status name, int progress. Another version throws IOException, and a
            // file cut short ends in EOFException.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + filename);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (cancelSignal != null && cancelSignal.isCancelled()) {
                    // Returning here skips the swap below, so a cancelled load leaves the map as
                    // it was.
                    return;
                }
                String uri = in.readUTF();
                Entry e = new Entry();
                e.path = in.readUTF();
                e.cached = in.readBoolean();
                e.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                e.progress = in.readInt();
                // a download does not survive the process
                if (e.status == CacheItem.CacheStatus.DOWNLOADING) {
                    e.status = CacheItem.CacheStatus.QUEUED;
                }
                loaded.put(uri, e);
            }
        } catch (IllegalArgumentException e) {
            // An unknown status name makes valueOf throw; it is rethrown as IOException so callers
            // handle one failure type.
            throw new IOException("Bad cache file: " + filename, e);
        } finally {
            in.close();
        }
        synchronized (this) {
            // Entries are swapped only after the whole file was read, so a failed load never
            // leaves a half-filled map; uris absent from the file are dropped.
            entries.clear();
            entries.putAll(loaded);
        }
    }

    // written to a temporary file first, so a failed or cancelled save keeps the old file
    void save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        // The snapshot lets the file be written without holding the lock.
        Map<String, Entry> snapshot = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                snapshot.put(e.getKey(), e.getValue().copy());
            }
        }
        String tempName = filename + ".tmp";
        boolean complete = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, Entry> e : snapshot.entrySet()) {
                if (cancelSignal != null && cancelSignal.isCancelled()) {
                    // A cancel leaves through finally, which deletes the temporary file, and the
                    // rename below is skipped.
                    return;
                }
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue().path);
                out.writeBoolean(e.getValue().cached);
                out.writeUTF(e.getValue().status.name());
                out.writeInt(e.getValue().progress);
            }
            complete = true;
        } finally {
            out.close();
            if (!complete) {
                context.getFileStreamPath(tempName).delete();
            }
        }
        // If the rename fails, IOException is thrown and the temporary file is left in place.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }
}
