/*
 * Runs the same user-level checks against each launcher screen listed in screens(), resolving the
 * activity class, its title string and its track arrays by that name. Before each test the shared
 * LocalBroadcastManager is reset and one AudioService is created with its binder registered for
 * bindService. The activity is then driven to visible and the main looper idled. Robolectric only
 * records the commands the screen sends with startService, so tests read them back, pass them to
 * the same service with deliver, and idle so the screen sees the new state. Menus and dialogs are
 * found through Robolectric's shadows and chosen by the text of their entries.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// The three playlist screens, started as the launcher starts them, with AudioService bound as the system binds it.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Prefix shared by the activity class names and by the action and extra names checked in the
     * started intents.
     */
    private static final String PKG = "com.welnobex.hadroh.ramadhan.offline.terbaru.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each value is both an activity class name in this package and the prefix of that
        // screen's resource names.
        return Arrays.asList(new Object[][] {{"Audio513092"}, {"Audio513460"}, {"Audio513567"}});
    }

    private final String screen;
    private Application app;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        // LocalBroadcastManager keeps one static instance. Clearing it gives each run a fresh one,
        // so receivers registered by an earlier test's activity and service are not kept.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The host's part: Robolectric's MediaPlayer needs a duration for each source, and bound services a binder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        Class<? extends Activity> type = Class.forName(PKG + screen).asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, type.getName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(type, launch).setup();
        activity = controller.get();
        idle();
        // The screen's track titles, looked up by name; for Audio513092 this is
        // Audio513092_track_titles.
        titles = app.getResources().getStringArray(array("titles"));
    }

    @After
    public void stop() {
        // Skips the teardown when a test has already destroyed the activity itself, as
        // leavingWhilePausedStopsTheTimeBlink does.
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
        // Clears the file descriptor transform that trackInfoShowsTheAssetTags installs, so it
        // does not carry into later tests.
        DataSource.reset();
    }

    @Test
    public void startsWithTheTrackListAndNoTrack() {
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
                activity.getTitle().toString());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(list().getChildAt(i), R.id.row_title));
        // Nothing has been chosen yet, so the position reads 0:00 and the title shows the no-track
        // string.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertTrue(activity.findViewById(id).isShown());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        // Drops services started during setup, so the next started service is the one the tap
        // sends.
        shadowOf(app).clearStartedServices();
        list().getChildAt(1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "audio.action.PLAY", play.getAction());
        // The tap sends the row's index, 1, to the service in a PLAY command.
        assertEquals(1, play.getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        deliver(play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(text(R.id.track_title).contains(titles[1]));
        // The media info provider in start() gives every source 180000 ms, which the screen shows
        // as 3:00.
        assertEquals("3:00", text(R.id.time_total));

        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(60000);
        shadowOf((SeekBar) activity.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged((SeekBar) activity.findViewById(R.id.seekbar), 60000, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 60000);

        activity.findViewById(R.id.pause).performClick();
        deliver(shadowOf(app).getNextStartedService());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(activity.findViewById(R.id.play).isShown());

        activity.findViewById(R.id.next).performClick();
        deliver(shadowOf(app).getNextStartedService());
        // From index 1 a manual next goes to 2; on a screen with two titles it wraps to 0, hence
        // the modulo.
        assertEquals(2 % titles.length, service.getPlaylist().getCurrentIndex());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver(shadowOf(app).getNextStartedService());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void leavingWhilePausedStopsTheTimeBlink() {
        shadowOf(app).clearStartedServices();
        list().getChildAt(0).performClick();
        deliver(shadowOf(app).getNextStartedService());
        activity.findViewById(R.id.pause).performClick();
        deliver(shadowOf(app).getNextStartedService());
        View time = activity.findViewById(R.id.time_current);
        // The position view's visibility is captured right after destroy and must be unchanged 500
        // ms later. That means no blink callback is left running on the main looper.
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void shuffleTogglesAndRepeatCycles() {
        // Two taps turn shuffle on and then off, each confirmed by a toast.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Starting from OFF, each tap on the repeat indicator moves through ONE_TRACK, ALL_TRACKS
        // and back to OFF. It stores the new mode under REPEAT_MODE in the preferences file named
        // after the package plus AudioActivity.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < toasts.length; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], app.getSharedPreferences(PKG + "AudioActivity", 0).getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void longPressShowsTheTrackMenu() {
        // The long-press menu is titled with the row's title, begins with track info and ends with
        // share.
        AlertDialog menu = longPress(0);
        assertEquals(titles[0], shadowOf(menu).getTitle().toString());
        assertEquals(app.getString(R.string.audio_context_menu_track_info), entry(menu, 0).getTitle().toString());
        assertEquals(app.getString(R.string.audio_context_menu_share), entry(menu, menu.getListView().getCount() - 1).getTitle().toString());
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception {
        // Robolectric keys data sources built from file descriptors through this transform.
        // Mapping the asset's descriptor and offset to asset@offset makes the source the screen
        // opens equal to the one built below, so the retriever returns the metadata added for it.
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> "asset@" + offset);
        // The first file name gets the screen's asset folder prepended; for Audio513092,
        // substring(5) is 513092.
        AssetFileDescriptor asset = app.getAssets().openFd(app.getResources().getStringArray(array("files"))[0]
                .replaceFirst("^", screen + "/playlist_952126_592877_" + screen.substring(5) + "/"));
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Runs AsyncTask work inline, so the info dialog is filled before the assertions read it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        pick(longPress(0), R.string.audio_context_menu_track_info);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(app.getResources().getStringArray(array("descriptions"))[0], text(info, R.id.description_text));

        // After recreate the dialog is showing again with the same album text, so it keeps both
        // its place and its data.
        controller.recreate();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Album", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.album_text));
    }

    @Test
    public void shareSendsTheListeningText() {
        pick(longPress(0), R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, titles[0]), send.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundWithoutWriteSettingsAsksAndOpensTheSettings() {
        // MODE_ERRORED denies the write-settings app op, so choosing a notification sound first
        // asks for it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(longPress(0), R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                text(confirm.getWindow().getDecorView(), android.R.id.message));
        // Confirming opens the system's write-settings screen with this package as its data URI.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void alarmSoundWithBothRightsStartsTheRingtoneService() {
        // Write settings is allowed and storage permission granted, leaving only the storage state
        // to decide the outcome.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Unmounted storage ends in a toast naming the sound kind, and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(app).clearStartedServices();
        pick(longPress(0), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(longPress(0), R.string.audio_context_menu_alarm_sound);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // 4 is RingtoneManager.TYPE_ALARM, the type that matches the alarm sound entry.
        assertEquals(4, set.getIntExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(titles[0], ((AudioItem) set.getParcelableExtra(PKG + "SetRingtoneService.AUDIO_ITEM")).title);
        assertFalse(set.getStringExtra(PKG + "SetRingtoneService.AUDIO_FOLDER").isEmpty());
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    // Hands a command the screen started to the bound AudioService, as the system would.
    private void deliver(Intent command) {
        // Flags 0 and start id 1; idling runs whatever the command posts to the main looper.
        service.onStartCommand(command, 0, 1);
        idle();
    }

    private int array(String name) {
        // Resolves a per-screen array by name; for example files on Audio513092 gives
        // Audio513092_track_files. It returns 0 if there is no such array.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Long-clicks a visible row and returns the most recent alert dialog, which is the menu that
     * click opened.
     */
    private AlertDialog longPress(int position) {
        list().getChildAt(position).performLongClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static MenuItem entry(AlertDialog menu, int index) {
        // The menu's list adapter holds MenuItems, so an entry's title is the text the list shows.
        return (MenuItem) menu.getListView().getAdapter().getItem(index);
    }

    private void pick(AlertDialog menu, int titleRes) {
        // Clicks the first entry whose shown text matches. If there is none, the test fails with
        // that text.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (app.getString(titleRes).equals(entry(menu, i).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + app.getString(titleRes));
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
