/*
 * Subclasses supply load. doInBackground calls it off the main thread and onPostExecute reports on
 * the main thread, with the error field carrying a failure between them.
 */
package com.valtavel.ssalmy;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The work runs in the background; the listener hears the result
 * or the error on the main thread, and nothing when the task was cancelled.
 *
 * @param <P> what the lookup starts from (an asset descriptor or a URL)
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    interface Listener {
        void onTaskFinished(Object result);

        void onTaskFailed(Exception error);
    }

    private final Listener listener;
    private Exception error;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Does the lookup for the first parameter; any exception goes to onTaskFailed. */
    abstract Object load(P param) throws Exception;

    @Override
    @SafeVarargs
    protected final Object doInBackground(P... params) {
        try {
            // Only the first parameter is used, so execute must be given at least one.
            return load(params[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The error, not the result, decides the branch, so a successful load that returns null
        // still reaches onTaskFinished.
        if (error != null) {
            listener.onTaskFailed(error);
        } else {
            listener.onTaskFinished(result);
        }
    }
}
