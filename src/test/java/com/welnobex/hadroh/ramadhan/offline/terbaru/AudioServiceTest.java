/*
 * These tests drive AudioService by calling onStartCommand with play, pause and stop intents and
 * then running Robolectric's main looper. After each step they check the service's playback state
 * and the local broadcasts it sent. setUp gives every media source a fixed 10000 ms duration,
 * records each STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcast in arrival order, and hands
 * the service a two-track asset playlist before any test runs. The helpers send an action with a
 * track index, move the clock past a track's end, and read the newest extra of a given broadcast
 * action.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for the service's broadcast actions and extras; if it differed from the service's own
     * names, the receiver would record nothing and lastExtra would return null.
     */
    private static final String PKG = "com.welnobex.hadroh.ramadhan.offline.terbaru";
    /**
     * Duration reported for every source; getDuration is expected to return it, and finishTrack
     * waits just past it.
     */
    private static final int TRACK_MILLIS = 10000;

    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the receiver in delivery order, so lastExtra finds the most recent value by
     * scanning to the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The host's part: Robolectric's MediaPlayer plays nothing, it needs a duration for each source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The second argument is the preparation delay; 0 lets preparation finish as soon
                // as the looper is idled.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        service = Robolectric.setupService(AudioService.class);
        IntentFilter filter = new IntentFilter(PKG + ".broadcast.STATE_CHANGED");
        filter.addAction(PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        // With this category, broadcasts carrying the default category still match; an intent with
        // no categories matches in any case.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio513092.class.getName(), "Hadroh");
        expander.path = "Audio513092/playlist_952126_592877_513092";
        // Two asset tracks, titled One at index 0 and Two at index 1; the tests later assert on
        // these titles.
        playlist = expander.withResources(new String[] {"track_1.ogg", "track_2.ogg"}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Flags 0 and start id 1. Pause and stop pass -1 as the track index because they name no
        // track.
        service.onStartCommand(new Intent(action).putExtra(PKG + ".extra.TRACK_INDEX", trackIndex), 0, 1);
        // Idling runs the work the service posted, such as preparation and broadcasts, before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Moves the clock 10500 ms, which is 500 ms past the 10000 ms track, so completion of the
        // playing track is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 500));
    }

    /**
     * Returns the extra from the last matching broadcast, or null if no broadcast had that action.
     */
    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PKG + ".broadcast." + action))
                value = intent.getStringExtra(PKG + ".extra." + extra);
        }
        return value;
    }

    @Test
    public void playingAnAssetTrackReachesPlayingAndTellsTheScreens() {
        send(service.getPlayAction(), 0);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Playing", lastExtra("STATE_CHANGED", "STATE"));
        assertEquals("One", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // 10000, the duration given to every source in setUp.
        assertEquals(TRACK_MILLIS, service.getDuration());
    }

    @Test
    public void pauseLeavesTheTrackPaused() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);

        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals("Paused", lastExtra("STATE_CHANGED", "STATE"));
    }

    @Test
    public void stopReleasesTheTrack() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasCurrentTrack());
        // With no current track, the position reads as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void lastTrackEndingWithRepeatOffStops() {
        // Index 1 is the last of the two tracks, so with repeat off nothing follows it.
        send(service.getPlayAction(), 1);
        finishTrack();

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void repeatOneTrackPlaysTheSameTrackAgain() {
        // Set before play so that the end of the track is handled in this mode.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
    }
}
