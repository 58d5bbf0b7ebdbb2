/*
 * Downloads one URL over HttpURLConnection into a sibling ".part" file and renames it onto the
 * target only after the whole body has arrived. The listener sizes the copy buffer, learns the
 * announced length and sees the running byte count after each chunk; it can stop the copy by
 * returning true. Non-2xx replies and listed MIME types are refused with an IOException before any
 * file is opened.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class DownloadTask {
    interface DownloadListener {
        int getBufferSize();

        // bytes written so far; returns true to stop the download
        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    private DownloadTask() {
    }

    // fetches fromUri into file; a cancelled download leaves no file behind
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Writes go to this temporary path so the target appears only when complete; the outer
        // finally deletes it while complete is still false, including after a stop from
        // onProgress.
        File tempFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before the lookup, so "Audio/MPEG;
                // charset=UTF-8" is checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on as is.
            listener.setTotalBytes(connection.getContentLength());
            byte[] chunk = new byte[listener.getBufferSize()];
            long total = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                int filled;
                do {
                    filled = 0;
                    int read;
                    // Fills the whole buffer before writing, so progress is reported once per full
                    // buffer; with an 8192-byte buffer and a 20000-byte body the counts are 8192,
                    // 16384 and 20000, and the short last chunk ends the loop.
                    while (filled < chunk.length && (read = in.read(chunk, filled, chunk.length - filled)) != -1) {
                        filled += read;
                    }
                    if (filled > 0) {
                        out.write(chunk, 0, filled);
                        total += filled;
                        if (listener.onProgress(total)) {
                            return;
                        }
                    }
                } while (filled == chunk.length);
            } finally {
                out.close();
                in.close();
            }
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                tempFile.delete();
            }
        }
    }
}
