package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

// Copies a playlist track into the shared ringtones, notifications or alarms folder, adds it to the
// MediaStore and makes it the default sound of that type. The outcome is broadcast locally as
// RINGTONE_SET or ERROR.
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.welnobex.hadroh.ramadhan.offline.terbaru.SetRingtoneService.ERROR";
    private static final String TAG = SetRingtoneService.class.getSimpleName();

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            setSound(item, intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            action = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set the sound", e);
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("External storage is not mounted");
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = new File(item.uri).getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri newUri;
        // the track: an asset under the playlist folder, a file on the web or a local file
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.hasWebUrl() ? new URL(item.uri).openStream()
                : new FileInputStream(Uri.parse(item.uri).getPath());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore creates the file in the shared folder and the track
                // is written through the new entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                newUri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (newUri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                copy(in, resolver.openOutputStream(newUri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                String path = new File(dir, name).getAbsolutePath();
                copy(in, new FileOutputStream(path));
                values.put(MediaStore.MediaColumns.DATA, path);
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // a copy set earlier has its own entry; replace it
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                newUri = resolver.insert(contentUri, values);
                if (newUri == null) {
                    throw new IOException("MediaStore refused " + path);
                }
            }
        } finally {
            in.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
