/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome to in-process receivers through local broadcasts. Every step records a
 * PlaylistManagerState both in a field and in shared preferences, so other components can poll
 * progress through the static readers without holding a service instance. The loaded or expanded
 * playlist is kept in a static field: EXPAND and SAVE act on whatever the last successful LOAD or
 * EXPAND stored there. Cancellation arrives through onStartCommand on the main thread and sets
 * flags and loader or expander states that the worker checks after each step.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio513092_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the persisted status. It is volatile because the worker thread writes it
     * while onDestroy on the main thread reads it.
     */
    private volatile PlaylistManagerState status = PlaylistManagerState.UNKNOWN;
    /**
     * Static, so it outlives this service instance for as long as the process lives, and a later
     * EXPAND or SAVE sees it.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Held in fields rather than locals so the main thread can cancel them from onStartCommand or
     * onDestroy while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.action.CANCEL";

    /**
     * The extras are private, so only this class can build intents that carry them;
     * createLoadIntent is the builder here.
     */
    private static final String EXTRA_FILENAME = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.ERROR";

    public Audio513092_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio513092_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0, so this intent never yields STALE.
     */
    static Intent createLoadIntent(Context context, String url) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio513092_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, url);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale file, a missing file, an I/O error or a cancelled loader, and sets
     * the matching status in every case except cancel, which the caller detects. The loader is
     * stored in the field before load starts so that a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the load's own duration is not counted in
                // the age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a file modified 90,000,000 ms ago,
                    // age exceeds the limit and STALE is returned. A negative age (a modification
                    // time ahead of the clock) is treated as stale too.
                    long age = currentTime - playlistLoader.lastModified;
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistManagerState.STALE);
                        return null;
                    }
                    playlist = playlistLoader.create(this);
                    setStatus(PlaylistManagerState.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.notifyPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistManagerState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerState.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, and falls back to UNKNOWN when no status has been
     * written yet. The stored text is always produced by name(), so valueOf matches it; any other
     * value would make valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerState readStatus(ContextWrapper context) {
        PlaylistManagerState status;
        // The preferences file name must stay identical to the one used in setStatus, or readers
        // will only ever see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistManagerState.valueOf(prefs.getString("STATUS", PlaylistManagerState.UNKNOWN.name()));
        } else {
            status = PlaylistManagerState.UNKNOWN;
        }
        return status;
    }

    /**
     * Every ACTION_ and ACTION_BROADCAST_ constant starts with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio513092_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast; an IOException during save ends on the same path. The return after the SAVED
     * broadcast is what keeps a successful save from also reporting an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerState.SAVING);
            // The field now holds a saving loader. onDestroy leaves a loader alone while the
            // status is SAVING, so a save in progress is not cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistManagerState.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistManagerState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus on any thread sees the new
     * state.
     */
    private void setStatus(PlaylistManagerState state) {
        status = state;
        SharedPreferences prefs = getSharedPreferences("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", state.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first, as every caller here does.
     * Filename and playlist id are optional and are added only when non-null.
     */
    private void broadcastError(String onFilename, String onPlaylist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (onFilename != null)
            intent.putExtra(EXTRA_FILENAME, onFilename);
        if (onPlaylist != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, onPlaylist);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers reflect only the persisted status, and need nothing more than a
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerState status = readStatus(context);
        return status == PlaylistManagerState.LOADING || status == PlaylistManagerState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerState status = readStatus(context);
        return status == PlaylistManagerState.SAVING || status == PlaylistManagerState.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since onHandleIntent runs only after onCreate.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled on destroy, but not while saving, so a save can
        // finish writing its file.
        if (status != PlaylistManagerState.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 24 h, which is 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was loaded. The expander checked here can only be left over from an
                    // earlier EXPAND on this instance.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        Intent intent1 = new Intent();
                        intent1.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intent1);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerState.EXPANDING);
                // Expansion works on the stored current playlist; if there is none, the else
                // branch reports ERROR_EXPANDING with neither a filename nor a playlist id.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String onPlaylist = playlistToExpand.id;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // The filename must not be empty and the flag must be true. A null filename
                    // passes this test, so savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(filenameToSaveTo)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancelled expansion is reported here; the result checks below add no error of their own
                    if (cancelled) {
                        setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                // The expander gets the source fields of the playlist being
                                // expanded, so the expanded playlist keeps them.
                                playlistExpander.fileSource = playlistToExpand.fileSource;
                                playlistExpander.titleSource = playlistToExpand.titleSource;
                                playlistExpander.typeSource = playlistToExpand.typeSource;
                                playlistExpander.descriptionSource = playlistToExpand.descriptionSource;
                                expandedPlaylist = playlistExpander
                                        .withResources(filenames, titles, descriptions, trackTypeNames)
                                        .build();
                            }
                        }
                    }
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
                        broadcastError(null, onPlaylist);
                    } else if (expandedPlaylist != null) {
                        // The order is: notify AudioService, replace the current playlist,
                        // broadcast, then optionally save. When a save follows, the status moves
                        // from EXPANDED to SAVING and ends at SAVED or ERROR_SAVING.
                        setStatus(PlaylistManagerState.EXPANDED);
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intent1);
                        }
                        if (savePlaylistAfterExpanding)
                            savePlaylist(expandedPlaylist, filenameToSaveTo);
                    } else if (!cancelled) {
                        setStatus(PlaylistManagerState.ERROR_EXPANDING);
                        broadcastError(null, onPlaylist);
                    }
                } else {
                    setStatus(PlaylistManagerState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If there is no current playlist, savePlaylist receives null and reports
                // ERROR_SAVING.
                setStatus(PlaylistManagerState.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the loader and expander are cancelled, so the worker's
                // checks in onHandleIntent see it.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also triggers onDestroy, which cancels any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
