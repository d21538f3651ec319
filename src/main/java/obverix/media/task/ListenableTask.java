/*
 * Forwards AsyncTask's UI-thread callbacks to a TaskListener: progress values, the Exception
 * returned by doInBackground as the result, or that same value to onCancelled after a cancel, in
 * which case onPostExecute is not called.
 */
package obverix.media.task;

import android.os.AsyncTask;

/**
 * An AsyncTask whose progress, result and cancellation go to a TaskListener.
 */
public abstract class ListenableTask extends AsyncTask<Void, Object, Exception> {
    private final TaskListener listener;

    public ListenableTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        listener.onProgress(values);
    }

    @Override
    protected void onPostExecute(Exception result) {
        listener.onResult(result);
    }

    @Override
    protected void onCancelled(Exception result) {
        listener.onCancelled(result);
    }
}
