package obverix.media.task;

/**
 * Receives a background task's progress, its result, or word that it was cancelled, on the UI
 * thread.
 */
public interface TaskListener {
    void onProgress(Object... values);

    void onResult(Object result);

    void onCancelled(Object result);
}
