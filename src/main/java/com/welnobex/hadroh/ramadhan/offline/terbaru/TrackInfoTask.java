package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// Fetches the information the track-info dialog shows for one playlist item. Results arrive on the
// main thread in onPostExecute; a task cancelled with cancel(true) delivers nothing.
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    interface Callback {
        void onTrackInfoLoaded(AudioItem item, StreamMetadata metadata);

        void onTrackInfoLoaded(AudioItem item);

        void onError(String message);

        void onMetadataLoaded(StreamMetadata metadata);
    }

    // Reads the tags of an audio file through MediaMetadataRetriever. The listener gets the tags as
    // an AudioItem (Callback) or as a ResultInfo (ResultCallback, null when the file cannot be read).
    abstract static class TagTask<P> extends TrackInfoTask<P, ResultInfo> {

        private final Callback callback;
        private final ResultCallback resultCallback;
        private String errorMessage;

        TagTask(Callback callback) {
            this.callback = callback;
            this.resultCallback = null;
        }

        TagTask(ResultCallback resultCallback) {
            this.callback = null;
            this.resultCallback = resultCallback;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected final ResultInfo doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                ResultInfo result = new ResultInfo();
                result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                result.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                return result;
            } catch (IOException | RuntimeException e) {
                errorMessage = e.toString();
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected final void onPostExecute(ResultInfo result) {
            if (resultCallback != null) {
                resultCallback.onResult(result);
            } else if (result == null) {
                callback.onError(errorMessage);
            } else {
                AudioItem item = new AudioItem(null, result.title, null, null);
                item.artist = result.artist;
                item.album = result.album;
                item.year = result.year;
                callback.onTrackInfoLoaded(item);
            }
        }
    }
}
