/*
 * Tests UrlTrackInfoTask against a local HTTP server that answers only the path "/7.html" with a
 * fixed body, while the task is given a "/stream" URL on the same host. Each test starts the
 * server, runs the task to completion, and then checks which listener callback filled the recorded
 * fields. The first test expects the comma-separated stats page to be parsed into StreamMetadata.
 * The second expects a page without stats to report the stream URL with code -3.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private StreamMetadata metadata;
    private String errorUrl;
    private int errorCode;
    private ResultInfo result;

    @After
    public void stopServer() {
        // Tests that fail before calling serve leave server null, so there is nothing to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(final String answer) throws Exception {
        // Port 0 lets the system pick a free port, and the returned URL reads back the bound port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void fetch(String streamUrl) throws Exception {
        UrlTrackInfoTask task = new UrlTrackInfoTask(new UrlTrackInfoTask.PickerListener() {
            @Override
            public void onMetadataLoaded(StreamMetadata loaded) {
                metadata = loaded;
            }

            @Override
            public void onError(String url, int code) {
                errorUrl = url;
                errorCode = code;
            }
        });
        // get blocks for up to 10 seconds until the background work finishes, and idling the main
        // looper afterwards runs the callbacks posted there before any assertion reads the fields.
        task.execute(streamUrl);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatsComeFromTheServers7HtmlPage() throws Exception {
        // The fields map in order: 12 current, 1 status, 30 peak, 100 max, 8 unique and 128
        // bitrate. The rest of the line, including its comma, becomes the title.
        fetch(serve("<html><head></head><body>12,1,30,100,8,128,Artist - Song, Live</body></html>"));

        assertNull(errorUrl);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(8, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Live", metadata.getSongTitle());
    }

    @Test
    public void anAnswerWithoutStatsHandsBackTheStreamUrlAndEmptyMetadata() throws Exception {
        String streamUrl = serve("<html><body>Server is busy</body></html>");
        fetch(streamUrl);

        // Both callbacks are expected here: onError with the stream URL, and onMetadataLoaded with
        // the shared empty instance.
        assertEquals(streamUrl, errorUrl);
        assertEquals(-3, errorCode);
        assertSame(StreamMetadata.empty(), metadata);
    }
}
