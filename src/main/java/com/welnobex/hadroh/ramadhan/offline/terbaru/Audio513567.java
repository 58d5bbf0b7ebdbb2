/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and passes most user actions to a bound playback service as startService
 * intents. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded and expanded by a separate playlist manager service that reports back through local
 * broadcasts handled by PlaylistManagerReceiver. Playback changes come back through
 * AudioServiceReceiver broadcasts and a one-second polling runnable that moves the seekbar and
 * time labels. Shuffle and repeat modes are stored in shared preferences and pushed into both the
 * activity's playlist and the service's playlist. The context menu can set a track as ringtone,
 * notification or alarm sound once write-settings and storage permissions pass, with the pending
 * request kept in permissionRequestCode and permissionRequestTrack. Binding and receiver
 * registration happen in onStart and are undone in onStop.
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
import android.support.v4.content.ContextCompat;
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
 * Serves as the click listener for the control buttons and as the track-selection and context-menu
 * listener that refreshTrackList hands to TrackListAdapter along with the playlist.
 */
public class Audio513567 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.OnTrackSelectedListener,
        TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Analytics type label; getAnalyticsEventName lowercases it and adds a suffix, so "Audio"
     * becomes "audio_event".
     */
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";
    /**
     * Prefix for the module's own files: PLAYLIST_FILENAME becomes "Audio513567_playlist.json" and
     * CACHE_OLD_FILENAME becomes "Audio513567_cache.dat".
     */
    private static final String MODULE_NAME = "Audio513567";


    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * the share actions use it for the fallback text when no track label exists.
     */
    int appNameRes = -1;

    /**
     * Context menu group ids: the group chosen when an item is added tells onContextItemSelected
     * which action to run, while the item id carries the track position, so each group value must
     * differ from every other group.
     */
    private static final int CONTEXT_GROUP_FOR_TRACK_INFO = 6;

    private static final int CONTEXT_GROUP_FOR_SET_AS_RINGTONE = 1;

    private static final int CONTEXT_GROUP_FOR_SET_AS_NOTIFICATION_SOUND = 2;

    private static final int CONTEXT_GROUP_FOR_SET_AS_ALARM_SOUND = 3;

    private static final int CONTEXT_GROUP_FOR_SHARE = 4;

    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected, while onTrackContextMenu in this
     * class adds items only for groups 1, 2, 3, 4 and 6.
     */
    private static final int CONTEXT_GROUP_FOR_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_FOR_DOWNLOAD_CACHE = 12;
    private static final int CONTEXT_GROUP_FOR_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_FOR_PLAY = 14;
    private static final int CONTEXT_GROUP_FOR_PLAY_NEXT = 15;
    private static final int CONTEXT_GROUP_FOR_PAUSE = 16;
    private static final int CONTEXT_GROUP_FOR_STOP = 17;
    private static final int CONTEXT_GROUP_FOR_RESTART = 18;
    private static final int CONTEXT_GROUP_FOR_DELETE_CACHED = 19;

    /**
     * The pending sound-setting request, kept while the user visits the write-settings screen or
     * answers the storage permission prompt; -1 in either field means no request is pending, and
     * every path that ends a request resets both together.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Each code serves both as the runtime permission request code and as the selector that
     * setSoundWithPermission and onRequestPermissionsResult map to a RingtoneManager type: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int ACTION_REQUEST_SOUND = 50;


    /**
     * Set when playbackConnection connects and nulled in onDestroy; nearly every use checks it for
     * null because clicks and broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;

    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean restoreEnabled = true;
    /**
     * Static, so every instance of this activity shares one reachability checker;
     * isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();


    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Kept and reused by showToast so quick mode changes replace the visible text instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * ARGB defaults of white at alpha 0xDF (223 of 255) until applyToolbarTheme derives the real
     * active and inactive tints from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Each flag gates both adding the matching context-menu item in onTrackContextMenu and acting
     * on it in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true,
            notificationMenuEnabled = true, alarmMenuEnabled = true,
            shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its own icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
     * onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;

    /**
     * Created during activity construction on the main thread, so its posts from track-info
     * callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Last toolbar swatch color, applied to the music control bar background.
     */
    private int toolbarColor;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist; it can be replaced by the service's own instance when both describe
     * the same playlist, so index and state changes are then shared.
     */
    private Playlist playlist;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private PendingTaskHolder pendingTaskHolder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirror of the track title text, even when the title view is absent; saved in the instance
     * state and compared with the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;
    /**
     * refreshNeeded keeps the refresh menu item; progressWhenReady records that the refresh
     * spinner was requested before the menu item existed.
     */
    private boolean refreshNeeded, progressWhenReady;
    private boolean playlistExpandable;

    /**
     * When set, track 0 is played once both the service and the playlist are ready; onCreate
     * resets it to false.
     */
    private boolean resumeOnLoad;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;

    /**
     * Null means the receiver is not registered; onStart registers each one only when null and
     * onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private MenuItem refreshItem;

    /**
     * Cached view lookups; onStop nulls titleView and seekbar so they are looked up again after a
     * restart.
     */
    private SeekBar seekbar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to the playlist manager for every load, save and expand request and in the download
     * autoplay reload intent.
     */
    private static final String PLAYLIST_FILENAME = MODULE_NAME + "_playlist.json";

    /**
     * CACHE_FILENAME is the cache file selected on connection; CACHE_OLD_FILENAME is the
     * module-named file passed to loadIfMissing afterwards.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_OLD_FILENAME = MODULE_NAME + "_cache.dat";

    /**
     * serviceBinding is true from bindService until onStop; together the two flags stop onStart
     * from binding twice and tell onStop that unbindService is due.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and each
     * consumer resets it to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity and the service once the playback service is bound: UI first, then
     * playlist ownership, then any one-time auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // running AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist checks so the seekbar and times already reflect whatever
            // the service is doing.
            refreshPlayerUi();

            // A paused service on this playlist restarts the blinking time label lost with the
            // previous activity instance.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // An empty or null service playlist receives ours; a matching one replaces ours so
            // both sides share a single instance, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch-requested track wins over resumeOnLoad; both are cleared afterward so
                // neither repeats on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeOnLoad = false;

                } else if (resumeOnLoad) {
                    playTrack(0);
                    resumeOnLoad = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection for the download cache service; it is the only place in this class that sets
     * cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, and only then is the older module-named
            // file passed to loadIfMissing.
            cacheService.switchFile(CACHE_FILENAME);
            cacheService.loadIfMissing(CACHE_OLD_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTaskHolder = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, so repeated runs make the time
     * blink while playback is paused.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;

    /**
     * Polls the service once per second: a position of -1 shows "0:00", and the runnable only
     * reposts itself while the service reports playing, so polling ends by itself once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekbar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekbar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekbar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekbar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True while the track-info dialog is on screen; it is saved across recreation and forces a
     * fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Scroll position of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2; fillTrackInfo writes them and the instance state carries them
     * across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * pendingItem is the track whose info is being fetched, trackInfoTask the fetch in flight, and
     * lastBadHtml a stream URL that isNewHtml treats as not worth fetching again.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    private static String getAnalyticsEventName() {
        return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every item is added with the track position as its item id so onContextItemSelected can
     * recover the track from getItemId.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {

        // Out-of-range positions get no menu items at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_FOR_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                // Without an item the header falls back to a generic title and the track-info
                // entry is left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a telephony-capable device; hasCellularPhone also answers
            // true when no TelephonyManager exists.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(CONTEXT_GROUP_FOR_SET_AS_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_FOR_SET_AS_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_FOR_SET_AS_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_FOR_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio513567_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the write-settings screen: if writing is now allowed and a
     * request is pending, it moves on to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case ACTION_REQUEST_SOUND: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                        setSoundWithPermission(permissionRequestCode, permissionRequestTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id; play, pause and stop silently do nothing before the service is bound.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Pushes our playlist into the service before starting, so the play intent's
            // TRACK_INDEX (current index, or 0 without a playlist) refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);

            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());

            startService(intent);

        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());

            startService(intent);

        } else if (id == R.id.prev) {
            // While the service plays this playlist the service moves tracks; otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());

                startService(intent);

                return;
            }

            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(intent);

                return;
            }

            if (playlist != null) {
                // MANUAL tells the playlist the advance came from the user.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Any mode other than SEQUENTIAL counts as on, so the tap switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index written by onTrackContextMenu; -1 is not ours and goes to
     * super. Cases that break fall through to the final return true, so only id -1 and unknown
     * groups return super's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Only records the item and shows the progress dialog; onPrepareDialog for dialog 3
            // picks the stream, asset or remote fetch from pendingItem.
            case CONTEXT_GROUP_FOR_TRACK_INFO: {

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null) {
                        if (selectedItem.type.isStream()) {
                            pendingItem = selectedItem;
                            showDialog(3);

                        } else {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                }

            }

            return true;

            // Only cacheable, non-stream tracks are downloaded; a PLAY intent for AudioService is
            // wrapped in a PendingIntent that the cache service receives to start the track after
            // the download.
            case CONTEXT_GROUP_FOR_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null) {
                        boolean isOnline = selectedItem.isCacheable();
                        boolean isDownloadable =
                                isOnline && !selectedItem.type.isStream();

                        if (isDownloadable) {
                            // Fresh request codes keep PendingIntents apart, since getService with
                            // an equal intent and the same request code returns the existing
                            // token; a second code is drawn for the playlist reload intent.
                            int pendingIntentRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = selectedItem.title;

                            Intent startIntent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.audio.action.PLAY", null,
                                    this, AudioService.class);
                            startIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TRACK_INDEX", track);
                            startIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            // The playlist id, manager prefix, title and reload intent travel with
                            // the play request so the service can find or reload this playlist
                            // when the download finishes.
                            startIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio513567_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio513567_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            startIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(
                                    this, pendingIntentRequestCode, startIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true,
                                            autoplayIntent);

                                } else {
                                    Intent download = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", selectedItem.uri);
                                    download.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY", true);
                                    download.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(download);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                }

            }

            break;

            // Same eligibility as the download case, but with no autoplay intent, so the file is
            // only cached.
            case CONTEXT_GROUP_FOR_DOWNLOAD_CACHE: {

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null) {
                        boolean isOnline = selectedItem.isCacheable();
                        boolean isDownloadable =
                                isOnline && !selectedItem.type.isStream();

                        if (isDownloadable) {
                            if (cacheService != null) {
                                cacheService
                                        .downloadIfNeeded(selectedItem.uri);

                            } else {
                                Intent download = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", selectedItem.uri);
                                download.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY", false);
                                startService(download);
                            }

                            return true;
                        }
                    }
                }

            }

            break;

            // Cancelling needs a bound cache service; unlike download and delete there is no
            // intent fallback.
            case CONTEXT_GROUP_FOR_CANCEL_DOWNLOAD: {

                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null) {
                        cacheService
                                .cancelDownload(selectedItem.uri);

                        return true;
                    }
                }

            }

            break;

            // Play and play-next both start the chosen track at once through playTrack.
            case CONTEXT_GROUP_FOR_PLAY:
            case CONTEXT_GROUP_FOR_PLAY_NEXT:
                playTrack(track);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the chosen track is the current one of the playlist the service is
            // playing; the position and auto-resume are reset first.
            case CONTEXT_GROUP_FOR_PAUSE: {

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean isCurrentTrack = playlist.isCurrentIndex(track);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }

            }

            break;

            case CONTEXT_GROUP_FOR_STOP: {

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean isCurrentTrack = playlist.isCurrentIndex(track);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }

            }

            break;

            // Two independent resets: seeking the service to 0 when the track is current, and
            // clearing the cache service's stored progress for the track's URI. Either one
            // triggers a list redraw; a non-current track with a bound cache only gets its stored
            // progress reset.
            case CONTEXT_GROUP_FOR_RESTART: {

                if (audioService != null && playlist != null) {
                    boolean restarted = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track);
                    if (restarted) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                    }

                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(track), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

            }

            break;

            // Deletes the cached copy directly through the bound cache service, or otherwise sends
            // a DELETE intent.
            case CONTEXT_GROUP_FOR_DELETE_CACHED: {

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);

                        } else {
                            Intent delete = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", selectedItem.uri);
                            startService(delete);
                        }

                        return true;
                    }
                }

            }

            break;

            // With write-settings already allowed (always true below API 23) the flow moves
            // straight to the storage permission step; otherwise the user is first asked to open
            // the settings screen. The notification and alarm cases below follow the same pattern.
            case CONTEXT_GROUP_FOR_SET_AS_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_RINGTONE, track);
                    } else {
                        setSoundWithSettingsPermission(MY_PERMISSIONS_REQUEST_RINGTONE, track);
                    }
                    return true;
                }

                break;

            case CONTEXT_GROUP_FOR_SET_AS_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, track);
                    } else {
                        setSoundWithSettingsPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, track);
                    }
                    return true;
                }

                break;

            case CONTEXT_GROUP_FOR_SET_AS_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_ALARM, track);
                    } else {
                        setSoundWithSettingsPermission(MY_PERMISSIONS_REQUEST_ALARM, track);
                    }
                    return true;
                }
                break;

            // Shares a plain-text label for the chosen track; the activity is started only when an
            // item was found.
            case CONTEXT_GROUP_FOR_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null) {
                            String shareText = buildTrackLabel(selectedItem);
                            // An empty label is replaced by the listening_to text built with the
                            // app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNames.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }

                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then chooses the playlist source: built
     * at once from resources, loaded or expanded by the manager, or left to a manager task already
     * in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio513567_activity_title);

        // The stub is replaced by the music controls layout; setInflatedId(NO_ID) makes the
        // inflated view keep the id from its own layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons may be absent from a layout, so each is wired only when found.
        if (playButton == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is expected in audio_main; setHasFixedSize lets the RecyclerView skip
        // relayout on item changes that leave its size alone.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNames.getAppNameResId(this);
        }

        boolean loadRemote = false;

        // A saved pendingItem means a track-info fetch was running, so loadRemote forces a fresh
        // playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadRemote = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is put back on screen at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        resumeOnLoad = false;

        // The manager's status is read first so a load or expansion already under way is not
        // started again.
        if (!Audio513567_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio513567_track_types, R.array.Audio513567_track_files);

            // An expandable playlist keeps the refresh item and is loaded from the saved file; the
            // maximum age is 0 when track info was showing or pending, else one day (86,400,000
            // ms).
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxPlaylistAge;
                if (showingTrackInfo || loadRemote) {
                    maxPlaylistAge = 0;

                } else {
                    // one day
                    maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxPlaylistAge);

            } else {

                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with modes taken from preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio513567/playlist_952126_592877_513567";
                expander = expander
                        .fromResources(this, R.array.Audio513567_track_files,
                                R.array.Audio513567_track_titles,
                                R.array.Audio513567_track_descriptions,
                                R.array.Audio513567_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }

        } else {
            // On a fresh launch while the manager is busy, the expandable flag is recomputed; the
            // playlist itself arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio513567_track_types, R.array.Audio513567_track_files);
            }

            if (Audio513567_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the tints from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the collected track info; dialog 3 is an indeterminate progress dialog shown
     * while it is being fetched.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the view is placed inside the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of dismissing the info dialog clear showingTrackInfo
                                // so it is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one and onPrepareDialog starts a new fetch; nothing happens when no
                // task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the options menu; the refresh item is kept only when refreshNeeded is set, and a
     * spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                action.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a superclass overload that takes the inflater, the menu and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    /**
     * Cancels any track-info fetch and stops blinking; service unbinding has already been done in
     * onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    /**
     * Options not handled here, including the two shuffle items that leave handled false, also go
     * to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position and playback state before asking the manager to expand the
            // playlist again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Prefers the service's now-playing text unless it equals no_track, then appends the
            // item's web URL; for title "X" and URL "u" the text is the listening_to text for "X",
            // a space, then "u".
            case R.id.share:

                String trackTitle = "";

                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title
                                .equals(getString(R.string.no_track))) {
                            trackTitle = getString(R.string.listening_to,
                                    title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildTrackLabel(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            AppNames.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:

                if (audioService != null) {

                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(stop);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retaining = false;
    }

    /**
     * Runs every time a managed dialog is shown: dialog 2 is filled from the track-info fields,
     * and dialog 3 starts the fetch that will eventually show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (text != null) {
                            // An empty title shows track_has_no_title; for each of the other
                            // sections below, an empty value hides the heading, divider line and
                            // text together.
                            if (trackInfoTitle != null
                                    && trackInfoTitle.length() > 0) {
                                text.setText(trackInfoTitle);
                            } else {
                                String noTitle = getString(R.string.track_has_no_title);
                                text.setText(noTitle);
                            }
                        }

                        View header = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View line = trackInfoView
                                .findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        if (trackInfoArtist == null
                                || trackInfoArtist.length() <= 0) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }

                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }

                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }

                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null
                                || trackInfoShoutcast.length() <= 0) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }

                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null
                                || trackInfoDescription.length() <= 0) {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }

                        } else {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                // The saved scroll is only reapplied when a description exists,
                                // and is posted so it runs after the dialog has laid out its
                                // content.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;

            // A null item posts the error runnable; a stream URL other than lastBadHtml is fetched
            // for metadata, while a repeat of lastBadHtml shows empty metadata at once; non-stream
            // items are read from an asset descriptor or fetched remotely.
            case 3:

                // Local copy, so the catch block below can still pass the item after the field is
                // cleared.
                AudioItem pendingItem = this.pendingItem;
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio513567_TrackInfoErrorRunnable(this));
                    }

                } else if (pendingItem.type.isStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;

                        Audio513567_MetadataListener callback = new Audio513567_MetadataListener(this, pendingItem);
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{pendingItem.uri});

                    } else {
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    }

                } else {
                    this.pendingItem = pendingItem;

                    Audio513567_TrackInfoCallback callback = new Audio513567_TrackInfoCallback(this, pendingItem);

                    if (pendingItem.isAsset()) {

                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = pendingItem.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is prefixed, so folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            this.pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio513567_EmptyTrackInfoRunnable(this, pendingItem));
                            }
                        }

                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{pendingItem.uri});
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio items that match the stored modes; any repeat mode other than ALL_TRACKS or
     * ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
        if (subMenu != null) {
            SubMenu submenu = subMenu.getSubMenu();
            if (submenu != null) {
                int resId;
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;

                } else {
                    resId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        subMenu = menu.findItem(R.id.repeat_mode);
        if (subMenu != null) {
            SubMenu submenu = subMenu.getSubMenu();
            if (submenu != null) {
                int resId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the sound for the stored track; every outcome, including codes passed to super,
     * ends by clearing the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case MY_PERMISSIONS_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case MY_PERMISSIONS_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * On return to an expandable playlist, the manager's status decides: EXPANDED expands again,
     * SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerState state = Audio513567_PlaylistManager.readStatus(this);
            if (state == PlaylistManagerState.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistManagerState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll position is captured only while the info
     * dialog is showing, otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View dialogView = trackInfoView;
            if (dialogView != null) {
                View scrollView = dialogView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action only when neither bound nor binding, then registers the three
     * local receivers; each filter's actions match the branches of its receiver's onReceive.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; serviceBound becomes true only in
            // onServiceConnected.
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds, unregisters every receiver and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {

            if (!Audio513567_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only binding, because bindService was already called and the
        // connection is registered.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekbar = null;

        stopRefreshProgress();
    }

    /**
     * -1 means no swatch color; otherwise the control bar takes the toolbar color before the tints
     * are recomputed from actionBarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int actionBarColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(actionBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; the separate
     * cancel listener covers back-press or outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, restores the scroll position
     * saved under "listIndex", then runs any pending auto play.
     */
    private void refreshTrackList() {

        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio513567);

            trackList.setAdapter(adapter);

        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isInPlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Plays only when the service is stopped or paused on another playlist; a service
                // paused on this playlist keeps its track. autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isInPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (!resumeOnLoad) {
                return;

            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isInPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isInPlaylist)) {
                    playTrack(0);
                }
            }
            resumeOnLoad = false;
        }
    }

    /**
     * Named preferences hold the shuffle and repeat modes, apart from the activity-private
     * preferences from getPreferences that hold the list position.
     */
    private static final String APP_PREFERENCES = "com.welnobex.hadroh.ramadhan.offline.terbaru.AudioActivity";

    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";

    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                APP_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * valueOf either returns a constant or throws for an unknown stored name, so the fallbacks
     * below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String s = preferences.getString(REPEAT_MODE_PREFERENCE,
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(s);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {

        SharedPreferences preferences = getAudioPreferences();

        Playlist.PlaylistMode playlistMode = null;
        if (preferences != null) {

            String s = preferences.getString(PLAYLIST_MODE_PREFERENCE,
                    Playlist.PlaylistMode.SEQUENTIAL.name());

            playlistMode = Playlist.PlaylistMode.valueOf(s);
        }

        if (playlistMode == null) {

            if (playlist != null) {
                playlistMode = playlist.playlistMode;

            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();

            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row so the list reopens there; NO_POSITION (-1) is saved as
     * 0. Player state and current index are written only with a playlist, and commit writes
     * synchronously.
     */
    private void savePlaybackState() {

        int topIndex = 0;
        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor ed = sharedPreferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * With the refresh item present its action view is expanded as the spinner; otherwise
     * progressWhenReady makes onCreateOptionsMenu start it once the item exists.
     */
    private void startRefreshProgress() {

        boolean proceed = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            proceed = false;
        }

        // remember to start the progress once the menu item exists
        progressWhenReady = proceed;
    }

    private void stopRefreshProgress() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise PHONE_TYPE_NONE means no cellular
     * radio.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same playlist as ours.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean servicePlaylistIsCurrent = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                servicePlaylistIsCurrent = true;
            }
        }

        return servicePlaylistIsCurrent;
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service; when the service is on a different
     * playlist it keeps that one and this method returns without changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // Callers assign the field before calling, so playlist and newPlaylist are then
                // the same object; the index transfer runs only when the service holds another
                // instance of the same playlist.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state before the service
                // receives it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * With no service or another playlist playing, every control is reset to an idle state;
     * otherwise duration, position, title and play/pause reflect the service, and polling restarts
     * while playing.
     */
    private void refreshPlayerUi() {

        seekbar = (SeekBar) findViewById(R.id.seekbar);
        if (seekbar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekbar.setEnabled(false);
            seekbar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekbar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            seekbar.setMax(audioService.getDuration());
            // The title is replaced only when no title is showing or it reads no_track, so an
            // error message or broadcast text is kept.
            if (titleView == null || statusText == null
                    || statusText
                    .equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int progress = audioService.getCurrentPosition();
            String time;
            if (progress != -1) {
                seekbar.setProgress(progress);

                time = TimeFormatter.format(progress);

            } else {
                seekbar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);

            int duration = audioService.getDuration();
            if (duration != -1) {
                time = TimeFormatter.format(duration);

            } else {
                time = "0:00";
            }
            setTotalTimeText(time);

            if (audioService.isPlaying()) {
                seekbar.postDelayed(progressUpdater, 1000);
            }

        } else {
            seekbar.setProgress(0);
        }

        // Only user drags seek, and only when this playlist is the one playing; the time label
        // follows the thumb in any case.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService == null) {
                        return;
                    }

                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    String time = TimeFormatter.format(progress);
                    setCurrentTimeText(time);
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * -1 derives the active tint from the toolbar theme's primary text color, keeping the previous
     * value if the theme does not resolve; the inactive tint is the theme's secondary text color,
     * with the active tint as fallback.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int parentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (parentResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeStyle(this, parentResId));
                activeColor = color;
            }

        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int parentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (parentResId != 0) {
            inactiveColor = ThemeUtils
                    .getSecondaryTextColor(ThemeUtils.obtainThemeStyle(this, parentResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the current modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * statusText is stored even when the title view is missing, so the text can be restored later.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void resetSeekbar() {
        if (seekbar == null) {
            seekbar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekbar != null) {
            seekbar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Moves the current index first, then gets the item through the adapter; without an item
     * nothing is sent, and without a service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next title update finds the view again.
            titleView = null;

            // An unbound service is bound with the play intent; a bound one just refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);

            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; an older saved
     * file than the maximum age is treated as not loaded.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.action.LOAD", null,
                this, Audio513567_PlaylistManager.class);
        loadIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The playlist object is handed over through the manager's static setter before the SAVE
     * intent, which carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.action.SAVE", null,
                this, Audio513567_PlaylistManager.class);
        saveIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio513567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a fresh expander playlist, passes the resource array ids and the file
     * name, and asks it to save after expanding, then shows the refresh spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio513567_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new
                Playlist.PlaylistExpander(this);
        expander.path = "Audio513567/playlist_952126_592877_513567";
        expander.expandMode =
                Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio513567_PlaylistManager.setCurrentPlaylist(expander.build());


        expandIntent.putExtra(
                "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio513567_track_files);
        expandIntent.putExtra(
                "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio513567_track_titles);
        expandIntent.putExtra(
                "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio513567_track_descriptions);
        expandIntent.putExtra(
                "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio513567_track_types);

        expandIntent.putExtra(
                "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        expandIntent.putExtra(
                "com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshProgress();

    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return getString(resId);
    }

    /**
     * False for a null URL or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the task and pending item at once, then on the UI thread swaps the progress dialog
     * for the filled info dialog with scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Without metadata, or with the shared empty instance, only the item title is used; otherwise
     * the song title follows two line separators, and a five-line block of status, listeners,
     * peak, max and bitrate is built.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String separator = System.getProperty("line.separator");

        String title;

        if (metadata == null || metadata == StreamMetadata.empty()) {
            title = item.title;
            trackInfoShoutcast = "";

        } else {
            if (metadata.getSongTitle().length() > 0) {
                title = item.title + separator
                        + separator + metadata.getSongTitle();

            } else {
                title = item.title;
            }

            // Any non-zero status is shown as online.
            boolean online = (metadata.status != 0);

            int statusResId;
            if (online) {
                statusResId = R.string.metadata_status_online;

            } else {
                statusResId = R.string.metadata_status_offline;
            }

            String status = getString(statusResId);
            String listenership =
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            String max = getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate,
                    metadata.bitrate);

            trackInfoShoutcast = status + separator + listenership
                    + separator + peak + separator + max + separator
                    + bitRate;
        }

        trackInfoTitle = title;
        // Artist, album and year are set empty, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Reads both modes from preferences so the indicators match what was stored.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the inactive tint, SHUFFLE uses the active tint,
     * and any other mode gets the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = inactiveColor;
            switch (playlistMode) {
                case SEQUENTIAL:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is reshuffled on SHUFFLE; the service's playlist is reshuffled only when
     * its order differs from ours or we have none, so a shared instance is not shuffled twice. The
     * mode is then stored.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {

        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean shuffle;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameShuffle(playlist);

                } else {
                    shuffle = true;
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF keeps the inactive tint; ONE_TRACK swaps to the repeat-one icon; both ONE_TRACK and
     * ALL_TRACKS end with the active tint applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the request, then asks whether to open the write-settings screen for this package;
     * OK launches it with code 50 and onActivityResult continues, while any other answer clears
     * the request.
     */
    private void setSoundWithSettingsPermission(int requestCode, int track) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = track;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welnobex.hadroh.ramadhan.offline.terbaru"));
                        startActivityForResult(intent, ACTION_REQUEST_SOUND);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the stored
     * preference, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the toast once with empty text and reuses it with new text on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Restores the time label to visible so a stop mid-blink does not leave it hidden; with no
     * time view yet, the blinker is not stopped.
     */
    private void stopBlinking() {

        if (blinker == null || currentTimeView == null) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * The pause button shows only when the service is playing this playlist; in every other case
     * the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid index, a non-stream item and, for
     * ringtones, a phone; the item, folder and type then go to SetRingtoneService, whose result
     * comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setSoundFromTrack(int track, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularPhone()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.AUDIO_ITEM", item);

                    setIntent.putExtra(
                            "com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setIntent.putExtra(
                            "com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setIntent);

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without storage permission, either explains first through a dialog or requests directly, and
     * onRequestPermissionsResult finishes; with permission, sets the sound at once and clears the
     * request.
     */
    private void setSoundWithPermission(int requestCode, int track) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                // Uses the stored permissionRequestCode, which equals the
                                // requestCode passed into this call.
                                ActivityCompat.requestPermissions(Audio513567.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(Audio513567.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_RINGTONE:
                    setSoundFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_NOTIFICATION:
                    setSoundFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_ALARM:
                    setSoundFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, so title "T", artist "A",
     * year "Y" give "T (A, Y)", and a web URL "u" makes "T (A, Y) u"; without a title the URI is
     * used. The result is wrapped in the listening_to text.
     */
    private String buildTrackLabel(AudioItem item) {
        String titleWithArtistInfo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {

                    titleWithArtistInfo = title + " (";

                    if (hasArtist) {
                        titleWithArtistInfo += artist;

                        if (hasAlbum) {
                            titleWithArtistInfo += ", " + album;
                        }
                        if (hasYear) {
                            titleWithArtistInfo += ", " + year;
                        }

                    } else if (hasAlbum) {
                        titleWithArtistInfo += album;

                        if (hasYear) {
                            titleWithArtistInfo += ", " + year;
                        }

                    } else if (hasYear) {
                        titleWithArtistInfo += year;
                    }

                    titleWithArtistInfo = titleWithArtistInfo + ")";

                } else {
                    titleWithArtistInfo = title;
                }

                if (item.hasWebUrl()) {
                    if (titleWithArtistInfo.length() > 0) {
                        titleWithArtistInfo = titleWithArtistInfo + " ";
                    }

                    titleWithArtistInfo += item.uri;
                }

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    titleWithArtistInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to,
                titleWithArtistInfo);
    }

    /**
     * Both matched actions currently leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, then updates controls
     * per action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.STATE");
                intent.getIntExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new track's title, the pause button and a zeroed
                    // position.
                    case Preparing:

                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekbar != null) {
                            seekbar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:

                        resetSeekbar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A real title is cleared on stop, while a null or no_track status is left
                        // alone.
                        if (statusText == null
                                || statusText
                                .equals(getString(R.string.no_track))) {

                        } else {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        // refreshPlayerUi restarts the progress polling that stops when playback
                        // is not running.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Paused:

                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekbar != null) {
                    int progress = intent.getIntExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(progress);

                    String time = TimeFormatter.format(progress);
                    setCurrentTimeText(time);
                }

            } else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);

            } else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces ours, a failed load
     * triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Because && binds tighter than ||, this reads: no service, or a service with a
                // non-null playlist that differs from ours. A service with a null playlist counts
                // as in the service.
                boolean playlistIsInService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsInService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The manager's static playlist replaces ours, and the stored modes override
                // whatever modes it was saved with.
                Playlist audioPlaylist = Audio513567_PlaylistManager
                        .getCurrentPlaylist();

                if (audioPlaylist != null) {
                    playlist = audioPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateIndicators();

                    // Writes the loaded playlist, now carrying the stored modes, back through the
                    // manager.
                    savePlaylist();

                    if (playlistIsInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();

            } else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handover as after loading, without the save because the expand request
                // already asked the manager to save, and the spinner stops even if no playlist
                // arrived.
                boolean playlistIsInService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsInService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist audioPlaylist = Audio513567_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null) {
                    playlist = audioPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateIndicators();

                    if (playlistIsInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();

            } else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513567.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by stopping the spinner; saving and
                // loading errors are ignored.
                String stateName = intent
                        .getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistManagerState state = PlaylistManagerState.valueOf(stateName);

                    switch (state) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:

                            stopRefreshProgress();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records for every track with the files on storage and, when the playback
     * service is bound, with what it is playing; all state is reached through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio513567 activity;

        @Override
        protected final Object doInBackground(Object... params) {

            Playlist currentPlaylist = this.activity.playlist;
            boolean cacheUpdated = false;

            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Without storage available no file can be confirmed, so every cached flag for
                // downloaded entries is cleared.
                boolean verifyFiles = CachePreferences.isStorageAvailable();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean servicePlaylistIsCurrent = this.activity.playlist
                            .isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem serviceItem = servicePlaylistIsCurrent ? this.activity.audioService
                            .getCurrentItem() : AudioItem.empty();

                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isServiceItem = track.matches(serviceItem);

                            // A cached entry whose file cannot be confirmed loses its flag; a
                            // DOWNLOADED entry not yet flagged gains the flag if its file exists,
                            // otherwise it drops back to NONE.
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(verifyFiles && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setCacheFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (verifyFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCacheFlag(url, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(url,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                // Queued cacheable non-stream tracks are downloaded when
                                // auto-download is on; PLAYING or STREAMING marks on anything
                                // other than the service's current item become STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isCacheable() && !track.type.isStream()) {
                                        this.activity.cacheService.downloadIfNeeded(track.uri);
                                    }

                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!servicePlaylistIsCurrent || !isServiceItem)) {
                                    this.activity.cacheService.updateStatus(url,
                                            CacheItem.CacheStatus.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED;
                            // when it is neither playing nor paused its status is left as it is.
                            if (servicePlaylistIsCurrent && isServiceItem) {
                                CacheItem.CacheStatus playingStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.cacheService.updateStatus(url, playingStatus);
                                cacheUpdated = true;
                            }
                        }
                    }

                } else {
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (verifyFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCacheFlag(url, false);

                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verifyFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCacheFlag(url, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(url,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                }

                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        /**
         * Redraws the list only when the pass changed a record and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled() && cacheUpdated && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
