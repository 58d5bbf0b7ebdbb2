/*
 * Deletes the given paths on a background thread, then reports on the main thread whether every
 * deletion succeeded.
 */
package com.welnobex.hadroh.ramadhan.offline.terbaru;

import android.os.AsyncTask;

import java.io.File;

class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps the loop going after a failure, so each path is still tried; one failure
            // gives false, and no paths give true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
