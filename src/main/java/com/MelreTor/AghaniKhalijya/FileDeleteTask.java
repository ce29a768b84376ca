/*
 * Runs one delete for FileDeleteCallback: File.delete on a background thread, then onDeleted on
 * the main thread.
 */
package com.MelreTor.AghaniKhalijya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the UI thread and hands the outcome to its callback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback fileDeleteCallback) {
        callback = fileDeleteCallback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete returns false when the file is missing or cannot be
        // removed, and the callback reports that as an error.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
