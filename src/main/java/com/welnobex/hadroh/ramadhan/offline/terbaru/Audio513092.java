package com.welnobex.hadroh.ramadhan.offline.terbaru;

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
 * Acts as the click listener for every transport button wired in onCreate, and as the adapter's
 * selection and context-menu listener. The adapter reports rows by track index, which this class
 * uses both as the playlist position and as the context menu item id.
 */
public class Audio513092 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1, meaning "not resolved yet"; onCreate resolves it once through AppNames, and
     * the share actions use it to name the app when there is no track text.
     */
    int appNameResId;
    /**
     * Tint for controls in their "on" state; applyThemeColor replaces the constructor's default
     * with a toolbar-derived color.
     */
    private int activeColor;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColor derives
     * it from the toolbar theme's secondary text color.
     */
    private int inactiveColor;
    /**
     * Background color handed over by onToolbarSwatchReady and painted onto the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Gates for the context menu entries and their handlers; the constructor turns all five on,
     * and the same flag is checked again when the entry is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers below.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder in playerConnection; most UI paths check it for null because it stays
     * null until the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    /**
     * serviceStarting is set when bindService is issued and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean cacheBound;
    /**
     * Mirrors the text last written to the track title view by setTrackTitle. Receivers compare it
     * with the no_track string to decide whether to blank the title, and it is saved and restored
     * with the instance state.
     */
    private String statusText;

    /**
     * Set just before a configuration change is retained and cleared in onPause.
     */
    private boolean progressBlinker;
    /**
     * Toggled on every run of the blink runnable, so the current-time label alternates between
     * shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Created when the activity object is constructed, so it posts to that thread's looper;
     * track-info results and dialog removal are routed through it.
     */
    private final Handler handler = new Handler();

    /**
     * One toast reused by showToast, so quick successive mode changes replace the text instead of
     * queueing separate toasts.
     */
    private Toast toast;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area; it is saved from the live dialog in
     * onSaveInstanceState and reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the track info dialog; showTrackInfo fills them and they survive recreation
     * through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel listener
     * clear it, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is parcelled into the
     * saved state, so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; the progress dialog's cancel, onDestroy and showTrackInfo cancel or
     * clear it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewTrack compares a stream URI against this value; when they are equal, the dialog shows
     * empty metadata instead of starting a fetch. It is volatile because the info tasks run off
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop so it does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track it applies to, kept
     * across the permission dialogs; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when the track arrays need the playlist manager to expand them; onStop saves and
     * onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu entry is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefresh;
    /**
     * Records a refresh spinner that was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressPending;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed,
     * and reset to -1, the first time a playlist and service are both available.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;

    /**
     * The list shown by the adapter. It can be swapped for the service's own instance when both
     * describe the same playlist, so index and state changes are shared.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTaskHolder pendingConnectionTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sets the defaults and builds the two service connections and the two runnables here, because
     * they capture this instance's fields.
     */
    public Audio513092() {
        appNameResId = -1;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // ARGB white with alpha 0xdf (223 of 255). Both tints keep this value until
        // applyThemeColor runs at the end of onCreate.
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceStarting = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionVisible = true;
        blinkVisible = false;
        lastRotation = -1;
        autoPlayTrack = -1;
        // Handles the playback service bind: keeps the service, refreshes the controls, restarts
        // the paused blink, and reconciles the service's playlist with this screen's before any
        // pending auto-play starts.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName component, IBinder ibinder) {
                // The binder exposes the service through a reference whose get() may yield null,
                // which is why the code below checks audioService again.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
                serviceBound = true;
                updatePlaybackState();
                // A paused service keeps the time label blinking after reconnecting, just as a
                // Paused broadcast would.
                if(audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if(progressRunnerTask != null)
                        progressRunnerTask.start();
                }
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, simply adopts ours, starting
                    // from position 0 with auto-resume off.
                    if(servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
                        if(trackListAdapter != null)
                            trackListAdapter.setPlaylist(servicePlaylist);
                    }
                    // An explicit track from the intent wins over a generic pending auto-play.
                    // Either one fires at most once because it is cleared right after. Example:
                    // AutoPlayTrack=3 gives playTrack(3), then autoPlayTrack becomes -1.
                    if(autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if(autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators read the persisted modes rather than the service, so they match
                // what the menus show.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        // Handles the cache service bind: keeps the service, marks it bound, and names its data
        // files as soon as the binding arrives.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName component, IBinder ibinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
                cacheBound = true;
                // switchFile runs before loadIfMissing, so the service has its working file
                // selected before the second load is asked for.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadIfMissing("Audio513092_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                cacheBound = false;
                // A lost cache connection also drops any task that was waiting on that connection.
                pendingConnectionTask = null;
            }

        };
        // Each tick flips the current-time label between VISIBLE and INVISIBLE; start() is called
        // on Paused and stopBlinking() stops it and leaves the label visible.
        progressRunnerTask = new BlinkHelper(new Runnable() {

            @Override
            public final void run() {
                if(currentTimeView != null)
                {
                    if(blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service once per second: it copies the position into the seek bar and time
        // label, then posts itself again 1000 ms later only while the service reports playing, so
        // the loop ends by itself on pause or stop.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then falls back to "0:00".
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * The common guard for UI updates: true only when a service is bound, a playlist exists, and
     * the service's playlist is the same one as this screen's.
     */
    final boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag set just before the base class retains its state across a configuration change.
        progressBlinker = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the base class has set up the content view that every
        // findViewById below depends on.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio513092_activity_title);
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null)
        {
            // With an inflated id of NO_ID, the inflated controls keep their own id, so the later
            // lookups by R.id.play and similar ids still find them.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsContainer = musicControlsStub.inflate();
            if(musicControlsContainer == null)
                musicControlsStub.setVisibility(View.GONE);
        }
        // Buttons are looked up only if not cached, because updatePlayPauseButtons may already
        // have found them.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);
        // recyclerView is used without a null check here and in many handlers, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameResId == -1)
            appNameResId = AppNames.getAppNameResId(this);
        boolean gettingTrackInfo = false;
        boolean showProgressDialog = true;
        // Restores what onSaveInstanceState wrote. A parcelled pendingTrackItem means an info
        // fetch was running, and that changes which max age is used for the playlist load below.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also restores statusText.
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // The launcher can ask for a track to start playing once the list and service are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, this screen decides how to build the playlist. If it is loading
        // or expanding, its broadcast will deliver the result, and only the flags are set here.
        if(!Audio513092_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio513092_track_types, R.array.Audio513092_track_files);
            // Non-expandable track arrays become a playlist synchronously, using the saved shuffle
            // and repeat modes, and go straight into the list view.
            if(!playlistExpandable)
            {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio513092/playlist_952126_592877_513092";
                pe = pe.fromResources(this, R.array.Audio513092_track_files, R.array.Audio513092_track_titles, R.array.Audio513092_track_descriptions, R.array.Audio513092_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.playlistMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                updatePlaylistView();
            } else
            {
                // Expandable arrays show the refresh entry and load the saved JSON playlist
                // through the manager.
                needRefresh = true;
                if(gettingTrackInfo)
                    showProgressDialog = false;
                else
                if(showingTrackInfo)
                    showProgressDialog = false;
                // The max age is one day (86,400,000 ms) on a plain start, but 0 when an info
                // fetch or the info dialog is being restored.
                loadPlaylist(showProgressDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            }
        } else
        {
            // On a fresh start while the manager is already busy, the flags are recomputed from
            // the arrays; after recreation they were restored from the bundle instead.
            if(savedInstanceState == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio513092_track_types, R.array.Audio513092_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }
            // The spinner request is recorded in progressPending until the menu exists.
            if(Audio513092_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColor to derive colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Maps the storage permission result back to the sound type: 1 ringtone, 2 notification, 3
     * alarm. Nothing is set unless the first result is PERMISSION_GRANTED. The pending fields are
     * cleared for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the request so the
     * permission callback can finish it, then asks for storage write permission, showing a
     * rationale dialog first when the platform recommends one. If permission is already held, it
     * starts at once and clears the pending state.
     */
    private void setSoundWithPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // OK requests the permission with the stored code; Cancel, other buttons and
                // dismissal clear the pending state, so a later result cannot act on a stale
                // track.
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch(which)
                        {
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio513092.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionRequest);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                // No rationale is needed, so the permission is requested directly; the pending
                // fields stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
                return;
            }
        } else
        {
            // Permission already held: the code maps straight to the ringtone type without a
            // callback.
            switch(requestCode)
            {
                case 1:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            return;
        }
    }

    /**
     * Picks the tints for the music controls and applies them. -1 means "derive from the toolbar
     * theme's primary text color"; any other value is used as given. The inactive tint comes from
     * the toolbar theme's secondary text color relative to the active one. Example: a swatch
     * foreground of 0xff000000 makes play, pause, prev, next and the time and title text black.
     */
    private void applyThemeColor(int themeColor) {
        if(themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemeStyle(this, toolbarTheme));
                activeColor = themeColor;
            }
        } else
        {
            activeColor = themeColor;
        }
        // If no toolbar theme is found, inactive and active end up the same color.
        inactiveColor = activeColor;
        int toolbarAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarAttr != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemeStyle(this, toolbarAttr), activeColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
            playImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if(prevImage != null)
            prevImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if(nextImage != null)
            nextImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        if(shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Inflates the list menu, promotes share to an always-visible icon, and keeps the refresh
     * entry only when needRefresh is set. The refresh item is remembered so the spinner can be
     * shown later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request that arrived before the menu was built.
            if(progressPending)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and false to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu does not exist yet, it
     * records the request in progressPending for onCreateOptionsMenu. The local variable shadows
     * the field and is copied into it at the end.
     */
    private void showRefreshProgress() {
        boolean progressPending = true;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        this.progressPending = progressPending;
    }

    /**
     * Collapses the refresh spinner if the menu exists, and always drops any deferred request.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Stops the blink and forces the label visible, so it is never left hidden halfway through a
     * blink; nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if(progressRunnerTask != null && currentTimeView != null)
        {
            progressRunnerTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the submenu items that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if(shuffleMenu != null)
            {
                // Anything other than SEQUENTIAL checks the "on" item.
                MenuItem shuffleActiveItem = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleActiveItem != null)
                    shuffleActiveItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatViewId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their own items; every other mode checks "off".
                switch(repeatMode)
                {
                case ONE_TRACK:
                    repeatViewId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatViewId = R.id.repeat_mode_all;
                    break;

                default:
                    repeatViewId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatActiveMenuItem = repeatMenu.findItem(repeatViewId);
                if(repeatActiveMenuItem != null)
                    repeatActiveMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. handled=false lets the base class also process an item: the
     * shuffle items always fall through after being applied, and the repeat items fall through
     * only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch(menuItem.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved first, so the list comes back to the same place
                // when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Builds share text. It prefers the service's now-playing text, wrapped in
            // listening_to and followed by the item's web URI when it has one; otherwise it uses
            // the local current item, and if nothing is available it says the user is listening to
            // the app.
            case R.id.share:
                String nowPlayingText;
                String shareText;
                if(audioService == null || !audioService.hasCurrentTrack())
                {
                    if(playlist == null || playlist.getCurrentIndex() == -1)
                        nowPlayingText = "";
                    else
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                } else
                {
                    nowPlayingText = audioService.getNowPlayingText();
                    // A null, empty or no_track text is treated as no track, so the placeholder is
                    // never shared.
                    if(nowPlayingText == null || nowPlayingText.length() <= 0 || nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    else
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    // Example: text "Song" and a web item whose uri is U give listening_to("Song")
                    // + " " + U.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasWebUrl())
                    {
                        if(nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                }
                // Empty text falls back to listening_to(app name).
                if(nowPlayingText.length() == 0)
                    shareText = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));
                else
                    shareText = nowPlayingText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled items go to the base class, and its answer is returned.
        if(!handled)
            if(super.onOptionsItemSelected(menuItem))
                handled = true;
            else
                handled = false;
        return handled;
    }

    /**
     * Routes the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int viewId = view.getId();
        if(viewId == R.id.play)
        {
            // Play hands the playlist to the service, then starts it at the current index with
            // player type 0. Nothing happens until the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio513092.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                playIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(viewId == R.id.pause)
        {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio513092.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if(viewId == R.id.stop)
        {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio513092.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if(viewId == R.id.prev)
        {
            // While the service plays this playlist, prev and next are sent to it. Otherwise only
            // the local cursor moves and the list redraws; with no playlist, a toast explains.
            if(isPlayingCurrent()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio513092.this, audioService.getClass());
                startService(prevIntent);
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if(recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(Audio513092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(viewId == R.id.next)
        {
            if(isPlayingCurrent()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio513092.this, audioService.getClass());
                startService(nextIntent);
            } else
            if(playlist != null)
            {
                // A MANUAL advance tells the playlist the move came from the user.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if(recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(Audio513092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast confirming the new state.
            if(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if(viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, confirming each step with a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * SHUFFLE gets the active tint and SEQUENTIAL the inactive one with the shuffle icon. Any
     * other mode also resets to the inactive icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        int shuffleFilter;
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleFilter = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(shuffleFilter, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, then persists it and optionally toasts. The local
     * list is reshuffled whenever SHUFFLE is chosen. The service's list is reshuffled only if its
     * order does not already match the local one, so two instances sharing an order are not
     * scrambled twice.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String popupText) {
        Playlist servicePlaylist;
        if(playlist != null)
        {
            playlist.playlistMode = playlistMode;
            if(playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        if(audioService == null)
            servicePlaylist = null;
        else
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.playlistMode = playlistMode;
            if(playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean mustShuffle;
                // With no local playlist there is nothing to compare against, so the service list
                // is reshuffled.
                if(playlist == null)
                    mustShuffle = true;
                else
                    mustShuffle = !servicePlaylist.hasSameShuffle(playlist);
                if(mustShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                // Stored by enum name and committed synchronously, because getShuffleMode reads it
                // back straight away, for example in updateShuffleIndicator callers.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if(popupText != null && popupText.length() > 0)
            showToast(popupText);
    }

    /**
     * Lazily creates the toast once and then only changes its text; null or empty text shows
     * nothing.
     */
    private void showToast(String popupText) {
        if(popupText != null && popupText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(popupText);
                toast.show();
            }
        }
    }

    /**
     * Remembers the first fully visible row (0 if none is fully visible), plus the playlist's
     * player state and current index, in this activity's private preferences; updatePlaylistView
     * scrolls back to listIndex.
     */
    private void saveListState() {
        if(layoutManager == null) {
            return;
        }
        int currentTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(currentTrackIndex == -1)
            currentTrackIndex = 0;
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", currentTrackIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the persisted repeat mode, defaulting to OFF when none is stored. Enum.valueOf
     * throws IllegalArgumentException for a name with no matching constant. The playlist and
     * service fallbacks run only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = getAudioPreferences();
        Playlist.RepeatMode repeatModeE = null;
        if(sharedPreferences != null)
            repeatModeE = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatModeE == null)
            if(playlist != null)
                repeatModeE = playlist.repeatMode;
            else
            if(audioService != null)
                repeatModeE = audioService.getRepeatMode();
            else
                repeatModeE = Playlist.RepeatMode.OFF;
        return repeatModeE;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL as the stored default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences audioPreferences = getAudioPreferences();
        Playlist.PlaylistMode shuffleMode = null;
        if(audioPreferences != null)
            shuffleMode = Playlist.PlaylistMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if(shuffleMode == null)
            if(playlist != null)
                shuffleMode = playlist.playlistMode;
            else
            if(audioService != null)
                shuffleMode = audioService.getPlaylistMode();
            else
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Pushes the repeat mode to the service and the local list, updates the icon, commits it under
     * REPEAT_MODE so getRepeatMode sees it, then toasts if text was given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupText) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getAudioPreferences();
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(popupText != null && popupText.length() > 0)
            showToast(popupText);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the active tint set at the bottom.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            int repeatFilter;
            switch(repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatFilter = inactiveColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatFilter = activeColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatFilter = activeColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(repeatFilter, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener serves both buttons, so handlers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String title, android.content.DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind is issued only once, since either flag shows one is done or in flight; the
        // START action and player type 0 travel with the bind intent.
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.audio.action.START", null, Audio513092.this, AudioService.class);
            serviceIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if absent, and onStop nulls them, so they are active
        // exactly from onStart to onStop.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // The controls refresh immediately, even before the bind completes; updatePlaybackState
        // shows the idle state until the service arrives.
        updatePlaybackState();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback service broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another list's playback does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrent())
                return;
            if("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
                String extraState = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.STATE");
                intent.getIntExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extraState);
                // Each state sets the play/pause buttons and the blink, then the list redraws so
                // row markers follow the state.
                switch(playbackState)
                {
                // Preparing shows the new track's text, switches to the pause button and resets
                // the progress to 0:00.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    // updatePlaybackState reads duration and position and restarts the
                    // once-per-second updater.
                    updatePlaybackState();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Stopped:
                    // The seek bar may have been released in onStop, so it is looked up again
                    // before being reset.
                    if(seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Blanks the title unless it already shows the no_track text.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // A paused track blinks its time label until playback resumes or stops.
                    if(progressRunnerTask != null)
                        progressRunnerTask.start();
                    break;
                default:
                    break;

                }
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if(recyclerViewAdapter != null)
                    recyclerViewAdapter.notifyDataSetChanged();
            } else
            if("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else
            if("com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service is stopped and the
                // title shows real text, it is blanked instead, so stale text from the last track
                // is cleared.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else
            if(!"com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welnobex.hadroh.ramadhan.offline.terbaru.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the service's message, when one is given.
                String errorMessage = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Takes the playlist manager's broadcasts. A loaded or expanded playlist becomes this screen's
     * list and may be attached to the service. "Not loaded" triggers an expansion from resources,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The result is not attached when no service is bound, or when the service holds a
                // different playlist; a service with no playlist still gets this one.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    attachToService = false;
                // Persisted modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio513092_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // syncServicePlaylist runs before the view refresh so the new list already
                    // carries the service's current index and state when it is shown.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back through the manager.
                    savePlaylist();
                    if(attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackState();
                    // Restores the blink when the newly loaded list is the one the service has
                    // paused.
                    if(audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(progressRunnerTask != null)
                            progressRunnerTask.start();
                    }
                }
                return;
            }
            if("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same as the loaded case but without saving, since expandPlaylist asks the manager to
            // save after expanding; the spinner is hidden even when no playlist came back.
            if("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    attachToService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist expandedPlaylist = Audio513092_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if(!"com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // PlaylistManagerState.valueOf needs a status string matching one of its
                    // constants; only ERROR_EXPANDING needs cleanup, because it is the only case
                    // with a visible spinner.
                    PlaylistManagerState playlistManagerState = PlaylistManagerState.valueOf(status);
                    switch(playlistManagerState)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the seek bar, time labels, title and buttons from the service. The seek bar is
     * looked up again every call because onStop releases it. With no service, or a service on
     * another list, everything resets to the no_track idle state.
     */
    private void updatePlaybackState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);
                int duration;
                int currentPos;
                if(audioService.hasCurrentTrack())
                {
                    // The seek bar's max is the track duration, so progress values are positions
                    // in the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when it is missing or shows the placeholder,
                    // so an error or metadata text stays.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    currentPos = audioService.getCurrentPosition();
                    String positionStr = "0:00";
                    if(currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        positionStr = TimeFormatter.format(currentPos);
                    } else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionStr);
                    duration = audioService.getDuration();
                    String totalStr = "0:00";
                    if(duration != -1)
                        totalStr = TimeFormatter.format(duration);
                    setTotalTime(totalStr);
                    // Starts the once-per-second position updater while playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags send a seek, and only to a service playing this list; the label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int pos, boolean fromuser) {
                        if(fromuser && audioService != null)
                        {
                            if(isPlayingCurrent())
                                {
                                audioService.seekTo(pos);
                            }
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                    }
                });
                // Buttons follow the service; updatePlayPauseButtons also requires
                // isPlayingCurrent.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if(recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows pause while the service plays this list and play otherwise; exactly one of the two
     * buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrent();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Label setters look the view up only once per lifecycle; onStop clears the title view's cache
     * so it is found again after restart.
     */
    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even if the view is not found, so saved state and receiver checks
        // still see it.
        statusText = trackTitle;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Saves an expandable playlist when the manager is not already saving or expanding. It also
     * cancels the cache sync, unbinds the player, unregisters all receivers, drops cached views
     * and hides the spinner, leaving onStart to rebuild each of these.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio513092_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is called only when a bind was issued, either bound or still starting.
        if(serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
           broadcastManager.unregisterReceiver(playlistReceiver);
           playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Writes the keys that onCreate reads back; the track info strings are saved even when the
     * dialog is closed.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // last stored offset is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are stored every time the screen loses focus.
        saveListState();
        progressBlinker = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback cannot show a dialog on a destroyed
        // activity.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio513092_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics activity type reported to the base class.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Attaches the playlist to the list: it creates the adapter the first time and swaps the
     * playlist afterwards, then scrolls to the saved row. Once a service is bound, it runs a
     * pending auto-play, but only if the service is stopped, or paused on a different playlist, so
     * it never interrupts this list's own playback.
     */
    private void updatePlaylistView() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio513092));
        } else
        {
            TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
            if(trackListAdapter != null)
                trackListAdapter.setPlaylist(playlist);
        }
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            // Defaults to row 0 when saveListState never ran.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null) {
            // Example: AutoPlayTrack=2 with a stopped service plays track 2. With the service
            // already paused on this same list, nothing starts, but the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long expirationTimeMillisecs) {
        Intent intent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.action.LOAD", null, this, Audio513092_PlaylistManager.class);
        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME", "Audio513092_playlist.json");
        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is published to the manager's static slot before the SAVE intent is sent, so
     * the service finds it there when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.action.SAVE", null, this, Audio513092_PlaylistManager.class);
        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME", "Audio513092_playlist.json");
        Audio513092_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the service's position. When
        // the service holds a different instance of the same playlist, the new list's current
        // index is set from the service's current item. A service holding an unrelated playlist is
        // left untouched.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.syncState();
                // isSameAs compares against the activity's current playlist field, not the new
                // one; the index carry-over runs only when the service's list differs from it.
                if(!servicePlaylist.isSameAs(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is missing or no longer points at the item it is
                    // playing, the item is found again in the new list: first by item, then by
                    // uri. Example: the service plays an item at index 4 that sits at index 6 in
                    // the new list, so the new current index becomes 6.
                    if(currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state, so rows draw the right
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. An expander
     * configured with the persisted modes is published first, then the resource ids and file name
     * are sent, with a request to save after expanding. The application context is used so the
     * intent does not depend on this activity's lifetime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.Audio513092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio513092_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio513092/playlist_952126_592877_513092";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio513092_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio513092_track_files);
        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio513092_track_titles);
        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio513092_track_descriptions);
        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio513092_track_types);
        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.FILENAME", "Audio513092_playlist.json");
        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color was extracted, so the bar keeps its current color; the
        // foreground is always applied, and -1 there derives it from the theme.
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the system write-settings screen opened by requestWriteSettings. If access
        // is now granted, the stored request goes on to the storage permission step; otherwise the
        // pending state is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; it is called with track URIs
     * to decide whether stream info needs fetching.
     */
    private boolean isNewTrack(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the cache path it maps
     * to exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a track's long-press menu. Each entry uses its group id as the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the track index as its item id, so
     * onContextItemSelected can recover both. Invalid indices get no menu.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        AudioItem audioItem;
        if (playlist == null) {
            return;
        }
        boolean trackIndexValid = playlist.isValidIndex(trackIndex);
        if (trackIndexValid) {
            audioItem = playlist.getItem(trackIndex);
            if(audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the device reports a phone radio.
            if(ringtoneMenuEnabled && hasPhone())
            {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled)
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context menu choice: the item id is the track index and the group id is the
     * action. An item id of -1 goes to the base class, and so does any group this switch does not
     * list. Every group listed here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int trackIndex = menuitem.getItemId();
        if(trackIndex == -1)
            return super.onContextItemSelected(menuitem);
        int menuGroupId = menuitem.getGroupId();
        AudioItem audioItem;
        switch(menuGroupId)
        {
        // Sound groups 1 to 3 first need write-settings access; without it, requestWriteSettings
        // shows a dialog and the flow continues from onActivityResult.
        case 1:
            if(ringtoneMenuEnabled)
            {
                if(canWriteSettings())
                    setSoundWithPermission(1, trackIndex);
                else
                    requestWriteSettings(1, trackIndex);
            }
            break;

        case 2:
            if(notificationMenuEnabled)
            {
                if(canWriteSettings())
                    setSoundWithPermission(2, trackIndex);
                else
                    requestWriteSettings(2, trackIndex);
            }
            break;

        case 3:
            if(alarmMenuEnabled)
            {
                if(canWriteSettings())
                    setSoundWithPermission(3, trackIndex);
                else
                    requestWriteSettings(3, trackIndex);
            }
            break;

        case 4:
            if(shareMenuEnabled)
            {
                Intent shareIntent = null;
                if(playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else
                {
                    audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        // Shares the chosen row's formatted text, not the currently playing
                        // track's.
                        String shareText = getNowPlayingText(audioItem);
                        if(shareText.length() == 0)
                            shareText = getString(R.string.listening_to, AppNames.getAppName(this, appNameResId));
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        // Downloads a cacheable non-stream track and plays it once the download finishes. The play
        // intent carries the playlist id, the manager's action prefix, the title and a
        // PendingIntent that reloads the saved playlist, so the service can rebuild the list on
        // its own.
        case 11:
            if(playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                {
                    // Separate request codes from RequestCodes.next keep the two PendingIntents
                    // apart, since with flags 0 a PendingIntent matching an existing one is
                    // reused.
                    int playRequestCode = RequestCodes.next();
                    String title = audioItem.title;
                    Intent playCommand = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.audio.action.PLAY", null, this, AudioService.class);
                    playCommand.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TRACK_INDEX", trackIndex);
                    playCommand.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYER_TYPE", 0);
                    if(playlist != null)
                        playCommand.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYLIST_ID", playlist.id);
                    playCommand.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio513092_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playCommand.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TITLE", title);

                    Intent loadIntent = Audio513092_PlaylistManager.createLoadIntent(Audio513092.this, "Audio513092_playlist.json");
                    playCommand.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio513092.this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent playPendingIntent = PendingIntent.getService(Audio513092.this, playRequestCode, playCommand, 0);
                    if(playPendingIntent != null)
                    {
                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // starts it with autoplay on and the play intent attached.
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(Audio513092.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Same download path without the play intent; autoplay is false for the unbound case.
        case 12:
            if(playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.downloadIfNeeded(audioItem.uri);
                    } else
                    {
                        Intent intent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Cancelling requires a bound cache service; without one nothing happens.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if(audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:
        case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop (17) act only when the row is the service's current track in this
        // playlist; they also zero startPosition and disable auto-resume first.
        case 16:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        // Resets a track's saved progress to 0. The playing track is also seeked to 0 in the
        // service, while other rows only have their cached progress reset, which needs a bound
        // cache service. The list redraws only if something was reset.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean progressReset = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                    progressReset = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                    progressReset = true;
                }
                if(progressReset)
                {
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if(recyclerAdapter != null)
                        recyclerAdapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the track's cached file, directly if the cache service is bound or through a
        // DELETE intent otherwise.
        case 19:
            if(playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if(audioItem != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else
                    {
                        Intent intent = new Intent("com.welnobex.hadroh.ramadhan.offline.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case 6:
            if(playlist != null)
            {
                audioItem = playlist.getItem(trackIndex);
                if(audioItem != null)
                {
                    audioItem.type.isStream();
                    // The item is parked in pendingTrackItem before showDialog(3), because
                    // onPrepareDialog reads it to start the info fetch.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);

        }
        return true;
    }

    /**
     * When coming back from stopped, an expandable playlist is brought in line with the manager's
     * last status: EXPANDED means expand again, SAVED means reload the file with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistManagerState playlistManagerState = Audio513092_PlaylistManager.readStatus(this);
            if(playlistManagerState == PlaylistManagerState.EXPANDED)
                expandPlaylist();
            else
            if(playlistManagerState == PlaylistManagerState.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // When the base class delays the ad, the ad is loaded into the content ad slot once it is
        // ready.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Last step of setting a sound: it checks for mounted external storage, a playlist, a valid
     * non-stream item, and a phone radio for ringtones, with a toast for each failure, then passes
     * the item, the playlist folder and the type to SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int setRingtoneType) {
        if(!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setRingtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        boolean trackIndexValid = playlist.isValidIndex(trackIndex);
        if(trackIndexValid)
            audioItem = playlist.getItem(trackIndex);
        if(audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioItem.type.isStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setRingtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasPhone() && setRingtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        } else
        {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_TYPE", setRingtoneType);
            startService(intent);
            return;
        }
    }

    /**
     * Returns the display name of one of the three RingtoneManager types used above; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int setRingtoneType) {
        String soundTypeName;
        switch(setRingtoneType)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + setRingtoneType);
        }
        return soundTypeName;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Before Android M, writing system settings needed no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * "phone" is the value of Context.TELEPHONY_SERVICE. The device counts as a phone unless the
     * manager exists and reports PHONE_TYPE_NONE, so a missing manager still counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        boolean hasPhone = true;
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = false;
        return hasPhone;
    }

    /**
     * First step of setting a sound when write-settings access is missing. It stores the request,
     * and on OK opens the system screen for this package with request code 50; Cancel, other
     * buttons or dismissal clear the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch(which)
                {
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.welnobex.hadroh.ramadhan.offline.terbaru"));
                    startActivityForResult(intent, 50);
                    break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Formats an item as title, then a parenthesised artist, album and year list with the missing
     * parts skipped, then the web URI when present, all wrapped in listening_to. Example: title
     * "A", artist "B", album "C" gives listening_to("A (B, C)"). Without a title, the uri alone is
     * used.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if(audioItem != null)
        {
            String trackTitle = audioItem.title;
            if(trackTitle != null && trackTitle.length() > 0)
            {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                nowPlayingText = trackTitle;
                if(hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if(hasArtist)
                    {
                        nowPlayingText += trackArtist;
                        if(hasAlbum)
                            nowPlayingText += ", " + trackAlbum;
                        if(hasYear)
                            nowPlayingText += ", " + trackYear;
                    } else
                    if(hasAlbum)
                    {
                        nowPlayingText += trackAlbum;
                        if(hasYear)
                            nowPlayingText += ", " + trackYear;
                    } else
                    if(hasYear)
                        nowPlayingText += trackYear;
                    nowPlayingText += ")";
                }
                if(audioItem.hasWebUrl())
                {
                    if(nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else
            {
                nowPlayingText = "";
                if(audioItem.uri != null && audioItem.uri.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            nowPlayingText
        });
    }

    /**
     * Starts a track by index. It moves the local cursor, checks that the adapter has that row,
     * hands the playlist to the service and sends the play action. Without a bound service, only
     * the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        TrackListAdapter recyclerAdapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if(recyclerAdapter != null)
            selectedItem = (AudioItem)recyclerAdapter.getItem(trackIndex);
        if(selectedItem == null)
            return;
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio513092.this, audioService.getClass());
            intent.putExtra("com.welnobex.hadroh.ramadhan.offline.terbaru.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is dropped so the next update looks it up again.
            trackTitleView = null;
            // If the connection has dropped, the same play intent is used to bind again; otherwise
            // the controls refresh at once.
            if(!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlaybackState();
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indices, such as a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dialog 2 shows track info from a layout kept in trackInfoView; closing it either way clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch and removes it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch(dialogId)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }}).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    if(pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog alertDialog) {
        super.onPrepareDialog(id, alertDialog);
        // Fills the info dialog from the trackInfo* fields each time it shows. Every section with
        // no text has its heading, rule and text hidden, and the title falls back to
        // track_has_no_title.
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleString = "";
                    if (trackInfoTitle != null) {
                        titleString = trackInfoTitle;
                    }
                    if (titleString.length() == 0) {
                        titleString = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleString);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if(artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if(artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if(artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if(artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if(albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if(albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if(albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if(albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if(yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if(yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if(yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if(yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if(shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if(shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if(descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // description; before layout there is no content to scroll.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if(descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if(descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

            }
        } else
        if(id == 3)
        {
            final AudioItem audioItem = pendingTrackItem;
            if(audioItem != null)
            {
                if(audioItem.type.isStream())
                {
                    // A stream whose URI equals lastBadHtml is not fetched again; it shows empty
                    // metadata straight away.
                    if(isNewTrack(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {

                            @Override
                            public final void onTrackInfoLoaded(AudioItem item, StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onTrackInfoLoaded(AudioItem item) {
                                showTrackInfo(item, null);
                            }

                            @Override
                            public final void onError(String message) {
                                showTrackInfo(pendingTrackItem, null);
                            }

                            @Override
                            public final void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(pendingTrackItem, metadata);
                            }

                        };
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(streamCallback);
                        pendingTask = urlTask;
                        urlTask.execute(new String[] {
                            audioItem.uri
                        });
                    } else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else
                {
                    pendingTrackItem = audioItem;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                        @Override
                        public final void onTrackInfoLoaded(AudioItem item, StreamMetadata metadata) {
                            showTrackInfo(item, null);
                        }

                        @Override
                        public final void onTrackInfoLoaded(AudioItem item) {
                            // For local and remote files the playlist's title and description
                            // replace what the task read from the file.
                            item.title = audioItem.title;
                            item.description = audioItem.description;
                            showTrackInfo(item, null);
                        }

                        @Override
                        public final void onError(String message) {
                            showTrackInfo(pendingTrackItem, null);
                        }

                        @Override
                        public final void onMetadataLoaded(StreamMetadata metadata) {
                            showTrackInfo(pendingTrackItem, null);
                        }

                    };
                    if(audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        pendingTask = assetTask;
                        try
                        {
                            String fileName = audioItem.uri;
                            String folder = playlist.folder;
                            String path = fileName;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with an
                            // empty folder the uri is used as is.
                            if(folder != null && !"".equals(folder))
                                path = (new StringBuilder()).append(folder).append("/").append(fileName).toString();
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch(IOException ioexception)
                        {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // info is posted with empty metadata, so the dialog still opens
                            // instead of hanging.
                            ioexception.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }

                                });
                        }
                    } else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] {
                            audioItem.uri
                        });
                    }
                }
            } else
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
        }
    }

    /**
     * Ends a fetch and shows its result. Pending state is cleared at once, while the dialog work
     * is posted to the handler, so callbacks can call it from task threads. Real metadata adds the
     * song title under the item title and fills a listener/bitrate block; empty or null metadata
     * leaves that block blank.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSeparator;
                    if(metadata != null && metadata != StreamMetadata.empty())
                    {
                        lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        // Example: title "Radio" with song "X" becomes "Radio", two line
                        // separators, then "X".
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = trackInfoTitle + lineSeparator + lineSeparator + metadata.getSongTitle();
                        // A non-zero status shows online, zero shows offline; the listener counts
                        // and bitrate follow, one per line.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] {
                                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                                }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] {
                                    Integer.valueOf(metadata.peakListeners)
                                }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] {
                                    Integer.valueOf(metadata.maxListeners)
                                }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] {
                                    Integer.valueOf(metadata.bitrate)
                                });
                    } else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;
                    // A newly shown result starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(audioItem.uri);
                }

            });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Built in the constructor; playerConnection is used for every bind and unbind of the playback
     * service.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blink driver for the paused time label.
     */
    private BlinkHelper progressRunnerTask;
    /**
     * Self-rescheduling seek bar updater.
     */
    private Runnable progressUpdater;

    // Reconciles the cache service's item states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every field access goes through this reference, so it must be set before execute;
         * doInBackground reads the activity's fields from the worker thread.
         */
        Audio513092 activity;

        /**
         * Walks the playlist on a background thread, stopping early if cancelled, and brings each
         * row's cache record in line with the files on disk and with the player. It returns true
         * when any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if(activityPlaylist != null && activity.audioCacheService != null)
            {
                // Storage availability and the auto-download preference are read once for the
                // whole pass.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Rows compare against the service's current item only when the service plays
                    // this list; otherwise AudioItem.empty() is used for the comparison.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem == null)
                            continue;
                        String uri = trackItem.uri;
                        boolean isCurrentItem = trackItem.matches(currentItem);
                        if(activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A row marked cached loses the flag when storage is unavailable or
                            // its file is gone.
                            if(cacheItem.cached)
                            {
                                if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            } else
                            if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                else
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // With auto-download on, QUEUED cacheable non-stream rows are handed
                            // to downloadIfNeeded; this does not set changed.
                            if(canDownload && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if(trackItem.isCacheable() && !trackItem.type.isStream())
                                    activity.audioCacheService.downloadIfNeeded(trackItem.uri);
                            } else
                            if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped player leaves it
                        // unchanged.
                        if(isCurrentPlaylist && isCurrentItem)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.STREAMING);
                                else
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.PLAYING);
                                changed = true;
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // With no service bound, only the cached flag and file checks run, with no
                    // playback statuses.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if(trackItem == null)
                            continue;
                        String uri = trackItem.uri;
                        if(activity.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if(cacheItem.cached)
                            {
                                if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setCacheFlag(uri, false);
                            } else
                            {
                                if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;
                                if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                else
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list once at the end, only if the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
