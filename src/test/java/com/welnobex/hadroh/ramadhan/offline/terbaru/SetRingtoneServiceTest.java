/*
 * Checks SetRingtoneService by calling onHandleIntent directly on the test thread with an
 * AudioItem, an asset folder and a ringtone type, then reading back the outcome. A receiver
 * registered before each test records the service's local broadcasts in arrival order. The tests
 * also check the media entry that the system setting points at. Each test sets the storage state
 * with ShadowEnvironment to choose between the success and error paths.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Asset folder holding track_1.ogg, passed as AUDIO_FOLDER.
     */
    private static final String FOLDER = "Audio513092/playlist_952126_592877_513092";

    /**
     * Actions of received broadcasts, in delivery order, so index 0 is the first the service sent.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter must list every category an intent carries, so adding DEFAULT lets broadcasts
        // that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setAsRingtone() {
        setSound(new AudioItem("track_1.ogg", "Track one", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // create() attaches the service before its work method runs synchronously here. Idling the
        // main looper then delivers the local broadcasts it sent.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        setAsRingtone();

        // the entry lives in Robolectric's FakeMediaProvider, installed for the media authority
        ContentResolver resolver = context.getContentResolver();
        // The setting holds the content URI of the newly inserted ringtone entry.
        Uri ringtone = Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE));
        File file;
        try (Cursor entry = resolver.query(ringtone, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            file = new File(entry.getString(0));
            // Column 1 is IS_RINGTONE, expected to be 1 for this entry.
            assertEquals(1, entry.getInt(1));
        }
        // the shared storage's Ringtones folder (Robolectric's getExternalStoragePublicDirectory
        // points elsewhere than its getExternalStorageDirectory, which the fake provider uses)
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), file.getParentFile());
        // Reads the whole asset in 8192-byte chunks so the written file can be compared with it
        // byte for byte.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        try (InputStream asset = context.getAssets().open(FOLDER + "/track_1.ogg")) {
            byte[] buffer = new byte[8192];
            for (int count; (count = asset.read(buffer)) != -1; ) {
                expected.write(buffer, 0, count);
            }
        }
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
    }

    @Test
    public void aRemoteTrackIsDownloadedAsTheAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final byte[] body = "episode bytes".getBytes("UTF-8");
        // Port 0 gives a free port; stopping in finally closes the server even if the service call
        // throws.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episodes/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            setSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/episodes/bell.mp3",
                    "Bell episode", null, AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }

        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
        ContentResolver resolver = context.getContentResolver();
        // The alarm default points at the new entry: its file holds the downloaded bytes and its
        // title is the item's title.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        try (Cursor entry = resolver.query(alarm, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertArrayEquals(body, Files.readAllBytes(new File(entry.getString(0)).toPath()));
            assertEquals("Bell episode", entry.getString(1));
        }
    }

    @Test
    public void unmountedStorageIsAnError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        setAsRingtone();

        // With storage unmounted the first broadcast is the error action instead of RINGTONE_SET.
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
    }
}
