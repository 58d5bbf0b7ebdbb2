/*
 * Runs playlist work (load, expand, save, cancel) on an IntentService worker thread, driven by
 * intents whose action strings pick the branch in onHandleIntent. Each step records a
 * PlaylistManagerState in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can report progress to other components. Results go out as local broadcasts
 * that carry a filename, playlist id or status name. A loaded or expanded playlist is kept in a
 * static field shared through getCurrentPlaylist and setCurrentPlaylist. Cancel intents are acted
 * on in onStartCommand on the main thread, which flags and cancels the active loader or expander
 * and stops the service.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio513567_PlaylistManager extends IntentService {

  /**
   * Status is persisted under this preferences file and key so that readStatus can answer from any
   * ContextWrapper, even when no service instance exists.
   */
  private static final String PREFS_NAME = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";

  /**
   * Incoming request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL
   * does its work in onStartCommand.
   */
  private static final String ACTION_LOAD = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.action.CANCEL";

  /**
   * Outgoing local broadcast actions; they begin with the same prefix that getActionPrefix
   * returns, so receivers can match them by prefix.
   */
  private static final String ACTION_PLAYLIST_LOADED = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. It is used only when a load intent has no
   * max-age extra, and createLoadIntent always sets that extra to 0.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and checked by the load and expand branches.
   */
  private volatile boolean cancelled;
  private volatile PlaylistManagerState status = PlaylistManagerState.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so the playlist outlives a single service instance and stays visible to callers after
   * the service stops.
   */
  private static Playlist currentPlaylist;

  public Audio513567_PlaylistManager() {
    super("Audio513567_PlaylistManager");
  }

  /**
   * Builds an explicit intent for this service; a max age of 0 turns off the staleness check in
   * loadPlaylist, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context aContext, String aFilename) {
    Intent i = new Intent(ACTION_LOAD, null, aContext, Audio513567_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, aFilename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return i;
  }

  /**
   * Returns a playlist only if the loader neither failed nor was cancelled and the file is not
   * stale; otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND. After a cancel
   * the status stays LOADING, and the caller detects the cancel itself.
   */
  private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs) {
    Playlist p = null;
    // Stored in the field rather than a local so onStartCommand and onDestroy can cancel a load
    // that is in progress.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The current time is taken before loading, so the age is measured from the start of the
        // load.
        long now = System.currentTimeMillis();
        loader.load(this, aFilename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long loaderAge = (now - loader.lastModified);
          // Example: with a max age of 86,400,000 and a file last modified two days earlier, the
          // age is 172,800,000, which exceeds the limit, so the result is STALE. A negative age,
          // meaning a modification time in the future, is also stale. A max age of zero or less
          // skips this check.
          if ((aMaxAgeMillisecs > 0) && ((loaderAge < 0) || (loaderAge > aMaxAgeMillisecs))) {
            updateStatus(PlaylistManagerState.STALE);
            p = null;
          } else {
            p = loader.create(this);
            updateStatus(PlaylistManagerState.FRESH);
            // AudioService is told about the new playlist before the caller sends its broadcast.
            AudioService.notifyPlaylistLoaded(p);
          }
        } else if (loader.hasFailed()) {
          updateStatus(PlaylistManagerState.ERROR_LOADING);
        }
      } catch (FileNotFoundException notFoundEx) {
        updateStatus(PlaylistManagerState.NOT_FOUND);
        p = null;
      } catch (IOException ex) {
        ex.printStackTrace();
        updateStatus(PlaylistManagerState.ERROR_LOADING);
        p = null;
      }
    }
    return p;
  }

  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
   * string does not name a constant.
   */
  static PlaylistManagerState readStatus(ContextWrapper aContextWrapper) {
    PlaylistManagerState result = PlaylistManagerState.UNKNOWN;
    SharedPreferences sharedPrefs = aContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(PREFS_KEY_STATUS)) {
      result = PlaylistManagerState.valueOf(sharedPrefs.getString(PREFS_KEY_STATUS, PlaylistManagerState.UNKNOWN.name()));
    }
    return result;
  }

  public static String getActionPrefix() {
    return "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist aPlaylist) {
    currentPlaylist = aPlaylist;
  }

  private void savePlaylist(Playlist aPlaylist, String aFilename) {
    // A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
    // with an error broadcast.
    boolean error = (aPlaylist == null) || (aFilename == null) || "".equals(aFilename);
    if (!error) {
      updateStatus(PlaylistManagerState.SAVING);
      // The loader wraps the playlist being saved. Putting it in the field lets onDestroy see the
      // SAVING status and leave it running.
      loader = new Playlist.PlaylistLoader(aPlaylist);
      if (loader != null) {
        try {
          loader.save(this, aFilename);
          updateStatus(PlaylistManagerState.SAVED);
          // Raise the broadcast, so anyone else can know that playlist has been saved
          Intent intentToBroadcast = new Intent();
          intentToBroadcast.setAction(ACTION_PLAYLIST_SAVED);
          intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          intentToBroadcast.putExtra(EXTRA_FILENAME, aFilename);
          broadcastManager.sendBroadcast(intentToBroadcast);
        } catch (IOException ex) {
          // An IO failure falls through to the error block below, which overwrites the SAVED
          // status with ERROR_SAVING.
          error = true;
          ex.printStackTrace();
        }
      } else {
        return;
      }
    }
    if (error) {
      updateStatus(PlaylistManagerState.ERROR_SAVING);
      // broadcastError reads the status field, so the updateStatus call above must come first for
      // the broadcast to carry ERROR_SAVING.
      broadcastError(aFilename, null);
    }
  }

  /**
   * Updates the field and the preferences together. commit writes synchronously, so the value is
   * stored before any broadcast that follows, and receivers that call readStatus see it.
   */
  private void updateStatus(PlaylistManagerState aStatus) {
    status = aStatus;
    SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREFS_KEY_STATUS, aStatus.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Sends the current status name and adds the filename or playlist id only when that value is
   * non-null.
   */
  private void broadcastError(String aFilename, String aPlaylistID) {
    Intent intentToBroadcast = new Intent();
    intentToBroadcast.setAction(ACTION_ERROR);
    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
    if (aFilename != null) {
      intentToBroadcast.putExtra(EXTRA_FILENAME, aFilename);
    }
    if (aPlaylistID != null) {
      intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistID);
    }
    broadcastManager.sendBroadcast(intentToBroadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, which keeps its last value after the service stops.
   * An interrupted LOADING or EXPANDING can therefore still be reported.
   */
  static boolean isExpanding(ContextWrapper aContextWrapper) {
    return readStatus(aContextWrapper) == PlaylistManagerState.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
    PlaylistManagerState status = readStatus(aContextWrapper);
    return status == PlaylistManagerState.LOADING || status == PlaylistManagerState.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
    PlaylistManagerState status = readStatus(aContextWrapper);
    return status == PlaylistManagerState.SAVING || status == PlaylistManagerState.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtain the local broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // If it is saving, just let it finish
    if (status != PlaylistManagerState.SAVING) {
      // Cancel the loader
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    // If the expander is still working, cancel it
    if (expander != null && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent aIntent) {
    if (aIntent != null) {
      final String action = aIntent.getAction();

      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistManagerState.LOADING);
        String filename = aIntent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only if the intent has no max-age extra.
        long maxAgeMillisecs = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename)) {
          Playlist p = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked first, so a playlist loaded just as a cancel arrived is
          // discarded and never becomes current.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            updateStatus(PlaylistManagerState.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (p != null) {
            // Raise the broadcast, so anyone else can know that playlist has been loaded
            Intent intentToBroadcast = new Intent();
            intentToBroadcast.setAction(ACTION_PLAYLIST_LOADED);
            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before the broadcast, so receivers that call
            // getCurrentPlaylist get this one.
            setCurrentPlaylist(p);
            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
            intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
            // Send broadcast
            broadcastManager.sendBroadcast(intentToBroadcast);
          } else {
            // Raise the broadcast, so anyone else can know that playlist has not been loaded
            Intent intentToBroadcast = new Intent();
            intentToBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status gives receivers the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
            // if no branch in loadPlaylist changed it.
            intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
            // Send broadcast
            broadcastManager.sendBroadcast(intentToBroadcast);
          }
        } else {
          updateStatus(PlaylistManagerState.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Builds a new playlist from the current one's id, title and metadata plus four parallel
        // string-array resources named by the intent extras.
        updateStatus(PlaylistManagerState.EXPANDING);
        Playlist p = getCurrentPlaylist();
        if (p != null) {
          String playlistID = p.id;
          Playlist newPlaylist = null;
          int filesResID = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = aIntent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving after expansion. A null filename is not excluded
          // here, and savePlaylist then rejects it with ERROR_SAVING.
          boolean savePlaylistAfterExpanding = !"".equals(filename)
              && aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            updateStatus(PlaylistManagerState.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
          } else if (p != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(p.id, p.title);
              if (expander != null) {
                // Load the arrays from resources
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                // Now, expand the playlist
                expander.description = p.description;
                expander.author = p.author;
                expander.category = p.category;
                expander.artwork = p.artwork;
                newPlaylist = expander.withResources(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation of the expander is checked after building, because onStartCommand can
          // cancel it while the build runs.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistManagerState.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (newPlaylist != null) {
            updateStatus(PlaylistManagerState.EXPANDED);
            AudioService.notifyPlaylistExpanded(newPlaylist);
            // Raise the broadcast, so anyone else can know that playlist has been expanded
            if (newPlaylist != null) {
              Intent intentToBroadcast = new Intent();
              intentToBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
              intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before the broadcast goes out.
              setCurrentPlaylist(newPlaylist);
              intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              // Send broadcast
              broadcastManager.sendBroadcast(intentToBroadcast);
            }
            // The save runs on the same worker thread, so the status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (savePlaylistAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          } else if (!cancelled) {
            updateStatus(PlaylistManagerState.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          // There is no current playlist to expand, so neither a filename nor an id is available
          // for the broadcast.
          updateStatus(PlaylistManagerState.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // A null current playlist, meaning nothing has been loaded, ends with ERROR_SAVING inside
        // savePlaylist.
        updateStatus(PlaylistManagerState.SAVING);
        Playlist p = getCurrentPlaylist();
        String filename = aIntent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(p, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread, so a cancel takes effect while the worker is busy. Every intent,
   * including CANCEL, is still queued by the super call, which is why onHandleIntent has an empty
   * CANCEL branch.
   */
  @Override
  public int onStartCommand(Intent aIntent, int aFlags, int aStartID) {
    if (aIntent != null) {
      final String action = aIntent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          // The loader is marked cancelled so that the isCancelled check in onHandleIntent treats
          // the load as cancelled.
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stop the service
        stopSelf();
      }
    }
    return super.onStartCommand(aIntent, aFlags, aStartID);
  }
}
