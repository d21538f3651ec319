/*
 * Receives a fetch's start, a progress count and the final result.
 */
package obverix.asynctasks;

public interface FetchCallback<T> {
    void onStart();
    void onProgress(int count);
    void onSuccess(T result);
}
