package com.welnobex.hadroh.ramadhan.offline.terbaru;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// Fetches a live stream's statistics from the 7.html page of its server; execute(streamUrl).
final class UrlTrackInfoTask extends TrackInfoTask<String, StreamMetadata> {

    interface PickerListener {
        void onMetadataLoaded(StreamMetadata metadata);

        // url is the stream URL that gave no statistics
        void onError(String url, int code);
    }

    // No answer, or an answer that could not be read.
    static final int ERROR_NO_ANSWER = -1;
    // The stream URL names no server.
    static final int ERROR_BAD_URL = -2;
    // The answer is not a 7.html statistics line.
    static final int ERROR_NOT_STATISTICS = -3;

    private static final int TIMEOUT_MS = 5000;
    // A 7.html answer is one short line; a server that answers with the stream itself is cut here.
    private static final int MAX_ANSWER_LENGTH = 4096;

    private final TrackInfoTask.Callback callback;
    private final PickerListener pickerListener;
    private String url;
    private int errorCode;
    private String errorMessage;

    UrlTrackInfoTask(TrackInfoTask.Callback callback) {
        this.callback = callback;
        this.pickerListener = null;
    }

    UrlTrackInfoTask(PickerListener pickerListener) {
        this.callback = null;
        this.pickerListener = pickerListener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        URL statsUrl;
        try {
            URL streamUrl = new URL(url);
            int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : streamUrl.getDefaultPort();
            statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), port, "/7.html");
        } catch (MalformedURLException e) {
            return fail(ERROR_BAD_URL, e.toString());
        }
        String answer;
        try {
            answer = fetch(statsUrl);
        } catch (IOException e) {
            return fail(ERROR_NO_ANSWER, e.toString());
        }
        // current listeners, status, peak, max, unique listeners, bitrate, song title (which may
        // itself contain commas, so the split stops at the seventh field)
        String[] fields = answer.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return fail(ERROR_NOT_STATISTICS, "Not a 7.html answer: " + statsUrl);
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return fail(ERROR_NOT_STATISTICS, e.toString());
        }
    }

    private StreamMetadata fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        return null;
    }

    private static String fetch(URL statsUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the statistics page only to browsers; others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " from " + statsUrl);
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder answer = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while (answer.length() < MAX_ANSWER_LENGTH && (count = reader.read(buffer)) != -1) {
                    answer.append(buffer, 0, count);
                }
                return answer.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (pickerListener != null) {
            if (metadata == null) {
                pickerListener.onError(url, errorCode);
                // the screens close their progress dialog only in onMetadataLoaded
                metadata = StreamMetadata.empty();
            }
            pickerListener.onMetadataLoaded(metadata);
        } else if (metadata == null) {
            callback.onError(errorMessage);
        } else {
            callback.onMetadataLoaded(metadata);
        }
    }
}
