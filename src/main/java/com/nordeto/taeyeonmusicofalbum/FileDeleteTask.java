/*
 * One-shot AsyncTask that deletes a file on a background thread and passes File.delete's result to
 * the callback on the main thread.
 */
package com.nordeto.taeyeonmusicofalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, off the main thread, and reports on it.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means the file was missing or could not be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
