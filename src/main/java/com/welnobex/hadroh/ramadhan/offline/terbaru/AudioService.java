/*
 * Drives one MediaPlayer from requests that arrive as intents and are queued on a main-looper
 * handler. A PLAY for a playlist not yet held is parked in pendingPlaylistId while the supplied
 * PendingIntent asks for it to be loaded; managers then call notifyPlaylistLoaded or
 * notifyPlaylistExpanded, and PlaylistArrival adopts the list on the main thread. Every state
 * change goes through setState, which mirrors it into the playlist, broadcasts it, runs the
 * position ticker and enters or leaves the foreground. currentItem, prepared and state together
 * decide whether play() resumes, waits or reloads.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the tracks of one playlist with MediaPlayer. The screens bind it and send it PLAY/PAUSE/STOP/PREVIOUS/NEXT;
// it reports its state through local broadcasts and stays in the foreground while a track plays.
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing: the player will start in onPrepared. Paused can also hold an unprepared player,
     * which then stays idle after preparing.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PKG = "com.welnobex.hadroh.ramadhan.offline.terbaru";
    private static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PKG + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PKG + ".extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PKG + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PKG + ".extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 513001;
    private static final long POSITION_PERIOD_MILLIS = 1000L;

    // The running service, for the playlist managers' worker threads.
    private static volatile AudioService instance;

    // Start offset in ms of the next play; used once.
    int startPosition;
    /**
     * When set, adopting a playlist that has a current track queues a PLAY.
     */
    private boolean autoResume;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private final Runnable positionTicker = new PositionTicker();
    private Playlist playlist;
    // The track loaded in the player; it can differ from the playlist's current item until the next play.
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; duration, position and seekTo depend on
     * it.
     */
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    // A PLAY for a playlist the manager is loading: the track starts when the playlist arrives.
    private String pendingPlaylistId;
    /**
     * Applied to the arriving playlist only if it is a valid index there.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Requests and playlist arrivals are both posted to this main-looper handler, so they run
        // one after another on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From API 26 the channel must exist before startForeground can post the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Drops queued requests, playlist arrivals and the position ticker before the player is
        // released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent.
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load path is taken only when both the id and the load intent are present and the
            // held playlist has another id or none; the request then waits instead of being
            // queued. Example: holding playlist A, a PLAY for B with index 3 sends B's load
            // intent, and PlaylistArrival later selects index 3 and plays.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request; nothing plays.
                    pendingPlaylistId = null;
                }
                return START_NOT_STICKY;
            }
            // The index is applied before the request is queued, so play() picks up the chosen
            // track.
            if (playlist != null && playlist.isValidIndex(trackIndex))
                playlist.setCurrentIndex(trackIndex);
        }
        // Other actions are ignored. START_NOT_STICKY keeps the system from recreating the service
        // with a null intent after it is killed.
        if (ACTION_PLAY.equals(action) || ACTION_PAUSE.equals(action) || ACTION_STOP.equals(action)
                || ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action))
            handler.post(new AudioService_RequestRunnable(this, action));
        return START_NOT_STICKY;
    }

    /**
     * PREVIOUS and NEXT share skip(), with forward true only for NEXT.
     */
    void handleRequest(String action) {
        if (ACTION_PLAY.equals(action))
            play();
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action))
            skip(ACTION_NEXT.equals(action));
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    // Plays the playlist's current track (the first one when none is chosen), or resumes it when it is paused.
    private void play() {
        if (playlist == null)
            return;
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            // With no current track the playlist is advanced once; if it cannot advance, nothing
            // plays.
            if (!playlist.next(Playlist.AdvanceType.MANUAL))
                return;
            item = playlist.getCurrentItem();
        }
        // Same track still loaded: paused and prepared resumes at once, paused but unprepared goes
        // back to Preparing so onPrepared starts it, and playing or preparing is left alone. After
        // stop() the player is null, so the track is loaded again.
        if (player != null && AudioItem.isSame(item, currentItem)) {
            if (state == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (state == PlaybackState.Paused) {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        play(item);
    }

    private void play(AudioItem item) {
        // Releasing first also clears prepared until the new player reports onPrepared.
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset() && item.hasWebUrl();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder: folder "sounds" and uri "a.mp3"
                // open "sounds/a.mp3"; a null or empty folder opens "a.mp3" as is.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // Receivers see TRACK_CHANGED, then the now-playing text, then STATE_CHANGED with
        // Preparing.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        // Pausing while preparing only changes the state, so onPrepared will not start playback;
        // Paused and Stopped ignore the request.
        if (state == PlaybackState.Playing)
            player.pause();
        else if (state != PlaybackState.Preparing)
            return;
        setState(PlaybackState.Paused);
    }

    private void stop() {
        // The player is released even when already stopped; the state broadcast goes out only on
        // an actual change.
        releasePlayer();
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    // NEXT/PREVIOUS: a playing track is replaced by the new one; a paused one is stopped.
    private void skip(boolean forward) {
        if (playlist == null)
            return;
        if (forward)
            playlist.next(Playlist.AdvanceType.MANUAL);
        else
            playlist.previous();
        AudioItem item = playlist.getCurrentItem();
        // If no item is current after the move, playback is left as it was.
        if (item == null)
            return;
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            play(item);
        } else {
            // Stopping releases the player, so the next play() loads the new currentItem from
            // scratch; the broadcasts let screens show it meanwhile.
            stop();
            currentItem = item;
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
            broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A pending start offset is applied before starting and then cleared, so it affects only
        // this one track.
        if (startPosition > 0)
            mediaPlayer.seekTo(startPosition);
        startPosition = 0;
        // If a pause came in while preparing, the state is Paused and the prepared player stays
        // idle until play() resumes it.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The AUTOMATIC advance lets the playlist decide whether a next track follows; when it
        // declines, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC))
            play(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void fail() {
        // The message names the failing track by title or uri; the ERROR broadcast follows any
        // Stopped state broadcast.
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        stop();
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // With prepared false, getDuration and getCurrentPosition return -1 and seekTo is ignored.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        // Removing the ticker before restarting it keeps a single ticker chain; it runs only while
        // Playing and sends a position at once.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing)
            positionTicker.run();
        // The service is in the foreground, with the notification, only while Playing or
        // Preparing; Paused and Stopped remove the notification.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);
    }

    // Tapping the notification opens the screen that owns the playlist (its id is the screen's class name).
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(AppNames.getAppName(this, AppNames.getAppNameResId(this)))
                .setContentText(getNowPlayingText())
                .setOnlyAlertOnce(true);
        // Without a playlist id the notification has no tap action.
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    final class PositionTicker implements Runnable {
        @Override
        public void run() {
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
            // Reposts itself every 1000 ms until setState or onDestroy removes it.
            handler.postDelayed(this, POSITION_PERIOD_MILLIS);
        }
    }

    void seekTo(int millis) {
        // Ignored until the player is prepared; the broadcast carries the requested position, not
        // one read back.
        if (!prepared)
            return;
        player.seekTo(millis);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    // Adopts the playlist; the track of another playlist stops.
    void setPlaylist(Playlist newPlaylist) {
        // Playback stops only when the new playlist is another object, the player is not stopped
        // and isSamePlaylist does not match the held one; a null playlist while playing also
        // stops.
        if (newPlaylist != playlist && state != PlaybackState.Stopped
                && (newPlaylist == null || !newPlaylist.isSamePlaylist(playlist)))
            stop();
        playlist = newPlaylist;
        // The queued PLAY runs later on the handler, after this playlist is in place.
        if (autoResume && newPlaylist != null && newPlaylist.getCurrentItem() != null)
            handler.post(new AudioService_RequestRunnable(this, ACTION_PLAY));
    }

    Playlist getPlaylist() {
        return playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (currentItem == null)
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        // Example: a track with an empty title and uri "a.mp3" shows "a.mp3"; with neither, the
        // text is empty.
        return currentItem.uri != null ? currentItem.uri : "";
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // The current track comes from the network rather than from the assets or a local file.
    boolean isStreaming() {
        // After stop() the player is null, so a stopped stream no longer counts.
        return player != null && streaming;
    }

    boolean hasCurrentTrack() {
        // False while preparing and after a stop or release.
        return prepared;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is OFF and the mode SEQUENTIAL; setRepeatMode then changes
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    static void notifyPlaylistLoaded(Playlist loaded) {
        post(loaded);
    }

    static void notifyPlaylistExpanded(Playlist expanded) {
        post(expanded);
    }

    // Called on the managers' worker threads: the running service takes the playlist on its main thread.
    // A playlist without tracks changes nothing.
    private static void post(Playlist arrived) {
        AudioService service = instance;
        // Arrivals are dropped when no service is running; service.new binds the runnable to that
        // instance.
        if (service != null && arrived != null && arrived.size() > 0)
            service.handler.post(service.new PlaylistArrival(arrived));
    }

    final class PlaylistArrival implements Runnable {
        private final Playlist arrived;

        PlaylistArrival(Playlist arrived) {
            this.arrived = arrived;
        }

        @Override
        public void run() {
            // A playlist matching the parked PLAY is adopted through setPlaylist, gets the parked
            // index if valid there, and starts playing.
            if (arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
                pendingPlaylistId = null;
                setPlaylist(arrived);
                if (arrived.isValidIndex(pendingTrackIndex))
                    arrived.setCurrentIndex(pendingTrackIndex);
                handleRequest(ACTION_PLAY);
            } else if (arrived.isSamePlaylist(playlist)) {
                if (currentItem != null) {
                    int index = arrived.indexOfUri(currentItem.uri);
                    if (arrived.isValidIndex(index))
                        arrived.setCurrentIndex(index);
                }
                arrived.playerState = state;
                playlist = arrived;
            }
        }
    }
}
