package com.welnobex.hadroh.ramadhan.offline.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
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
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(final String answer) throws Exception {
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
        task.execute(streamUrl);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatsComeFromTheServers7HtmlPage() throws Exception {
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

        assertEquals(streamUrl, errorUrl);
        assertEquals(-3, errorCode);
        assertSame(StreamMetadata.empty(), metadata);
    }

    @Test
    public void assetTagsComeFromTheRetriever() throws Exception {
        File file = File.createTempFile("track", ".ogg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        DataSource source = DataSource.toDataSource(pfd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");

        AssetTrackInfoTask task = new AssetTrackInfoTask(new ResultCallback() {
            @Override
            public void onResult(ResultInfo info) {
                result = info;
            }
        });
        task.execute(new AssetFileDescriptor(pfd, 0, 64));
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Song", result.title);
        assertEquals("Artist", result.artist);
        assertEquals("Album", result.album);
        assertEquals("1999", result.year);
        assertEquals("Talk", result.genre);
    }
}
