/*
 * Runs a screen that lists a fixed audio playlist and offers play, pause, seek, shuffle and repeat
 * controls. From the track context menu the user can also set a track as ringtone, notification or
 * alarm sound, share it, cache it, or see its track info. The activity binds to AudioService,
 * sends it commands as intents, and mirrors its state through local broadcasts into shared fields
 * such as playlist, audioService, statusText and the cached views. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio513460_PlaylistManager, whose
 * broadcasts replace it later. onStart binds the player and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so service-driven updates only arrive between those two
 * calls. AudioCacheService is used directly when cacheConnection has stored it, and through
 * intents otherwise.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-list listener,
 * so row taps reach playTrackAt and long presses reach onTrackContextMenu.
 */
public class Audio513460 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {

	/**
	 * Inner receiver registered in onStart for the audio service's local broadcasts; being an
	 * inner class, it reads and writes the activity's fields directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		/**
		 * The early return below drops every action unless the service is playing this activity's
		 * playlist, so broadcasts about another playlist never change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the action
			String action = intent.getAction();

			// Ignore broadcasts unless the current playlist is playing
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// Branch on the action
			if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state
				String stateName = intent
						.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.STATE");
				intent.getIntExtra(
						"com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name with no matching
				// PlaybackState constant, and NullPointerException when the STATE extra is
				// missing, so the sender must always include a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// Branch on the state
				switch (state) {
				// Paused shows the play button, because passing false hides pause, and starts the
				// blink so the frozen time flashes.
				case Paused: {

					// Reset the play/pause buttons state
					updatePlayPauseButtons(false);

					// Start blinking the time
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				}

				// refreshControls re-reads position and duration from the service and reposts
				// progressUpdater, which keeps rescheduling itself only while the service reports
				// playing.
				case Playing: {

					// Restart the timer update thread
					refreshControls();

					// Show the play/pause/stop icons
					updatePlayPauseButtons(true);

					// Stop the time blink
					stopTimeBlink();
					break;
				}

				// A new track is loading, so the title comes from the service and the bar and time
				// are zeroed until refreshControls learns the duration.
				case Preparing: {

					// Show the track name
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Show the play/pause/stop icons
					updatePlayPauseButtons(true);

					// Stop the time blink
					stopTimeBlink();

					// Remove the progress indicator
					if (progressBar != null) {
						progressBar.setProgress(0);
					}

					// Remove the time
					setCurrentTimeText("0:00");
					break;
				}

				case Stopped: {
					// onStop sets progressBar to null, so a stop broadcast after a restart may
					// need to look it up again before resetting it.
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}

					// Remove the progress indicator
					if (progressBar != null) {
						progressBar.setProgress(0);
					}

					// Remove the time
					setCurrentTimeText("0:00");

					// Show the play/pause/stop icons
					updatePlayPauseButtons(false);

					// Stop the time blink
					stopTimeBlink();

					// The test uses statusText, the last value given to setTrackTitle, not the
					// view's text. A title that already reads no_track is kept; any other title is
					// blanked.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				default:
					break;
				}

				// Update the current item view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redrawing every row lets the adapter re-mark the playing item. recyclerView is
				// assigned in onCreate, before onStart registers this receiver.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				// Get the now playing text
				String text;
				text = intent
						.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no_track string. With a real text and a
				// stopped service, the text becomes empty unless the title already shows no_track.
				// Example: stopped service, title "Song A" showing, new text "Song B" → the title
				// is cleared.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null)
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.POSITION_CHANGED"
					.equals(action)) {

				// Update the progress and time
				if (progressBar != null) {
					// SEEK_POSITION goes into the seek bar unchanged, and refreshControls sets the
					// bar's max from audioService.getDuration(), so both values must share one
					// unit for the bar and the time text to agree.
					int position;

					// Get the position
					position = intent.getIntExtra(
							"com.welnobex.hadroh.ramadhan.offline.terbaru.extra.SEEK_POSITION", 0);

					// Update the progress
					progressBar.setProgress(position);

					// Update the time
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.ERROR".equals(action)) {

				// Get the error message
				String message = intent
						.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the action
			String action = intent.getAction();

			// Handle ringtone set
			if ("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// handle error
			} else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Handles results from Audio513460_PlaylistManager. A loaded or expanded playlist replaces the
	 * activity's playlist and goes to the service. A missing saved playlist starts an expansion.
	 * An expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		/**
		 * restartPlayer is computed before playlist is reassigned, so it compares the service with
		 * the old activity playlist. It is true when the service has no playlist or holds one
		 * matching the old list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the action
			String action = intent.getAction();

			// Flag for auto-restart
			boolean restartPlayer = false;

			// Handle playlist loaded
			if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Update the playlist
				restartPlayer = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Store the restored playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes come from the preferences, so the user's last shuffle and repeat
				// choice overrides whatever the saved playlist file carried.
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				// The loaded playlist is read from the manager's static accessor, not from the
				// intent, so the broadcast carries no playlist data.
				Playlist loadedPlaylist = Audio513460_PlaylistManager
						.getCurrentPlaylist();
				// A null result leaves the old playlist, the adapter and the controls untouched.
				if (loadedPlaylist != null) {

					// Update activity's playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					// Update service's playlist
					syncServicePlaylist(playlist);

					// Recreate the playlist adapter if needed
					refreshPlaylistAdapter();

					// Sync up the shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist
					savePlaylist();

					// If the player was playing, restart
					if (restartPlayer) {
						// When restartPlayer holds, the service is given this playlist again with
						// startPosition 0. This also covers the case where syncServicePlaylist
						// returned early without setting it.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Restore the play buttons, time and progress, now playing
					// text, and blink
					refreshControls();
					// refreshControls never starts the blink, so a player found paused on this
					// playlist restarts it here.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
								&& blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			// Handle playlist not loaded
			else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// Expand the playlist
				expandPlaylist();
			}

			// Handle playlist expanded
			else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Update the playlist
				restartPlayer = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Store the restored playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Same replacement as the loaded case, except savePlaylist is not called. The
				// expand request built in expandPlaylist already sets SAVE_AFTER_EXPANDING to
				// true.
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio513460_PlaylistManager
						.getCurrentPlaylist();
				// The refresh spinner below is hidden whether or not a playlist came back, so a
				// failed expansion does not leave it spinning.
				if (loadedPlaylist != null) {

					// Update activity's playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					// Update service's playlist
					syncServicePlaylist(playlist);

					// Recreate the playlist adapter if needed
					refreshPlaylistAdapter();

					// Sync up the shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If the player was playing, restart
					if (restartPlayer) {
						// As in the loaded case, a service with no playlist, or with one matching
						// the old list, is handed the new playlist starting at startPosition 0.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Make sure the progress indicator is hidden
				hideRefreshProgress();
			}

			// Branch on playlist saved
			else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}

			// Branch on error
			else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				// Get the status
				String statusString = intent
						.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.STATUS");
				// A missing STATUS extra means the error is ignored. A status name that matches no
				// PlaylistManagerState makes valueOf throw.
				if (statusString != null) {

					// Get the status
					PlaylistManagerState status = PlaylistManagerState
							.valueOf(statusString);

					// Branch on the status
					switch (status) {
					// Only expansion failures change the UI, by stopping the spinner that
					// expandPlaylist started. Load and save failures fall through with no action.
					case ERROR_EXPANDING:

						// Hide the progress indicator
						hideRefreshProgress();
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Defines an audio cache service broadcast receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass over the playlist that reconciles each item's cache record with the files on
	 * disk and with the player's state. It returns Boolean true when any record changed, so
	 * onPostExecute redraws the list. It reads the activity's fields from the worker thread
	 * through the reference it holds.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by the constructor. Every field access in doInBackground goes through it.
		 */
		Audio513460 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Assume nothing updated
			boolean itemUpdated = false;

			// Bail out if there's no playlist or cache service
			Playlist currentPlaylist = activity.playlist;
			// With no playlist or no cache service nothing is checked, itemUpdated stays false and
			// the list is not redrawn.
			if ((currentPlaylist == null) || (activity.audioCacheService == null)) {
			} else {

				// Get the cache preferences
				boolean cacheAudio = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// Handle audio service available
				if (activity.audioService != null) {

					// Check if playing the current playlist
					boolean isPlayingPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the item from AudioItem.empty() is
					// compared with each row instead of the service's current item.
					AudioItem nowPlayingItem = isPlayingPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					// Step through the playlist items
					int itemCount = activity.playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// pass between items rather than mid-item.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {

						// Get the track
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							// Get the item's data
							String url = item.uri;
							boolean isNowPlaying = item.matches(nowPlayingItem);

							// Check if the item is cached
							if (activity.audioCacheService.isDownloaded(url)) {

								// Get the item
								CacheItem cacheItem = activity.audioCacheService
										.getItem(url);

								// Check if cache-as-you-listen is enabled
								if (cacheItem.cached) {

									// Handle the file missing
									if (!(cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName))) {
										// A kept item loses its keep flag when caching is switched
										// off or its file has gone. With caching on and the file
										// present, nothing changes and itemUpdated stays false.
										activity.audioCacheService.setCacheFlag(url,
												false);
										itemUpdated = true;
									}
								}

								// Cache-as-you-listen not enabled
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// A downloaded item without the keep flag becomes kept when
									// caching is on and its file exists. Otherwise its status
									// drops to NONE. Either way the row changed.
									if (cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCacheFlag(url,
												true);
									}

									// Otherwise, reset the status
									else {
										activity.audioCacheService.updateStatus(url,
												CacheItem.CacheStatus.NONE);
									}
									itemUpdated = true;
								}

								// Update the status
								CacheItem.CacheStatus status = cacheItem.status;
								// With auto-download on, a QUEUED item starts downloading only if
								// it is cacheable and not a live stream.
								if (autoDownload
										&& (status == CacheItem.CacheStatus.QUEUED)) {
									if (item.isCacheable()
											&& !item.type.isStream()) {
										activity.audioCacheService.downloadIfNeeded(
												item.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING)
										|| (status == CacheItem.CacheStatus.STREAMING)) {
									// A row still marked PLAYING or STREAMING becomes STOPPED once
									// the service has moved to another playlist or another track.
									if (!isPlayingPlaylist || !isNowPlaying) {
										activity.audioCacheService.updateStatus(url,
												CacheItem.CacheStatus.STOPPED);
										itemUpdated = true;
									}
								}
							}

							// Check if playing the current item
							if (isPlayingPlaylist && isNowPlaying) {

								// Check the state
								if (activity.audioService.isPlaying()) {
									// The now-playing row gets STREAMING or PLAYING according to
									// isStreaming, so the list can show which source is in use.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.updateStatus(
														url,
														CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.updateStatus(url,
												CacheItem.CacheStatus.PLAYING);
									}
									itemUpdated = true;
								} else if (activity.audioService.isPaused()) {
									// A paused service marks the row PAUSED. In any other player
									// state the row's status is left as it is.
									activity.audioCacheService.updateStatus(url,
											CacheItem.CacheStatus.PAUSED);
									itemUpdated = true;
								}
							}
						}
					}
				}

				// Handle audio service not available
				else {

					// Step through the playlist items
					int itemCount = activity.playlist.size();
					// Without a bound player only the file and keep-flag checks run, and play
					// statuses are never touched.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {

						// Get the track
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							// Get the item's data
							String url = item.uri;

							// Check if the item is cached
							if (activity.audioCacheService.isDownloaded(url)) {

								// Get the item
								CacheItem cacheItem = activity.audioCacheService
										.getItem(url);

								// Check if cache-as-you-listen is enabled
								if (cacheItem.cached) {

									// Handle the file missing
									if (!(cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCacheFlag(url,
												false);
										itemUpdated = true;
									}
								}

								// Cache-as-you-listen not enabled
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCacheFlag(url,
												true);
									}

									// Otherwise, reset the status
									else {
										activity.audioCacheService.updateStatus(url,
												CacheItem.CacheStatus.NONE);
									}
									itemUpdated = true;
								}
							}
						}
					}
				}
			}

			// Notify caller if update needed
			// The flag is boxed because this untyped AsyncTask passes results as Object.
			return itemUpdated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds and the unboxing in the
			// test below cannot meet null.
			Boolean updated = (Boolean) result;

			// Refresh the list if anything changed
			if (!isCancelled() && updated && activity.recyclerView != null) {
				// A cancelled task never redraws, even if some records were already updated before
				// the cancel.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * The task keeps this activity reference for its whole run.
		 */
		CacheSyncTask(Audio513460 activity) {
			this.activity = activity;
		}
	}

	/**
	 * Defines the service connection for the audio service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		/**
		 * Called when the connection is made.
		 *
		 * @param name
		 *            The component name of the service that has been connected
		 *
		 * @param service
		 *            The service object
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			// Save the service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// serviceBound becomes true even if the reference yields null; every later use of
			// audioService checks it for null first.
			serviceBound = true;

			// Sync up and start the progress meter
			refreshControls();
			// Same check as after a playlist load: a service paused on this playlist restarts the
			// time blink.
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Check if playlist needs to be restored
			if ((playlist != null) && (audioService != null)) {

				// Keep the playlist if it's different
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty playlist keeps it. The activity adopts that object
				// only when it is the same playlist, so the service's order and current track
				// survive the rebind. A different non-empty playlist keeps playing while this
				// screen shows its own. An empty or missing service playlist is replaced with this
				// one.
				if ((servicePlaylist != null)
						&& (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {

						// Remember the playlist
						playlist = servicePlaylist;
						// Every handover to the service resets startPosition to 0 and turns auto-resume
						// off. playTrackAt and the pause, stop and rewind context actions use the
						// same pair.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update the play list
						TrackListAdapter adapter = (TrackListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Set the playlist if no track is playing
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Check if we need to auto-play a specified track
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlayRefresh = false;
				}

				// Auto-play the last used track
				else if (pendingAutoPlayRefresh) {
					playTrackAt(0);
					pendingAutoPlayRefresh = false;
				}
			}

			// Update the shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * Called when the service connection breaks.
		 *
		 * @param name
		 *            The component name of the service that has been connected
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name) {

			// Mark service disconnected
			serviceBound = false;
		}

	};

	/**
	 * Stores the AudioCacheService from its binder, then calls switchFile and loadIfMissing with
	 * the two data file names on every connect.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		/**
		 * Called when the connection is made.
		 *
		 * @param name
		 *            The component name of the service that has been connected
		 *
		 * @param service
		 *            The service object
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			// Save the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			// cacheBound is true only between connect and disconnect. The cache actions in
			// onContextItemSelected test audioCacheService itself, not this flag.
			cacheBound = true;

			// Switch the data now that we're bound
			audioCacheService.switchFile("audio_cache.dat");

			// Load the old file if needed
			audioCacheService.loadIfMissing("Audio513460_cache.dat");
		}

		/**
		 * Called when the service connection breaks.
		 *
		 * @param name
		 *            The component name of the service that has been connected
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name) {

			// Mark service disconnected
			cacheBound = false;
			serviceRef = null;
		}
	};

	/**
	 * Defines the BlinkHelper
	 */
	private BlinkHelper blinkController = new BlinkHelper(new Runnable() {
		/**
		 * Performs the blinking process
		 */
		@Override
		public final void run() {

			// Each run flips the time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
			// view's layout space, so the controls do not shift while blinking. timeVisible holds
			// the state the next run will apply.
			if (currentTimeView != null) {
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * The URL for which hasNewHtml returns false. It is saved to and restored from the instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the playlist has expandable tracks. onCreateOptionsMenu keeps the refresh item
	 * only while it is set.
	 */
	private boolean needRefresh;
	/**
	 * The pending ringtone action (1, 2 or 3, the context-menu group ids), or -1 when nothing
	 * waits on a permission.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the track index for the pending ringtone action, or -1. Both pending fields are set
	 * and cleared together.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is up. Saved across recreation so onPrepareDialog refills
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, read from the live view in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The dialog texts below are set by fillTrackInfo or the TrackInfoTask callback. A null or
	 * empty value hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog for dialog 3 starts the fetch from it, and
	 * it is saved under GettingTrackInfo so a fetch restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Whether the playlist has expandable tracks. It gates onRestart's reload and onStop's save.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to auto-play once the service and playlist are both ready. onCreate sets it
	 * to false.
	 */
	private boolean pendingAutoPlayRefresh;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The four action switches and showShareAction start true and are not reassigned in this
	 * class. They gate the context menu entries, the actions and the share button.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * The activity's track list. After onServiceConnected adopts the service's playlist, both may
	 * be the same object, so changes here reach the service.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. Several places compare it with no_track, and it is saved
	 * in the instance state.
	 */
	private String statusText;
	private PendingTaskHolder serviceRef;

	// The player type
	private PlayerType playerType = PlayerType.STREAM;

	// The toast
	private Toast toast = null;

	// The colors
	private int accentColor = -536870913;
	/**
	 * Both colors start at the same fixed value and are overwritten by applyThemeColors; the icon
	 * tint is derived from the accent and the toolbar style.
	 */
	private int iconTintColor = -536870913;

	// The service connection status
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from binding a second time while a bind is pending. playTrackAt also sets it
	 * when it binds. onStop clears both flags after unbinding.
	 */
	private boolean bindRequested = false;

	// The updater data
	private SeekBar progressBar;
	/**
	 * The three control views below are looked up lazily and cached. onStop drops progressBar and
	 * trackTitleView so they are looked up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean timeVisible = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Created on the main thread, so posting to it moves task callbacks and dialog changes onto
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Used to register and unregister all three receivers, so only in-process broadcasts arrive.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Non-null exactly between registration in onStart and unregistration in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set by cacheConnection only.
	 */
	private boolean cacheBound;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * True when the spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner and clears the flag. It is saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshProgressPending;
	/**
	 * Null until the options menu is built, and null whenever the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Track index to auto-play from the launching intent, or -1.
	 */
	private int autoPlayTrack = -1;
	private static boolean initialized = true;
	/**
	 * Static, so all instances share one helper. isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * -1 until onCreate reads it from AppNames. The share fallback uses it to get the app's display
	 * name.
	 */
	int appNameResId = -1;

	/**
	 * Builds "title (artist, album, year)", skipping empty parts and the parentheses when no
	 * details exist. Remote items get a space and their URL appended. Without a title the URL
	 * alone is used. Example: title "T", no artist, album "B", year "Y" gives "T (B, Y)"; title
	 * "T" alone gives "T".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			// Get the item's parts
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			// Append them to the now playing text
			if ((title != null) && (title.length() > 0)) {

				// Show item's detail
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				// Add the details
				if (haveArtist || haveAlbum || haveYear) {

					// Start with the title
					nowPlayingText = title + " (";

					// Add the artist
					if (haveArtist) {

						// Add the artist
						nowPlayingText += artist;

						// Add the album
						if (haveAlbum) {

							// Continue with the album
							nowPlayingText += ", " + album;

							// Add the year
							if (haveYear) {
								nowPlayingText += ", " + year;
							}
						}

						// No album, just check for the year
						else if (haveYear) {
							nowPlayingText += ", " + year;
						}
					}

					// No artist
					else {

						// Add the album
						if (haveAlbum) {

							// Continue with the album
							nowPlayingText += album;

							// Add the year
							if (haveYear) {
								nowPlayingText += ", " + year;
							}
						}

						// No album or artist, just add the year
						else if (haveYear) {
							nowPlayingText += year;
						}
					}

					// Finish with the closing parentheses
					nowPlayingText += ")";
				}

				// Just have the title
				else {
					nowPlayingText = title;
				}

				// Add the URL or local file name if defined
				if (item.hasWebUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {

				// Set the now playing string to the URL
				String name = item.uri;
				if ((name != null) && (name.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}

		// Return the now playing text
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Control buttons all lead here. Commands go to the service as intents addressed to its own
	 * class, and nothing is sent until the service is bound.
	 */
	@Override
	public void onClick(View view) {

		// Bail if view is not set
		if (view == null) {
			return;
		}

		// Branch on the view id
		switch (view.getId()) {

		// Handle the play button
		case R.id.play:
			// Start the service
			if (audioService != null) {
				// Play hands the activity's playlist to the service and starts at the playlist's
				// current index, or index 0 with no playlist, as player type 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(
						audioService
								.getPlayAction(),
						null, Audio513460.this, audioService.getClass());
				intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TRACK_INDEX",
						playlist != null ? playlist
								.getCurrentIndex()
								: 0);
				intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE",
						0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		// Handle the pause button
		case R.id.pause:
			// Start the service
			if (audioService != null) {
				// Pause and stop send the service's own actions with no extras, so they act on
				// whatever the service is playing.
				Intent intent = new Intent(
						audioService
								.getPauseAction(),
						null, Audio513460.this, audioService.getClass());
				startService(intent);
			}
			break;

		// Handle the stop button
		case R.id.stop:
			// Start the service
			if (audioService != null) {
				Intent intent = new Intent(
						audioService
								.getStopAction(),
						null, Audio513460.this, audioService.getClass());
				startService(intent);
			}
			break;

		// Handle the previous button
		case R.id.prev:
			// Check if playing the current playlist
			if (isPlayingCurrentPlaylist()) {
				// Previous and next drive the service only when it is playing this playlist.
				// Otherwise only the activity's selection moves and the list is redrawn, so
				// nothing starts playing.
				Intent intent = new Intent(
						audioService
								.getPreviousAction(),
						null, Audio513460.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		// Handle the next button
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
						audioService
								.getNextAction(),
						null, Audio513460.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Next uses the MANUAL advance mode because the user pressed it.
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		// Handle the shuffle indicator
		case R.id.indicator_shuffle: {
			// Any mode other than SEQUENTIAL counts as on, so a press switches it to SEQUENTIAL.
			// Each press shows a toast with the new state.
			Playlist.PlaylistMode mode = getShuffleMode();
			if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		}

		// Handle the repeat indicator
		case R.id.indicator_repeat: {

			// Cycle next mode
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
			switch (mode) {
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
			break;
		}
		}
	}

	@Override
	public void onTrackSelected(int position) {

		// Bail if position is invalid
		if (position < 0) {
			return;
		}

		// Handle normal track selection
		{
			// Start playback
			playTrackAt(position);

			// Track the event
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Method to build the track context menu
	//
	// /////////////////////////////////////////////////////////////////////////
	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {

		// Bail if no playlist
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			// The menu is built only for positions valid in the current playlist.
			return;
		}

		// Get the context menu track
		AudioItem item = playlist.getItem(position);

		// Show the context menu
		if (item != null) {
			// Group ids encode the action and item ids carry the track position;
			// onContextItemSelected switches on the group and reads the position back from the id.
			// Track info (group 6) is offered only for a non-null item, and the ringtone entry
			// only when hasTelephony is true.
			menu.setHeaderTitle(item.title);
			menu.add(
					6,
					position,
					0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to start the refresh icon spinning
	//
	// /////////////////////////////////////////////////////////////////////////

	private void showRefreshProgress() {

		// Start the progress indicator, or remember to start it once the menu
		// item is available
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		} else {
			// With no menu item yet, the request is remembered, and onCreateOptionsMenu starts the
			// spinner when the refresh item exists.
			refreshProgressPending = true;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to stop the refresh icon spinning
	//
	// /////////////////////////////////////////////////////////////////////////
	private void hideRefreshProgress() {

		// Stop the progress indicator
		if (refreshMenuItem != null) {
			// The pending flag is cleared even without a menu item, so an earlier request does not
			// start the spinner later.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to sync up the controls
	//
	// /////////////////////////////////////////////////////////////////////////
	private void refreshControls() {

		// Setup the progress bar
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up on every call because onStop sets it to null. If the layout
		// has no seek bar, nothing here runs at all.
		if (progressBar != null) {

			// Handle enabled
			if ((audioService != null) && isPlayingCurrentPlaylist()) {

				// Enable the progress bar
				progressBar.setEnabled(true);

				// Check if a track is loaded
				boolean isPrepared = audioService.hasCurrentTrack();
				// Duration, time and position are read only once a track is prepared. Before that
				// the bar is zeroed but stays enabled.
				if (isPrepared) {

					// Update the progress bar
					int duration = audioService.getDuration();
					progressBar.setMax(duration);

					// Set the text
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// The title is taken from the service only when nothing real is shown yet
						// (no view, no status text, or the no_track text), so a title set by a
						// broadcast is kept.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String text;
					if (position != -1) {
						progressBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						progressBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					duration = audioService.getDuration();
					text = duration != -1 ? TimeFormatter
							.format(duration) : "0:00";
					setTotalTimeText(text);

					// Start the progress updates if playing
					if (audioService.isPlaying()) {
						// Posting on the seek bar runs progressUpdater about once per second. It
						// reposts itself only while playing, so the chain ends by itself on pause
						// or stop.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}

				// Listen for seek
				progressBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(
									SeekBar seekBar, int progress,
									boolean fromUser) {

								// Only user drags seek, and only while this playlist is playing;
								// the time text follows the thumb either way. Code calls to
								// setProgress pass fromUser false, so the updater never triggers a
								// seek.
								if (fromUser && (audioService != null)) {

									// Handle current playlist
									if (isPlayingCurrentPlaylist()) {
										audioService
												.seekTo(progress);
									}

									// Show the time text
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(
									SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(
									SeekBar seekBar) {
							}
						});

				// Set the play and pause button visibility
				updatePlayPauseButtons(audioService.isPlaying());
			}

			// Handle service not bound or not the current playlist
			else {

				// Disable the progress bar and set all time text fields to
				// "0:00"
				progressBar.setEnabled(false);
				// This branch also runs when the service is bound but playing another playlist, so
				// this screen shows an idle player with a disabled bar.
				progressBar.setProgress(0);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				updatePlayPauseButtons(false);
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to refresh the playlist information
	//
	// /////////////////////////////////////////////////////////////////////////
	private void refreshPlaylistAdapter() {
		// Bail if view not available yet
		if (recyclerView == null) {
			return;
		}

		// Create the track list adapter
		if (recyclerView.getAdapter() == null) {
			// An adapter is created once, with this activity as both of its listeners. Later calls
			// only swap its playlist.
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio513460));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the correct position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The row stored under listIndex by savePlaybackState is restored from the activity's
			// own preferences, so the list reopens at the same row.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// Check if we need to auto-play a specified track
		if ((playlist == null) || (audioService == null)) {
			// A requested track plays only if the service is stopped, or paused on another
			// playlist; a service paused on this playlist stays paused. The request is used up
			// either way.
			return;
		} else if (autoPlayTrack >= 0) {

			// Determine if we're playing this track list
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			// Check if currently playing or not if we're playing this track
			// list
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}

		// Check if we need to auto-play the last used track
		else if (pendingAutoPlayRefresh) {

			// Determine if we're playing this track list
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			// Check if currently playing or not if we're playing this track
			// list
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrackAt(0);
			}
		} else {
			// Only the auto-play branches reach the line below, so this plain return leaves
			// pendingAutoPlayRefresh unchanged.
			return;
		}

		// Playing track at index 0 now
		pendingAutoPlayRefresh = false;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to retrieve the audio activity preferences
	//
	// /////////////////////////////////////////////////////////////////////////
	private SharedPreferences getPrefs() {
		// A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
		// getPreferences(MODE_PRIVATE), which savePlaybackState uses for list position.

		// Get the preferences
		return getSharedPreferences(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.AudioActivity",
				Context.MODE_PRIVATE);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to get the repeat mode
	//
	// /////////////////////////////////////////////////////////////////////////
	private Playlist.RepeatMode getRepeatMode() {

		// Get the repeat mode
		Playlist.RepeatMode repeatMode = null;
		// The stored name defaults to OFF, so whenever preferences are available the result is not
		// null and the fallbacks below are skipped. A stored name that matches no RepeatMode makes
		// valueOf throw.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String enumName = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(enumName);
		}

		// Check if repeat mode is null
		if (repeatMode == null) {

			// Grab the repeat mode value from playlist
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}

			// Grab the value from playback service
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}

			// Sensible default
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to get the shuffle mode
	//
	// /////////////////////////////////////////////////////////////////////////
	private Playlist.PlaylistMode getShuffleMode() {

		// Get the shuffle mode
		Playlist.PlaylistMode shuffleMode = null;
		// Same pattern as getRepeatMode: preferences default to SEQUENTIAL, so the playlist and
		// service fallbacks apply only when getPrefs returns null.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String enumName = prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaylistMode
					.valueOf(enumName);
		}

		// Check if shuffle mode is null
		if (shuffleMode == null) {

			// Grab the shuffle mode value from playlist
			if (playlist != null) {
				shuffleMode = playlist.playlistMode;
			}

			// Grab the value from playback service
			else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			}

			// Sensible default
			else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to check if we're currently playing the current playlist
	//
	// /////////////////////////////////////////////////////////////////////////
	private boolean isPlayingCurrentPlaylist() {
		// Make sure that both are available
		if ((audioService == null) || (playlist == null)) {
			// Returns false whenever either side is missing. Otherwise isSamePlaylist decides, so
			// the two need not be the same object.
			return false;
		}

		// Get the service's playlist
		Playlist servicePlaylist = audioService.getPlaylist();

		// Check if the playlist is the current playlist
		return playlist.isSamePlaylist(servicePlaylist);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to determine if the app can write to system settings
	//
	// /////////////////////////////////////////////////////////////////////////
	private boolean canWriteSettings() {
		// Below API level M the check is skipped and writing is treated as allowed, since
		// Settings.System.canWrite only exists from that level.
		boolean canWrite;

		// Check if able to write settings
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to request the permission to write to system settings
	//
	// /////////////////////////////////////////////////////////////////////////
	private void requestWriteSettingsPermission(int type, int trackIndex) {

		// Save the pending operation
		pendingRequestCode = type;
		// The action and track are stored first, so onActivityResult can resume them when the
		// settings screen returns with request code 50.
		pendingTrackIndex = trackIndex;

		// Request the permission
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					// Handle click
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

						// Handle ok
						case DialogInterface.BUTTON_POSITIVE: {
							// OK opens the system write-settings screen for this package. Any
							// other button clears the pending action, as does the cancel listener
							// below.
							Intent intent = new Intent(
									android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.welnobex.hadroh.ramadhan.offline.terbaru"));
							startActivityForResult(intent, 50);
							break;
						}

						// Handle cancel
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					// Handle cancel
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to set the current time text
	//
	// /////////////////////////////////////////////////////////////////////////
	private void setCurrentTimeText(String text) {

		// Find the UI component if needed
		if (currentTimeView == null) {
			// Looked up lazily. Calls made before the controls are inflated are simply dropped.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		// Set the text
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method show a toast
	//
	// /////////////////////////////////////////////////////////////////////////
	private void showToast(String message) {

		// Bail if no message
		if ((message == null) || (message.length() <= 0)) {
			// Null or empty messages are ignored, which lets setRepeatMode and setShuffleMode pass
			// null for silent changes.
			return;
		}

		// Create the toast
		if (toast == null) {
			// The toast is created once with empty text and reused for every later message.
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		// Show the toast
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to stop the time blink and show the time
	//
	// /////////////////////////////////////////////////////////////////////////
	private void stopTimeBlink() {

		// Acts only once the time view has been looked up. After stopping the blink it forces the
		// time to VISIBLE (0), so a blink stopped mid-cycle never leaves it hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to apply the theme colors
	//
	// /////////////////////////////////////////////////////////////////////////
	private void applyThemeColors(int accent) {
		// Remember the accent color
		if (accent == -1) {
			// An accent of -1 means none was given: the foreground color of the toolbar_theme
			// style is used. If that attribute is missing, accentColor keeps its previous value.
			int toolbarThemeResId = ThemeUtils.getThemeResId(
					this,
					R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accent = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeStyle(this,
						toolbarThemeResId));
				accentColor = accent;
			}
		} else {
			accentColor = accent;
		}

		// Set the icon tint color
		iconTintColor = accentColor;
		// The icon tint comes from ThemeUtils.getSecondaryTextColor on the accent and the toolbar style.
		// Shuffle and repeat show it when off; the indicator methods use accentColor for the on
		// state.
		int toolbarThemeResId = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeStyle(this, toolbarThemeResId),
					accentColor);
		}

		// Set the play icon tint color
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		// Set the pause icon tint color
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		// Set the track title text color
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}

		// Set the current time text color
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}

		// Set the previous icon tint color
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		// Set the next icon tint color
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		// Set the shuffle indicator tint color
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(iconTintColor,
					PorterDuff.Mode.SRC_IN);
		}

		// Set the repeat indicator tint color
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(iconTintColor,
					PorterDuff.Mode.SRC_IN);
		}

		// Set the total time text color
		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to show the permission dialog to the user
	//
	// /////////////////////////////////////////////////////////////////////////

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

		// Show a dialog to the user explaining the permission request
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to request the permission to write the external storage
	//
	// /////////////////////////////////////////////////////////////////////////
	private void requestRingtonePermission(int requestCode, int trackIndex) {

		// Save the pending operation
		pendingRequestCode = requestCode;
		// Both fields are stored before requesting, because the grant arrives later in
		// onRequestPermissionsResult, which reads the track index from pendingTrackIndex.
		pendingTrackIndex = trackIndex;

		// Check if writing external storage is allowed
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {

			// Check if a rationale should be shown
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Request the permission
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							// Handle click
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {

								// Handle ok
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code is reused as the request code, so the same
									// 1, 2 or 3 comes back to onRequestPermissionsResult.
									ActivityCompat
											.requestPermissions(
													Audio513460.this,
													new String[] {
															Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;

								// Handle cancel
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							// Handle cancel
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			}

			// No rationale needed
			else {

				// Request the permission
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}

		// Set the ringtone
		else {
			// With storage permission already granted the action runs at once. Codes 1, 2 and 3
			// map to RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm), matching
			// getRingtoneTypeLabel.
			switch (pendingRequestCode) {
			case 1:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared only on this immediate path. On the request paths,
			// onRequestPermissionsResult or the dialog listeners clear them.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to set the current track as the ringtone, notification
	// sound, or alarm sound
	//
	// /////////////////////////////////////////////////////////////////////////
	private void setAsRingtone(int trackIndex, int type) {
		// Ensure that external storage is mounted
		String state = Environment.getExternalStorageState();
		// The checks run in order, and the first failure shows a long toast and returns. External
		// storage must be mounted first.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Bail if no playlist
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Get the track
		AudioItem audioItem = null;
		// An index that is out of range for the playlist leaves audioItem null and ends in the
		// could-not-get-item toast.
		if (playlist
				.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		if (audioItem == null) {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Handle live streams
		if (audioItem.type.isStream()) {
			// Live streams cannot become a ringtone, notification or alarm sound; the toast names
			// the requested kind via getRingtoneTypeLabel.
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Handle WIFI-only ringtones on devices without telephony
		if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
			// Type 1 is the ringtone type. Devices where hasTelephony is false refuse it, while
			// notification and alarm sounds are still allowed.
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Use a service to download and set the ringtone
		Intent intent;
		// The work runs in SetRingtoneService, which gets the item, the playlist folder and the
		// type. Its outcome comes back as the broadcasts SetRingtoneReceiver is registered for.
		intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.AUDIO_ITEM",
				audioItem);
		intent.putExtra(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_TYPE",
				type);
		startService(intent);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to get the label for a ringtone type
	//
	// /////////////////////////////////////////////////////////////////////////
	private String getRingtoneTypeLabel(int type) {
		// Any type other than the three RingtoneManager constants throws, so callers must pass 1,
		// 2 or 4.
		String label;

		// Get the string resource for the ringtone type
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to check if the device has telephony hardware
	//
	// /////////////////////////////////////////////////////////////////////////
	private boolean hasTelephony() {
		// Used both to hide the ringtone menu entry and to refuse a ringtone request in
		// setAsRingtone.
		TelephonyManager telephonyManager;

		// Get the default telephony manager
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Return the telephony indicator (assumed present without a manager)
		return (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to save the list position and playback state
	//
	// /////////////////////////////////////////////////////////////////////////
	private void savePlaybackState() {
		// Nothing is saved when layoutManager is null. The first fully visible row is stored, with
		// NO_POSITION stored as 0. commit writes synchronously, so the values are on disk before
		// onPause returns.
		SharedPreferences prefs;

		// Get the position
		int position = 0;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			// Store the position
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					// Store the playback state
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						// Playback state and current index are stored only when a playlist exists;
						// otherwise only listIndex is written.
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					// Save the preferences
					editor.commit();
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to expand the playlist information
	//
	// /////////////////////////////////////////////////////////////////////////
	private void expandPlaylist() {
		// Expand the playlist
		Intent msgIntent = new Intent(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio513460_PlaylistManager.class);

		// Start the playlist expansion
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The pending playlist carries only the storage path, modes and owner class. The tracks
		// come from the four resource array ids put into the intent below.
		expander.path = "Audio513460/playlist_952126_592877_513460";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = Audio513460.this.getClass().getName();
		// This local playlist shadows the field, so the activity's playlist is unchanged until
		// PLAYLIST_EXPANDED delivers the result.
		Playlist playlist = expander.build();
		Audio513460_PlaylistManager.setCurrentPlaylist(playlist);
		msgIntent.putExtra(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio513460_track_files);
		msgIntent.putExtra(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio513460_track_titles);
		msgIntent.putExtra(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio513460_track_descriptions);
		msgIntent.putExtra(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio513460_track_types);
		msgIntent.putExtra(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME",
				"Audio513460_playlist.json");
		msgIntent
				.putExtra(
						"com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		// The spinner starts once the request is sent. PlaylistManagerReceiver stops it on
		// PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startService(msgIntent);

		// Show the progress indicator
		showRefreshProgress();
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to get the event name for analytics
	//
	// /////////////////////////////////////////////////////////////////////////
	private static String getEventName() {

		// Return the activity type event name
		return ("Audio").toLowerCase() + "_event";
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to save the playlist
	//
	// /////////////////////////////////////////////////////////////////////////
	private void savePlaylist() {

		// Create the save intent
		Intent msgIntent = new Intent(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.action.SAVE",
				null, this, Audio513460_PlaylistManager.class);

		// Save the intent data
		msgIntent.putExtra(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME",
				"Audio513460_playlist.json");
		// The playlist is handed over through the manager's static setter before the intent
		// starts, so the manager finds it when it handles SAVE.
		Audio513460_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the playlist manager
		startService(msgIntent);
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to set the track title
	//
	// /////////////////////////////////////////////////////////////////////////
	private void setTrackTitle(String text) {
		// Remember the status text
		statusText = text;

		// Find the UI component if needed
		if (trackTitleView == null) {
			// statusText was already updated above, so later comparisons see the new text even
			// when the view is missing.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		// Set the text
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to start playback at the specified track
	//
	// /////////////////////////////////////////////////////////////////////////
	private void playTrackAt(int trackIndex) {

		// Select the item in the playlist
		if (playlist != null) {
			// The selection is set before the service gets the playlist, so it reflects the chosen
			// track.
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the selected track
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		// The item is read through the adapter, so nothing plays before an adapter exists or when
		// the adapter returns null for the index.
		if (adapter != null) {
			item = ((TrackListAdapter) adapter).getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(
						audioService
								.getPlayAction(),
						null, Audio513460.this, audioService.getClass());
				// TRACK_INDEX picks the track, while startPosition on the service is reset to 0
				// above.
				intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// The cached title view is dropped, so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// An unbound activity binds with this same play intent, and onServiceConnected
				// then resyncs the controls. A bound one refreshes at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshControls();
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to set the total time text
	//
	// /////////////////////////////////////////////////////////////////////////
	private void setTotalTimeText(String text) {

		// Find the UI component if needed
		if (totalTimeView == null) {
			// Looked up lazily, like the current time view.
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		// Set the text
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to store the repeat mode
	//
	// /////////////////////////////////////////////////////////////////////////
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode,
			String toastMessage) {

		// Store the repeat mode with the service
		if (audioService != null) {
			// The mode is written to the service, the playlist, the indicator and the preferences;
			// getRepeatMode later reads it back from the preferences.
			audioService.setRepeatMode(repeatMode);
		}

		// Store the repeat mode with the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Store the repeat mode in preferences
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show the repeat mode toast message if requested
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to show the correct repeat indicator state
	//
	// /////////////////////////////////////////////////////////////////////////
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the repeat icon in the dim tint. ALL_TRACKS shows the same icon in the accent
		// color. ONE_TRACK switches to the repeat-one icon in the accent color.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {

			// Show the bright icon indicating that repeat is on if repeating
			// single track or all tracks
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(iconTintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(
						ThemeUtils.getAttrColor(this,
								R.attr.colorPrimary));
				view.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(iconTintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to store the shuffle mode
	//
	// /////////////////////////////////////////////////////////////////////////
	private void setShuffleMode(
			Playlist.PlaylistMode shuffleMode,
			String toastMessage) {

		// Just store the new shuffle mode with the playlist
		if (playlist != null) {
			// Turning shuffle on reshuffles the activity's playlist. Turning it off only changes
			// the mode field and keeps the current order.
			playlist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Mix up the playlist if needed
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from the
				// activity's, so a playlist with the same order, such as the same object, is not
				// shuffled a second time.
				if ((playlist == null) || !servicePlaylist.hasSameShuffle(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Store the shuffle mode in preferences
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show the shuffle mode toast message if requested
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to show the correct shuffle indicator state
	//
	// /////////////////////////////////////////////////////////////////////////
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		// SEQUENTIAL and unknown modes reset the drawable and use the dim tint.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {

			// Show the bright icon indicating that shuffle is on or the dimmed
			// icon to indicate that it is off
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconTintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only changes the tint and keeps the drawable the button already has.
			case SHUFFLE:
				button.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconTintColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to show the correct play and pause button state
	//
	// /////////////////////////////////////////////////////////////////////////
	private void updatePlayPauseButtons(boolean show) {

		// Force to false if not playing the current playlist
		if (show) {
			// Exactly one of play and pause is shown. Pause appears only when show is true and
			// this playlist is the one playing.
			show = isPlayingCurrentPlaylist();
		}

		// Set the visibility of the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {

			// Set the button visibility
			if (show) {
				playButton.setVisibility(ImageButton.GONE);
			} else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}

		// Set the visibility of the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {

			// Set the button visibility
			if (show) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the controls stub is inflated before the buttons are looked up, and
		// recyclerView exists before any playlist or adapter work.
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Audio513460_activity_title);

		// Inflate the music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls layout is inflated into the stub. With View.NO_ID as the inflated id,
		// the inflated root keeps the id from its own layout.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Listen to the control buttons
		if (playButton == null) {
			// Play and pause are cached in fields for updatePlayPauseButtons. The other buttons
			// only need their click listener.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. Many methods use recyclerView without a null
		// check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppNames.getAppNameResId(this);
		}

		// Restore the saved state
		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the info dialog was showing or a fetch was pending.
		// It forces a max age of 0 in the load below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Get the track to auto-play
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlayRefresh = false;

		// Load or build the playlist
		if (!Audio513460_PlaylistManager.isLoadingOrExpanding(this)) {
			// With the manager idle, a playlist with expandable tracks goes through the manager.
			// Otherwise the playlist is built here synchronously from the four resource arrays,
			// using the stored modes, and the adapter is created at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio513460_track_types,
					R.array.Audio513460_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A normal start accepts a saved playlist up to 86,400,000 ms (24 hours) old.
				// While track info is being restored, 0 is passed.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio513460/playlist_952126_592877_513460";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
						R.array.Audio513460_track_files,
						R.array.Audio513460_track_titles,
						R.array.Audio513460_track_descriptions,
						R.array.Audio513460_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.playlistMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already running, so its broadcasts will deliver the playlist. On a
			// fresh start the expandable flags are recomputed; after recreation the saved state
			// has restored them.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio513460_track_types,
						R.array.Audio513460_track_files);
			}
			// A running expansion gets its spinner back, or the spinner is marked pending until
			// the menu item exists.
			if (Audio513460_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The content ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the rotation
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			// The display may be unavailable, in which case lastRotation stays -1.
			lastRotation = defaultDisplay.getRotation();
		}
		// Passing -1 takes the accent from the toolbar style until onToolbarSwatchReady supplies a
		// color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Create the dialog
		switch (id) {

		// Track info
		case 2: {

			// Get the layout inflater
			LayoutInflater layoutInflater = LayoutInflater.from(this);

			// Inflate the track info view
			trackInfoView = layoutInflater.inflate(
					R.layout.audio_track_info,
					null);

			// Build the dialog
			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(
					this).setTitle(
							R.string.track_info_dialog_title).setView(
									trackInfoView).setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {

												// Handle positive button click
												@Override
												public final void onClick(
														DialogInterface dialog,
														int which) {

													// Clear the flag
													showingTrackInfo = false;
												}
											}).setOnCancelListener(
													new DialogInterface.OnCancelListener() {

														// Handle cancelled
														@Override
														public final void onCancel(
																DialogInterface dialog) {

															// Clear the flag
															showingTrackInfo = false;
														}
													}).create();

			// Return the dialog
			return (dialog);
		}

		// Track info progress
		case 3: {

			// Build the dialog
			ProgressDialog dialog = new ProgressDialog(this);
			// Dialog 3 is indeterminate. Cancelling it cancels the fetch and clears
			// pendingTrackInfoItem, and removeDialog makes the next showDialog(3) build a fresh
			// dialog.
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {

					// Cancel the task
					if (trackInfoTask != null) {

						// Update the task and flag
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						// Remove the progress indicator
						removeDialog(3);
					}
				}
			});

			// Return the dialog
			return (dialog);
		}
		}

		// Let the base class handle dialog creation
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every showDialog, so the info view is refilled from the trackInfo fields each time,
	 * and dialog 3 starts a new fetch each time it appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Let the base class prepare the dialog
		super.onPrepareDialog(id, dialog);

		// Branch on the dialog id
		switch (id) {

		// Track info view
		case 2: {

			// Bail if not showing a track info or no view
			if (!showingTrackInfo || (trackInfoView == null)) {
				return;
			}

			// Populate the title
			TextView viewInfo = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			// An empty title shows the track_has_no_title string instead of leaving the line
			// blank.
			if (viewInfo != null) {

				// Show the title or "No Title" message
				viewInfo.setText(((trackInfoTitle == null) || (trackInfoTitle
						.length() <= 0)) ? getString(R.string.track_has_no_title)
								: trackInfoTitle);
			}

			// Populate the artist
			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			viewInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section hides its heading, its divider and its text together when the value is
			// null or empty, and shows all three otherwise.
			if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {

				// Hide the artist
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (viewInfo != null) {
					viewInfo.setVisibility(View.GONE);
				}
			} else {

				// Show the artist
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (viewInfo != null) {
					viewInfo.setText(trackInfoArtist);
					viewInfo.setVisibility(View.VISIBLE);
				}
			}

			// Populate the album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			viewInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {

				// Hide the album
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (viewInfo != null) {
					viewInfo.setVisibility(View.GONE);
				}
			} else {

				// Show the album
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (viewInfo != null) {
					viewInfo.setText(trackInfoAlbum);
					viewInfo.setVisibility(View.VISIBLE);
				}
			}

			// Populate the year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			viewInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {

				// Hide the year
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (viewInfo != null) {
					viewInfo.setVisibility(View.GONE);
				}
			} else {

				// Show the year
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (viewInfo != null) {
					viewInfo.setText(trackInfoYear);
					viewInfo.setVisibility(View.VISIBLE);
				}
			}

			// Populate the shoutcast info
			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			viewInfo = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast == null)
					|| (trackInfoShoutcast.length() <= 0)) {

				// Hide the shoutcast info
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (viewInfo != null) {
					viewInfo.setVisibility(View.GONE);
				}
			} else {

				// Show the shoutcast info
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (viewInfo != null) {
					viewInfo.setText(trackInfoShoutcast);
					viewInfo.setVisibility(View.VISIBLE);
				}
			}

			// Populate the description
			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			viewInfo = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if ((trackInfoDescription == null)
					|| (trackInfoDescription.length() <= 0)) {

				// Hide the description
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (viewInfo != null) {
					viewInfo.setVisibility(View.GONE);
				}
			} else {

				// Show the description
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (viewInfo != null) {
					viewInfo.setText(trackInfoDescription);
					viewInfo.setVisibility(View.VISIBLE);

					// Make sure it's scrolled to the saved position
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the description is laid out. Scrolling
					// earlier would be limited to the content height measured before the text was
					// set.
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;
		}

		// Track info progress view
		case 3: {

			// Start the track info retrieval for the pending item
			AudioItem item = pendingTrackInfoItem;
			// With no pending item, for example after recreation without a fetch, the progress
			// dialog is removed and unable_to_get_track_info is shown in a posted message instead
			// of during preparation.
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio513460_TrackInfoErrorRunnable(this));
				}
			} else if (item.type.isStream()) {
				// A live stream gets metadata only when hasNewHtml accepts its URL. Otherwise the
				// dialog shows at once with empty metadata.
				if (hasNewHtml(item.uri)) {
					pendingTrackInfoItem = item;

					// Create the metadata callback for live streams
					Audio513460_MetadataListener metadataCallback = new Audio513460_MetadataListener(this, item);

					// Start the task
					UrlTrackInfoTask urlTrackInfoTask = new UrlTrackInfoTask(metadataCallback);
					// The task is stored so cancelling dialog 3, or onDestroy, can stop it.
					trackInfoTask = urlTrackInfoTask;
					urlTrackInfoTask.execute(new String[] { item.uri });
				} else {
					showTrackInfo(item, StreamMetadata.empty());
				}
			} else {
				// Other items use a TrackInfoTask. Its callback fills the dialog fields with the
				// item's own title and the task's artist, album and year, clears the stream info
				// and shows dialog 2.
				pendingTrackInfoItem = item;

				// Create the callback interface
				Audio513460_TrackInfoCallback callback = new Audio513460_TrackInfoCallback(this, item);

				// Start the track info task
				if (item.isAsset()) {

					// Create the file task
					AssetTrackInfoTask fileTask = new AssetTrackInfoTask(callback);
					trackInfoTask = fileTask;

					// Run on a background thread
					try {

						// Get the AssetFileDescriptor for the file
						String filename = item.uri;
						// Asset names are relative to the playlist folder. Example: folder "audio"
						// and url "a.mp3" open "audio/a.mp3"; an empty folder opens "a.mp3".
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						// openFd runs on the UI thread. An IOException, such as a missing asset,
						// skips the task and shows the item's own title and description.
						AssetFileDescriptor assetFileDescriptor = getAssets()
								.openFd(filename);

						// Run the task
						fileTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
					} catch (IOException e) {

						// Task state is cleared before the posted fallback, so a later dialog 3
						// starts cleanly.
						e.printStackTrace();

						// Update the state
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						// Show the basic info on the UI thread
						if (handler != null) {
							// The dialog changes are posted, so they run after onPrepareDialog has
							// finished.
							handler.post(new Audio513460_EmptyTrackInfoRunnable(this, item));
						}
					}
				} else {

					// Create the URL task
					RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(callback);
					trackInfoTask = urlTask;

					// Run the task
					urlTask.execute(new String[] { item.uri });
				}
			}
			break;
		}
		}
	}

	/**
	 * Called from the metadata callback as well as directly. Task state is cleared at once, and
	 * the dialog work is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

		// Clear the task state
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Remove the progress dialog and show the track info
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					// Remove the progress indicator
					removeDialog(3);

					// Get the track info parts
					fillTrackInfo(item, metadata);

					// Reset the scroll view position
					trackInfoScrollY = 0;

					// Flag that we're showing the track info
					showingTrackInfo = true;

					// Show the track info
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Fills the track info fields from the item and the stream metadata
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;
		// The != test compares against StreamMetadata.empty() by reference. Example: stream title
		// "S" for item "T" gives the title "T", two line separators, then "S".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// Show the stream title below the track title
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title
					+ lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

			// Build the shoutcast info text
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		// The stream text has five lines: online or offline status, current and unique listeners,
		// peak listeners, maximum listeners, and bitrate. Artist, album and year are always
		// cleared for this path.
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Gives the loaded playlist to the audio service, keeping the current
	// track if the service is playing the same playlist
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing without a service or a playlist. A service with no playlist simply receives
		// the loaded one.
		if (audioService != null && loadedPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				// When the service holds something other than the activity's old playlist, and
				// also not the loaded one, the early return leaves the service's list untouched.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only if the item at it equals the service's
					// current item. Otherwise the playing item is looked up in the loaded list,
					// first as an item and then by URL. Example: the playing track moved from
					// index 3 to 5 after a reload, so indexOf returns 5.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							currentTrack = loadedPlaylist.indexOf(nowPlayingItem);
							if (currentTrack == -1) {
								currentTrack = loadedPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(currentTrack)) {
						loadedPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The loaded playlist takes the service's playback state before it replaces the
				// service's playlist.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			// The service always ends up holding the loaded playlist with startPosition 0 unless the
			// early return was taken.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Checks if the cached file exists
	private boolean isCachedFileAvailable(String fileName) {
		// Returns false without a cache service or with a null or empty name; otherwise the file
		// named by getCacheFilePath must exist. CacheSyncTask calls this from its worker thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	private boolean hasNewHtml(String url) {
		// Returns true for any non-null URL other than lastBadHtml. Example: a null URL, or one
		// equal to lastBadHtml, returns false.
		if (url == null || url.equals(lastBadHtml))
			return false;
		else
			return true;
	}

	/**
	 * A single shared Runnable posted on the seek bar. It reposts itself every 1000 ms while the
	 * service is playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		/**
		 * Updates the progress
		 */
		@Override
		public final void run() {

			// Without a service or a seek bar the chain stops, because nothing is reposted.
			if (audioService != null) {

				// Bail if the progress bar is not available
				if (progressBar == null) {
					return;
				}

				// Update the progress
				int position = audioService.getCurrentPosition();
				// A position of -1 shows "0:00" as the time text.
				if (position != -1) {
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					progressBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Check if playing
				if (audioService.isPlaying()) {

					// Start the next update
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		// Reports this screen as a top-level activity, not a detail screen.
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The check is delegated to the shared navHelper with the "material" argument.
		return navHelper.isReachable(this,
				"material");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Restart the pending operation if successful
		if (requestCode == 50) {

			// Restart the pending operation if successful
			if (canWriteSettings()) {

				// Restart the pending operation
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					// The write-settings screen returns here with code 50. The permission is
					// checked again instead of trusting resultCode, and a stored action resumes
					// through requestRingtonePermission.
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}

			// Otherwise clear the pending operation
			else {
				// Without the permission the stored action is dropped, so the menu entry must be
				// chosen again.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// Let the base class do the work
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id carries the track position and the group id the action, as set in
	 * onTrackContextMenu. Handled groups return true even when their guard did nothing.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		// Get the selected position
		int position = item.getItemId();

		// Bail if no position
		if (position == -1) {
			// An item id of -1 carries no position, so the base class handles it.
			return (super.onContextItemSelected(item));
		}

		// Perform the corresponding action
		Intent intent;
		switch (item.getGroupId()) {

		// Set ringtone menu item
		case 1: {
			if (ringtoneEnabled) {
				// If settings can be written, the storage permission step follows. Otherwise the
				// settings permission is requested first and onActivityResult resumes the same
				// action.
				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		}

		// Set notification sound menu item
		case 2: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		}

		// Set alarm sound menu item
		case 3: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		}

		// Handle share menu item
		case 4: {
			if (shareEnabled) {

				// Bail if no playlist
				if (playlist == null) {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					break;
				}

				// Bail if no item
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null) {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					break;
				}

				// Get the now playing text
				String msg = buildNowPlayingText(audioItem);
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to,
							AppNames.getAppName(this, appNameResId));
				}

				// Share the text
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
			}
			break;
		}

		// Play menu item
		case 14:
		// Groups 14 and 15 both start the chosen track.
		case 15: {
			playTrackAt(position);

			// Track the event
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}

		// Enqueue item for download item
		case 11: {

			// Bail if unable to start the audio service
			intent = null;
			// Only cacheable, non-live items are queued. A PendingIntent that plays this track in
			// AudioService rides along and runs once the download ends. It carries the playlist
			// id, manager prefix, title and a nested PendingIntent that reloads
			// Audio513460_playlist.json. Each PendingIntent gets its own code from
			// RequestCodes.next so the two stay distinct.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isStream()) {
					// Create the play PendingIntent
					int requestCode = RequestCodes.next();

					// Start the background download
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					intent = new Intent(
							"com.welnobex.hadroh.ramadhan.offline.terbaru.audio.action.PLAY",
							null, this, AudioService.class);
					intent.putExtra(
							"com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TRACK_INDEX",
							position);
					intent.putExtra(
							"com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE",
							0);
					if (currentPlaylist != null) {
						intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
							Audio513460_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						intent.putExtra(
								"com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TITLE",
								title);
					}
					Intent prepareIntent = Audio513460_PlaylistManager
							.createLoadIntent(this, "Audio513460_playlist.json");
					intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									prepareIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this,
							requestCode, intent, 0);
					if (playIntent != null) {
						// A bound cache service is called directly. Otherwise the same download
						// goes to AudioCacheService as an intent, with AUTOPLAY true and the play
						// PendingIntent attached.
						if (audioCacheService != null) {
							audioCacheService.download(
									audioItem.uri, false, true, playIntent);
						} else {
							intent = new Intent(
									"com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY",
									true);
							intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY_INTENT",
									playIntent);
							startService(intent);
						}

						// Track the event
						getEventName();
						getActivityTitleForAnalytics();

						// Return success
						return (true);
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}

		// Download item
		case 12: {
			// Group 12 downloads without auto-play, either through the bound service or an intent
			// with AUTOPLAY false.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isCacheable()
						&& !audioItem.type.isStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadIfNeeded(audioItem.uri);
					} else {
						intent = new Intent(
								"com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY",
								false);
						startService(intent);
					}
					return (true);
				}
			}
			break;
		}

		// Cancel download item
		case 13: {
			// Cancelling a download needs the bound cache service; without it nothing is sent.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return (true);
				}
			}
			break;
		}

		// Delete file item
		case 19: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Delete uses the bound service when present, and a DELETE intent to
					// AudioCacheService otherwise.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						intent = new Intent(
								"com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
					return (true);
				}
			}
			break;
		}

		// Pause the current item
		case 16: {
			// Pause and stop act only on the current track of the playlist being played. Any other
			// row falls through and still returns true.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
				return (true);
			}
			break;
		}

		// Stop the current item
		case 17: {
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
				return (true);
			}
			break;
		}

		// Reset the item's progress
		case 18: {
			boolean updated = false;
			if ((audioService != null) && (playlist != null)) {
				// On the playing track, rewinding seeks the player to 0 and resets the cached
				// progress. Other tracks only get their cached progress reset, which needs the
				// cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

					// Rewind the current item
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					// Reset the cached progress
					if (audioCacheService != null) {
						audioCacheService.updateProgress(
								playlist.getUri(position), 0);
					}

					// Update the adapter
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(
							playlist.getUri(position), 0);
					updated = true;
				}

				// Update the view
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return (true);
					}
				}
			}
			break;
		}

		// Handle the track info context menu
		case 6: {

			// Show the track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {

					// Start the track info retrieval process with a progress
					// indicator
					// The item must be stored before showDialog(3), because onPrepareDialog reads
					// pendingTrackInfoItem to start the fetch.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}

		// Let the base class handle other groups
		default:
			// Unknown groups go to the base class, which decides the return value.
			return super.onContextItemSelected(item);
		}
		return (true);
	}

	@Override
	public void onBackPressed() {
		// Back handling is left entirely to the base class.
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The share and refresh items are adjusted after inflation, so the menu resource must
		// contain both ids.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or remove the share action
		if (showShareAction) {
			// With the share action enabled it is always shown in the bar with the share icon;
			// otherwise it is removed.
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set the share menu item icon
				if (shareAction != null) {
					shareAction
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Hide the refresh button if needed
		if (needRefresh) {
			// The refresh item is kept only while needRefresh is set. A spinner requested before
			// the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Create the base activity menu
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout used in onCreate.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {

		// Destroy the activity
		if (trackInfoTask != null) {
			// The fetch is cancelled with interruption, and the service reference is dropped so
			// nothing here uses it after destruction.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		stopTimeBlink();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle the menu item
		{
			// handled set to false passes the item on to the base class. Repeat items without a
			// playlist pass on too.
			boolean handled = true;
			switch (item.getItemId()) {

			// Handle the goto current track menu selection
			case R.id.goto_current_track: {
				// This entry only ever shows the no_current_track toast.
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}

			// Handle the refresh menu selection
			case R.id.refresh: {

				// Remember the position in the list
				savePlaybackState();

				// Expand the playlist
				expandPlaylist();

				// Track the event
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Handle set shuffle off; the base class also sees it
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Handle set shuffle on; the base class also sees it
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;

			// Handle set repeat mode all
			case R.id.repeat_mode_all:
				// Each repeat entry needs a playlist and sets the mode silently, without a toast.
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			// Handle set repeat mode off
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			// Handle set repeat mode single
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null);
				} else {
					handled = false;
				}
				break;

			// The stop item sends the service's stop action, like the stop button in onClick.
			case R.id.stop:

				// Start the service
				if (audioService != null) {
					Intent intent = new Intent(
							audioService
									.getStopAction(),
							null, Audio513460.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share: {

				// Use the current track info if there is one
				String msg = "";
				// A prepared service supplies the share text, plus its item's URL when remote;
				// that text may belong to another playlist. Otherwise the activity's current item
				// is used. With neither, the app's display name fills the listening_to template.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasWebUrl()) {
						if (msg.length() > 0) {
							msg = msg + " ";
						}
						msg = msg + current.uri;
					}
				}

				// Grab the now playing text
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// This branch is reached only when the service is missing or not prepared and
					// the playlist has a current index.
					AudioItem selectedItem = playlist.getCurrentItem();
					msg = buildNowPlayingText(selectedItem);
				}
				if (msg.length() == 0) {
					msg = getString(
							R.string.listening_to,
							AppNames.getAppName(this, appNameResId));
				}

				// Share the text
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				break;
			}

			default:
				handled = false;
				break;
			}
			// Unhandled items return the base class's answer; handled ones return true.
			if (!handled) {

				// Let the base class handle the menu id
				if (super.onOptionsItemSelected(item)) {

					// Handled
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		// The list position and playback state are saved on every pause.
		super.onPause();

		// Save the last playback state
		savePlaybackState();
		// Cleared here, so a later retain request sets it again.
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set the Shuffle option
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry matching the stored shuffle mode and, below, the stored repeat
		// mode, so the menu reflects the preferences each time it opens.
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Set the Repeat option
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId;

				// Get the repeat mode menu id
				itemId = R.id.repeat_mode_off;
				// Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				// Set the repeat mode option
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Handle the default behavior
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 were passed to requestPermissions. A grant runs setAsRingtone for the
	 * stored track with RingtoneManager types 1, 2 or 4. A denial or empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		// Handle the requestCode
		switch (requestCode) {

		// Set ringtone
		case 1: {

			// Check if a result is returned
			if (grantResults.length > 0) {

				// Check if the permission was granted
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Set the selected item as the ringtone
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		}

		// Set notification sound
		case 2: {

			// Check if a result is returned
			if (grantResults.length > 0) {

				// Check if the permission was granted
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Set the selected item as the notification sound
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		}

		// Set alarm sound
		case 3: {

			// Check if a result is returned
			if (grantResults.length > 0) {

				// Check if the permission was granted
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Set the selected item as the alarm sound
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		}

		// Let the base class handle everything else
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		// Reset the pending request
		pendingRequestCode = -1;
		// The pending action is cleared after any result, including denials and codes handled by
		// the base class.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Only an expandable playlist is rechecked when the activity comes back.
		super.onRestart();

		// Only for expandable playlists
		if (playlistExpandable) {

			// AdManager is restarted only for expandable playlists.
			AdManager.refresh();

			// Check if the playlist manager has expanded the playlist and/or
			// needs to be loaded
			PlaylistManagerState state = Audio513460_PlaylistManager
					.getStatus(this);
			// An EXPANDED manager state asks for the expansion again. A SAVED state reloads the
			// saved playlist, accepting one up to a day old.
			if (state == PlaylistManagerState.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistManagerState.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Resume adds nothing to the base class.
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Flag the pending retainment
		retainingInstance = true;

		// The flag is set before the base class builds the retained object.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the progress state
		if (pendingTrackInfoItem != null) {
			// The pending item is saved only while a fetch runs, so onCreate can restart it
			// through dialog 3.
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is saved and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// The spinner flag, the refresh flag and the expandable flag are saved so onCreate can
		// rebuild the menu state without asking the manager again.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !bindRequested) {

			// Bind to the service
			bindRequested = true;
			// The bind intent uses the START action with player type 0. BIND_AUTO_CREATE creates
			// the service if needed, and bindRequested blocks another bind until onStop resets it.
			Intent intent = new Intent(
					"com.welnobex.hadroh.ramadhan.offline.terbaru.audio.action.START", null,
					Audio513460.this,
					AudioService.class);
			intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);
			// onServiceConnected runs later on the main thread, so the refreshControls call at the
			// end of onStart may still see no service.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receiver
		if (audioServiceReceiver == null) {

			// Create the intent filter for player status changes
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.STATE_CHANGED");

			// Add the other filters
			statusIntentFilter
					.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter
					.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.POSITION_CHANGED");
			statusIntentFilter
					.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.TRACK_CHANGED");
			statusIntentFilter
					.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.ERROR");
			statusIntentFilter.addCategory("android.intent.category.DEFAULT");

			// Register the intent receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registered through LocalBroadcastManager, so only broadcasts sent the same way
				// within this process arrive.
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						statusIntentFilter);
			}
		}

		// Register the setRingtoneReceiver if needed
		if (setRingtoneReceiver == null) {

			// Create the intent filter for ringtone set
			IntentFilter ringtoneSetIntentFilter = new IntentFilter(
					"com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_SET");
			ringtoneSetIntentFilter
					.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.ERROR");
			ringtoneSetIntentFilter
					.addCategory("android.intent.category.DEFAULT");

			// Register the intent receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						ringtoneSetIntentFilter);
			}
		}

		// Register the playlistManagerReceiver if needed
		if (playlistManagerReceiver == null) {

			// Create the intent filter for playlist update
			IntentFilter playlistUpdatedIntentFilter = new IntentFilter(
					"com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistUpdatedIntentFilter
					.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistUpdatedIntentFilter
					.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistUpdatedIntentFilter
					.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistUpdatedIntentFilter
					.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.broadcast.ERROR");
			playlistUpdatedIntentFilter
					.addCategory("android.intent.category.DEFAULT");

			// Register the intent receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			// Each receiver is created and registered only when its field is null; onStop nulls
			// them, so each onStart registers a fresh set.
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, playlistUpdatedIntentFilter);
			}
		}

		// Sync up the controls
		refreshControls();
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// Private method to start the playlist manager loading the playlist
	//
	// /////////////////////////////////////////////////////////////////////////
	private void startPlaylistLoad(long maxAge) {
		// Load the playlist
		Intent playlistLoadIntent = new Intent(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513460.PlaylistManager.action.LOAD",
				null, this, Audio513460_PlaylistManager.class);
		// maxAge goes into MAX_AGE_MILLISECS with the playlist file name. PlaylistManagerReceiver
		// handles the resulting PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		playlistLoadIntent.putExtra(
				"com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME",
				"Audio513460_playlist.json");
		playlistLoadIntent
				.putExtra(
						"com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		// The load runs in the manager service, so this returns at once.
		startService(playlistLoadIntent);
	}

	@Override
	protected void onStop() {
		// Teardown order: save the playlist, cancel the cache pass, unbind the player, unregister
		// the receivers, drop the cached views and stop the spinner.
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio513460_PlaylistManager.isSavingOrExpanding(this)) {
			// An expandable playlist is saved unless the manager is already saving.
			savePlaylist();
		}

		// Stop the cache sync task
		if (cacheSyncTask != null) {
			// cancel(true) also interrupts the worker; onPostExecute does not redraw for a
			// cancelled task.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the player service
		if (serviceBound || bindRequested) {
			// Unbinding happens once a bind was requested; both flags reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister the broadcast receiver
		if (audioServiceReceiver != null) {
			// Each receiver field is nulled after unregistering, which lets onStart register a new
			// one.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the setRingtoneReceiver
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlistManagerReceiver
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clean up the views
		trackTitleView = null;
		// Dropping these views forces a fresh lookup after restart; refreshControls and
		// setTrackTitle look them up again.
		progressBar = null;

		// Stop the refresh icon from spinning
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' background unchanged. The foreground goes to
		// applyThemeColors, where -1 falls back to the toolbar style.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// Applying the theme here recolors the buttons, time texts and indicators with the toolbar
		// swatch.
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main supplies the recycler, the controls stub and the ad layout that onCreate
		// looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Activity type name reported for analytics.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the same string resource used for the toolbar title in onCreate.
		return getString(R.string.Audio513460_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Custom window coloring is turned off for this screen.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		// The toolbar is always on; onToolbarSwatchReady depends on it to deliver colors.
		return true;
	}

}
