/*
 * Runs playlist loading, expansion from string-array resources, and saving one request at a time
 * on the IntentService worker thread, then reports each outcome as a local broadcast. Each step
 * records a PlaylistManagerState both in a volatile field and in private shared preferences, so
 * the static helpers can read the last state from anywhere in the process. The loaded or expanded
 * playlist is kept in a static field, and expand and save both act on that field. Cancellation
 * arrives through onStartCommand on the main thread, which sets flags and cancels the active
 * loader or expander that the worker later checks.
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

public class Audio513460_PlaylistManager extends IntentService 
{

	/**
	 * Action and broadcast names all build on this prefix; extras use a separate EXTRA_PREFIX, so
	 * changing one leaves the other untouched.
	 */
	private static final String ACTION_PREFIX = "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistManagerState status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so getCurrentPlaylist and setCurrentPlaylist can reach it without a service instance;
	 * it is replaced after each successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	public Audio513460_PlaylistManager() 
	{
		// The name is used for the IntentService worker thread; UNKNOWN is set only in memory here
		// and not written to preferences.
		super(Audio513460_PlaylistManager.class.getSimpleName());
		status = PlaylistManagerState.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio513460_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check in loadPlaylist, whereas a load intent
		// lacking this extra gets the one-day default from onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if ( loader != null )
		{
			try
			{
				// The time is taken before load so that a slow read does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.lastModified;
					// With maxAgeMillis 86,400,000 and lastModified 90,000,000 ms before now,
					// ageMillis exceeds the limit and STALE is returned as null; a negative age,
					// meaning a modification time in the future, is treated as stale too.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistManagerState.STALE);
						return null;
					}
					playlist = loader.create(this);
					setStatus(PlaylistManagerState.FRESH);
					AudioService.notifyPlaylistLoaded(playlist);
					return playlist;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistManagerState.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistManagerState.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerState.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	/**
	 * The last status is stored in shared preferences,
	 * so it can be fetched from outside the service using this static method.
	 */
	static PlaylistManagerState getStatus(ContextWrapper context) {
		PlaylistManagerState status = PlaylistManagerState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			if (prefs.contains("STATUS")) 
			{
				// The stored text is always written by setStatus from an enum name, so valueOf
				// maps it back to the same constant.
				status = PlaylistManagerState.valueOf(prefs.getString("STATUS", PlaylistManagerState.UNKNOWN.name()));
			}
		}
		return status;
	}


	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING with an error broadcast, the same path an IOException takes.
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistManagerState.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader == null )
			{
				return;
			}
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistManagerState.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistManagerState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistManagerState status) 
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// already sees the new state.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so callers must set the failure status before
		// broadcasting for receivers to learn the cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) 
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		return getStatus(context) == PlaylistManagerState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistManagerState status = getStatus(context);
		return status == PlaylistManagerState.LOADING || status == PlaylistManagerState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistManagerState status = getStatus(context);
		return status == PlaylistManagerState.SAVING || status == PlaylistManagerState.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A loader that is saving is not cancelled while status is SAVING, so a save under way can
		// complete during shutdown.
		if (status != PlaylistManagerState.SAVING) 
		{
			if ( loader != null )
			{
				if ( loader.isLoading() || loader.isSaving() )
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) 
		{
			if (expander.isPending() || expander.isRunning()) 
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistManagerState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 is 86,400,000 ms, one day, and applies only when the intent
				// carries no max-age extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistManagerState.ERROR_LOADING);
					broadcastError(filename, null);

				} else 
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the result: even a loaded playlist is
					// reported as CANCELLED_LOADING if any cancel flag was set while loading.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistManagerState.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else 
					{
						if (playlist != null) 
						{
							if ( playlist != null )
							{
								final Intent intentMessage = new Intent();
								intentMessage.setAction(BROADCAST_PLAYLIST_LOADED);
								intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intentMessage.putExtra(EXTRA_FILENAME, filename);
								intentMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intentMessage);
							}
						} else 
						{
							// Covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS lets
							// receivers tell them apart.
							final Intent intentMessage = new Intent();
							intentMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
							intentMessage.putExtra(EXTRA_STATUS, status.name());
							intentMessage.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentMessage);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistManagerState.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if ( playlist != null )
				{
					final String playlistId = playlist.id;
					// A missing resource id extra defaults to 0, and getStringArray in
					// expandPlaylist throws Resources.NotFoundException for an id that does not
					// exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string disables saving here; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled)
					{
						setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else
					{
						expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}

					// An expander cancelled through onStartCommand during the build wins over any
					// result and yields CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) 
					{
						setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) 
					{
						setStatus(PlaylistManagerState.EXPANDED);
						AudioService.notifyPlaylistExpanded(expandedPlaylist);
						if ( expandedPlaylist != null )
						{
							final Intent intentMessage = new Intent();
							intentMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers calling getCurrentPlaylist see the new tracks.
							currentPlaylist = expandedPlaylist;
							intentMessage.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentMessage);
						}
						
						if (saveAfterExpanding) 
						{
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else if (!cancelled)
					{
						setStatus(PlaylistManagerState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}else
				{
					setStatus(PlaylistManagerState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) 
			{
				// savePlaylist sets SAVING again itself; setting it here first means
				// isSavingOrExpanding is true before any check in savePlaylist runs.
				setStatus(PlaylistManagerState.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) 
	{
		Playlist expandedPlaylist = null;
		if (playlist != null) 
		{
			final Resources resources = getResources();
			if (resources != null) {
				// Stored in the field so onStartCommand and onDestroy can cancel it while build
				// runs on the worker thread.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null) 
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Only the playlist's id, title, description, author, artwork and category
					// carry over; tracks come wholly from the four resource arrays.
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.artwork = playlist.artwork;
					expander.category = playlist.category;
					expandedPlaylist = expander.withResources(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before earlier queued intents
		// finish, so a load or expansion under way can be stopped; cancelled stays true for the
		// rest of this service instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if ( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if ( expander != null )
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The super call still queues the intent, and onHandleIntent ignores ACTION_CANCEL when it
		// gets to it.
		return super.onStartCommand(intent, flags, startId);
	}

}
