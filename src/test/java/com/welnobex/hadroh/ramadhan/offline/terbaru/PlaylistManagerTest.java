/*
 * Every test runs once for each screen row, pairing a playlist manager IntentService with a feed
 * subclass of it. Before each test the broadcast singleton is replaced, and every broadcast the
 * screen's manager sends is recorded. The tests build intents that carry a filename, a maximum
 * age, the screen's array resource ids and a save flag. Each intent is run through onHandleIntent
 * on a newly created service, then the main looper is idled. The last broadcast action and the
 * STATUS value in the manager's shared preferences are then checked. The current playlist is set
 * and read through the manager's static methods, so it is shared across service instances.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Each screen's playlist manager, driven by the intents the screens send.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot so that the screen name can be appended directly, giving, for example, the
     * manager's full class name.
     */
    private static final String PKG = "com.welnobex.hadroh.ramadhan.offline.terbaru.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    /**
     * Names each run after the first column, the screen string.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The screen string must match both the manager's action prefix and the "<screen>_track_*"
        // array names that res looks up.
        return Arrays.asList(new Object[][] {
                {"Audio513092", Audio513092_PlaylistManager.class, Feed513092.class},
                {"Audio513460", Audio513460_PlaylistManager.class, Feed513460.class},
                {"Audio513567", Audio513567_PlaylistManager.class, Feed513567.class}});
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Class<? extends IntentService> feedManager;
    private final List<Intent> received = new ArrayList<>();
    private Application context;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, Class<? extends IntentService> feedManager) {
        this.screen = screen;
        this.manager = manager;
        this.feedManager = feedManager;
    }

    @Before
    public void listen() throws Exception {
        // A fresh broadcast manager: receivers of earlier tests' screens must not take these broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new instance.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Recording all five result broadcasts lets assertBroadcast check which one came last.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        Playlist playlist = fromArrays();
        // Non-default modes and index, so the load below shows that each of them was written to
        // the file and read back.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        setCurrentPlaylist(playlist);
        send(manager, "SAVE", "p.json", 0);
        assertBroadcast("PLAYLIST_SAVED", "SAVED");

        // Cleared so that the values checked next can only have come from p.json.
        setCurrentPlaylist(null);
        send(manager, "LOAD", "p.json", 0);
        assertBroadcast("PLAYLIST_LOADED", "FRESH");
        Playlist loaded = getCurrentPlaylist();
        assertEquals(playlist.size(), loaded.size());
        assertEquals(playlist.getUri(1), loaded.getUri(1));
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(1, loaded.getCurrentIndex());
        // The track type survives the round trip.
        assertTrue(loaded.getItem(0).isAsset());
    }

    @Test
    public void missingOrOldFileIsNotLoaded() throws Exception {
        // Loading a file that was never saved reports NOT_FOUND.
        send(manager, "LOAD", "missing.json", 0);
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        setCurrentPlaylist(fromArrays());
        send(manager, "SAVE", "old.json", 0);
        // After 20 ms the saved file is older than the 10 ms max age of the next load, which gives
        // STALE; the load with max age 0 in the test above was reported FRESH.
        Thread.sleep(20);
        send(manager, "LOAD", "old.json", 10);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception {
        // This placeholder has no tracks, only the owner's full class name, which the test expects
        // to become the expanded playlist's id.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
        placeholder.ownerClassName = PKG + screen;
        setCurrentPlaylist(placeholder.build());
        // The player receives its own placeholder; the assertion below shows that the manager's
        // expansion replaces the player's tracks as well.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(placeholder.build());
        send(manager, "EXPAND", "e.json", 0);
        // The first broadcast is EXPANDED and the last is SAVED, because the non-empty filename
        // sets SAVE_AFTER_EXPANDING.
        assertEquals(PKG + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertBroadcast("PLAYLIST_SAVED", "SAVED");
        assertEquals(fromArrays().size(), getCurrentPlaylist().size());
        assertEquals(PKG + screen, getCurrentPlaylist().id);
        // The player takes the expanded tracks.
        assertEquals(fromArrays().size(), player.get().getPlaylist().size());
        player.destroy();
    }

    @Test
    public void expandingAFeedReadsItsEpisodesOrReportsTheError() throws Exception {
        // Port 0 lets the system pick a free port on loopback; the actual port is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = ("<rss><channel><title>Show</title><item><title>Episode 1</title>"
                    + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8);
            // Sends the real content length before writing the one-item RSS body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            setCurrentPlaylist(new Playlist.PlaylistExpander(context).build());
            // feedResources reads this static field when the feed manager asks for its files
            // array.
            feedUrl = base + "/feed";
            // An empty filename turns saving off, so EXPANDED is the only broadcast.
            send(feedManager, "EXPAND", "", 0);
            assertEquals(PKG + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
            assertEquals("http://127.0.0.1/e1.mp3", getCurrentPlaylist().getUri(0));

            received.clear();
            // No context is registered for /none, so the server answers with an error status and
            // the expansion fails.
            feedUrl = base + "/none";
            send(feedManager, "EXPAND", "", 0);
            assertEquals("ERROR_EXPANDING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
            assertBroadcast("ERROR", "ERROR_EXPANDING");
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsTheNextExpansion() throws Exception {
        setCurrentPlaylist(fromArrays());
        IntentService service = Robolectric.buildService(manager).create().get();
        // CANCEL goes through onStartCommand. The EXPAND is then handled on this same instance,
        // and its first broadcast must report CANCELLED_EXPANDING.
        service.onStartCommand(new Intent(PKG + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
        handle(service, intent("EXPAND", "", 0));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private Playlist fromArrays() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // substring(5) drops the five letters of "Audio": "Audio513092" gives
        // "Audio513092/playlist_952126_592877_513092".
        expander.path = screen + "/playlist_952126_592877_" + screen.substring(5);
        return expander.fromResources(context, res("files"), res("titles"), res("descriptions"), res("types")).build();
    }

    private int res(String name) {
        // For example, "Audio513092_track_files"; getIdentifier returns 0 when no such array
        // exists.
        return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
    }

    private Intent intent(String action, String filename, long maxAge) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", res("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", res("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("types"));
        // Saving follows only when a filename is given.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", !"".equals(filename));
        return intent;
    }

    private void send(Class<? extends IntentService> service, String action, String filename, long maxAge) throws Exception {
        // A new service per call; create runs onCreate before the intent is handled.
        handle(Robolectric.buildService(service).create().get(), intent(action, filename, maxAge));
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected. Calling it directly runs the handler synchronously on the
        // test thread, not on IntentService's worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers through the main looper, so the broadcasts reach the
        // receiver only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcast(String action, String status) {
        // Fails with an index error if the step sent no broadcast.
        Intent last = received.get(received.size() - 1);
        assertEquals(PKG + screen + ".PlaylistManager.broadcast." + action, last.getAction());
        // The manager also writes its status under the key STATUS in preferences named after its
        // action prefix.
        assertEquals(status, context.getSharedPreferences(PKG + screen + ".PlaylistManager", 0).getString("STATUS", null));
        // Cleared so the next check only sees broadcasts sent after this point.
        received.clear();
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // Looked up on the manager class and invoked with a null target, so the method is static.
        // The feed subclasses extend the manager, so feed tests read the same playlist.
        Method method = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        method.setAccessible(true);
        method.invoke(null, playlist);
    }

    private Playlist getCurrentPlaylist() throws Exception {
        Method method = manager.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    // The screens' arrays hold only offline tracks; these managers read one feed entry instead.
    static String feedUrl;

    /**
     * Keeps the real assets and configuration but answers every string array with one entry:
     * feedUrl for names ending in "files", "feed" for "types", and "Feed" for the rest.
     */
    static Resources feedResources(Resources resources) {
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String name = resources.getResourceEntryName(id);
                return new String[] {name.endsWith("files") ? feedUrl : name.endsWith("types") ? "feed" : "Feed"};
            }
        };
    }

    /**
     * Same manager with only its resources swapped, so EXPAND reads the single feed entry.
     */
    public static class Feed513092 extends Audio513092_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedResources(super.getResources());
        }
    }

    public static class Feed513460 extends Audio513460_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedResources(super.getResources());
        }
    }

    public static class Feed513567 extends Audio513567_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedResources(super.getResources());
        }
    }
}
