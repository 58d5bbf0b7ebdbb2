/*
 * Reads the tags of one asset through TrackInfoTask.TagTask by supplying the asset's file
 * descriptor; both constructors only pass their callback kind to the base.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of an audio file bundled in the assets; execute(getAssets().openFd(path)).
final class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    AssetTrackInfoTask(ResultCallback resultCallback) {
        super(resultCallback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            // Start offset and length are needed because an asset descriptor points into a larger
            // file; finally closes the descriptor even when setDataSource throws.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
