/*
 * Wraps one file deletion in an AsyncTask so the disk work stays off the main thread; the callback
 * may be null.
 */
package com.valtavel.ssalmy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background, then reports on the main thread whether
 * it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Receives the result of the deletion. */
    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; no path, a null path or a failed delete, such as a missing
        // file, all give false.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if(callback != null)
            callback.onResult(success);
    }
}
