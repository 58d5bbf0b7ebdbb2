/*
 * Checks Playlist navigation and expansion, building it through Playlist.PlaylistExpander from
 * plain string arrays, from the app's array resources, or from a single feed entry. Before each
 * test a loopback HTTP server starts and serves one fixed RSS document, so the feed test fetches
 * real bytes without leaving the machine; it is stopped after each test. The navigation tests
 * share a four-track playlist. They drive it only through next, previous, setCurrentIndex and
 * shuffle, and read the result back through getCurrentIndex.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The feed has two items under one channel. The channel's title, itunes:author and
     * itunes:image href are expected to become the playlist's title, author and artwork, and each
     * enclosure url an entry's URI. The second item has no description element.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Kajian</title><description>Weekly talks</description><itunes:author>Ustadz A</itunes:author>"
            + "<itunes:image href=\"http://example.invalid/cover.jpg\"/>"
            + "<item><title>Part 1</title><description>First</description>"
            + "<enclosure url=\"http://example.invalid/1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Part 2</title><enclosure url=\"http://example.invalid/2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private String baseUrl;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into baseUrl once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = FEED.getBytes("UTF-8");
                // Sending the exact body length makes the response fixed-length rather than
                // chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Four entries in index order 0 to 3: three bundled file names and one http URL, each with its
     * own type string and an empty description.
     */
    private static Playlist build(Playlist.PlaylistMode playlistMode, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        expander.path = "Audio513092/playlist";
        expander.playlistMode = playlistMode;
        expander.repeatMode = repeatMode;
        return expander.withResources(new String[] {"a.mp3", "b.mp3", "c.mp3", "http://example.invalid/d.mp3"},
                new String[] {"A", "B", "C", "D"}, new String[] {"", "", "", ""},
                new String[] {"asset", "Asset", "asset", "remote"}).build();
    }

    /**
     * A single entry typed feed, built without a Context, which the expander is expected to
     * replace with the feed's episodes.
     */
    private static Playlist feedPlaylist(String url) {
        return new Playlist.PlaylistExpander("feed", "Feed")
                .withResources(new String[] {url}, new String[] {""}, new String[] {""}, new String[] {"feed"})
                .build();
    }

    @Test
    public void repeatOffStopsAfterLastTrack() {
        Playlist playlist = build(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A fresh playlist has no current item, so four automatic advances land on 0, 1, 2 and 3
        // in turn. With repeat off the fifth returns false, while a manual advance still wraps
        // from 3 to 0.
        for (int i = 0; i < 4; i++) {
            assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
            assertEquals(i, playlist.getCurrentIndex());
        }
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackStaysOnTrackAtEndOfTrack() {
        Playlist playlist = build(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK only the automatic end-of-track advance repeats: it stays on 1, and a
        // manual advance moves on to 2.
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsBothWays() {
        Playlist playlist = build(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // Starting on the last index, 3, an automatic advance wraps to 0 and previous wraps from 0
        // back to 3.
        playlist.setCurrentIndex(3);
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist playlist = build(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // With repeat off the loop ends once next returns false. Collecting into a set shows all
        // four indices were reached before that.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        while (playlist.next(Playlist.AdvanceType.AUTOMATIC))
            played.add(playlist.getCurrentIndex());
        assertEquals(4, played.size());
    }

    @Test
    public void getItemIsNullForBadIndex() {
        Playlist playlist = build(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Both -1 and 4, the size, fall outside 0 to 3, and a playlist that has never advanced has
        // no current item.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(4));
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void assetArraysAreNotExpandableAndBuildDirectly() {
        Context context = RuntimeEnvironment.getApplication();
        // Entries typed as assets are not expandable, so the arrays build directly into three
        // items. Each item's URI is the file name exactly as stored in the array.
        assertFalse(Playlist.isExpandable(context, R.array.Audio513092_track_types, R.array.Audio513092_track_files));
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio513092_track_files,
                R.array.Audio513092_track_titles, R.array.Audio513092_track_descriptions, R.array.Audio513092_track_types).build();
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("track_1.ogg", playlist.getUri(0));
    }

    @Test
    public void feedEntryIsReplacedByItsEpisodes() {
        // The single feed entry is fetched from the local server and replaced by its two cacheable
        // episodes carrying the enclosure URLs. The channel fields fill the playlist's own title,
        // author and artwork.
        Playlist playlist = feedPlaylist(baseUrl + "/feed.xml");
        assertEquals(2, playlist.size());
        assertEquals("http://example.invalid/1.mp3", playlist.getUri(0));
        assertEquals("Part 2", playlist.getItem(1).title);
        assertTrue(playlist.getItem(0).isCacheable());
        assertEquals("Kajian", playlist.title);
        assertEquals("Ustadz A", playlist.author);
        assertEquals("http://example.invalid/cover.jpg", playlist.artwork);
    }
}
