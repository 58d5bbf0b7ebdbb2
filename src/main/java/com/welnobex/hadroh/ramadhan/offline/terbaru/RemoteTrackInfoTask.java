package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of an audio file at a URL; execute(url).
final class RemoteTrackInfoTask extends TrackInfoTask.TagTask<String> {

    RemoteTrackInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    RemoteTrackInfoTask(ResultCallback resultCallback) {
        super(resultCallback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
